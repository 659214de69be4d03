/*
 * Keeps a favorites playlist among the MediaStore external playlists, found by the name from
 * getFavoritesName. The constructor looks up the playlist id, creates the playlist and looks again
 * if none was found, then caches each member's play order by audio id. addMember and removeMember
 * write the members table and notify observers of the playlists URI. A track that is re-added
 * right after its removal gets its old play order back. containsAudio asks the provider rather
 * than the cache.
 */
package com.bosch.myspin.virtualapps.music.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.SparseIntArray;

import com.bosch.myspin.keyboardlib.AppResources;

public class FavoritesManager {

    private final Context context;
    private final ContentResolver resolver;
    /**
     * Stays -1 until loadPlaylistId finds a row with the favorites name.
     */
    private int playlistId = -1;
    /**
     * Audio id to play order, filled by loadMembers and reloaded after each addMember.
     */
    private SparseIntArray playOrders = new SparseIntArray();
    /**
     * restorePlayOrder and removedAudioId hold the last removal; -1 in both means none is pending.
     */
    private int restorePlayOrder = -1;
    private int removedAudioId = -1;

    FavoritesManager(Context context) {
        this.resolver = context.getContentResolver();
        this.context = context;

        loadPlaylistId();

        if (playlistId == -1) {
            createPlaylist();
            loadPlaylistId();
        }

        loadMembers();
    }

    private void loadPlaylistId() {
        // The name is the only lookup key, so changing getFavoritesName makes the constructor
        // create a new, empty playlist.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, MediaStore.Audio
                .Playlists.NAME + " = ? ", new String[]{getFavoritesName(context)}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // If several playlists share the name, the first row returned wins.
                playlistId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Playlists._ID));
            } else {
                Log.e("MS-MP:Fav.MusicManager", "Can't retrieve the playlist ID!");
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void createPlaylist() {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, getFavoritesName(context));
        values.put(MediaStore.Audio.Playlists.DATE_ADDED, System.currentTimeMillis());
        values.put(MediaStore.Audio.Playlists.DATE_MODIFIED, System.currentTimeMillis());

        resolver.insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values);
    }

    private void loadMembers() {

        Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        Cursor cursor = resolver.query(uri, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER, MediaStore
                .Audio.Playlists.Members.AUDIO_ID}, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                int playOrderIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.PLAY_ORDER);
                int audioIdIndex = cursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID);

                do {
                    // SparseIntArray.append falls back to put for keys that are not in ascending
                    // order, so a reload overwrites existing audio ids with the provider's play
                    // order.
                    playOrders.append(cursor.getInt(audioIdIndex), cursor.getInt(playOrderIndex));
                } while (cursor.moveToNext());

            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * One more than the highest cached play order; for orders 0, 3 and 7 it returns 8.
     */
    private int nextPlayOrder() {
        int highestPlayOrder = Integer.MIN_VALUE;
        for (int i = 0; i < playOrders.size(); i++) {
            final int index = playOrders.keyAt(i);
            if (highestPlayOrder < playOrders.get(index)) {
                highestPlayOrder = playOrders.get(index);
            }
        }
        highestPlayOrder++;
        return highestPlayOrder;
    }

    void addMember(final int audioId) {

        final int playOrder;
        // Example: removeMember(42) took track 42 from order 3; addMember(42) reinserts it at
        // order 3. Any add clears the remembered removal.
        if (audioId == removedAudioId) {
            playOrder = restorePlayOrder;
        } else {
            playOrder = nextPlayOrder();
        }

        final ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder);
        values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, audioId);

        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        final Uri newContent = resolver.insert(uri, values);

        // Observers hear of the change only when the provider returned a URI for the new row.
        if (newContent != null) {
            resolver.notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
        }
        removedAudioId = -1;
        restorePlayOrder = -1;

        loadMembers();
    }

    void removeMember(int audioId) {
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        if (resolver.delete(uri, MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?", new String[]{Integer.toString
                (audioId)}) > 0) {
            // Read from the cache, which still holds the removed track's order; -1 if that id was
            // never cached.
            restorePlayOrder = playOrders.get(audioId, -1);
            removedAudioId = audioId;
            resolver.notifyChange(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null);
        }
    }

    /**
     * Runs a provider query on each call and returns true when at least one member row has this
     * audio id.
     */
    boolean containsAudio(long audioId) {
        final Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        final Cursor cursor = resolver.query(uri, null,
                MediaStore.Audio.Playlists.Members.AUDIO_ID + " = ?",
                new String[]{Long.toString(audioId)}, null);
        try {
            return cursor != null && cursor.moveToFirst();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String getFavoritesName(Context context) {
        return context.getString(AppResources.StringIds.favoritesPrefix) + " Favorites";
    }
}
