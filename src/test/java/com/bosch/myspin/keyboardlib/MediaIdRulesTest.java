/*
 * Checks how MediaIdUtils splits ids of the form parent@category/path and matches them against a
 * category. The parent is the part before "@" and the category is everything after it; an id
 * without "@" is its own category. An artist path is returned only when the category is the
 * artists one. A category matches only at the start of the part after "@", so an albums segment
 * nested under artists does not count, and a null id matches nothing.
 */
package com.bosch.myspin.keyboardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of the music browser's media ids ("parent@category/path").
 */
public class MediaIdRulesTest {

    @Test
    public void splitsParentCategoryAndArtist() {
        assertEquals("__albums__/a", MediaIdUtils.extractCategory("root@__albums__/a"));
        // Without an "@", the whole id counts as the category.
        assertEquals("__songs__", MediaIdUtils.extractCategory("__songs__"));
        assertEquals("root", MediaIdUtils.extractParentPath("root@__playlists__/p"));
        assertEquals("__artists__/b", MediaIdUtils.extractArtistPath("root@__artists__/b"));
        // An id in any category other than artists gives no artist path.
        assertNull(MediaIdUtils.extractArtistPath("root@__albums__/a"));
    }

    @Test
    public void albumsUnderAnArtistAreNotTheAlbumCategory() {
        assertTrue(MediaIdUtils.matchesMediaCategory("root@__albums__/a", "__albums__"));
        // Here the albums name comes after the artists category, so the category of this id is
        // artists and the match fails.
        assertFalse(MediaIdUtils.matchesMediaCategory("x@__artists__/__albums__", "__albums__"));
        assertFalse(MediaIdUtils.matchesMediaCategory(null, "__songs__"));
    }
}
