/*
 * Keeps one lazily created client per process that fetches news messages from the cloud news
 * service and exposes them as sorted PrioritizedFile items. Per-message flags (read, deleted, new)
 * are stored as semicolon-joined strings in launcher preferences. Every fetch reconciles these
 * with the received IDs, and every flag change reloads, updates and saves them. Vehicle data
 * values read from the SDK while it is connected are cached in the same preferences and sent with
 * each update request. Cloud calls run only while the launcher reports voice status ENABLED.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.bosch.myspin.launcherlib.FileQueue;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.PrioritizedFile;
import com.bosch.myspin.launcherlib.internal.LauncherPreferences;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataBundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The News client is responsible for fetching, providing and storing the cloud service's news messages.
 */
public final class NewsClient implements FileQueue, SdkInfo.ConnectionStateListener {
    /**
     * Created once by getInstance from the application context and never replaced.
     */
    private static NewsClient instance;
    /** Every vehicle data key which shall be updated and handed over to the cloud service. */
    private static final long[] vehicleDataKeys = {3224792493L, 2779139997L, 3989704929L};
    /** Listeners are notified, whenever the news list is changed (see {@link FileQueue.FileListListener#onFilesChanged(List)}). */
    private final Set<FileQueue.FileListListener> listeners = new HashSet<>();
    /**
     * Null until a fetch succeeds; getFiles treats null as the cue to fetch, so a skipped or
     * failed fetch is retried on the next call.
     */
    private List<PrioritizedFile> newsItems;
    private final CloudServiceProvider cloudService;
    private final LauncherPreferences storage;

    /**
     * News client's private constructor, called by getInstance.
     * @param context of the hosting app.
     */
    private NewsClient(Context context) {
        storage = LauncherPreferences.getInstance(context);
        cloudService = LiveServiceFactory.getInstance(context);
        // From here on, each SDK connection refreshes the cached vehicle data through
        // onConnectionStateChanged.
        SdkInfo.getInstance().registerConnectionStateListener(this);
    }

    /** Lazy initialization on first call of getInstance or returning existing instance otherwise. */
    public static NewsClient getInstance(Context context) {
        if (instance == null) {
            // The application context is stored so the long-lived singleton holds no shorter-lived
            // context; later calls ignore their argument.
            instance = new NewsClient(context.getApplicationContext());
        }
        return instance;
    }

    /** @return List of {@link PrioritizedFile} news items, fetched from the underlying {@link CloudServiceProvider} if not yet loaded. */
    @Override
    public List<PrioritizedFile> getFiles() {
        // fetchNews may leave newsItems null, when voice is not enabled or the cloud call fails,
        // and an empty list is then returned.
        if (newsItems == null) {
            fetchNews();
        }
        // Returns a copy, so callers cannot change the cached list.
        List<PrioritizedFile> files = new ArrayList<>();
        if (newsItems != null) {
            files.addAll(newsItems);
        }
        return files;
    }

