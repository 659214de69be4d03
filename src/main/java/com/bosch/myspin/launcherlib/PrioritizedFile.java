package com.bosch.myspin.launcherlib;

import java.io.File;

/**
 * Interface to reference a file which has a priority to keep the order of a queue.
 */
public interface PrioritizedFile extends Comparable<PrioritizedFile> {

    /**
     * checks if the reference file was cached.
     *
     * @return <code>true</code> if the file belonging to this reference is cached.
     *
     */
    boolean isCached();

    /**
     * Sets the cached state to this file.
     *
     * @param cached has it been cached
     */
    void setCached(boolean cached);

    /**
     * checks if the file is locked.
     *
     * @return <code>true</code> if the file is locked
     *
     */
    boolean isLocked();

    /**
     * Sets the locked state to this file.
     *
     * @param locked is it locked
     */
    void setLocked(boolean locked);

    /**
     * checks if the file is dirty.
     *
     * @return <code>true</code> if the file is dirty
     *
     */
    boolean isDirty();

    /**
     * Sets the dirty state to this file.
     *
     * @param dirty is it dirty
     */
    void setDirty(boolean dirty);

    /**
     * Returns the name for this file.
     *
     * @return the name of the file.
     */
    String getName();

    /**
     * Returns the path of this file.
     *
     * @return the path of the file.
     */
    String getPath();

    /**
     * Size of the file as long.
     *
     * @return the size.
     */
    long getSize();

    /**
     * Returns the file's Url
     *
     * @return the Url.
     */
    String getUrl();

    /**
     * @return the File.
     */
    File getFile();

    /**
     * @return the temporary File.
     */
    File getTempFile();

    /**
     * The possible priorities of files in the queue.
     */
    enum Priority {
        /**
         * Values rise with urgency, from 1 to 4. For example, fromValue(3) gives HIGH, while 0 or
         * 5 throws.
         */
        LOW(1),
        NORMAL(2),
        HIGH(3),
        URGENT(4);

        private int priorityValue;

        Priority(final int priorityValue) {
            this.priorityValue = priorityValue;
        }

        /**
         * Get the Priority for a given priority value.
         *
         * @param priorityValue the priority value
         * @return the Priority for the priority value (one of LOW, NORMAL, HIGH, URGENT)
         * @throws IllegalArgumentException iff there is no Priority mapping for the priorityValue
         */
        public static Priority fromValue(final int priorityValue) {
            // Linear scan over the four constants. The first constant with a matching value wins,
            // so values must stay unique.
            for (final Priority priority : Priority.values()) {
                if (priority.priorityValue == priorityValue) {
                    return priority;
                }
            }
            // Unknown values throw instead of falling back to a default priority.
            throw new IllegalArgumentException("The given value is not connected to any enum value.");
        }

    }

    /** Get the checksum value of the file.
     *
     * @return the checksum value
     */
    String getChecksum();
}
