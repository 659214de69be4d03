/*
 * Attaches log4j appenders to the root logger: a daily rolling file appender with a version
 * header, and a logcat appender. Each setup call adds a new appender and then sets the root level
 * to TRACE. That root level is the filter that counts, because both appender thresholds are ALL.
 * File setup also prunes old log files once, right after the appender opens its file.
 */
package com.bosch.myspin.keyboardlib;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Configures logging to a file and to logcat.
 */

public class LoggerConfigurator {

    /**
     * Log level use in this class
     * <p>
     * rootLogLevel: Set root log level
     * fileLogLevel: Set log to file level
     * logcatLevel: Set log to logcat level
     */
    private static final Level rootLogLevel = Level.TRACE;
    private static final Level fileLogLevel = Level.ALL;
    private static final Level logcatLogLevel = Level.ALL;

    /**
     * Setup logging to file
     *
     * @param targetPath file path to save log file
     * @param protocolVersion core version written to the log header
     * @param buildId Android version written to the log header
     * @throws IOException make {@link IOException} when occurs
     */
    public static void setupFileLogging(String targetPath, String protocolVersion, String buildId) throws IOException {
        // Asks for 30 backup files; RollingFileAppender.deleteOldLogFiles keeps that many plus
        // one, so 31 matching files survive the cleanup.
        int logfileCount = 30;
        configureFileAppender(targetPath, logfileCount, protocolVersion, buildId);
    }

    /**
     * This method makes log file
     *
     * @param targetPath file path to save log file
     * @param logfileCount number of log file want to save
     * @param protocolVersion core version written to the log header
     * @param buildId Android version written to the log header
     * @throws IOException make {@link IOException} when occurs
     */

    private static void configureFileAppender(String targetPath, int logfileCount,
                                              String protocolVersion, String buildId) throws IOException {
        RollingFileAppender rfAppender = new RollingFileAppender();
        rfAppender.setMaxBackupIndex(logfileCount);
        File logFile = new File(targetPath);
        rfAppender.setFile(logFile.getAbsolutePath());
        rfAppender.setName("log4jFileLogger");
        rfAppender.setEncoding("UTF-8");
        rfAppender.setAppend(true);
        // %-5p pads the level to five characters and %c{1} prints only the last segment of the
        // logger name, so a line reads like "INFO  <date time> LoginManager - message".
        String layoutPattern = "%-5p %d{yyyy-MM-dd HH:mm:ss} %c{1} - %m%n";
        String header = buildVersionHeader(protocolVersion, buildId);
        rfAppender.setLayout(new com.bosch.myspin.keyboardlib.VersionedPatternLayout(layoutPattern, header));
        // With the daily pattern, log4j rolls the file once per day and appends a dot and that day
        // to the rolled file's name.
        String datePattern = DatePattern.DATE_PATTERN_DAILY.getPattern();
        rfAppender.setDatePattern(datePattern);
        rfAppender.setThreshold(fileLogLevel);
        // activateOptions opens the file using all the settings above, so it must come after the
        // setters. deleteOldLogFiles follows it, once the file name is set and the file exists.
        rfAppender.activateOptions();
        rfAppender.deleteOldLogFiles();
        Logger.getRootLogger().addAppender(rfAppender);
        applyRootLogLevel();
    }

    /**
     * This method make head line on log file
     *
     * @param protocolVersion core version written to the log header
     * @param buildId Android version written to the log header
     */
    private static String buildVersionHeader(String protocolVersion, String buildId) {
        // Produces two lines joined by the platform line separator, for example "Core Version:
        // 1.2" and "Android Version: 9"; VersionedPatternLayout adds the final separator.
        String coreVersion = "Core Version: " + protocolVersion;
        return coreVersion + System.getProperty("line.separator") + "Android Version: " + buildId;
    }

    /**
     * Setup logging to logcat
     */
    public static void setupLogcatLogging() {
        LogcatAppender logcatAppender = new LogcatAppender();
        logcatAppender.setName("log4jLogcatLogger");
        logcatAppender.setEncoding("UTF-8");
        logcatAppender.setLayout(new PatternLayout("%-5p %c{1} - %m%n"));
        logcatAppender.setThreshold(logcatLogLevel);
        logcatAppender.activateOptions();
        Logger.getRootLogger().addAppender(logcatAppender);
        applyRootLogLevel();
    }


    /**
     * Apply root log level
     */
    private static void applyRootLogLevel() {
        // With TRACE on the root, events at TRACE and above reach the appenders, and their ALL
        // thresholds pass all of them.
        Logger.getRootLogger().setLevel(rootLogLevel);
    }

    /**
     * Enum type to make date string for attach to the log file name
     */
    public enum DatePattern {
        /**
         * The patterns use SimpleDateFormat syntax; the quoted dot is a literal placed between the
         * log file name and the date.
         */
        DATE_PATTERN_MINUTELY("'.'yyyy-MM-dd-HH-mm"),
        DATE_PATTERN_HOURLY("'.'yyyy-MM-dd-HH"),
        DATE_PATTERN_DAILY("'.'yyyy-MM-dd"),
        DATE_PATTERN_WEEKLY("'.'yyyy-ww"),
        DATE_PATTERN_MONTHY("'.'yyyy-MM");

        private String pattern;

        DatePattern(String pattern) {
            this.pattern = pattern;
        }

        public String getPattern() {
            return this.pattern;
        }
    }

}
