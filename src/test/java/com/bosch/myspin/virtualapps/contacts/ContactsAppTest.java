/*
 * Drives the contacts, dialer and calendar activities under Robolectric against an in-memory
 * SQLite database, which one ContentProvider class serves under the contacts, call log and
 * calendar authorities. setUp builds the tables and seeds two contacts, one call and one event
 * with an attendee before any activity starts. Tests then click on visible text and check the
 * started call intents, the stored favourites or the packets the head unit receives. AsyncTask
 * work runs inline, so each click settles within idle(). Tests with a car link connect a
 * CarLinkHost first, and tearDown unlinks it and closes the shared database.
 */
package com.bosch.myspin.virtualapps.contacts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.bosch.myspin.headunit.CarLinkHost;
import com.bosch.myspin.keyboardlib.ContactRepository;
import com.bosch.myspin.keyboardlib.ContactsMovingFragment;
import com.bosch.myspin.keyboardlib.ContactsTwoWheelerListFragment;
import com.bosch.myspin.keyboardlib.Packet;
import com.bosch.myspin.keyboardlib.PhoneCallPacket;
import com.bosch.myspin.keyboardlib.R;
import com.bosch.myspin.keyboardlib.TwoWheelerDialerFragment;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.virtualapps.calendar.CalendarActivity;
import com.bosch.myspin.virtualapps.common.search.SearchEditText;
import com.bosch.myspin.virtualapps.dialer.DialerActivity;
import com.bosch.myspin.virtualapps.maps.MapsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The contacts, dialer and calendar apps of the car screen, run on contacts, call log and
 * calendar rows of test providers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ContactsAppTest {

    /**
     * Static because Robolectric creates the TableProvider instances, and they reach the rows only
     * through this field; every setUp replaces it with a fresh database, so provider queries see
     * only the current test's rows.
     */
    private static SQLiteDatabase db;
    private Application app;
    private CarLinkHost host;

    /** Serves the contacts, call log and calendar tables the test fills. */
    public static class TableProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            List<String> path = uri.getPathSegments();
            // phone_lookup/<number> resolves a number to display names by joining phone-type data
            // rows with their contact, matching data1 exactly; "0333444" yields "Bob Jones".
            if (path.get(0).equals("phone_lookup")) {
                return db.rawQuery("SELECT c.display_name FROM data d JOIN contacts c ON c._id = d.contact_id"
                        + " WHERE d.mimetype = ? AND d.data1 = ?",
                        new String[]{ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, path.get(1)});
            }
            if (path.get(0).equals("instances")) {
                // instances/when/<begin>/<end>: each test event is one instance, listed if it overlaps.
                List<String> all = new ArrayList<>(Arrays.asList(path.get(3), path.get(2)));
                all.addAll(Arrays.asList(args));
                // The caller's projection, selection and sort are spliced into the SQL text
                // unchanged, so they may name only the aliased columns event_id, title,
                // eventLocation, begin, end and visible.
                return db.rawQuery("SELECT " + TextUtils.join(", ", projection) + " FROM (SELECT _id AS event_id,"
                        + " title, eventLocation, dtstart AS begin, dtend AS end, '1' AS visible FROM events"
                        + " WHERE dtstart <= ? AND dtend >= ?) WHERE " + selection + " ORDER BY " + sort,
                        all.toArray(new String[0]));
            }
            // Any other URI with several segments gets a cursor with a data15 column and no rows,
            // so such lookups find nothing instead of failing on a missing table.
            if (path.size() > 1) {
                return db.rawQuery("SELECT NULL AS data15 WHERE 0", null);
            }
            return db.query(path.get(0), projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row id is appended to the request URI; db.insert returns -1 when the insert
            // fails, and that then becomes the last segment.
            return Uri.withAppendedPath(uri, String.valueOf(db.insert(uri.getPathSegments().get(0), null, values)));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Only the first segment names the table; an id appended to the URI is not added to
            // the selection, so the caller's selection alone limits the rows.
            return db.update(uri.getPathSegments().get(0), values, selection, args);
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete(uri.getPathSegments().get(0), selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // All three read permissions start granted; the permission test denies READ_CALL_LOG again
        // after this.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CALENDAR);
        // Makes AsyncTask loads run on the calling thread, so their results are posted by the time
        // idle() runs; the paused-load tests swap this executor for a while and then restore it.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // A null path gives an in-memory database, so every test starts from empty tables.
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT, has_phone_number INTEGER)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1 TEXT,"
                + " data2 INTEGER, data3 TEXT, data15 BLOB)");
        db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, type INTEGER, number TEXT, date INTEGER,"
                + " name TEXT, numberlabel TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, title TEXT, eventLocation TEXT, dtstart INTEGER,"
                + " dtend INTEGER)");
        db.execSQL("CREATE TABLE attendees (_id INTEGER PRIMARY KEY, event_id INTEGER, attendeeEmail TEXT)");
        // One provider class is registered under all three authorities; because the table comes
        // from the path, any instance can serve any table.
        Robolectric.setupContentProvider(TableProvider.class, "com.android.contacts");
        Robolectric.setupContentProvider(TableProvider.class, "call_log");
        Robolectric.setupContentProvider(TableProvider.class, "com.android.calendar");

        // Alice's email matches the Dentist attendee row, which is why her details screen lists
        // that appointment; Bob has no email.
        addContact(1, "Alice Smith", "0111222", "alice@example.com");
        addContact(2, "Bob Jones", "0333444", null);
        long now = System.currentTimeMillis();
        // A call of type 1 one minute ago from Bob's number; the recents list shows it with his
        // name.
        db.execSQL("INSERT INTO calls VALUES (1, 1, '0333444', ?, 'Bob Jones', NULL)", new Object[]{now - 60000});
        // The event lies one to two hours ahead; the last test moves it to the current time before
        // asking the calendar for today.
        db.execSQL("INSERT INTO events VALUES (7, 'Dentist', 'Main Street 1', ?, ?)",
                new Object[]{now + 3600000, now + 7200000});
        db.execSQL("INSERT INTO attendees VALUES (1, 7, 'alice@example.com')");
    }

    @After
    public void tearDown() throws Exception {
        // Stays null in tests that never call connectCar.
        if (host != null) {
            host.unlink();
        }
        // Restores the default AsyncTask executor that setUp overrode.
        ShadowPausedAsyncTask.reset();
        db.close();
    }

    private static void addContact(int id, String name, String number, String email) {
        // has_phone_number is always 1, and every contact gets exactly one phone row, with data2 =
        // 2 (ContactsContract's mobile phone type).
        db.execSQL("INSERT INTO contacts VALUES (?, ?, 1)", new Object[]{id, name});
        db.execSQL("INSERT INTO data (contact_id, mimetype, data1, data2) VALUES (?, ?, ?, 2)",
                new Object[]{id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, number});
        if (email != null) {
            db.execSQL("INSERT INTO data (contact_id, mimetype, data1) VALUES (?, ?, ?)",
                    new Object[]{id, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE, email});
        }
    }

    private static void idle() {
        // Five fixed passes over the main looper, so that work posted by one pass, such as a
        // finished load posting its list, also runs; anything still queued after the fifth pass
        // waits for the next call.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static TextView findText(View view, String text) {
        // Matches the whole text exactly and only on views that are shown, so copies in hidden
        // views are skipped; the search is depth-first and returns the first match.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())
                && view.isShown()) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void clickText(Activity activity, String text) {
        clickText(activity.getWindow().getDecorView(), text);
    }

    /** Clicks the row (the nearest clickable parent) showing the text. */
    private static void clickText(View root, String text) {
        View view = findText(root, text);
        assertNotNull("no view shows " + text, view);
        // The text must sit inside a view with a click listener: the loop climbs from the label to
        // the nearest ancestor that has one, usually the list row.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
        // Idles so the screen, dialog or started activity that the click causes is in place before
        // the caller checks it.
        idle();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private static Uri nextCall(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next call
        // intent that has not yet been checked.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        return intent.getData();
    }

    private <T extends Activity> T start(Class<T> activityClass) {
        // setup() takes the activity through create, start, resume and visible; the idle
        // afterwards lets its first loads fill the lists.
        T activity = Robolectric.buildActivity(activityClass).setup().get();
        idle();
        return activity;
    }

    @Test
    public void contactListShowsContactsAndSearchFindsOne() {
        ContactsActivity activity = start(ContactsActivity.class);
        assertNotNull(findText(activity.getWindow().getDecorView(), "Alice Smith"));
        assertNotNull(findText(activity.getWindow().getDecorView(), "Bob Jones"));

        click(activity, R.id.search_button);
        ((SearchEditText) activity.findViewById(R.id.search_edit)).setText("bob");
        idle();
        assertNotNull(findText(activity.getWindow().getDecorView(), "Bob Jones"));
        assertNull(findText(activity.getWindow().getDecorView(), "Alice Smith"));
    }

    @Test
    public void favoriteIsAddedAndRemoved() {
        ContactsActivity activity = start(ContactsActivity.class);
        click(activity, R.id.favorites_button);
        // Adding a favourite takes three clicks: the add row, the contact, and then the number,
        // which is what gets stored.
        clickText(activity, app.getString(R.string.contacts_favorites_select_title));
        clickText(activity, "Alice Smith");
        clickText(activity, "0111222");
        assertEquals(1, ContactRepository.loadFavorites(app, -1).size());
        assertEquals("0111222", ContactRepository.loadFavorites(app, -1).get(0).getValue());
        assertNotNull(findText(activity.getWindow().getDecorView(), "Alice Smith"));

        clickText(activity, app.getString(R.string.contacts_favorites_remove_title));
        clickText(activity, "Alice Smith");
        // Removal is confirmed in a dialog, whose window is separate from the activity's decor
        // view, so the button is searched there.
        clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                app.getString(R.string.contacts_favorites_remove_button));
        assertTrue(ContactRepository.loadFavorites(app, -1).isEmpty());
    }

    @Test
    public void detailsRowCallsTheNumber() {
        ContactsActivity activity = start(ContactsActivity.class);
        clickText(activity, "Alice Smith");
        clickText(activity, "0111222");
        assertEquals("tel:0111222", nextCall(activity).toString());
    }

    @Test
    public void dialpadFindsTheContactAndCalls() {
        DialerActivity activity = start(DialerActivity.class);
        for (char digit : "0333444".toCharArray()) {
            // Each dialpad key is found by its digit label; after all seven digits the dialer
            // shows the matching contact's name.
            clickText(activity, String.valueOf(digit));
        }
        assertEquals("Bob Jones", ((TextView) activity.findViewById(R.id.contact_name)).getText().toString());
        click(activity, R.id.call_button);
        assertEquals("tel:0333444", nextCall(activity).toString());
    }

    @Test
    public void recentsListTheCallLog() {
        DialerActivity activity = start(DialerActivity.class);
        click(activity, R.id.recents_button);
        clickText(activity, "Bob Jones");
        assertEquals("tel:0333444", nextCall(activity).toString());
    }

    @Test
    public void recentsWithoutPermissionShowThePermissionDialog() {
        // Denies the permission that setUp granted, so opening recents has to ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        DialerActivity activity = start(DialerActivity.class);
        click(activity, R.id.recents_button);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(findText(dialog, app.getString(R.string.call_log_permission_message)));
        clickText(dialog, app.getString(R.string.dialog_accept));
        // Accepting the explanation dialog leads to a runtime request whose first permission is
        // the call log one.
        assertEquals(Manifest.permission.READ_CALL_LOG,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The app's link to the stand-in head unit (see CarLinkHost), as the main activity starts it. */
    private void connectCar(boolean twoWheeler) throws Exception {
        // twoWheeler is set before link; with it set, the contacts and dialer apps show their
        // two-wheeler fragments, as the two-wheeler test checks.
        host = new CarLinkHost();
        host.twoWheeler = twoWheeler;
        host.link("2.0.x");
    }

    /** Waits for the packet of the type that the head unit receives. */
    private <T extends Packet> T received(Class<T> type) throws InterruptedException {
        // A one-element array lets the lambda keep the packet it took; waitFor polls until take
        // returns one of the given type.
        Object[] packet = new Object[1];
        CarLinkHost.waitFor(() -> (packet[0] = host.headUnit.take(type)) != null);
        return type.cast(packet[0]);
    }

    @Test
    public void contactSearchStoresARecentSearch() throws Exception {
        connectCar(false);
        ContactsActivity activity = start(ContactsActivity.class);
        click(activity, R.id.search_button);
        SearchEditText search = activity.findViewById(R.id.search_edit);
        assertTrue(search.isShown());
        // The car keyboard shows while the field has the focus, and hides when it loses it.
        search.requestFocus();
        search.setText("bob");
        idle();
        search.clearFocus();
        idle();
        // The car's BACK key leaves the search; reopening it must show "bob" among the recent
        // searches.
        host.knob("back");
        click(activity, R.id.search_button);
        assertNotNull(findText(activity.getWindow().getDecorView(), "bob"));
    }

    @Test
    public void twoWheelerGetsItsContactListAndRecentCalls() throws Exception {
        connectCar(true);
        ContactsActivity contacts = start(ContactsActivity.class);
        assertTrue(contacts.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ContactsTwoWheelerListFragment);
        assertNotNull(findText(contacts.getWindow().getDecorView(), "Alice Smith"));

        DialerActivity dialer = start(DialerActivity.class);
        assertTrue(dialer.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof TwoWheelerDialerFragment);
        clickText(dialer, "Bob Jones");
        // On a two-wheeler, picking a recent call sends a PhoneCallPacket with the caller's name
        // and number from the call log, rather than starting a call intent.
        PhoneCallPacket call = received(PhoneCallPacket.class);
        assertEquals("Bob Jones", call.callerName.getValue());
        assertEquals("0333444", call.phoneNumber.getValue());
    }

    @Test
    public void twoWheelerRecentCallsLoadWhenPausedBeforeTheFirstLoad() throws Exception {
        connectCar(true);
        // The first load is still waiting for its worker thread when the screen pauses.
        List<Runnable> waiting = new ArrayList<>();
        // Queues the load's worker task instead of running it, so the pause happens first; the
        // queued task is run only after the pause.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<DialerActivity> controller = Robolectric.buildActivity(DialerActivity.class).setup();
        controller.pause();
        waiting.forEach(Runnable::run);
        // The inline executor is restored before resume, so any load started on resume finishes
        // within idle().
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller.resume();
        idle();
        clickText(controller.get(), "Bob Jones");
        assertEquals("0333444", received(PhoneCallPacket.class).phoneNumber.getValue());
    }

    @Test
    public void contactsWhileMovingLoadWhenPausedBeforeTheFirstLoad() throws Exception {
        connectCar(false);
        host.headUnit.step("moving");
        // Polls until the SDK's vehicle data under key 2 holds TRUE, counting a MySpinException as
        // not yet; only then is the activity built, and it must show the moving fragment.
        CarLinkHost.waitFor(() -> {
            try {
                return Boolean.TRUE.equals(SdkInfo.getInstance().getVehicleData(2L).get("value"));
            } catch (MySpinException e) {
                return false;
            }
        });
        // The first load is still waiting for its worker thread when the screen pauses.
        List<Runnable> waiting = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ActivityController<ContactsActivity> controller = Robolectric.buildActivity(ContactsActivity.class).setup();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                instanceof ContactsMovingFragment);
        controller.pause();
        waiting.forEach(Runnable::run);
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        controller.resume();
        idle();
        assertNotNull(findText(controller.get().getWindow().getDecorView(), "Alice Smith"));
    }

    @Test
    public void twoWheelerFavoriteIsStored() throws Exception {
        connectCar(true);
        ContactsActivity activity = start(ContactsActivity.class);
        click(activity, R.id.favorites_button);
        clickText(activity, app.getString(R.string.contacts_favorites_select_title));
        clickText(activity, "Alice Smith");
        clickText(activity, "0111222");
        assertEquals("0111222", ContactRepository.loadFavorites(app, -1).get(0).getValue());
    }

    /** Waits for the navigation that the service hands to the favourite app, the built-in Maps. */
    private String navigatedStreet() throws InterruptedException {
        Intent[] started = new Intent[1];
        // Each poll takes one started intent, so intents that are not navigation requests are
        // dropped while waiting.
        CarLinkHost.waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null
                && "com.bosch.myspin.action.INITIATE_NAVIGATION".equals(started[0].getAction()));
        // The request must reach MapsActivity; the street extra is what the caller compares.
        assertEquals(MapsActivity.class.getName(), started[0].getComponent().getClassName());
        return started[0].getStringExtra("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_STREET");
    }

    @Test
    public void appointmentRowStartsNavigationThroughTheService() throws Exception {
        connectCar(false);

        ContactsActivity activity = start(ContactsActivity.class);
        clickText(activity, "Alice Smith");
        // Alice's details list the Dentist event through her attendee email; clicking it asks for
        // navigation to its location.
        clickText(activity, "Dentist");
        assertEquals("Main Street 1", navigatedStreet());

        // While connected, a call also goes through the car.
        clickText(activity, "0111222");
        assertEquals("0111222", received(PhoneCallPacket.class).phoneNumber.getValue());
        // The car's BACK key returns to the filled contact list.
        host.knob("back");
        assertNotNull(findText(activity.getWindow().getDecorView(), "Bob Jones"));

        // The calendar app lists today's appointment and navigates to it.
        CalendarActivity calendar = start(CalendarActivity.class);
        // Moves the event to start now and last one minute, so it falls on today; onDayChanged
        // makes the calendar load the day again.
        db.execSQL("UPDATE events SET dtstart = ?, dtend = ?", new Object[]{System.currentTimeMillis(),
                System.currentTimeMillis() + 60000});
        calendar.onDayChanged();
        idle();
        clickText(calendar, "Dentist");
        assertEquals("Main Street 1", navigatedStreet());
    }
}
