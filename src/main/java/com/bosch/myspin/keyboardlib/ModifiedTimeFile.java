/*
 * A plain File whose natural order is by last modification time, oldest first, so Collections.sort
 * puts the oldest log files at the start; a missing file reports time 0 and sorts first.
 */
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
        long ownLastModified = lastModified();
        long otherLastModified = file.lastModified();

        if (ownLastModified < otherLastModified) {
            return -1;
        } else if (ownLastModified == otherLastModified) {
            return 0;
        } else {
            return 1;
        }
    }
}
