package com.bosch.myspin.keyboardlib;

import android.location.Location;
import android.os.Bundle;
import android.os.Message;
import android.os.RemoteException;

import com.bosch.myspin.serverimpl.service.ClientDisconnectHandler;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where both locks are taken, the lock on this comes first and messengerHandlers second.
 */
public class VehicleDataManager {

  private static final MySpinLogger.LogCategory LOG_CATEGORY = MySpinLogger.LogCategory.VehicleData;

  public enum MessengerVersion {
    MESSENGER_V110,
    MESSENGER_V120,
    MESSENGER_V130;
  }

  /**
   * Set by onDeviceConnected and cleared by onDeviceDisconnected. While false, registrations send
   * nothing and the cache is never shrunk.
   */
  private boolean connected;

  private final VehicleDataCallback callback;
  
  /** Definition of callback interface to update all functions with current vehicle data. */
  public interface VehicleDataCallback {
    /**
     * Forward the given vehicle data to all other services.
     * @param vehicleData the new vehicle data to report
     */
    void onVehicleDataChanged(ArrayList<VehicleDataContainer> vehicleData);
  }

  /**
   * Package to allowed vehicle data. Filled only by setWhiteList.
   */
  private final Map<PackageName, Set<VehicleDataContainer>> vehicleDataFilters
          = new HashMap<PackageName, Set<VehicleDataContainer>>();
  /**
   * Union of the filters of registered apps, as last reported through the callback.
   */
  private final Set<VehicleDataContainer> cachedVehicleData = new HashSet<VehicleDataContainer>();
  private final Set<PackageName> registeredApps = new HashSet<PackageName>();

  /**
   * Set for all IDs of the messenger clients (client handler), which registered for vehicle data.
   * The set maps depending on {@link MessengerVersion}.
   */
  private final Map<MessengerVersion, Set<AppMessenger>> messengerHandlers
          = new HashMap<MessengerVersion, Set<AppMessenger>>();

  /**
   * Vehicle data key to the merged bundle of its latest JSON fields.
   */
  private final VehicleDataCache vehicleDataCache = new VehicleDataCache();

  private final ClientDisconnectHandler spinService;
  /**
   * Constructs the Vehicle data manager, which handles all the vehicle data operations
   * @param service handler which is informed about clients whose binder died
   * @param callback The callback Interface
   */
  public VehicleDataManager(ClientDisconnectHandler service, final VehicleDataCallback callback) {
    this.spinService = service;
    this.callback = callback;
  }
  /**
   * Sets the vehicle data filter of each whitelisted package and forwards it to the messengers.
   *
   * @param whitelist
   *            reference containing the vehicle data keys
   */
  public synchronized void setWhiteList(final List<PackageInfo> whitelist) {
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/setWhiteList() called with: whitelist = [" + whitelist + "]");
    if (whitelist == null) {
      throw new IllegalArgumentException("vehicleDataFilter cannot be null!");
    } else {
      // The whole whitelist is replaced, and cachedVehicleData is not recomputed here.
      vehicleDataFilters.clear();
      for (PackageInfo info : whitelist) {
        // Entries without a package name cannot be matched to a client, so they are dropped.
        if (info == null || info.getPackageName() == null) {
          // ignore entry without package identifier
          continue;
        }
        Set<VehicleDataContainer> allowed = null;
        // A package with no filter is still listed, with an empty set. It gets an empty filter
        // list and no vehicle data.
        if (info.getVehicleData() == null) {
          allowed = new HashSet<VehicleDataContainer>();
        } else {
          // Copied, so later changes to the PackageInfo collection do not alter the stored filter.
          allowed = new HashSet<VehicleDataContainer>(info.getVehicleData());
        }
        vehicleDataFilters.put(new PackageName(info.getPackageName()), allowed);
      }
    }
    forwardAllowedKeysToAll();
  }

