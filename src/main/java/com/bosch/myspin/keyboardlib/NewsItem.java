/*
 * Adapts one cloud news message to the PrioritizedFile interface by reusing its members for news
 * fields. Cached means read, locked means deleted and dirty means new. Size is the publish time,
 * path is the summary, URL is the formatted date and checksum is the icon path. Each setter
 * updates its own flag and then passes all three current flags to the state listener, which
 * persists them. Ordering compares publish times, so sorting puts the newest item first.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.PrioritizedFile;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

public class NewsItem implements PrioritizedFile {
    /**
     * Listener for changes of the state of a {@link NewsItem}.
     * Whenever a state of a NewsItem is changed, the listener takes care of the persistence of the changes.
     */
    public interface NewsStateListener {
        /**
         * Is called by a {@link NewsItem} when one of it's states has changed and is received as callback.
         *
         * @param id Changed News' unique ID.
         * @param isRead Changed News' new
         *               {@link PrioritizedFile#isCached() isCached}-state.
         * @param isDeleted Changed News' new
         *                  {@link PrioritizedFile#isLocked() isLocked}-state.
         * @param isNew Changed News' new
         *              {@link PrioritizedFile#isDirty() isDirty}-state.
         */
        void onStateChanged(long id, boolean isRead, boolean isDeleted, boolean isNew);
    }

    /** Listener for changes of the state of the NewsItem object, which is then persistently saved. */
    private NewsItem.NewsStateListener listener;
    /** The current news item to be represented by this {@link NewsItem} object. */
    private NewsMessage message;

    /** {@link PrioritizedFile#isCached() isCached}-state. */
    private boolean read;
    /** {@link PrioritizedFile#isLocked() isLocked}-state. */
    private boolean deleted;
    /** {@link PrioritizedFile#isDirty() isDirty}-state. */
    private boolean isNew;

    /**
     * Constructor for a NewsItem object, which represents a single news item with all relevant information and states.
     *
     * @param message Needs to be provided for information of the news item.
     * @param currentlyRead Current state of {@link PrioritizedFile#isCached() isCached}-state.
     * @param currentlyDeleted Current state of {@link PrioritizedFile#isLocked() isLocked}-state.
     * @param isNew Current state of {@link PrioritizedFile#isDirty() isDirty}-state.
     * @param listener Will be notified, whenever the state of the NewsItems is changed.
     */
    public NewsItem(NewsMessage message, boolean currentlyRead, boolean currentlyDeleted, boolean isNew,
             NewsItem.NewsStateListener listener) {
        this.message = message;
        this.read = currentlyRead;
        this.deleted = currentlyDeleted;
        this.isNew = isNew;
        this.listener = listener;
    }

    /**
     * Delegates to comparePublishDate, so items with equal publish times compare as equal whatever
     * their content.
     */
    @Override
    public int compareTo(PrioritizedFile other) {
        return comparePublishDate(other);
    }

    /** @return The {@link PrioritizedFile#isCached() isCached}-state of this news item. */
    @Override
    public boolean isCached() {
        return read;
    }

    /** @param cached New {@link PrioritizedFile#isCached() isCached}-state to be set. */
    @Override
    public void setCached(boolean cached) {
        read = cached;
        // Every setter calls the listener unconditionally, so a null listener makes any setter
        // throw NullPointerException.
        listener.onStateChanged(getMessageId(), this.read, this.isLocked(), this.isDirty());
    }

    /** @return The {@link PrioritizedFile#isLocked() isLocked}-state of this news item. */
    @Override
    public boolean isLocked() {
        return deleted;
    }

    /** @param locked New {@link PrioritizedFile#isLocked() isLocked}-state to be set. */
    @Override
    public void setLocked(boolean locked) {
        deleted = locked;
        listener.onStateChanged(getMessageId(), this.isCached(), this.deleted, this.isDirty());
    }

    /** @return The {@link PrioritizedFile#isDirty() isDirty}-state of this news item. */
    @Override
    public boolean isDirty() {
        return isNew;
    }

    /** @param dirty New {@link PrioritizedFile#isDirty() isDirty}-state to be set. */
    @Override
    public void setDirty(boolean dirty) {
        isNew = dirty;
        listener.onStateChanged(getMessageId(), this.isCached(), this.isLocked(), this.isNew);
    }

    /** @return The news item's unique id. */
    public long getMessageId() {
        return message.getMessageId();
    }

    /** @return The news item's headline. */
    @Override
    public String getName() {
        return message.getHeadline();
    }

    /** @return The news item's summary. */
    @Override
    public String getPath() {
        return message.getSummary();
    }

    /** @return The news item's author. */
    public String getAuthor() {
        return message.getAuthor();
    }

    /** @return The news item's publish date. */
    @Override
    public long getSize() {
        // Returns the raw publish time, which getUrl treats as seconds since the epoch.
        return message.getPublishDate();
    }

    /** @return The news item's publish date, formatted as a date string. */
    @Override
    public String getUrl() {
        // Multiplying by 1000 gives the milliseconds Date expects; the formatter uses the default
        // locale and time zone and drops the time of day.
        Date date = new Date(message.getPublishDate() * 1000L);
        return DateFormat.getDateInstance().format(date);
    }

    /** @return The news item's content path. */
    @Override
    public File getFile() {
        // File normalization drops the trailing separator, so this names the content directory
        // itself.
        String path = message.getContentPath() + File.separator;
        return new File(path);
    }

    /** @return The index.html file inside the news item's content path. */
    @Override
    public File getTempFile() {
        // Appends index.html to the separator-terminated path, e.g. content path a/b gives
        // a/b/index.html.
        String path = message.getContentPath() + File.separator;
        return new File(path + "index.html");
    }

    /** @return The news item's icon path. */
    @Override
    public String getChecksum() {
        return message.getIconPath();
    }

    /** @return The news item's priority. */
    public PrioritizedFile.Priority getPriority() {
        // Maps the message priority by its numeric value; a message without a priority yields
        // null.
        return message.getPriority() == null ? null : PrioritizedFile.Priority.fromValue(message.getPriority().getValue());
    }

    /**
     * Compare publish date against other {@link PrioritizedFile}.
     * @param o File to be compared to.
     * @return 1, if publish date of other file > publish date of this NewsItem.
     *         0, if equal.
     *         -1, if publish date of other file < publish date of this NewsItem.
     */
    public int comparePublishDate(PrioritizedFile o) {
        // Subtracts this item's time from the other's, so a newer other file gives 1 and sorts
        // this item after it, e.g. this 100 and other 200 give signum(100) = 1.
        Long testvalue = o.getSize() - getSize();
        return Long.signum(testvalue);
    }

    /** @return This object's string representation, containing all of it's parameters. */
    @Override
    public String toString() {
        // Starts from an empty string and chains concat calls; PublishDate shows the formatted
        // date from getUrl, not the raw value.
        return "".concat("Id = " + getMessageId())
                .concat(", IsRead = " + isCached())
                .concat(", IsDeleted = " + isLocked())
                .concat(", IsNew = " + isDirty())
                .concat(", Headline = " + getName())
                .concat(", Summary = " + getPath())
                .concat(", Author = " + getAuthor())
                .concat(", PublishDate = " + getUrl())
                .concat(", ContentPath = " + message.getContentPath())
                .concat(", IconPath = " + getChecksum())
                .concat(", Priority = " + getPriority());
    }
}
