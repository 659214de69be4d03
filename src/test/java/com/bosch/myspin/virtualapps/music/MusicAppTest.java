/*
 * Drives the music app end to end under Robolectric. setUp puts three audio rows into an in-memory
 * SQLite provider registered under the "media" authority, gives ShadowMediaPlayer a duration for
 * each row's URI, binds MusicService to the activity's media browser and builds the activity. The
 * three shadow classes do the work of the platform's session plumbing. InProcessSession records
 * the callback and queue the service sets and pushes metadata out, InProcessController registers
 * every controller created and reads the recorded queue, and InProcessTransportControls posts each
 * transport call to the recorded callback on the main looper. Those posts run only when the looper
 * is idled, so every test action is followed by idle() before its assertions.
 */
package com.bosch.myspin.virtualapps.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.bosch.myspin.headunit.CarLinkHost;
import com.bosch.myspin.keyboardlib.AlbumListFragment;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.MusicListFragment;
import com.bosch.myspin.keyboardlib.SongListFragment;
import com.bosch.myspin.virtualapps.music.service.FavoritesManager;
import com.bosch.myspin.virtualapps.music.service.MusicService;
import com.bosch.myspin.virtualapps.music.ui.MusicFourWheelerActivity;
import com.bosch.myspin.virtualapps.music.ui.customviews.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * The music app as the launcher starts it: MusicFourWheelerActivity connects to MusicService,
 * which browses and plays the songs of the media store (rows made here through a stand-in "media"
 * provider). The system's media session service is not there: the shadows below pass the
 * controllers' calls to the app's one session in-process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = {MusicAppTest.InProcessSession.class,
        MusicAppTest.InProcessController.class, MusicAppTest.InProcessTransportControls.class})
public class MusicAppTest {

    // Rows are inserted in array order with _ID i + 1, so Alpha, Bravo and Charlie get audio ids
    // 1, 2 and 3. The first two share album id 10, which is why the album list shows First and
    // Second and the Second album lists only Charlie.
    private static final String[][] SONGS = {
            // title, artist, artist id, album, album id
            {"Alpha", "Ann", "1", "First", "10"},
            {"Bravo", "Ann", "1", "First", "10"},
            {"Charlie", "Bob", "2", "Second", "20"},
    };

