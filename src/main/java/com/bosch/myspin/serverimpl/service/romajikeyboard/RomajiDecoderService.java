/*
 * Bound Android service that gives clients a Romaji-to-Japanese decoder over the AIDL binder
 * `IRomajiDecoderService`. The native library is loaded once, when the class is loaded. `onCreate`
 * builds, opens and initializes the engine, and `onDestroy` closes it. Each binder method forwards
 * its call straight to that one engine, so all bound clients share its state.
 */
package com.bosch.myspin.serverimpl.service.romajikeyboard;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.MySpinLogger.LogCategory;
import com.bosch.myspin.serversdk.keyboard.IRomajiDecoderService;
import com.bosch.myspin.serversdk.uielements.romajikeyboard.StrSegmentClause;
import com.bosch.myspin.serversdk.uielements.romajikeyboard.WnnWord;

import java.util.List;

public class RomajiDecoderService extends Service {

    private static final LogCategory logCategory = LogCategory.Keyboard;

    /**
     * Set in `onCreate` and closed in `onDestroy`; it is null before `onCreate`, so binder calls
     * rely on the service having been created first.
     */
    private NativeOpenWnnEngineJAJP decoderEngine;

    /**
     * Implementation of the AIDL interface <code>IRomajiDecoderService</code>, that is used to access services of RomajiDecoder.
     */
    private final IRomajiDecoderService.Stub decoderBinder = new IRomajiDecoderService.Stub() {
        @Override
        public boolean predict(final String prevStr, final String rightHandPart, final int lengthToRemove, final int composingStatus) {
            return decoderEngine.predict(prevStr, rightHandPart, lengthToRemove, composingStatus);
        }

        @Override
        public List<StrSegmentClause> convert(final List<String> prevStr, final List<String> segments, final int length) {
            // AIDL hands over lists but the engine takes arrays, so both lists are copied into
            // arrays of their own size; a null list would throw here.
            final String[] prevStrArray = prevStr.toArray(new String[prevStr.size()]);
            final String[] segmentArray = segments.toArray(new String[segments.size()]);
            return decoderEngine.convert(prevStrArray, segmentArray, length);
        }

        @Override
        public WnnWord getNextCandidate() {
            // The binder keeps no state between calls, so what comes next depends only on the
            // engine's earlier calls.
            return decoderEngine.getNextCandidate();
        }

        @Override
        public void makeCandidateListOf(final int clausePosition) {
            decoderEngine.makeCandidateListOf(clausePosition);
        }

    };

    /**
     * Loads the native library needed for the decoder service.
     */
    static {
        try {
            // A failed load is only logged, not rethrown, so the class still loads and the service
            // can still be created.
            System.loadLibrary("jni_romajiime");
            MySpinLogger.logDebug(logCategory, "RomajiDecoderService/jni_romajiime loaded");
        } catch (UnsatisfiedLinkError e) {
            MySpinLogger.logError(logCategory, "RomajiDecoderService/WARNING: Could not load jni_romajiime natives", e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        decoderEngine = new NativeOpenWnnEngineJAJP();
        // The engine is opened before `init` is called.
        decoderEngine.open();
        decoderEngine.init(0);
    }

    @Override
    public void onDestroy() {
        // The engine is closed before the framework's own teardown runs.
        decoderEngine.close();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return decoderBinder;
    }

}
