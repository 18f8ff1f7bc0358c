/*
 * Yields one value exactly once. The first next returns it and sets consumed. After that, hasNext
 * is false and next throws NoSuchElementException, even when the value is null.
 */
package app.util.iterators;

import com.google.common.collect.UnmodifiableIterator;

import java.util.NoSuchElementException;

public final class SingleValueIterator extends UnmodifiableIterator {

    public final Object value;
    /**
     * Starts false by Java default, so a new iterator always has one element left.
     */
    public boolean consumed;

    public SingleValueIterator(Object value) {
        super();
        this.value = value;
    }

    @Override
    public final boolean hasNext() {
        return !this.consumed;
    }

    @Override
    public final Object next() {
        if (this.consumed) {
            throw new NoSuchElementException();
        }
        this.consumed = true;
        return this.value;
    }
}
