/*
 * Serves the device's music to media-browser clients and plays it. onLoadChildren answers browse
 * requests with media-store queries chosen by the slash-separated media id. Playing a song id
 * builds listOrder and queue from the song's list; setShuffle then orders the queue, and
 * prepareCurrent loads the current song into one lazily created MediaPlayer. Preparation is
 * asynchronous, so playRequested carries the wish to play across onPrepared and audio focus
 * changes until startPlayer clears it. Controls arrive from SessionCallback or as start intents,
 * and every change is republished through setState or updatePlaybackState.
 */
package com.bosch.myspin.virtualapps.music.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.ConfigurationException;
import com.bosch.myspin.keyboardlib.MediaCategoryIcons;
import com.bosch.myspin.keyboardlib.MediaIdUtils;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;
import com.bosch.myspin.myspinui.UiSettings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Music player of the built-in music app. Browses the songs, albums, artists and playlists of the
 * media store and plays a queue of songs with a {@link MediaPlayer}.
 * <p>
 * Media ids: the categories "__songs__", "__albums__", "__artists__", "__playlists__"; an album
 * "__albums__/&lt;album id&gt;", an artist "__artists__/&lt;artist id&gt;", an album of an artist
 * "__artists__/&lt;artist id&gt;/__albums__/&lt;album id&gt;", a playlist
 * "__playlists__/&lt;playlist id&gt;"; a song "&lt;audio id&gt;@&lt;media id of its list&gt;",
 * its list being the queue it plays in.
 */
public class MusicService extends MediaBrowserServiceCompat implements AudioFocusHandler.AudioFocusCallback {

    /** Id of the notification channel of the media notification. */
    static final String NOTIFICATION_CHANNEL_ID = "com.bosch.myspin.music.PLAYBACK";

