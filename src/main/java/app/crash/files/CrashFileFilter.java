/*
 * Accepts file names by a mode fixed at construction: mode 0 takes any name starting with "event",
 * and every other mode also rejects names ending in an underscore.
 */
package app.crash.files;

import java.io.File;
import java.io.FilenameFilter;

public final class CrashFileFilter implements FilenameFilter {
    public final int id;
    public CrashFileFilter(int id) {
        this.id = id;
    }

    @Override
    public final boolean accept(File file, String name) {
        switch (this.id) {
            case 0 -> {
                return name.startsWith("event");
            }
            default -> {
                // For example, "event7_" passes in mode 0 but is rejected here.
                return name.startsWith("event") && !name.endsWith("_");
            }
        }
    }
}
