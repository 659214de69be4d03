package com.bosch.myspin.launcherlib;

import java.util.List;

/**
 * Interface for working with a {@link PrioritizedFile} list.
 *
 * @see LauncherService#getConnectionInfo()
 */
public interface FileQueue {

    /** Callback for {@link List} of {@link PrioritizedFile} changes */
    interface FileListListener {

        /**
         * Change {@link List} of {@link PrioritizedFile}s
         *
         * @param newPrioritizedFileList New {@link List} of {@link PrioritizedFile}s
         * @see List
         * @see PrioritizedFile
         */
        void onFilesChanged(List<PrioritizedFile> newPrioritizedFileList);
    }

    /**
     * This listens to a boolean flag. */
    interface BooleanListener {

        /**
         * A change was observed.
         *
         * @param newValue the new value
         */
        void onStateChanged(boolean newValue);
    }

    /**
     * Returns prioritized list of files.
     *
     * @return List of files with priority.
     */
    List<PrioritizedFile> getFiles();

    /**
     * Adds a {@link FileListListener} to get notified on changes of the list.
     *
     * @param fileListListener the {@link FileListListener}
     *
     * @see FileListListener
     */
    void addFilesListener(FileListListener fileListListener);

    /**
     * Removes a {@link FileListListener}.
     *
     * @param fileListListener the {@link FileListListener}
     *
     * @see FileListListener
     */
    void removeFilesListener(FileListListener fileListListener);

    /**
     * Adds a {@link BooleanListener} to get notified on state changes.
     *
     * @param booleanListener the listener to be notified on a state change
     */
    void addStateListener(BooleanListener booleanListener);
}
