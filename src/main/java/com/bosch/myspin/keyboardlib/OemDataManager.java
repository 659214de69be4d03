/*
 * Relays OEM data between the IVI, through IviProxy, and the single registered app authorized for
 * OEM data. Three atomics hold the shared state: the registered app, whether that app has asked to
 * start data, and whether the IVI has signalled it is ready. Data from the IVI reaches the app
 * only while an app is registered and started. Data from an app reaches the IVI only when the
 * caller is the registered app and the IVI is ready. The start event is forwarded to the app by
 * whichever of registration and IVI start happens second, and a device disconnect clears all
 * three.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Message;
import android.os.RemoteException;

import com.bosch.myspin.serverimpl.service.ClientDisconnectHandler;
import com.bosch.myspin.serverimpl.service.ClientRegistry;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Forwards OEM data between the IVI and the authorized OEM data app.
 */
public class OemDataManager {
	private final IviProxy iviProxy;
	private final ConnectionContext mySpinEventListener;
	private final AppManager appManager;
	private final ClientRegistry appStateProvider;
	private final ClientDisconnectHandler remoteExceptionManager;
	/**
	 * At most one app at a time; a later authorized registration simply overwrites it.
	 */
	private AtomicReference<RegisteredApp> registeredOemApp;
	/**
	 * Set by the registered app's start/stop request and cleared on unregister or disconnect; it
	 * gates forwardOemDataToApp.
	 */
	private AtomicBoolean oemDataStarted;
	/**
	 * Set by the IVI start event and cleared only on device disconnect; it gates onAppSendOemData
	 * and the start event forwarding.
	 */
	private AtomicBoolean iviReady;

	public OemDataManager(IviProxy iviProxy,
	                                ConnectionContext mySpinEvenListener,
	                                AppManager appManager,
	                                ClientRegistry appStateProvider,
	                                ClientDisconnectHandler remoteExceptionManager) {
		this.iviProxy = iviProxy;
		this.mySpinEventListener = mySpinEvenListener;
		this.appManager = appManager;
		this.appStateProvider = appStateProvider;
		this.remoteExceptionManager = remoteExceptionManager;
		registeredOemApp = new AtomicReference<>();
		oemDataStarted = new AtomicBoolean();
		iviReady = new AtomicBoolean();
	}

	public void onIviStartOemData() {
		logDebug("onIviStartOemData");
		// The flag is set before the registered app is read, so an app registering at the same
		// time still gets the start event from onAppRegistered.
		iviReady.set(true);
		RegisteredApp app = registeredOemApp.get();
		if (app != null) {
			logDebug("oem data already registered, therefore forward onOemDataStartEvent event");
			forwardOnIviStartOemDataEvent(app);
		} else
			logDebug("no registered OEM Data yet");
	}

	public void onAppSendOemData(final ClientId clientId, int key, final byte[] data) {

		if (isAuthorizedApp(clientId)) {
			if (iviReady.get())
				iviProxy.sendOemData(key, data);
			else
				logWarning("onAppSendOemData dropped, ivi not ready to receive yet");
		} else
			logWarning("onAppSendOemData dropped, app is not authorized");

	}

	private void forwardOnIviStartOemDataEvent(RegisteredApp app) {
		logDebug("forwardOnIviStartOemDataEvent to the " + app.getPackageName());
		final Message message = Message.obtain();
		// message id of the OEM data start event
		message.what = 9;
		mySpinEventListener.sendMessageToClient(app.getClientId(), message);

	}

	public void onAppStartStopOemData(final ClientId clientId, boolean startOemData) {

		if (isAuthorizedApp(clientId)) {
			logDebug("onAppStartStopOemData called on authorized app=" + clientId.getPackageName() + " with value: " + "startOemData=" + startOemData);
			// Recorded before telling the IVI, so that data arriving in reply is already allowed
			// through to the app.
			oemDataStarted.set(startOemData);
			iviProxy.sendStartStopOemData(startOemData);
		} else
			logWarning("onAppStartStopOemData called by unauthorized app, call will be dropped");
	}

	public void forwardOemDataToApp(int key, byte[] oemData) {
		RegisteredApp app = registeredOemApp.get();
		if (app != null) {
			if (oemDataStarted.get()) {
				try {
					// A RemoteException drops this payload and hands the client to the disconnect
					// handler for cleanup.
					app.getClient().sendOemData(key, oemData);
				} catch (RemoteException e) {
					logWarning("Client application cannot be reached, oem data app probably crashed");
					remoteExceptionManager.onRemoteException(app.getClientId());
				}
			} else {
				logDebug("Current Oem Data App cannot receive the data yet, drop");

			}

		} else {
			logDebug("no registered OEM Data yet, drop.");
		}
	}

	public void onDeviceConnected() {
		logDebug("onDeviceConnected");
	}

	public void onDeviceDisconnected() {
		logDebug("onDeviceDisconnected");
		// Resets all shared state so that a new connection must repeat the IVI start, registration
		// and app start steps.
		iviReady.set(false);
		oemDataStarted.set(false);
		registeredOemApp.set(null);
	}

	public void onAppRegistered(RegisteredApp app) {

		// Apps without OEM data authorization are ignored entirely; an authorized one replaces any
		// earlier app without a stop being sent.
		if (appStateProvider.isAppOemDataAuthorized(app.getPackageName())) {
			logDebug("onAppRegistered(" + app.getPackageName() + "), recognized as authorized OEM Data app");

			registeredOemApp.set(app);

			if (iviReady.get()) {
				logDebug("canIviReceiveData = true therefore forward onOemDataStartEvent event");
				forwardOnIviStartOemDataEvent(app);
			} else
				logDebug("canIviReceiveData = false, still waiting for onOemDataStartEvent event");
		}

	}

	public void onAppUnregistered(RegisteredApp app) {

		if (app.equals(registeredOemApp.get())) {
			logDebug("onAppUnregistered(" + app.getPackageName());
			registeredOemApp.set(null);
			// compareAndSet sends the stop to the IVI only if data was started, and only once.
			if (oemDataStarted.compareAndSet(true, false)) {
				iviProxy.sendStartStopOemData(false);
			}
		}

	}

	private boolean isAuthorizedApp(final ClientId clientId) {
		RegisteredApp appContext = appManager.getApp(clientId);
		// The caller is authorized only if the app manager resolves its ClientId to the same app
		// as the registered one; with no registered app this is always false.
		return (appContext != null && appContext.equals(registeredOemApp.get()));
	}

	private void logWarning(String message) {
		MySpinLogger.logWarning(MySpinLogger.LogCategory.OemData, "OemDataManager/" + message);
	}

	private void logDebug(String message) {
		MySpinLogger.logDebug(MySpinLogger.LogCategory.OemData, "OemDataManager/" + message);
	}
}
