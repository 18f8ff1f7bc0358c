/*
 * Walks an ImmutableList by position in both directions without allowing changes. The cursor sits
 * between elements: next returns the element at index and then advances, while previous steps back
 * and then returns. Calling next and then previous therefore yields the same element twice. The
 * size is captured once at construction. Add and set always throw, and remove throws from the
 * UnmodifiableIterator base class.
 */
package app.util.iterators;

import com.google.common.base.Preconditions;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.UnmodifiableIterator;

import java.util.ListIterator;
import java.util.NoSuchElementException;

public final class ImmutableListIterator extends UnmodifiableIterator
        implements ListIterator {
    public final int size;
    public final ImmutableList list;

    public int index;

    public ImmutableListIterator(ImmutableList list, int index) {
        super();
        this.size = list.size();
        // The index may equal size, which places the cursor at the end. For a three-element list,
        // 0 to 3 are accepted and 4 throws IndexOutOfBoundsException.
        Preconditions.checkPositionIndex(index, this.size);
        this.index = index;
        this.list = list;
    }

    public final Object getElementAt(int position) {
        return this.list.get(position);
    }

    @Override
    public final void add(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean hasNext() {
        return this.index < this.size;
    }

    @Override
    public final boolean hasPrevious() {
        return this.index > 0;
    }

    @Override
    public final Object next() {
        if (!this.hasNext()) {
            throw new NoSuchElementException();
        }
        return this.getElementAt(this.index++);
    }

    @Override
    public final int nextIndex() {
        return this.index;
    }

    @Override
    public final Object previous() {
        if (!this.hasPrevious()) {
            throw new NoSuchElementException();
        }
        return this.getElementAt(--this.index);
    }

    @Override
    public final int previousIndex() {
        // Returns -1 when the cursor is at the start, as ListIterator requires.
        return this.index - 1;
    }

    @Override
    public final void set(Object object) {
        throw new UnsupportedOperationException();
    }
}