    /** Requests a news update from the cloud service and reports to the listener whether it succeeded. */
    @Override
    public void addStateListener(final FileQueue.BooleanListener listener) {
        // Despite its name, this starts an update: it refreshes and collects the cached vehicle
        // values, asks the news service for an update and refetches on CHANGES before reporting.
        // The listener gets false for the four error statuses and true for any other. It is not
        // called at all when voice is not enabled or getService throws.
        final UpdateRequest updateMessage = new UpdateRequest();
        updateVehicleData();
        Map<String, String> vehicleData = new HashMap<>();
        // Only keys with a non-empty stored value are sent, keyed by their decimal string, so a
        // key the SDK never reported is omitted.
        for (long key : vehicleDataKeys) {
            String valueAsString = storage.getValue(key);
            if (!TextUtils.isEmpty(valueAsString)) {
                vehicleData.put(String.valueOf(key), valueAsString);
            }
        }
        updateMessage.setVehicleData(vehicleData);
        if (LauncherManager.getInstance().getLauncher().getVoiceStatus() == LauncherService.AppStatus.ENABLED) {
            try {
                NewsService messageSchnauze = cloudService.getService(NewsService.class);
                messageSchnauze.loadUpdate(new UpdateCallback() {
                    @Override
                    public void onUpdate(UpdateStatus updateStatus) {
                        // A refetch on CHANGES also notifies file listeners before the boolean
                        // listener hears true.
                        if (UpdateStatus.CHANGES.equals(updateStatus)) {
                            fetchNews();
                        }
                        boolean isError = UpdateStatus.IO_ERROR.equals(updateStatus)
                                || UpdateStatus.SERVER_ERROR.equals(updateStatus)
                                || UpdateStatus.CLIENT_CONNECTION_ERROR.equals(updateStatus)
                                || UpdateStatus.WRONG_PARAMETERS.equals(updateStatus);
                        listener.onStateChanged(!isError);
                    }
                }, updateMessage);
            } catch (CloudException2 e) {
                // The boolean listener is not notified on this path.
                Log.e("MySpin:NSServiceClient", "loadUpdate failed due to a CloudException.", e);
            }
        }
    }

    @Override
    public void onConnectionStateChanged(boolean connected) {
        // Refreshes the cached vehicle values as soon as the SDK connects, so later update
        // requests carry current data.
        if (connected) {
            updateVehicleData();
        }
    }

    /** Fetches and caches the current news messages from the live service, if available. */
    private void fetchNews() {
        // newsItems is replaced only on success; a cloud error keeps the previous list and skips
        // notification.
        LauncherManager launcher = LauncherManager.getInstance();
        if (launcher.getLauncher().getVoiceStatus() == LauncherService.AppStatus.ENABLED) {
            try {
                NewsService liveService = cloudService.getService(NewsService.class);
                newsItems = buildNewsItems(liveService.getNewsMessages());
                // Uses NewsItem.compareTo, so the newest publish time comes first.
                Collections.sort(newsItems);
                notifyListeners();
            } catch (CloudException2 e) {
                Log.e("MySpin:NSServiceClient", "getNewsMessages failed due to a CloudException", e);
            }
        }
    }

    /**
     * This method builds up the local list of {@link PrioritizedFile} out of the given
     * list of {@link NewsMessage}s received from the cloud service.
     *
     * If state of either a known news item or a newly received message is unknown,
     * it is set to the default values (as given by initial NewsState):
     *      IsRead = false, IsDeleted = false, IsNew = true.
     * Then, these current values will be saved for further use in the news list.
     *
     * @param messages List of {@link NewsMessage} objects, which are currently
     *                NewsMessage objects fetched from the cloud service
     * @return List of {@link PrioritizedFile}, which is created with the return values
     * of method createNewsItems
     */
    private List<PrioritizedFile> buildNewsItems(List<NewsMessage> messages) {
        // The order matters. Stale states are dropped before missing ones are added, so the saved
        // states cover exactly the received IDs. Saving comes before item creation, so later
        // updateItemState calls find every ID in storage.
        Map<Long, NewsItemState> itemStates = this.loadItemStates();
        removeStaleStates(itemStates, messages);
        addMissingStates(itemStates, messages);
        saveItemStates(itemStates);
        return createNewsItems(itemStates, messages);
    }