    private Application app;
    private MusicFourWheelerActivity activity;
    // Only the knob test creates a host; JUnit builds a new instance per test, so the field is
    // null elsewhere and tearDown skips the unlink.
    private CarLinkHost host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The controller list is static and outlives a test; clearing it keeps setMetadata from
        // reaching controllers of an earlier test's activity.
        InProcessController.controllers.clear();
        // MediaStore audio and playlist URIs use the "media" authority, so registering
        // MediaProvider there sends every app and test query to its SQLite tables.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        for (int i = 0; i < SONGS.length; i++) {
            ContentValues values = new ContentValues();
            // _ID is fixed at i + 1 so that the content URI registered with ShadowMediaPlayer a
            // few lines below names the same row.
            values.put(MediaStore.Audio.Media._ID, i + 1);
            values.put(MediaStore.Audio.Media.TITLE, SONGS[i][0]);
            values.put(MediaStore.Audio.Media.ARTIST, SONGS[i][1]);
            values.put(MediaStore.Audio.Media.ARTIST_ID, SONGS[i][2]);
            values.put(MediaStore.Audio.Media.ALBUM, SONGS[i][3]);
            values.put(MediaStore.Audio.Media.ALBUM_ID, SONGS[i][4]);
            values.put(MediaStore.Audio.Media.DURATION, 180000);
            values.put(MediaStore.Audio.Media.IS_MUSIC, 1);
            app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Registers each song's content URI with a 180000 ms duration and a preparation delay
            // of 0, so the service's player can prepare any of the three songs.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, ContentUris.withAppendedId(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, i + 1)), new ShadowMediaPlayer.MediaInfo(180000, 0));
        }
        // The media browser binds the service the launcher's start would run.
        MusicService service = Robolectric.buildService(MusicService.class).create().get();
        // The intent carries the browser service action plus the MusicService component, and the
        // shadow answers a matching bind with this service instance's onBind binder.
        Intent bind = new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)
                .setComponent(new ComponentName(app, MusicService.class));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), service.onBind(bind));
        // setup() runs create, start, postCreate, resume and visible; the browser connection and
        // the first list load finish only once idle() runs the main looper.
        activity = Robolectric.buildActivity(MusicFourWheelerActivity.class).setup().get();
        idle();
    }

    @Test
    public void launchListsSongsAndAlbumsCanBeChosen() {
        // After launch, the current fragment is the song list showing all three rows in insertion
        // order.
        assertTrue(activity.getCurrentFragment() instanceof SongListFragment);
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), titles());

        // Header entry -> popup menu -> albums.
        activity.findViewById(AppResources.id.selected_menu_entry).performClick();
        idle();
        PopupMenu popup = activity.findViewById(AppResources.id.popup_menu);
        // The popup holds four entries, and child 1 is the one that switches to the album list, as
        // the next assertions show.
        assertEquals(4, popup.getChildCount());
        popup.getChildAt(1).performClick();
        idle();
        assertTrue(activity.getCurrentFragment() instanceof AlbumListFragment);
        assertEquals(List.of("First", "Second"), titles());

        // An album lists its songs.
        rows().getChildAt(1).performClick();
        idle();
        // Row 1 is album Second (id 20), whose only song is Charlie.
        assertEquals(List.of("Charlie"), titles());
    }

    @Test
    public void playingASongAndMovingThroughTheQueue() {
        // Clicking the second row (Bravo) starts playback, and the asserted active queue id of 1
        // matches that row's position in the list.
        rows().getChildAt(1).performClick();
        idle();
        // The compat controller wraps a platform MediaController, which the InProcessController
        // shadow registered when it was built.
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
        assertTrue(activity.isNowPlayingShown());

        // The shadow only posts onSkipToNext to the main looper, so the playback state changes
        // only after idle() runs it.
        controller.getTransportControls().skipToNext();
        idle();
        assertEquals(2, controller.getPlaybackState().getActiveQueueItemId());
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());
        controller.getTransportControls().skipToPrevious();
        idle();
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());

        // Shuffle puts the playing song first; switching it off restores the list order.
        sendCustomAction(controller, "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE");
        // With shuffle on, the playing song moves to queue position 0, so the active id drops from
        // 1 to 0.
        assertEquals(0, controller.getPlaybackState().getActiveQueueItemId());
        // The shuffle action reports its on or off state as a boolean extra on the action itself
        // in the playback state.
        assertTrue(extra(controller, "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE",
                "com.bosch.myspin.music.EXTRA_SHUFFLE"));
        sendCustomAction(controller, "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_SHUFFLE");
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());

        controller.getTransportControls().pause();
        idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
    }

    @Test
    public void favoriteAddsThePlayingSongToTheFavoritesPlaylist() {
        // Row 2 is Charlie, audio id 3, which is the id expected in the favorites playlist.
        rows().getChildAt(2).performClick();
        idle();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        String favoriteAction = "com.bosch.myspin.music.CUSTOM_ACTION_TOGGLE_FAVORITE";
        // Before any toggle, the favorite action's extra reads false for the playing song.
        assertFalse(extra(controller, favoriteAction, "com.bosch.myspin.music.EXTRA_FAVORITE"));

        sendCustomAction(controller, favoriteAction);
        assertTrue(extra(controller, favoriteAction, "com.bosch.myspin.music.EXTRA_FAVORITE"));
        assertEquals(List.of(3L), favoriteAudioIds());

        // The second toggle removes the member row but keeps the playlist, which favoriteAudioIds
        // needs in order to find it.
        sendCustomAction(controller, favoriteAction);
        assertEquals(List.of(), favoriteAudioIds());
    }

    @Test
    public void knobReachesTheNowPlayingButtons() throws Exception {
        // The host is linked before the new activity is built, and tearDown unlinks it.
        host = new CarLinkHost();
        host.link("2.0.x");
        // The app opened on the car screen.
        activity = Robolectric.buildActivity(MusicFourWheelerActivity.class).setup().get();
        idle();
        rows().getChildAt(1).performClick();
        idle();
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(activity);
        // The knob's press acts on the focused play button of the screen, not on a hidden song.
        host.knob("ok");
        // The press toggles the playing song to paused, and the unchanged active id of 1 shows
        // that no other row was started.
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertEquals(1, controller.getPlaybackState().getActiveQueueItemId());
    }

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.unlink();
        }
    }

    // Picks the matching CustomAction from the current playback state (the last one wins if
    // several share the string), sends it, and idles so the posted onCustomAction runs.
    private void sendCustomAction(MediaControllerCompat controller, String action) {
        PlaybackStateCompat.CustomAction customAction = null;
        for (PlaybackStateCompat.CustomAction candidate : controller.getPlaybackState().getCustomActions()) {
            if (candidate.getAction().equals(action)) {
                customAction = candidate;
            }
        }
        // The args are null here; the shadow's sendCustomAction turns that into an empty Bundle
        // before posting the callback.
        controller.getTransportControls().sendCustomAction(customAction, null);
        idle();
    }

    // Returns the boolean stored under key on the first custom action with this name.
    // Bundle.getBoolean gives false for an absent key, and a missing action fails the test.
    private static boolean extra(MediaControllerCompat controller, String action, String key) {
        for (PlaybackStateCompat.CustomAction customAction : controller.getPlaybackState().getCustomActions()) {
            if (customAction.getAction().equals(action)) {
                return customAction.getExtras().getBoolean(key);
            }
        }
        throw new AssertionError("no custom action " + action);
    }

    // Finds the favorites playlist by the name FavoritesManager gives for this app and reads its
    // members' audio ids in cursor order. The test fails if no playlist row exists.
    private List<Long> favoriteAudioIds() {
        List<Long> ids = new ArrayList<>();
        Cursor playlist = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null,
                MediaStore.Audio.Playlists.NAME + " = ?", new String[]{FavoritesManager.getFavoritesName(app)}, null);
        assertTrue(playlist.moveToFirst());
        // Column 0 is _id, because a null projection returns the playlists table's columns in
        // their declared order. MediaProvider limits the members URI to that playlist's id.
        Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external",
                playlist.getLong(0)), null, null, null, null);
        while (members.moveToNext()) {
            ids.add(members.getLong(members.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID)));
        }
        return ids;
    }

    // Reads the list from whichever fragment is current, so after navigation it returns the new
    // fragment's RecyclerView.
    private RecyclerView rows() {
        MusicListFragment<?> fragment = activity.getCurrentFragment();
        return fragment.getView().findViewById(AppResources.id.list);
    }

    // Collects the title text of the laid-out children only, in child order.
    private List<String> titles() {
        RecyclerView list = rows();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(AppResources.id.title)).getText().toString());
        }
        return titles;
    }

    // Runs the main looper's pending work five times in a row. This gives chains of posted work,
    // such as the browser connection, posted session callbacks and list updates, several passes to
    // settle before assertions.
    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The app's media session: keeps its callback, queue and metadata for the controllers.
     */
    @Implements(MediaSession.class)
    public static class InProcessSession extends ShadowMediaSession {
        /**
         * Static so the transport controls shadow, which has no link to a session instance, can
         * reach it; the last session to set a callback wins.
         */
        private static MediaSession.Callback callback;
        /**
         * Holds the list object the service passed; every controller's getQueue returns this same
         * object.
         */
        private static List<MediaSession.QueueItem> queue;

        @Implementation
        protected void setCallback(MediaSession.Callback sessionCallback, Handler handler) {
            callback = sessionCallback;
        }

        @Implementation
        protected void setQueue(List<MediaSession.QueueItem> sessionQueue) {
            queue = sessionQueue;
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            // Each controller registered since setUp gets the metadata delivered to its callbacks
            // through executeOnMetadataChanged.
            for (InProcessController controller : InProcessController.controllers) {
                controller.executeOnMetadataChanged(metadata);
            }
        }

        static void send(Consumer<MediaSession.Callback> call) {
            // Posts rather than calls directly, so nothing runs until the looper is idled. The
            // lambda reads callback when the post runs, not when it is queued.
            new Handler(Looper.getMainLooper()).post(() -> call.accept(callback));
        }
    }

    /**
     * A controller of the app's session.
     */
    @Implements(MediaController.class)
    public static class InProcessController extends ShadowMediaController {
        /**
         * Every platform MediaController built during a test registers here through the shadowed
         * constructor; setUp empties the list.
         */
        static final List<InProcessController> controllers = new ArrayList<>();

        @Override
        @Implementation
        protected void __constructor__(Context context, MediaSession.Token token) {
            // Calling the parent keeps ShadowMediaController's own handling of the constructor
            // before this controller is registered.
            super.__constructor__(context, token);
            controllers.add(this);
        }

        @Implementation
        protected List<MediaSession.QueueItem> getQueue() {
            // All controllers read the session's static queue, which is null until the service
            // sets one.
            return InProcessSession.queue;
        }
    }

    /**
     * Transport controls calling the app's session callback.
     */
    @Implements(MediaController.TransportControls.class)
    public static class InProcessTransportControls {

        @Implementation
        protected void play() {
            InProcessSession.send(MediaSession.Callback::onPlay);
        }

        @Implementation
        protected void pause() {
            InProcessSession.send(MediaSession.Callback::onPause);
        }

        @Implementation
        protected void stop() {
            InProcessSession.send(MediaSession.Callback::onStop);
        }

        @Implementation
        protected void skipToNext() {
            InProcessSession.send(MediaSession.Callback::onSkipToNext);
        }

        @Implementation
        protected void skipToPrevious() {
            InProcessSession.send(MediaSession.Callback::onSkipToPrevious);
        }

        @Implementation
        protected void seekTo(long position) {
            // position is captured when the call is made, and the callback receives it when the
            // post runs.
            InProcessSession.send(callback -> callback.onSeekTo(position));
        }

        @Implementation
        protected void playFromMediaId(String mediaId, Bundle extras) {
            InProcessSession.send(callback -> callback.onPlayFromMediaId(mediaId, extras));
        }

        @Implementation
        protected void sendCustomAction(String action, Bundle args) {
            // Like the platform's session, a missing bundle arrives empty.
            InProcessSession.send(callback -> callback.onCustomAction(action, args != null ? args : new Bundle()));
        }
    }

    /**
     * Stand-in for the media store: audio rows, playlists and playlist members in SQLite.
     */
    public static class MediaProvider extends ContentProvider {

        /**
         * In-memory database made in onCreate; setUp registers a new provider each test, so every
         * test starts with empty tables.
         */
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            // Column names equal the MediaStore constants the test and app use, because
            // ContentValues keys, projections and selections go to SQLite unchanged.
            db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, artist TEXT, artist_id INTEGER,"
                    + " album TEXT, album_id INTEGER, duration INTEGER, is_music INTEGER)");
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY, name TEXT, date_added INTEGER,"
                    + " date_modified INTEGER)");
            // playlist_id is not taken from the values; insert fills it from the members URI.
            db.execSQL("CREATE TABLE members (_id INTEGER PRIMARY KEY, playlist_id INTEGER, audio_id INTEGER,"
                    + " play_order INTEGER)");
            return true;
        }

        /** audio/media, audio/playlists or audio/playlists/#/members. */
        private static boolean isMembers(Uri uri) {
            // Counts path segments. external/audio/media and external/audio/playlists give 3, an
            // item URI such as external/audio/media/3 gives 4, and
            // external/audio/playlists/7/members gives 5.
            return uri.getPathSegments().size() == 5;
        }

        private static String table(Uri uri) {
            // Segment 2 is "media" for audio rows; any other non-members URI maps to the playlists
            // table.
            return isMembers(uri) ? "members" : "media".equals(uri.getPathSegments().get(2)) ? "audio" : "playlists";
        }

        private static String where(Uri uri, String selection) {
            if (!isMembers(uri)) {
                return selection;
            }
            // Segment 3 of a members URI is the playlist id. It is parsed as a long before it goes
            // into the SQL, so a non-numeric segment throws NumberFormatException.
            String playlist = "playlist_id = " + Long.parseLong(uri.getPathSegments().get(3));
            // The caller's selection is wrapped in parentheses so its ORs stay inside the playlist
            // filter. For example, playlist 7 with audio_id = ? becomes playlist_id = 7 AND
            // (audio_id = ?).
            return selection != null ? playlist + " AND (" + selection + ")" : playlist;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                            String sortOrder) {
            // groupBy and having are always null; selectionArgs bind to the ? marks in the
            // caller's selection.
            return db.query(table(uri), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Copies the values so adding playlist_id leaves the caller's ContentValues unchanged.
            ContentValues row = new ContentValues(values);
            if (isMembers(uri)) {
                row.put("playlist_id", Long.parseLong(uri.getPathSegments().get(3)));
            }
            // The returned URI is the request URI with the id that db.insert returned appended to
            // it.
            return ContentUris.withAppendedId(uri, db.insert(table(uri), null, row));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // Deletes and updates are limited to one playlist's members the same way queries are,
            // through where().
            return db.delete(table(uri), where(uri, selection), selectionArgs);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update(table(uri), values, where(uri, selection), selectionArgs);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }
}