    private static final LogCategory LOG_CATEGORY = LogCategory.AudioManagement;
    private static final String ROOT_ID = "__root__";
    /**
     * The root's children appear in this order.
     */
    private static final String[] CATEGORIES = {"__songs__", "__albums__", "__artists__", "__playlists__"};
    /**
     * loadSongs reads the cursor by position in this column order, from 0 for the audio id up to 6
     * for the duration. Reordering one side alone mixes up the fields.
     */
    private static final String[] SONG_COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ALBUM_ID, MediaStore.Audio.Media.DURATION};
    /** Volume while another app may play along (ducking). */
    private static final float DUCK_VOLUME = 0.2f;

    private MediaSessionCompat session;
    private MediaPlayer player;
    private AudioFocusHandler audioFocusHandler;
    private FavoritesManager favoritesManager;
    /**
     * Stays null when its constructor throws a ConfigurationException in onCreate, which is why
     * every use checks for null.
     */
    private MediaNotificationManager notificationManager;

    /** Songs of the queue in play order. */
    private final ArrayList<MediaMetadataCompat> queue = new ArrayList<>();
    /** Songs of the queue in the order of their list, restored when shuffle is switched off. */
    private final ArrayList<MediaMetadataCompat> listOrder = new ArrayList<>();
    /**
     * Index into queue of the current song, -1 until a queue is built. It also serves as the
     * active queue item id, because queue item ids are positions.
     */
    private int queueIndex = -1;
    private boolean shuffle;
    /**
     * The last state set through setState. It starts as NONE, which keeps the session inactive.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * True only between onPrepared and the next reset or release. Starting, seeking and reading
     * the position all wait for it.
     */
    private boolean prepared;
    /** True while playback waits for the audio focus or for the player to be prepared. */
    private boolean playRequested;
    /** Playlist media ids that were browsed; they change when a favourite is added or removed. */
    private final Set<String> browsedPlaylists = new HashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        session = new MediaSessionCompat(this, "MusicService");
        session.setCallback(new SessionCallback());
        session.setFlags(MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        session.setQueue(new ArrayList<MediaSessionCompat.QueueItem>());
        // A browser service needs its session token before clients connect, so it is set here; the
        // empty queue gives controllers something to read before anything plays.
        setSessionToken(session.getSessionToken());
        // Publishes the initial NONE state while favoritesManager is still null, a case
        // updatePlaybackState allows for.
        updatePlaybackState();

        audioFocusHandler = new AudioFocusHandler((AudioManager) getSystemService(Context.AUDIO_SERVICE), this);
        audioFocusHandler.registerListeners(this);
        favoritesManager = new FavoritesManager(this);

        UiSettings.setLaunchTarget(NOTIFICATION_CHANNEL_ID);
        // Notification channels exist only from API 26 on; older releases need none.
        if (Build.VERSION.SDK_INT >= 26) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                            getString(AppResources.StringIds.music_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
        // If this fails, playback still works, only without a notification.
        try {
            notificationManager = new MediaNotificationManager(this);
        } catch (ConfigurationException e) {
            MySpinLogger.logError(LOG_CATEGORY, "MusicService: no media notification", e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing except return.
        String action = intent != null ? intent.getAction() : null;
        if ("com.bosch.myspin.music.PLAY".equals(action)) {
            play();
        } else if ("com.bosch.myspin.music.PAUSE".equals(action)) {
            pause();
        } else if ("com.bosch.myspin.music.PREV".equals(action)) {
            skip(-1);
        } else if ("com.bosch.myspin.music.NEXT".equals(action)) {
            skip(1);
        } else if ("com.bosch.myspin.music.STOP".equals(action)) {
            stop();
        }
        // Asks the system not to recreate the service after killing it, so playback never resumes
        // on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The player goes first so nothing plays after the focus is given up. The session is
        // released last, after the listeners that could still drive it are gone.
        releasePlayer();
        audioFocusHandler.abandonFocus();
        audioFocusHandler.unregisterListeners(this);
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, whatever its package, uid or hints.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        ArrayList<MediaBrowserCompat.MediaItem> children = new ArrayList<>();
        // Bare category ids are matched as whole strings before path is consulted. Example:
        // "__artists__/7" splits into "__artists__" and "7", and the two-part artist branch
        // answers it with that artist's albums.
        String[] path = parentId.split("/");
        if (ROOT_ID.equals(parentId)) {
            for (String category : CATEGORIES) {
                // Each category becomes a browsable node titled by MediaCategoryIcons.
                children.add(browsable(category, MediaCategoryIcons.getCategoryTitle(this, category), null));
            }
        } else if ("__albums__".equals(parentId)) {
            // Album nodes here get ids "__albums__/<album id>", which loadQueue reads as a
            // two-part album path.
            addAlbums(children, "__albums__", null, null);
        } else if ("__artists__".equals(parentId)) {
            // Artists are taken from all music, one node per artist id. Each node is named after
            // the artist of the first song for that id, in title order.
            for (MediaMetadataCompat song : distinct(loadSongs(null, null), MediaStore.Audio.Media.ARTIST_ID)) {
                children.add(browsable("__artists__/" + song.getString(MediaStore.Audio.Media.ARTIST_ID),
                        song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST), null));
            }
        } else if (path.length == 2 && "__artists__".equals(path[0])) {
            // The prefix "__artists__/7/__albums__" gives album ids such as
            // "__artists__/7/__albums__/3", the four-part form that loadQueue filters by both
            // artist and album.
            addAlbums(children, parentId + "/__albums__", MediaStore.Audio.Media.ARTIST_ID + " = ?", path[1]);
        } else if ("__playlists__".equals(parentId)) {
            // Recorded so that toggleFavorite can tell subscribers of this list to reload.
            browsedPlaylists.add(parentId);
            Cursor cursor = getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Playlists._ID, MediaStore.Audio.Playlists.NAME}, null, null,
                    MediaStore.Audio.Playlists.NAME);
            // A null cursor gives an empty list instead of a failure.
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    children.add(browsable("__playlists__/" + cursor.getLong(0), cursor.getString(1), null));
                }
                cursor.close();
            }
        } else {
            // The remaining ids name song lists: "__songs__", an album, an album of an artist or a
            // playlist. Playlist ids are recorded for toggleFavorite as above.
            if ("__playlists__".equals(path[0])) {
                browsedPlaylists.add(parentId);
            }
            // These children are playable songs whose ids carry their list after "@", so playing
            // one later rebuilds that list as the queue.
            for (MediaMetadataCompat song : loadQueue(parentId)) {
                children.add(new MediaBrowserCompat.MediaItem(song.getDescription(),
                        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE));
            }
        }
        // The result is always sent before returning; an unknown id gets all songs through
        // loadQueue's fallback.
        result.sendResult(children);
    }

    /**
     * Adds the albums of the songs matching the selection, each with the media id prefix plus its
     * album id.
     */
    private void addAlbums(List<MediaBrowserCompat.MediaItem> children, String prefix, String selection, String arg) {
        // A null arg means no selection arguments, as for the plain "__albums__" list.
        List<MediaMetadataCompat> songs = loadSongs(selection, arg != null ? new String[]{arg} : null);
        // The subtitle is the artist of the first song found for the album.
        for (MediaMetadataCompat song : distinct(songs, MediaStore.Audio.Media.ALBUM_ID)) {
            children.add(browsable(prefix + "/" + song.getString(MediaStore.Audio.Media.ALBUM_ID),
                    song.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),
                    song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST)));
        }
    }

    private static MediaBrowserCompat.MediaItem browsable(String mediaId, String title, String subtitle) {
        return new MediaBrowserCompat.MediaItem(new MediaDescriptionCompat.Builder().setMediaId(mediaId)
                .setTitle(title).setSubtitle(subtitle).build(), MediaBrowserCompat.MediaItem.FLAG_BROWSABLE);
    }

    /**
     * @return the first song of each value of the key, in the order of the songs.
     */
    private static List<MediaMetadataCompat> distinct(List<MediaMetadataCompat> songs, String key) {
        // A LinkedHashMap keeps first-seen order, and the songs arrive sorted by title. Example:
        // artist ids seen in the order 4, 2, 4, 9 give nodes for 4, 2 and 9, each with its first
        // song.
        Map<String, MediaMetadataCompat> firstSongs = new LinkedHashMap<>();
        for (MediaMetadataCompat song : songs) {
            if (!firstSongs.containsKey(song.getString(key))) {
                firstSongs.put(song.getString(key), song);
            }
        }
        return new ArrayList<>(firstSongs.values());
    }

    /**
     * Reads the music of the media store matching the selection, sorted by title. The media id of
     * each song is its audio id.
     */
    private ArrayList<MediaMetadataCompat> loadSongs(String selection, String[] selectionArgs) {
        ArrayList<MediaMetadataCompat> songs = new ArrayList<>();
        // Only entries flagged as music are read. A caller's selection is ANDed onto that
        // condition, and its "?" placeholders are bound from selectionArgs.
        String musicSelection = MediaStore.Audio.Media.IS_MUSIC + " != 0"
                + (selection != null ? " AND " + selection : "");
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_COLUMNS,
                musicSelection, selectionArgs, MediaStore.Audio.Media.TITLE);
        // A null cursor yields an empty list.
        if (cursor == null) {
            return songs;
        }
        while (cursor.moveToNext()) {
            // Artist and album ids are stored under the media-store column names as extra metadata
            // keys, so distinct and the browse ids can read them. The art URI is built from the
            // album id.
            songs.add(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, Long.toString(cursor.getLong(0)))
                    .putString(MediaMetadataCompat.METADATA_KEY_TITLE, cursor.getString(1))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(2))
                    .putString(MediaStore.Audio.Media.ARTIST_ID, Long.toString(cursor.getLong(3)))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, cursor.getString(4))
                    .putString(MediaStore.Audio.Media.ALBUM_ID, Long.toString(cursor.getLong(5)))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, ContentUris.withAppendedId(
                            Uri.parse("content://media/external/audio/albumart"), cursor.getLong(5)).toString())
                    .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, cursor.getLong(6))
                    .build());
        }
        cursor.close();
        return songs;
    }

    /**
     * @return the songs of a list (all songs, an album, an album of an artist or a playlist), each
     * with the media id "&lt;audio id&gt;@&lt;list media id&gt;".
     */
    private ArrayList<MediaMetadataCompat> loadQueue(String listId) {
        String[] path = listId.split("/");
        ArrayList<MediaMetadataCompat> songs;
        // Example: "__albums__/3" selects album 3, "__artists__/7/__albums__/3" selects artist 7
        // and album 3, and "__playlists__/12" reads playlist 12. Anything else, including
        // "__songs__", gives all music.
        if ("__albums__".equals(path[0]) && path.length == 2) {
            songs = loadSongs(MediaStore.Audio.Media.ALBUM_ID + " = ?", new String[]{path[1]});
        } else if ("__artists__".equals(path[0]) && path.length == 4) {
            songs = loadSongs(MediaStore.Audio.Media.ARTIST_ID + " = ? AND " + MediaStore.Audio.Media.ALBUM_ID
                    + " = ?", new String[]{path[1], path[3]});
        } else if ("__playlists__".equals(path[0]) && path.length == 2) {
            songs = loadPlaylist(Long.parseLong(path[1]));
        } else {
            songs = loadSongs(null, null);
        }
        ArrayList<MediaMetadataCompat> queueSongs = new ArrayList<>();
        // Each song is copied with its id suffixed, so audio id 42 in list "__albums__/3" becomes
        // "42@__albums__/3". prepareCurrent and getCurrentAudioId take the part before "@" back
        // out.
        for (MediaMetadataCompat song : songs) {
            queueSongs.add(new MediaMetadataCompat.Builder(song).putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,
                    song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID) + "@" + listId).build());
        }
        return queueSongs;
    }

    /**
     * @return the songs of a playlist in their play order.
     */
    private ArrayList<MediaMetadataCompat> loadPlaylist(long playlistId) {
        // The keys take the members' play order first, with null values; the full music list then
        // fills in the metadata.
        Map<String, MediaMetadataCompat> songs = new LinkedHashMap<>();
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlistId), new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // An audio id listed twice keeps only its first position, because a map key can't
                // repeat.
                songs.put(Long.toString(cursor.getLong(0)), null);
            }
            cursor.close();
        }
        // Members that aren't among the music entries keep their null value and are dropped below.
        for (MediaMetadataCompat song : loadSongs(null, null)) {
            String audioId = song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            if (songs.containsKey(audioId)) {
                songs.put(audioId, song);
            }
        }
        ArrayList<MediaMetadataCompat> playlist = new ArrayList<>();
        for (MediaMetadataCompat song : songs.values()) {
            if (song != null) {
                playlist.add(song);
            }
        }
        return playlist;
    }

    /**
     * Makes the list of the song the queue and plays the song.
     */
    private void playFromMediaId(String mediaId, boolean withShuffle) {
        // The list id comes from the song id through MediaIdUtils. When neither helper yields one,
        // all songs become the queue.
        String listId = MediaIdUtils.extractArtistPath(mediaId);
        if (listId == null) {
            listId = MediaIdUtils.extractCategory(mediaId);
        }
        // listOrder keeps the list's own order for setShuffle to restore, and queue starts as a
        // copy of it.
        listOrder.clear();
        listOrder.addAll(loadQueue(listId != null ? listId : "__songs__"));
        queue.clear();
        queue.addAll(listOrder);
        queueIndex = 0;
        // The song whose id matches becomes current. With no match the index stays 0, so the
        // list's first song plays.
        for (int i = 0; i < queue.size(); i++) {
            if (queue.get(i).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID).equals(mediaId)) {
                queueIndex = i;
            }
        }
        shuffle = false;
        // Applies the chosen shuffle mode and publishes the session queue before the song is
        // prepared.
        setShuffle(withShuffle);
        prepareCurrent();
    }

    /**
     * Switches shuffle on (the songs after the current one in random order) or off (the order of
     * the list), keeping the current song.
     */
    private void setShuffle(boolean enabled) {
        shuffle = enabled;
        // With an empty queue only the flag changes, and the session queue is left as it is.
        if (queue.isEmpty()) {
            return;
        }
        MediaMetadataCompat current = queue.get(queueIndex);
        // The queue is rebuilt from listOrder every time, so switching shuffle off restores the
        // list order. Example: with list A, B, C, D and C current, switching on gives C followed
        // by A, B, D shuffled, at index 0; switching off gives A, B, C, D, at index 2.
        queue.clear();
        queue.addAll(listOrder);
        if (enabled) {
            queue.remove(current);
            Collections.shuffle(queue);
            queue.add(0, current);
        }
        queueIndex = queue.indexOf(current);
        ArrayList<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            // Queue item ids are positions, which matches setActiveQueueItemId(queueIndex) in
            // updatePlaybackState.
            items.add(new MediaSessionCompat.QueueItem(queue.get(i).getDescription(), i));
        }
        session.setQueue(items);
    }

    /**
     * Loads the current song of the queue into the player and plays it once it is prepared.
     */
    private void prepareCurrent() {
        // An index out of range, as before any queue exists, does nothing.
        if (queueIndex < 0 || queueIndex >= queue.size()) {
            return;
        }
        MediaMetadataCompat song = queue.get(queueIndex);
        session.setMetadata(song);
        String mediaId = song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // Example: "42@__albums__/3" yields audio id 42, which is appended to the external audio
        // content URI.
        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                Long.parseLong(mediaId.substring(0, mediaId.indexOf('@'))));
        // The player and its listeners are created once and reused for every song until
        // releasePlayer drops them.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    prepared = true;
                    // A play request made before preparation finished is carried out now, and
                    // play() then asks for the focus.
                    if (playRequested) {
                        play();
                    }
                }
            });
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // The queue ends after its last song.
                    if (queueIndex + 1 < queue.size()) {
                        skip(1);
                    } else {
                        stop();
                    }
                }
            });
            player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                    MySpinLogger.logError(LOG_CATEGORY, "MusicService: playback error " + what + "/" + extra);
                    releasePlayer();
                    setState(PlaybackStateCompat.STATE_ERROR);
                    // Returning true marks the error as handled, so MediaPlayer does not also call
                    // the completion listener. The player is released, and the next play builds a
                    // new one.
                    return true;
                }
            });
        }
        // reset returns the reused player to idle so a new data source can be set. prepared stays
        // false until onPrepared fires for this song.
        player.reset();
        prepared = false;
        // Every song prepared here starts playing, because skipping, completion and
        // playFromMediaId all go through this method.
        playRequested = true;
        try {
            player.setDataSource(this, uri);
            player.prepareAsync();
            // The state stays BUFFERING until playback starts; pause() turns it into PAUSED.
            setState(PlaybackStateCompat.STATE_BUFFERING);
        } catch (IOException | IllegalStateException | IllegalArgumentException e) {
            MySpinLogger.logError(LOG_CATEGORY, "MusicService: can't play " + uri, e);
            setState(PlaybackStateCompat.STATE_ERROR);
        }
    }

    /**
     * Plays the current song once the audio focus is held; without a queue all songs are played.
     */
    private void play() {
        // Without a queue, play builds one from all songs and starts at the first song. With no
        // music at all, nothing happens.
        if (queue.isEmpty()) {
            ArrayList<MediaMetadataCompat> songs = loadQueue("__songs__");
            if (!songs.isEmpty()) {
                playFromMediaId(songs.get(0).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID), false);
            }
            return;
        }
        playRequested = true;
        // After stop or an error the player is gone. Preparing the current song again leads back
        // here through onPrepared.
        if (player == null) {
            prepareCurrent();
            return;
        }
        // While preparation is still running, playRequested stays set so that onPrepared calls
        // play again.
        if (!prepared) {
            return;
        }
        // Focus is requested on every play once the player is prepared. Only a computed state of 5
        // starts the player right away; any other state leaves playRequested set.
        audioFocusHandler.requestFocus();
        // Without the focus, playback starts when onFocusStateChanged reports it.
        if (audioFocusHandler.computeFocusState() == 5) {
            startPlayer(1.0f);
        }
    }

    private void startPlayer(float volume) {
        // Clearing the request first keeps a later focus state of 5 from starting the player a
        // second time. Callers pass full volume, which also ends any ducking.
        playRequested = false;
        player.setVolume(volume, volume);
        player.start();
        setState(PlaybackStateCompat.STATE_PLAYING);
        if (notificationManager != null) {
            notificationManager.activate();
        }
    }

    private void pause() {
        // Clearing the request cancels a start still waiting for onPrepared or the focus.
        playRequested = false;
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        // Only PLAYING and BUFFERING turn into PAUSED; STOPPED, ERROR and NONE stay as they are.
        if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_BUFFERING) {
            setState(PlaybackStateCompat.STATE_PAUSED);
        }
    }

    /**
     * Moves through the queue by the given number of songs, wrapping at its ends.
     */
    private void skip(int amount) {
        if (queue.isEmpty()) {
            return;
        }
        // Adding the size keeps the sum non-negative for Java's %. Example: with 5 songs, index 0
        // and amount -1 give (0 - 1 + 5) % 5 = 4, and index 4 with +1 gives 0.
        queueIndex = (queueIndex + amount + queue.size()) % queue.size();
        prepareCurrent();
    }

    private void stop() {
        playRequested = false;
        // The player is released rather than stopped, so the next play recreates and re-prepares
        // it.
        releasePlayer();
        audioFocusHandler.abandonFocus();
        // Only the first stop publishes STOPPED and deactivates the notification; repeated stops
        // only release again.
        if (state != PlaybackStateCompat.STATE_STOPPED) {
            setState(PlaybackStateCompat.STATE_STOPPED);
            if (notificationManager != null) {
                notificationManager.deactivate();
            }
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // prepared is cleared together with the player, so position and seeking are never read
            // from a released one.
            prepared = false;
        }
    }

    private void toggleFavorite() {
        // Without a current song there is nothing to toggle.
        if (queueIndex < 0 || queueIndex >= queue.size()) {
            return;
        }
        int audioId = getCurrentAudioId();
        if (favoritesManager.containsAudio(audioId)) {
            favoritesManager.removeMember(audioId);
        } else {
            favoritesManager.addMember(audioId);
        }
        // Republishes so that the favourite extra shows the new value.
        updatePlaybackState();
        // Every playlist list browsed since creation is reported as changed, because adding or
        // removing a favourite may alter any of them.
        for (String playlist : browsedPlaylists) {
            notifyChildrenChanged(playlist);
        }
    }

    private int getCurrentAudioId() {
        String mediaId = queue.get(queueIndex).getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        // The audio id is the text before "@", for example 42 for "42@__playlists__/12". The
        // caller must already have checked queueIndex.
        return Integer.parseInt(mediaId.substring(0, mediaId.indexOf('@')));
    }

    private void setState(int newState) {
        state = newState;
        updatePlaybackState();
    }

    /**
     * Publishes the state with the shuffle and favourite custom actions, whose extras hold the
     * current values.
     */
    private void updatePlaybackState() {
        long actions = PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
                | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP
                | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID;
        // The skip actions are offered only when the queue holds at least two songs.
        if (queue.size() > 1) {
            actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
        }
        Bundle shuffleExtras = new Bundle();
        shuffleExtras.putBoolean("com.bosch.myspin.music.EXTRA_SHUFFLE", shuffle);
        Bundle favoriteExtras = new Bundle();
        // favoritesManager is null during the call from onCreate, and this check keeps that first
        // publication from failing.
        favoriteExtras.putBoolean("com.bosch.myspin.music.EXTRA_FAVORITE", queueIndex >= 0
                && queueIndex < queue.size() && favoritesManager != null
                && favoritesManager.containsAudio(getCurrentAudioId()));
        // The position is read only from a prepared player and is 0 otherwise.
        long position = player != null && prepared ? player.getCurrentPosition() : 0;
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(actions)
                .setState(state, position, 1.0f)
                .setActiveQueueItemId(queueIndex)
                .addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                        "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE",
                        getString(AppResources.StringIds.music_action_shuffle), AppResources.DrawableIds.SONGS_ICON)
                        .setExtras(shuffleExtras).build())
                .addCustomAction(new PlaybackStateCompat.CustomAction.Builder(
                        "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_FAVORITE",
                        getString(AppResources.StringIds.music_action_favorite),
                        AppResources.DrawableIds.PLAYLISTS_ICON)
                        .setExtras(favoriteExtras).build())
                .build());
        // The session is active in every state except NONE and STOPPED, so PAUSED, BUFFERING and
        // ERROR keep it active.
        session.setActive(state != PlaybackStateCompat.STATE_NONE && state != PlaybackStateCompat.STATE_STOPPED);
    }

    @Override
    public void onFocusStateChanged(int focusState) {
        // Changes that arrive before the player is prepared are ignored; once prepared, play()
        // checks the focus itself.
        if (player == null || !prepared) {
            return;
        }
        switch (focusState) {
            case 5:
                // Starts playback that was waiting for the focus; otherwise only restores full
                // volume after ducking.
                if (playRequested) {
                    startPlayer(1.0f);
                } else {
                    player.setVolume(1.0f, 1.0f);
                }
                break;
            case 3:
                // Playback goes on at the duck volume until a state of 5 restores it.
                player.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                break;
            case 2:
                // Lost for a while: playback goes on when the focus comes back.
                if (player.isPlaying()) {
                    pause();
                    // pause() clears playRequested, so it is set again afterwards and the next
                    // state of 5 restarts the player. If nothing was playing, the request is left
                    // as it was.
                    playRequested = true;
                }
                break;
            default:
                // Any other state pauses and drops the request, so playback does not resume when
                // the focus returns.
                pause();
                break;
        }
    }

    @Override
    public void onAudioBecomingNoisy() {
        // Pauses and clears any pending request, so playback does not resume by itself.
        pause();
    }

    /**
     * Transport controls of the session.
     */
    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlay() {
            play();
        }

        @Override
        public void onPause() {
            pause();
        }

        @Override
        public void onStop() {
            stop();
        }

        @Override
        public void onSkipToNext() {
            skip(1);
        }

        @Override
        public void onSkipToPrevious() {
            skip(-1);
        }

        @Override
        public void onSeekTo(long position) {
            if (player != null && prepared) {
                // Seeks made before preparation are dropped. The position is cast to int for
                // MediaPlayer, and republishing refreshes the reported position.
                player.seekTo((int) position);
                updatePlaybackState();
            }
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // Shuffle applies only when the extras carry a true PLAY_WITH_SHUFFLE; null extras
            // mean no shuffle.
            playFromMediaId(mediaId, extras != null
                    && extras.getBoolean("com.bosch.myspin.music.PLAY_WITH_SHUFFLE", false));
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            if ("com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE".equals(action)) {
                // Reorders the queue while keeping the current song, then republishes so the
                // shuffle extra shows the new value. toggleFavorite republishes on its own.
                setShuffle(!shuffle);
                updatePlaybackState();
            } else if ("com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_FAVORITE".equals(action)) {
                toggleFavorite();
            }
        }
    }
}
