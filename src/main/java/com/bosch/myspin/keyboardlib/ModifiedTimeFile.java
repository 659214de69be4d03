package com.bosch.myspin.keyboardlib;

import java.io.File;
import java.io.Serializable;

/**
 * File that is ordered by its last modification time.
 */

class ModifiedTimeFile extends File implements Serializable, Comparable<File> {
    public ModifiedTimeFile(String pathname) {
        super(pathname);
    }

    @Override
    public int compareTo(File file) {
        long lastM1 = lastModified();
        long lastM2 = file.lastModified();

        if (lastM1 < lastM2) {
            return -1;
        } else if (lastM1 == lastM2) {
            return 0;
        } else {
            return 1;
        }
    }
}