    /**
     * Loads all known item states from persistent storage
     *
     * @return Map of news item unique IDs to their stored states.
     */
    private Map<Long, NewsItemState> loadItemStates() {
        // Each stored string has the form id;read;deleted;isNew, e.g. 42;true;false;false means ID
        // 42 is read, not deleted and not new. Malformed strings are logged and skipped.
        Set<String> keys = storage.getNewsItemStates();
        Map<Long, NewsItemState> itemStates = new HashMap<>();

        for (String key : keys) {
            // With limit 4, extra semicolons stay inside the last part; fewer than three
            // semicolons fail the length check.
            String[] split = key.split(";", 4);

            if (split.length != 4) {
                Log.e("MySpin:NSServiceClient", "Error loading news item states from shared preferences: String " + key + " could not be split into exactly 4 strings!");
                continue;
            }

            if (split[0].isEmpty() || split[1].isEmpty() || split[2].isEmpty() || split[3].isEmpty()) {
                Log.e("MySpin:NSServiceClient", "Error loading news item states from shared preferences: String " + key + " consists of empty sub-strings after split!");
                continue;
            }

            // A non-numeric ID throws NumberFormatException out of the loop; parseBoolean reads
            // anything other than true (ignoring case) as false.
            long id = Long.valueOf(split[0]);
            boolean read = Boolean.parseBoolean(split[1]);
            boolean deleted = Boolean.parseBoolean(split[2]);
            boolean isNew = Boolean.parseBoolean(split[3]);

            NewsItemState state = new NewsItemState();
            state.read = read;
            state.deleted = deleted;
            state.isNew = isNew;

            // For a duplicate ID, the entry read last wins.
            itemStates.put(id, state);
        }
        return itemStates;
    }

    /**
     * Removes all known newsItems that are not part of allNewsItems anymore.
     *
     * @param itemStates Items to check, if they're still in <code>allNewsItems</code>
     * @param allNewItems List of recent items to match against.
     */
    private void removeStaleStates(Map<Long, NewsItemState> itemStates, List<NewsMessage> allNewItems) {
        // Removing through the iterator avoids ConcurrentModificationException while the map is
        // being walked.
        for (Iterator<Map.Entry<Long, NewsItemState>> iterator = itemStates.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Long, NewsItemState> entry = iterator.next();
            if (!containsMessage(allNewItems, entry.getKey())) {
                iterator.remove();
            }
        }
    }