  /**
   * Sends vehicle data keys/filter to all messenger.
   */
  private void forwardAllowedKeysToAll() {
    // V1.1.0 messengers are never iterated, because forwardAllowedKeys sends them nothing.
    synchronized (messengerHandlers) {
      // V1.3.0 messengers only get the keys if they are not authorized
      if (messengerHandlers.get(MessengerVersion.MESSENGER_V130) != null) {
        for (AppMessenger messenger : messengerHandlers.get(MessengerVersion.MESSENGER_V130)) {
          if ( !messenger.isAuthorized()) {
            forwardAllowedKeys(MessengerVersion.MESSENGER_V130, messenger);
          }
        }
      }

      if (messengerHandlers.get(MessengerVersion.MESSENGER_V120) != null) {
        for (AppMessenger messenger : messengerHandlers.get(MessengerVersion.MESSENGER_V120)) {
            forwardAllowedKeys(MessengerVersion.MESSENGER_V120,messenger);
        }
      }
    }
  }

  /**
   * Forwards list of vehicle data filter flags to given messenger.
   * @param version SDK version of the messenger
   * @param messenger Messenger to send the data to.
   */
  private void forwardAllowedKeys(final MessengerVersion version, final AppMessenger messenger) {
    MySpinLogger.logDebug(LOG_CATEGORY, "forwardAllowedKeys/ to " + messenger.getClientInfo() + " with version " + version);
    if (version == MessengerVersion.MESSENGER_V110) {
      // V1.1.0 messengers get no filter flags
      return;
    }
    // With an empty whitelist no messenger receives a filter, not even an empty one.
    if (vehicleDataFilters.size() == 0) {
      MySpinLogger.logWarning(LOG_CATEGORY, "VehicleDataManager/forwardAllowedKeys whitelist is empty");
      return;
    }
    final PackageName packageName = messenger.getClientInfo();
    if (!vehicleDataFilters.containsKey(packageName)) {
      MySpinLogger.logWarning(LOG_CATEGORY, "VehicleDataManager/forwardAllowedKeys no vehicle data "
          + "filter information for given package: " + packageName);
      return;
    }
    //prepare the vehicle data filter
    final Bundle msgData = prepareVehicleDataFilterBundle(packageName);
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/forward vehicle data flags to " + packageName);
    final Message msg = new Message();
    // update of the vehicle data filter
    msg.what = 65348;
    msg.setData(msgData);
    try {
      MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/forwardAllowedKeys to  " + messenger.getClientId());
      messenger.send(msg);
    } catch (RemoteException e) {
      MySpinLogger.logWarning(LOG_CATEGORY, "VehicleDataManager/forwardAllowedKeysbinder is dead, its hosting process no longer exists.", e);
      // A dead binder is reported so the client can be dropped. The caller continues with the
      // other messengers.
      spinService.onClientDisconnected(messenger.getClientId());
    }
  }

  /**
   * Create the bundle containing the vehicle data filters information.
   * @param appId Id of the app to prepare the bundle for
   * @return Prepared Vehicle Data Filter bundle
   */

  public Bundle prepareVehicleDataFilterBundle(final PackageName appId) {
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/prepareVehicleDataFilterBundle() called with: appId = [" + appId + "]");
    //use an ArrayList because the bundle takes a parcelable ArrayList
    final ArrayList<VehicleDataContainer> vehicleDataFilter = new ArrayList<VehicleDataContainer>();
    Set<VehicleDataContainer> appFilters = vehicleDataFilters.get(appId);
    if (appFilters != null) {
       vehicleDataFilter.addAll(appFilters);
    }
    //write vehicle data flags to msgData Bundle
    final Bundle msgData = new Bundle();
    msgData.putParcelableArrayList("com.bosch.myspin.KEY_VEHICLE_DATA_FILTER", vehicleDataFilter);
    return msgData;
  }

  /**
   * copy the containers to a string
   */
  public static String containerListToString(List<VehicleDataContainer> toPrint) {
    // Null prints "null", and an empty list prints "[]". Each key is followed by a comma, so keys
    // 1 and 3 give "[1,3,]".
    if (toPrint == null) return "null";
    StringBuilder builder = new StringBuilder();
    builder.append("[");
    for (VehicleDataContainer vd : toPrint) {
      builder.append(vd.getKey());
      builder.append(",");
    }
    return builder.append("]").toString();
  }
  
