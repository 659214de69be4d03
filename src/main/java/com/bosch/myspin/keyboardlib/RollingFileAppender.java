/*
 * Daily rolling log4j file appender that can also prune old log files. listLogFiles collects every
 * file in the log directory whose name starts with the log file's name. deleteOldLogFiles sorts
 * them by modification time and deletes the oldest beyond the configured count.
 */
package com.bosch.myspin.keyboardlib;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.DailyRollingFileAppender;
import org.apache.log4j.helpers.LogLog;

/**
 * File appender that can remove old log files beyond a maximum number of backups.
 */

public class RollingFileAppender extends DailyRollingFileAppender {
    /**
     * the maximum number of backup files
     */
    protected int maxBackupIndex = 1;

    /**
     * Set max number of backup
     *
     * @param maxBackupIndex max number of backup.
     */
    public void setMaxBackupIndex(int maxBackupIndex) {
        this.maxBackupIndex = maxBackupIndex;
    }

    /**
     * Used into deleteOldLogFiles method to list old log files
     *
     * @return list of old log files
     * @throws IOException if file didn't set for this class
     */

    private List<ModifiedTimeFile> listLogFiles() throws IOException {
        List<ModifiedTimeFile> L = new ArrayList<>();
        // With fileName "/data/logs/app.log", the directory path "/data/logs" plus one separator
        // is cut off, so names starting with "app.log" match; that covers the live file and its
        // dated rolled files.
        FilenameFilter filter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                String dirName = dir.getPath();
                LogLog.debug("directory name: " + dirName);
                if (new File(RollingFileAppender.this.fileName).getParent() != null)
                    return name.startsWith(RollingFileAppender.this.fileName.substring(dirName.length() + 1));
                else
                    return name.startsWith(RollingFileAppender.this.fileName);
            }
        };

        if (this.fileName == null) {
            throw new IOException("filename is null");
        }

        File file = new File(this.fileName);
        String path = file.getParent();
        // For a bare file name with no parent, the directory is taken from the absolute path by
        // cutting it off at the last occurrence of the name.
        if (file.exists() && file.getParent() == null) {
            String fullpath = file.getAbsolutePath();
            path = fullpath.substring(0, fullpath.lastIndexOf(this.fileName));
        }
        File logDir = new File(path);
        String[] logFiles;
        logFiles = logDir.list(filter);
        if (logFiles != null) {
            for (int i = 0; i < logFiles.length; i++) {
                // Entries are rebuilt as full paths, so lastModified and delete act on the files
                // in the log directory rather than in the working directory.
                L.add(new ModifiedTimeFile(
                        logDir + System.getProperty("file.separator") + logFiles[i]));
            }
        }
        return L;
    }

    /**
     * When there are more log files than maxBackupIndex, this method
     * removes the oldest of them
     *
     * @throws IOException if file didn't set for this class
     */
    public void deleteOldLogFiles() throws IOException{
        List<ModifiedTimeFile> listLogFile = listLogFiles();
        Collections.sort(listLogFile);
        if ( listLogFile.size() > maxBackupIndex ){
            // Keeps maxBackupIndex plus one files: with 35 matching files and a limit of 30, the
            // four oldest are deleted and 31 remain.
            int numOfLogDelete =  listLogFile.size() - ( maxBackupIndex + 1);
            for ( int i = 0; i < numOfLogDelete; i++ ){
                listLogFile.get(i).delete();
            }

        }
    }
}