    /**
     * Linear scan, so reconciliation costs one comparison for each pair of stored state and
     * received message.
     */
    private boolean containsMessage(List<NewsMessage> allNewItems, long id) {
        for (NewsMessage message : allNewItems) {
            if (message.getMessageId() == id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds all new items that are not part of known newsItems
     *
     * @param itemStates Items to add to and check, if they're already in <code>allNewsItems</code>
     * @param allNewsItems List of recent news items to match against.
     */
    private void addMissingStates(Map<Long, NewsItemState> itemStates, List<NewsMessage> allNewsItems) {
        for (NewsMessage message : allNewsItems) {
            NewsItemState answer = itemStates.get(message.getMessageId());
            if (answer == null) {
                NewsItemState state = new NewsItemState();
                state.read = false;
                state.deleted = false;
                state.isNew = true;
                itemStates.put(message.getMessageId(), state);
            } else {
                // A state known from an earlier fetch loses its new flag here, so an item counts
                // as new only on the first fetch that sees it.
                answer.isNew = false;
            }
        }
    }

    /**
     * Saves the states of all news item's unique id as mapped in itemStates
     *
     * @param itemStates to be saved
     */
    private void saveItemStates(Map<Long, NewsItemState> itemStates) {
        Set<String> ids = new HashSet<>();
        for (Map.Entry<Long, NewsItemState> entry : itemStates.entrySet()) {
            long id = entry.getKey();
            NewsItemState state = entry.getValue();
            // Written in the same id;read;deleted;isNew order that loadItemStates parses.
            ids.add(id + ";" + state.read + ";" + state.deleted + ";" + state.isNew);
        }
        // Replaces the whole stored set, so any ID not in itemStates is dropped from storage.
        storage.setNewsItemStates(ids);
    }

    /**
     * Creates {@link PrioritizedFile PrioritizedFiles} out of the current states of news items from allNewsItems
     * and returns them as <code>List{@link PrioritizedFile}</code>.
     *
     * @param allNewsItems All news items given by cloud service.
     * @return List of {@link PrioritizedFile} for every news item whose state is found in itemStates.
     */
    private List<PrioritizedFile> createNewsItems(Map<Long, NewsItemState> itemStates, List<NewsMessage> allNewsItems) {
        List<PrioritizedFile> updated = new ArrayList<>();
        for (final NewsMessage message : allNewsItems) {
            NewsItemState state = itemStates.get(message.getMessageId());
            // Unreachable from buildNewsItems, because addMissingStates has already added every
            // received ID to this map.
            if (state == null) {
                Log.e("MySpin:NSServiceClient", "News object with unique id " + message.getMessageId() + " not found in given map!");
            } else {
                // The callback persists every change made through the item's setters; NewsItem
                // passes all three flags, so the stored string is rewritten whole.
                NewsItem newsItem = new NewsItem(message, state.read, state.deleted, state.isNew, new NewsItem.NewsStateListener() {
                    @Override
                    public void onStateChanged(long id, boolean isRead, boolean isDeleted, boolean isNew) {
                        NewsItemState itemState = new NewsItemState();
                        itemState.read = isRead;
                        itemState.deleted = isDeleted;
                        itemState.isNew = isNew;
                        updateItemState(id, itemState);
                    }
                });
                updated.add(newsItem);
            }
        }
        return updated;
    }

    /**
     * Updates all states of the news item with unique id <code>id</code>
     * and saves the updated map of item states.
     *
     * @param id Unique news item ID.
     * @param state All three states <code>read, deleted, isNew</code> in this case!
     */
    private void updateItemState(long id, NewsItemState state) {
        // Reloads the states from storage, overwrites all three flags for the ID and saves the
        // set. Precondition: the ID is present in storage, as it is for items built by the latest
        // fetch.
        Map<Long, NewsItemState> loadedItemStates = this.loadItemStates();
        loadedItemStates.get(id).read = state.read;
        loadedItemStates.get(id).deleted = state.deleted;
        loadedItemStates.get(id).isNew = state.isNew;
        saveItemStates(loadedItemStates);
        // The item objects in newsItems already carry the new flag values, so listeners see the
        // change in the copy they receive.
        notifyListeners();
    }

    /**
     * Reads the values of the {@link #vehicleDataKeys} from the SDK and stores them.
     */
    private void updateVehicleData() {
        // Without a connection, the stored values stay as they were and are still sent by
        // addStateListener.
        if (SdkInfo.getInstance().isConnected()) {
            for (long key : vehicleDataKeys) {
                try {
                    VehicleDataBundle bundle = SdkInfo.getInstance().getVehicleData(key);
                    // A bundle carrying a status key is skipped; only one with a value key is
                    // stored, in its string form.
                    if (!bundle.hasKey("status") && bundle.hasKey("value")) {
                        storage.setValue(key, String.valueOf(bundle.get("value")));
                    }
                } catch (MySpinException mySPINException) {
                    Log.e("MySpin:NSServiceClient", "Could not get vehicle data (with key: " + key + ") from mySPIN.SDK!", mySPINException);
                }
            }
        }
    }

    /**
     * Adds a listener to be informed about changes in the files.
     *
     * @param listener The listener to be informed.
     */
    @Override
    public void addFilesListener(FileQueue.FileListListener listener) {
        // The set is a HashSet, so adding the same listener twice registers it once.
        listeners.add(listener);
    }

    /**
     * Informs the listener to stop observing file changes.
     *
     * @param listener The listener to be removed.
     */
    @Override
    public void removeFilesListener(FileQueue.FileListListener listener) {
        listeners.remove(listener);
    }

    /** Notifies all listeners that the news items have changed. */
    private void notifyListeners() {
        if (newsItems != null) {
            // Listeners get a copy rather than the cached list; while newsItems is null, nothing
            // is sent.
            ArrayList<PrioritizedFile> list = new ArrayList<>(newsItems);
            for (FileQueue.FileListListener listener : listeners) {
                listener.onFilesChanged(list);
            }
        }
    }

    /**
     * Mutable holder of the three persisted flags for one message ID.
     */
    private static class NewsItemState {
        boolean read;
        boolean deleted;
        boolean isNew;
    }
}
