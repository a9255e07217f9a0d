package com.ixtavan.baijiashilian.liveplayer.tools;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Turns the call states TelephonyManager reports into PHONESTATE for its listener: idle is the
 * hang-up (and the state at registration), ringing and off-hook are a call going on.
 */
public class RtcPhoneListener extends android.telephony.PhoneStateListener {

    public enum PHONESTATE {
        PHONE_STATE_RINGING,
        PHONE_STATE_OFFHOOK,
        PHONE_STATE_HANGUP
    }

    public interface PhoneStateListener {
        void onPhoneStateChanged(PHONESTATE state);
    }

    private final PhoneStateListener listener;

    public RtcPhoneListener(Context context, PhoneStateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCallStateChanged(int state, String phoneNumber) {
        super.onCallStateChanged(state, phoneNumber);
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                listener.onPhoneStateChanged(PHONESTATE.PHONE_STATE_RINGING);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                listener.onPhoneStateChanged(PHONESTATE.PHONE_STATE_OFFHOOK);
                break;
            default:
                listener.onPhoneStateChanged(PHONESTATE.PHONE_STATE_HANGUP);
                break;
        }
    }
}
