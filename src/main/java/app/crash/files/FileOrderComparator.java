/*
 * Compares objects in one of three ways picked by id: file names in descending order, the first 15
 * characters of file names in ascending order, or Double values in ascending order.
 */
package app.crash.files;

import java.io.File;
import java.util.Comparator;

public final class FileOrderComparator implements Comparator {
    public final int id;
    public FileOrderComparator(int id) {
        this.id = id;
    }

    @Override
    public final int compare (Object o, Object o2) {
        switch (this.id) {
            case 0 -> {
                // The arguments are swapped, so "b" sorts before "a".
                return ((File)o2).getName().compareTo(((File)o).getName());
            }
            case 1 -> {
                // A name shorter than 15 characters makes substring throw
                // StringIndexOutOfBoundsException.
                return ((File)o).getName().substring(0, 15).compareTo(((File)o2).getName().substring(0, 15));
            }
            default -> {
                return ((Double)o).compareTo((Double)o2);
            }
        }
    }
}
