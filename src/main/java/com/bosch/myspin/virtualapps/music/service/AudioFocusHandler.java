/*
 * Merges two audio focus sources, Android platform focus and head unit focus reported through
 * SdkInfo, into one value passed to AudioFocusCallback. requestFocus and abandonFocus act on both
 * sources. The platform listener onAudioFocusChange and the SDK listeners onAudioFocusChanged and
 * onConnectionStateChanged update the two state fields and call dispatchFocusState when something
 * changed. computeFocusState ranks the same pair in the same order, so a polled value agrees with
 * the last dispatch. registerListeners should be balanced by unregisterListeners with the same
 * Context.
 */
package com.bosch.myspin.virtualapps.music.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.util.Log;

import com.bosch.myspin.keyboardlib.AudioResultCode;
import com.bosch.myspin.keyboardlib.AudioStatus;
import com.bosch.myspin.keyboardlib.AudioType;
import com.bosch.myspin.serversdk.OnSdkStateListener;
import com.bosch.myspin.serversdk.SdkInfo;

class AudioFocusHandler implements
        android.media.AudioManager.OnAudioFocusChangeListener,
        OnSdkStateListener, SdkInfo.Listener
{
    /**
     * Receives the combined focus value (0, 2, 3 or 5, as in the fields below) and the platform's
     * becoming-noisy broadcast.
     */
    interface AudioFocusCallback {

        void onFocusStateChanged(int focusState);

        void onAudioBecomingNoisy();
    }

    private final AudioManager audioManager;

    private final AudioFocusCallback callback;

    // Platform focus: 0 none, 2 transiently lost, 3 ducking, 5 held
    private volatile int audioFocusState = 0;

    // Head unit focus: 0 closed, 2 suspended, 5 open, 6 not connected
    private volatile int sdkState = 2;

    /**
     * Set when requestFocus issues a head unit request, so the next main-channel SDK event
     * dispatches even if sdkState is unchanged; that event clears it.
     */
    private boolean sdkFocusHeld;

    private BroadcastReceiver noisyReceiver;


    AudioFocusHandler(final AudioManager audioManager, final AudioFocusCallback focusCallback)
    {
        this.audioManager = audioManager;
        this.callback = focusCallback;
    }

    void registerListeners(final Context context)
    {
        final IntentFilter intf = new IntentFilter();
        intf.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        noisyReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                callback.onAudioBecomingNoisy();
            }
        };
        context.registerReceiver(noisyReceiver, intf);

        SdkInfo.getInstance().registerListener((SdkInfo.Listener) this);

        SdkInfo.getInstance().registerStateListener((OnSdkStateListener) this);
    }

    void unregisterListeners(final Context context)
    {
        // noisyReceiver is still null if registerListeners never ran, and then only the SDK
        // listeners are removed.
        if (noisyReceiver != null)
        {
            context.unregisterReceiver(noisyReceiver);
        }
        SdkInfo.getInstance().unregisterListener((SdkInfo.Listener) this);
        SdkInfo.getInstance().unregisterStateListener((OnSdkStateListener) this);
    }


    boolean requestFocus()
    {
        try
        {
            if (SdkInfo.getInstance().isConnected() && SdkInfo.getInstance().isAudioFocusSupported())
            {
                // A head unit that can take focus again leaves "not connected" for closed, so the
                // combined state stays 0 until it answers Open.
                if (sdkState == 6)
                {
                    sdkState = 0;
                }
                SdkInfo.getInstance().requestAudioFocus(AudioType.Main);
                sdkFocusHeld = true;
            }
            else
            {
                // Marking the head unit absent lets platform focus alone reach the combined 5.
                sdkState = 6;
                sdkFocusHeld = false;
            }
        }
        catch (com.bosch.myspin.serversdk.SdkException e)
        {
            Log.w("MS-MP:AudioFocusHandler", "Could not request/release audio focus via MySpinSdk!", e);
        }

        // Platform focus is requested whatever the head unit outcome, even after an SdkException;
        // only a granted request counts as held.
        final int focusRequest =
                audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == focusRequest)
        {
            this.audioFocusState = 5;
        }
        else
        {
            this.audioFocusState = 0;
        }

        // Reports only the head unit request, not the platform grant; if requestAudioFocus threw,
        // the flag keeps its earlier value.
        return sdkFocusHeld;
    }

    /**
     * Releases head unit focus, then platform focus; audioFocusState is reset only on a granted
     * abandon, and nothing is dispatched from here.
     */
    void abandonFocus()
    {
        try
        {
            SdkInfo.getInstance().abandonAudioFocus(AudioType.Main);
        }
        catch (com.bosch.myspin.serversdk.SdkException e)
        {
            Log.w("MS-MP:AudioFocusHandler", "Could not release audio focus via MySpinSdk!", e);
        }
        if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == audioManager.abandonAudioFocus(this))
        {
            this.audioFocusState = 0;
        }
    }


    @Override
    public void onAudioFocusChanged(AudioType audioType, AudioStatus status, AudioResultCode resultCode)
    {
        if (AudioType.Main.equals(audioType))
        {
            boolean stateChanged = false;
            switch (status)
            {
                case Open:
                    stateChanged = sdkState != 5;
                    sdkState = 5;
                    break;
                case Reject:
                case Close:
                    stateChanged = sdkState != 0;
                    sdkState = 0;
                    break;
                case Suspend:
                    stateChanged = sdkState != 2;
                    sdkState = 2;
                    break;
                default:
                    break;
            }

            // A lost connection overrides the status just received, so the head unit counts as
            // absent.
            if (!SdkInfo.getInstance().isConnected())
            {
                stateChanged = sdkState != 6;
                sdkState = 6;
            }
            // Example: sdkState is already 5 when requestFocus sets sdkFocusHeld; another Open
            // gives stateChanged false, yet the flag forces one dispatch.
            if (stateChanged || this.sdkFocusHeld)
            {
                dispatchFocusState();
                sdkFocusHeld = false;
            }
        }
    }

    @Override
    public void onConnectionStateChanged(final boolean connected)
    {
        if (connected)
        {
            // Reconnecting requests focus again only while platform focus is held, ducked or
            // transiently lost.
            if (this.audioFocusState != 0)
            {
                requestFocus();
            }
        }
        else
        {
            final boolean stateChanged = sdkState != 6;
            sdkState = 6;
            if (stateChanged)
            {
                dispatchFocusState();
            }
        }
    }


    @Override
    public void onAudioFocusChange(int focusChange)
    {
        boolean stateDispatchIsNecessary = false;
        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_LOSS:
                stateDispatchIsNecessary = audioFocusState != 0;
                audioFocusState = 0;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                stateDispatchIsNecessary = audioFocusState != 2;
                audioFocusState = 2;
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                stateDispatchIsNecessary = audioFocusState != 3;
                audioFocusState = 3;
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                stateDispatchIsNecessary = audioFocusState != 5;
                audioFocusState = 5;
                break;
            default:
                break;
        }
        if (stateDispatchIsNecessary)
        {
            dispatchFocusState();
        }
    }

    /**
     * Full focus needs platform 5 with the head unit open or absent; next any 0 wins, then 2 on
     * either side, then ducking 3. Example: platform 5 with head unit 2 dispatches 2; platform 3
     * with head unit 5 dispatches 3.
     */
    private void dispatchFocusState()
    {
        if (audioFocusState == 5
                && (sdkState == 5 || sdkState == 6))
        {
            callback.onFocusStateChanged(5);
        }
        else if (audioFocusState == 0 || sdkState == 0)
        {
            // Losing focus on either side releases both before the callback reports 0.
            abandonFocus();
            callback.onFocusStateChanged(0);
        }
        else if (audioFocusState == 2
                || sdkState == 2)
        {
            callback.onFocusStateChanged(2);
        }
        else if (audioFocusState == 3)
        {
            callback.onFocusStateChanged(3);
        }
    }

    /**
     * Same ranking as dispatchFocusState without releasing focus or calling back; pairs matching
     * no case give 0.
     */
    int computeFocusState()
    {
        final int result;
        if (audioFocusState == 5
                && (sdkState == 5 || sdkState == 6))
        {
            result = 5;
        }
        else if (audioFocusState == 0 || sdkState == 0)
        {
            result = 0;
        }
        else if (audioFocusState == 2
                || sdkState == 2)
        {
            result = 2;
        }
        else if (audioFocusState == 3)
        {
            result = 3;
        }
        else
        {
            result = 0;
        }
        return result;
    }
}
