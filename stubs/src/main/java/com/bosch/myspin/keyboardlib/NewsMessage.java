// Stands in for the cloud client library's news message (cloud client core).
package com.bosch.myspin.keyboardlib;

/**
 * A stored news message. Its content (index.html) and icon lie in its own folder of the news
 * storage; the publish date is in seconds since the epoch.
 */
public class NewsMessage {

    private long messageId;
    private String headline;
    private String summary;
    private String author;
    private long publishDate;
    private int priority;
    private String icon;
    private String contentPath;
    private String iconPath;

    public long getMessageId() {
        return messageId;
    }

    public String getHeadline() {
        return headline;
    }

    public String getSummary() {
        return summary;
    }

    public String getAuthor() {
        return author;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public String getContentPath() {
        return contentPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    /** @return the priority, or null if the message has none */
    public Priority getPriority() {
        for (Priority p : Priority.values()) {
            if (p.value == priority) {
                return p;
            }
        }
        return null;
    }

    String getIcon() {
        return icon;
    }

    void setPaths(String contentPath, String iconPath) {
        this.contentPath = contentPath;
        this.iconPath = iconPath;
    }

    /**
     * Urgency of a message, from 1 to 4.
     */
    public enum Priority {
        LOW(1), NORMAL(2), HIGH(3), URGENT(4);

        private final int value;

        Priority(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