  /**
   * Receives vehicle data and provides JSON message contained value to each registered VD receiver.
   * @param key key of vehicle data
   * @param jValue JSON string with vehicle data.
   */
  public synchronized void onVehicleDataUpdate(final long key, final String jValue) {
    // A null value is ignored without logging. An empty value is logged by jsonToBundle.
    if (null != jValue) {
      if ( jsonToBundle(key, jValue)) {
        // The whole merged bundle for the key is forwarded, not just the fields of this JSON.
        forwardData(key, vehicleDataCache.get(key));
      } else {
        MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/onVehicleDataUpdate"
                + "not valid json, will be not forwarded: " + jValue);
      }
    }
  }


  /**
   * Process the received json message to the vehicle data cache.<br>
   * If it cannot be converted, nothing will be touched in vehicle data cache.
   * 
   * @param jsonValue
   *            to be propagated to the listeners
   * @return {@code true} if jsonValue is valid, {@code false} otherwise 
   **/
  boolean jsonToBundle(final long key, final String jsonValue) {
    if (jsonValue == null || jsonValue.isEmpty()) {
      MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/jsonToBundle"
              + "cannot create bundle from empty json: " + jsonValue);
      return false;
    }
    JSONObject json = null;
    try {
      json = new JSONObject(jsonValue);
    } catch (JSONException e) {
      MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/jsonToBundle" +
              "cannot parse json " + jsonValue, e);
      return false;
    }
    try {
      // In case, that the cached Bundle is not empty, we delete the status when no new one is set in the new JSON
      Bundle cachedBundle = vehicleDataCache.get(key);
      if (cachedBundle == null) {
        cachedBundle = new Bundle();
        vehicleDataCache.put(key, cachedBundle);
      } else {
        // A "status" left over from an earlier update would make createV110Message and
        // createV120Message drop every later value. It is removed only when the new JSON carries a
        // "value" but no "status". JSON with neither key leaves it in place. Example: cached
        // {"value":true,"status":...} plus new {"value":false} gives {"value":false}.
        if (!json.has("status")) {
          if (json.has("value")) {
            // The value in the new JSON -> remove the existing status from the vehicle data cache
            cachedBundle.remove("status");
          }
        }
      }

      // -> finally parse the new JSON and updates it into the existing bundle.
      Iterator<?> keysIterator = json.keys();
      // Forward all elements of the JSON to the cached bundle
      while (keysIterator.hasNext()) {
        String jsonKey = (String) keysIterator.next();
        Object object = json.get(jsonKey);
        if (object instanceof JSONObject) {
          // Save JSONObject as String value in cache.
          // We need this to prevent ClassCastException when propagating to listeners
          cachedBundle.putString(jsonKey, object.toString());
          continue;
        }
        if (object instanceof JSONArray) {
          // JSONArray is also not Serializable -> save as String
          // (for Serializable objects see below)
          cachedBundle.putString(jsonKey, object.toString());
          continue;
        }
        if (object != null) {
          // Forward all objects except JSONObjects && JSONArrays
          try {
            // Values that are not Serializable are logged and skipped, and the method still
            // returns true.
            cachedBundle.putSerializable(jsonKey, (Serializable) object);
          } catch (ClassCastException e) {
            MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/jsonToBundle cannot cast "
                    + object + " to Serializable!", e);
          }
        }
      }
      return true;
    } catch (JSONException e) {
      MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/jsonToBundle" +
              "cannot parse json " + jsonValue, e);
      return false;
    }
  }

  /**
   * Forwards the vehicle data to each corresponding handler.
   */
  private void forwardData(final long key, final Bundle data) {

    // Server version 1.3 and higher
    if (messengerHandlers.get(MessengerVersion.MESSENGER_V130)!= null && messengerHandlers.get(MessengerVersion.MESSENGER_V130).size() > 0) {
      // V1.3.0 is built first and outside the try because createV130Message throws no
      // JSONException. It only adds the key entry, so the "value" read by the V1.2.0 and V1.1.0
      // builders is unchanged.
      Message msg130 = createV130Message(key, data);
      if (msg130 != null) {
        sendToMessengers(MessengerVersion.MESSENGER_V130, msg130, key);
      }
    }
    // A JSONException while building the V1.2.0 message also skips the V1.1.0 send for this
    // update.
    try {
      // Server version 1.2 and higher
      if (messengerHandlers.get(MessengerVersion.MESSENGER_V120)!= null && messengerHandlers.get(MessengerVersion.MESSENGER_V120).size() > 0) {
        Message msg120 = createV120Message(key, data);
        if (msg120 != null) {
          sendToMessengers(MessengerVersion.MESSENGER_V120, msg120, key);
        }
      }

      // Server version 1.1 and 1.0
      if (messengerHandlers.get(MessengerVersion.MESSENGER_V110)!= null && messengerHandlers.get(MessengerVersion.MESSENGER_V110).size() > 0) {
        Message msg110 = createV110Message(key, data);
        if (msg110 != null) {
          sendToMessengers(MessengerVersion.MESSENGER_V110, msg110, key);
        }
      }
    } catch (JSONException e) {
      MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/forwardDatacant forward vehicle data ", e);
    }
  }

  /**
   * Send message to all given messengers
   * @param msg Message to send
   * @param key VD key
   * @param messengerVersion Version of the messengers
   */
  private void sendToMessengers(final MessengerVersion messengerVersion, final Message msg, final long key) {
    if (msg == null) return;
    synchronized (messengerHandlers) {
      Set<AppMessenger> msgHandlers = messengerHandlers.get(messengerVersion);
      if (msgHandlers == null) return;
      for (AppMessenger msgHandler : msgHandlers) {
        sendToMessenger(msgHandler, key, msg);
      }
    }
  }

  /**
   * Send message to the given messenger
   * @param messenger Messenger to send message to
   * @param key VD key to send
   * @param msg Message to send
   */
  private void sendToMessenger(AppMessenger messenger, final long key, final Message msg) {
    if (messenger == null) return;
    if (isDataAllowed(messenger.getClientInfo(), key)) {
      try {
        messenger.send(msg);
      } catch (RemoteException e) {
        MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/sendVehicleDataToMessenger, "
                + "binder is dead, its hosting process no longer exists.");
        spinService.onClientDisconnected(messenger.getClientId());
      }
    }
  }

  /**
   * Update internal data about the nmea data
   * @param nmea nmea raw sentences
   */
  public void onNmeaData(String nmea) {
    // Null or empty NMEA is ignored. Key 1 is the key whose value createV110Message and
    // createV120Message read as NMEA text.
    if (nmea != null && !nmea.isEmpty()) {
      JSONObject json = new JSONObject();
      try {
        json.put("value", nmea);
        // key of the NMEA sentences
        onVehicleDataUpdate(1L, json.toString());
      } catch (JSONException e) {
        MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/Can't create JSON for nmea data: " + nmea, e);
      }
    }
  }

  /**
   * Update internal data about night mode
   * @param isNightMode night mode
   */
  public void onNightModeChanged(boolean isNightMode) {
    JSONObject json = new JSONObject();
    try {
      json.put("value", isNightMode);
      // key of the night mode
      onVehicleDataUpdate(3L, json.toString());
    } catch (JSONException e) {
      MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/Can't create JSON for night data: " + isNightMode, e);
    }
  }
  
  /**
   * Update internal data about moving status
   * @param isStopped is car stopped
   */
  public void onMovingChanged(boolean isStopped) {
    JSONObject json = new JSONObject();
    try {
      // The stored value is true while moving, the inverse of the parameter.
      json.put("value", !isStopped);
      // key of the moving status
      onVehicleDataUpdate(2L, json.toString());
    } catch (JSONException e) {
      MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/Can't create JSON for moving data: " + isStopped, e);
    }
  }
  
  private Message createV110Message(final long key, final Bundle data) {
    // V1.1.0 messages are built only for keys 1, 2 and 3, and never while a "status" is cached.
    if (data == null || data.containsKey("status")) {
      return null;
    }
    if (key == 1L) { 
      return createPositionMessage(data.getString("value"));
    }
    if (key == 3L) {
      return createNightMessage(data.getBoolean("value"));   
    }
    if (key == 2L) {
      return createMovingMessage(data.getBoolean("value"));   
    }
    return null;
  }

  private Message createV120Message(final long key, final Bundle data) throws JSONException {
    // Any cached "status" suppresses the V1.2.0 message. V1.3.0 receives the status inside the
    // bundle instead.
    if (data == null || data.containsKey("status")) {
      return null;
    }
    Message msg = new Message();
    // vehicle data update
    msg.what = 65347;
    msg.arg1 = (int) key;
    Bundle msgData = new Bundle();
    String jData = null;
    if (key == 1L) {
       jData = nmeaToJson(data.getString("value"));
    }
    else if (key == 3L) {
      jData = nightToJson(data.getBoolean("value"));
    }
    else if (key == 2L) {
      jData = movingToJson(data.getBoolean("value"));   
    }
    msgData.putString("com.bosch.myspin.KEY_VEHICLE_DATA", jData);
    msg.setData(msgData);
    return msg;
  }

  private Message createV130Message(final long key, final Bundle data) {
    if (data == null) {
      return null;
    }
    // The key is written into the cached bundle itself, which is then used as the message data. It
    // stays in the cache and travels with every later V1.3.0 message for this key.
    data.putLong("com.bosch.myspin.EXTRA_VEHICLE_DATA_KEY", key);
    Message msg = new Message();
    // vehicle data update
    msg.what = 65347;
    msg.setData(data);
    return msg;
  }
  
  private String nmeaToJson(final String nmeaData) throws JSONException {
    // Empty or missing NMEA text gives a null payload string.
    if (nmeaData == null || nmeaData.isEmpty()) {
      return null;
    }
    JSONObject json = new JSONObject();
    json.put("nmea", nmeaData);
    return json.toString();
  }

  private String nightToJson(final boolean isNightOn) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("night", isNightOn);
    return json.toString();
  }
  
  private String movingToJson(final boolean isMoving) throws JSONException {
    JSONObject json = new JSONObject();
    json.put("moving", isMoving);
    return json.toString();
  }

  private Message createPositionMessage(final String nmeaMessage) {
    try {
      Location location = NmeaLocationParser.parse(nmeaMessage);

      // Unparsable NMEA and a null parse result both mean no position message, so V1.1.0 clients
      // get nothing for that update.
      if (location != null) {
        Message msg = new Message();
        // position update
        msg.what = 1;
        msg.obj = location;
        return msg;
      }

    } catch (ParseException e1) {
      MySpinLogger.logWarning(LOG_CATEGORY, "VehicleDataManager/NMEA string is broken! Position update not broadcast."
              , e1);
      return null;
    }
    return null;
  }

  private Message createNightMessage(boolean isNightOn) {
    Message msg = new Message();
    if (isNightOn) {
      // night on
      msg.what = 5;
    } else {
      // night off
      msg.what = 4;
    }
    return msg;
  }

  private Message createMovingMessage(boolean isMoving) {
    Message msg = new Message();
    if (isMoving) {
      // moving
      msg.what = 2;
    } 
    else {
      // stopped
      msg.what = 3;
    }
    return msg;
  }

  /**
   * Returns all other VehicleData than given one
   * @return all other VehicleData
   */
  private Set<VehicleDataContainer> getOtherAppsData(PackageName packageName) {
    Set<VehicleDataContainer> otherApps = new HashSet<VehicleDataContainer>();
    for (final PackageName appPackageName : registeredApps) {
      // Apps without a whitelist entry add nothing.
      if (!appPackageName.equals(packageName) && vehicleDataFilters.get(appPackageName) != null) {
        // add entries of registered apps except of the given one
        otherApps.addAll(vehicleDataFilters.get(appPackageName));
      }
    }
    return otherApps;
  }

  /**
   * Check if given vehicle data is allowed for given app
   * @param appId Id of the app
   * @param vdKey Key to check
   * @return true if the key is allowed to send, else false
   */
  private boolean isDataAllowed(final PackageName appId, final Long vdKey) {
    // Membership is tested with a probe container built from the key. It matches only if the app's
    // set holds a container equal to this probe. Apps missing from the whitelist get nothing.
    return vehicleDataFilters.containsKey(appId) && vehicleDataFilters.get(appId).contains(new VehicleDataContainer(false, vdKey));
  }

  public synchronized void onDeviceDisconnected() {
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/onDeviceDisconnected");

    synchronized (messengerHandlers) {
      Set<AppMessenger> messenger130Set = messengerHandlers.get(MessengerVersion.MESSENGER_V130);
      if (messenger130Set != null) {
        HashSet<AppMessenger> removingSet = new HashSet<AppMessenger>();

        for (AppMessenger messenger : messenger130Set) {
          // Authorized V1.3.0 messengers are dropped and unauthorized ones kept. The other
          // versions stay untouched.
          if (! messenger.isAuthorized()) {
            removingSet.add(messenger);
          }
        }

        // Keep only the V1.3.0 messengers which are not authorized
        messengerHandlers.put(MessengerVersion.MESSENGER_V130, removingSet);
      }

      // Clear left bundles
      cachedVehicleData.clear();
      vehicleDataCache.clear();

      // Clear registered vehicle data IDs
      registeredApps.clear();

      // Finally not connected
      connected = false;
    }
  }

  /**
   * Called when the device is connected
   */
  public synchronized void onDeviceConnected() {
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/onDeviceConnected");
    connected = true;
  }
  
  /**
   * Prepare the vehicle data message for given SDK version.
   * @param version The SDK version
   * @param key The key of the vehicle data
   * @param bundle The vehicle data value
   * @return Prepared message
   */
  private Message prepareMessageForSdkVersion(MessengerVersion version, long key, Bundle bundle) {
    // For V1.3.0 the returned message carries the cached bundle itself.
    Message message;
    try {
      switch (version) {
      case MESSENGER_V110:
        message = createV110Message(key, bundle);
        break;
      case MESSENGER_V120:
        message = createV120Message(key, bundle);
        break;
      case MESSENGER_V130:
        message = createV130Message(key, bundle);
        break;
      default:
        return null;
      }
    }
    catch (JSONException e) {
      MySpinLogger.logError(LOG_CATEGORY, "VehicleDataManager/prepareMessageForSdkVersion, exception occurred during message preparation");
      return null;
    }
    return message;
  }

  /**
   * Add a new vehicle data handler
   * @param messenger
   *           reference of a client messenger (containing client messenger connected)
   * @param version
   *           version of the client service
   */
  public synchronized void addVehicleDataHandler(final MessengerVersion version, final AppMessenger messenger) {
    synchronized (messengerHandlers) {
      if (messenger != null) {
        MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/addVehicleDataHandler: "
                + "version: " + version + " app " + messenger.getClientId());
        // CopyOnWriteArraySet allows removal from the set while another loop iterates it, without
        // ConcurrentModificationException. Adding the same messenger twice keeps one entry.
        if (messengerHandlers.get(version) == null) {
          // create the set of messengers for this version
          Set<AppMessenger> messengers = new CopyOnWriteArraySet<AppMessenger>();
          messengers.add(messenger);
          messengerHandlers.put(version, messengers);
        } else {
          // Add the messenger to the existing set
          messengerHandlers.get(version).add(messenger);
        }
        // Authorized messengers get neither the filter nor the cached values here. V1.1.0
        // messengers get no filter but do get the replay.
        if ( !messenger.isAuthorized()) {
          forwardAllowedKeys(version, messenger);
          // lets send the last known values to the given messenger
          // only if the messenger is not authorized!
          for (Long key : vehicleDataCache) {
            if (isDataAllowed(messenger.getClientInfo(), key)) {
              //prepare the vehicle data msg
              Message message = prepareMessageForSdkVersion(version, key, vehicleDataCache.get(key));
              if (message != null) {
                // send VD to the given messenger
                sendToMessenger(messenger, key, message);
              }
            }
          }
        }
      } else {
        MySpinLogger.logWarning(LOG_CATEGORY, "VehicleDataManager/addVehicleDataHandler"
                + ", the handler is null: version: " + version);
      }
    }
  }

  /**
   * Removes messenger of client from internal binder set
   * @param clientId Id of client to remove binder for
   */
  public synchronized void removeVehicleDataBinder(ClientId clientId) {
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/removeVehicleDataBinder for " + clientId);
    synchronized(messengerHandlers) {
      // remove the messenger of the given client from the set of every version
      Iterator<MessengerVersion> iterator = messengerHandlers.keySet().iterator();
      while (iterator.hasNext()) {
        MessengerVersion version = iterator.next();
        Set<AppMessenger> stmlist = messengerHandlers.get(version);
        if (stmlist != null) {
          // The given disconnected binder is removed from the set of all subscriber
          AppMessenger messengerToRemove = null;

          // Only the first match per version is removed, but every version is searched.
          for (AppMessenger appMessenger : stmlist) {
            if (appMessenger.getClientId().equals(clientId)) {
              messengerToRemove = appMessenger;
              break;
            }
          }
          if (messengerToRemove != null) {
            stmlist.remove(messengerToRemove);
          }
        }
      }
    }
  }
  

  /**
   * Register Application
   * <p> Sends the cached vehicle data allowed for the given client to its messenger.</p>
   * @param clientId The client id that register for the vehicle data and has been connected
   */
  public synchronized void onAppRegistered(final ClientId clientId) {
    final PackageName packageName = clientId.getPackageName();
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/onAppRegistered() called with: packageName = [" + packageName + "]");
    // only if we are already connected, we will send updates or forward binders
    if (!connected) {
      MySpinLogger.logWarning(LOG_CATEGORY, "VehicleDataManager/onAppRegistered not connected.");
      return;
    }
    Set<VehicleDataContainer> vehicleDataEntries;
    vehicleDataEntries = vehicleDataFilters.get(packageName);
    if (vehicleDataEntries == null) {
      MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/onAppRegistered no vehicle data for " + packageName);
      return;
    }
    // update the vehicle data
    int oldSize = cachedVehicleData.size();
    cachedVehicleData.addAll(vehicleDataEntries);
    if (connected && cachedVehicleData.size() > oldSize) {
      callback.onVehicleDataChanged(new ArrayList<VehicleDataContainer>(cachedVehicleData));
    }

    // here we have to send all cached vehicle data's to this app, which just registered.
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/onAppRegistered will forward cached vehicle data ");
    AppMessenger msgHandler = null;
    MessengerVersion version = null;
    // search the handler of this connected client
    for (MessengerVersion messengerVersion : messengerHandlers.keySet()) {
      Set<AppMessenger> msgHandlers = messengerHandlers.get(messengerVersion);
      if (msgHandlers != null) {
        for (AppMessenger handler : msgHandlers) {
          if (handler.getClientId().equals(clientId)) {
            msgHandler = handler;
            version = messengerVersion;
            break;
          }
        }
      }
    }
    // no messenger found?
    if (msgHandler == null) {
      MySpinLogger.logWarning(LOG_CATEGORY, "VehicleDataManager/onAppRegistered, there is no matching messenger ");
    } else {
      // Replays the cache to this messenger whether or not it is authorized, unlike
      // addVehicleDataHandler.
      for (Long key : vehicleDataCache) {
        if (vehicleDataFilters.get(packageName).contains(new VehicleDataContainer(false, key))) {
          //prepare the vehicle data msg
          Message message = prepareMessageForSdkVersion(version, key, vehicleDataCache.get(key));
          if (message != null) {
            // send VD to the found messenger
            sendToMessenger(msgHandler, key, message);
          }
        }
      }
    }
    // add packageId to lifecycle set for the registered apps
    registeredApps.add(packageName);
  }

  /**
   * Reduces the cached vehicle data to the data of the other registered apps and unregisters the given app.
   * @param   appPackageName The PackageName of the client that was connected before and is going to disconnect now.
   */
  public synchronized void onAppUnregistered(PackageName appPackageName) {
    MySpinLogger.logDebug(LOG_CATEGORY, "VehicleDataManager/onAppUnregistered() called with: packageName = [" + appPackageName + "]");
    // collect the vehicle data of all other registered apps
    Set<VehicleDataContainer> newSet = getOtherAppsData(appPackageName);
    // Only update the cache if the other apps need less vehicle data than cached
    synchronized (messengerHandlers) {
      // Only the sizes are compared. Example: cached {A,B,C}, and the remaining apps need {A}, so
      // the cache shrinks to {A} and the callback reports it. Nothing shrinks while disconnected.
      if (newSet.size() < cachedVehicleData.size()) {
        if(connected){
          cachedVehicleData.clear();
          cachedVehicleData.addAll(newSet);
          callback.onVehicleDataChanged(new ArrayList<VehicleDataContainer>(cachedVehicleData));
        }
      }
    }
    // Removed even when the cache was not reduced.
    registeredApps.remove(appPackageName);
  }
}
