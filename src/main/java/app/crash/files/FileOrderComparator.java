package app.crash.files;

import com.google.firebase.crashlytics.internal.persistence.CrashlyticsReportPersistence;

import java.io.File;
import java.util.Comparator;

/**
 * The id fixed at construction picks which of the three orderings compare() applies.
 */
public final class FileOrderComparator implements Comparator {
    public final int id;
    public FileOrderComparator(int n) {
        this.id = n;
    }

    @Override
    public final int compare (Object o, Object o2) {
        switch (this.id) {
            case 0 -> {
                return CrashlyticsReportPersistence.d((File)o, (File)o2);
            }
            case 1 -> {
                return CrashlyticsReportPersistence.c((File)o, (File)o2);
            }
            // Any id other than 0 or 1 casts both arguments to Double, so passing Files here
            // throws ClassCastException.
            default -> {
                return ((Double)o).compareTo((Double)o2);
            }
        }
    }
}
