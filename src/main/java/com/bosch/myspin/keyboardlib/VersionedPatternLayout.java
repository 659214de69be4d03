/*
 * PatternLayout whose header is the given text plus a line separator; log4j's file appender writes
 * the header when it opens the file, so each log file starts with it.
 */
package com.bosch.myspin.keyboardlib;

import org.apache.log4j.PatternLayout;

/**
 * Pattern layout that writes a header line at the start of the log.
 */

public class VersionedPatternLayout extends PatternLayout {
    private String header;

    /**
     * @param pattern layout pattern to print log
     * @param header the data need to print in first line of log
     */
    public VersionedPatternLayout(String pattern, String header) {
        super(pattern);
        this.header = header;
    }

    @Override
    public String getHeader() {
        return header + System.getProperty("line.separator");
    }
}
