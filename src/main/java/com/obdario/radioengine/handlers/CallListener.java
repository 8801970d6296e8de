/*
 * Registers itself with the system TelephonyManager as soon as it is constructed, and forwards
 * each call-state change to one of three callbacks: ringing goes to onCall, off-hook to onOffHook
 * and idle to onIdle.
 */
package com.obdario.radioengine.handlers;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Listens to the phone's call state and hands each change to its CallStateListener.
 */
public class CallListener extends PhoneStateListener {

    public interface CallStateListener {
        void onCall();
        void onOffHook();
        void onIdle();
    }

    private final CallStateListener callStateListener;

    public CallListener(Context context, CallStateListener callStateListener) {
        this.callStateListener = callStateListener;
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Registration happens in the constructor, so state changes can reach the
        // CallStateListener as soon as the constructor returns.
        telephonyManager.listen(this, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        // Any state value outside these three cases is ignored.
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                callStateListener.onCall();
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                callStateListener.onOffHook();
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                callStateListener.onIdle();
                break;
        }
    }
}
