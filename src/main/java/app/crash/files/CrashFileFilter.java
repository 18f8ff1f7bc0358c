package app.crash.files;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Id 0 selects one filter. Every other id falls through to the second, so an unexpected id still
 * filters and never fails.
 */
public final class CrashFileFilter implements FilenameFilter {
    public final int id;
    public CrashFileFilter(int n) {
        this.id = n;
    }

    @Override
    public final boolean accept(File file, String string) {
        switch (this.id) {
            case 0 -> {
                return string.startsWith("event");
            }
            default -> {
                return string.startsWith("event") && !string.endsWith("_");
            }
        }
    }
}
