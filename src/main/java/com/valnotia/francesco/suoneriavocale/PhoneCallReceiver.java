/*
 * Turns phone-state broadcasts into call events that start or stop the TextSpeech service.
 * onReceive maps the EXTRA_STATE string to a TelephonyManager call state and forwards it to
 * onCallStateChanged only when the broadcast carries a number. onCallStateChanged compares the new
 * state with the static lastState to tell a new ring, an answer and a missed call apart. The
 * spoken name comes from a contacts lookup, and a call is announced only when both the global
 * switch and a per-contact preference are on.
 */
package com.valnotia.francesco.suoneriavocale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.valnotia.francesco.suoneriavocale.Utils.SharedPreference;
import com.vdurmont.emoji.EmojiParser;

import java.util.Objects;

public class PhoneCallReceiver extends BroadcastReceiver {

    /**
     * Static so the previous state is kept between broadcasts while the process lives. It starts
     * as IDLE, so a first IDLE broadcast is dropped by the early return in onCallStateChanged.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static boolean isIncoming;
    /**
     * Overwritten on every PHONE_STATE broadcast. The answered and missed handlers are passed this
     * field instead of their number argument, which holds the same value when called from
     * onReceive.
     */
    private static String savedNumber;
    /**
     * Assigned in onReceive and read by onCallStateChanged and the event handlers, so those must
     * not run before a PHONE_STATE broadcast has been received.
     */
    public static SharedPreferences prefs;
    private SharedPreference sharedPreference;

    @Override
    public void onReceive(Context context, Intent intent) {

        // If the state matches none of the three, callState stays CALL_STATE_IDLE.
        int callState = TelephonyManager.CALL_STATE_IDLE;

        // From KitKat on, every branch also writes the "is calling" flag and OFFHOOK stops
        // TextSpeech directly. The older branch below only maps the state.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            if (Objects.equals(intent.getAction(), "android.intent.action.PHONE_STATE")) {

                prefs = PreferenceManager.getDefaultSharedPreferences(context);

                sharedPreference = new SharedPreference();

                String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

                // When this is null, no call event is raised below and only the preference and
                // OFFHOOK side effects happen.
                savedNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

                if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                    prefs.edit().putBoolean("is calling", false).apply();
                    callState = TelephonyManager.CALL_STATE_IDLE;

                } else if (state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                    prefs.edit().putBoolean("is calling", false).apply();
                    callState = TelephonyManager.CALL_STATE_OFFHOOK;

                    // Stops any announcement as soon as the call is picked up, without the
                    // per-contact check that onCallAnswered applies.
                    context.stopService(new Intent(context, TextSpeech.class));

                } else if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                    prefs.edit().putBoolean("is calling", true).apply();
                    callState = TelephonyManager.CALL_STATE_RINGING;

                }

                if (savedNumber != null) {

                    onCallStateChanged(context, callState, savedNumber);

                }

            }

        } else if ("android.intent.action.PHONE_STATE".equalsIgnoreCase(intent.getAction())) {

            prefs = PreferenceManager.getDefaultSharedPreferences(context);

            sharedPreference = new SharedPreference();

            String state = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);

            savedNumber = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);

            // Same state mapping as above, but without touching preferences or the service. An
            // unknown state leaves callState at IDLE.
            if (!state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {

                if (!state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                    if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {

                        callState = TelephonyManager.CALL_STATE_RINGING;

                    }

                } else {

                    callState = TelephonyManager.CALL_STATE_OFFHOOK;

                }

            } else {

                callState = TelephonyManager.CALL_STATE_IDLE;

            }

            if (savedNumber != null) {

                onCallStateChanged(context, callState, savedNumber);

            }

        }

    }

    public void onCallStateChanged(Context context, int state, String number) {

        // A repeated broadcast with the same state, for example a second RINGING for one call,
        // returns here, so the announcement is started only once.
        if (lastState == state) {

            return;

        }

        switch (state) {

            case TelephonyManager.CALL_STATE_RINGING: {

                isIncoming = true;

                Log.e("qwe", "onIncomingCallReceived");
                onIncomingCallReceived(context, number);

            }

            break;

            case TelephonyManager.CALL_STATE_OFFHOOK: {

                if (lastState != TelephonyManager.CALL_STATE_RINGING) {

                    isIncoming = false;

                } else {

                    isIncoming = true;

                    // Example: IDLE → RINGING → OFFHOOK reaches here and sends "stop". IDLE →
                    // OFFHOOK, an outgoing call, only updates lastState.
                    onCallAnswered(context, savedNumber);

                }

            }

            break;

            case TelephonyManager.CALL_STATE_IDLE: {

                // Cleared here too, so the flag is reset after a call even below KitKat, where
                // onReceive never writes it.
                prefs.edit().putBoolean("is calling", false).apply();

                // IDLE right after RINGING means the call ended unanswered. IDLE after OFFHOOK
                // only writes the flag.
                if ((lastState == TelephonyManager.CALL_STATE_RINGING)) {

                    onMissedCall(context, savedNumber);

                }

            }

            break;

        }

        // Recorded after the switch, so the cases above still compare against the previous state.
        lastState = state;

    }

    //Deals with actual events

    private void onIncomingCallReceived(Context context, String number) {

        // When true (the default), the name is spoken with its emoji. When false, they are
        // stripped first. Only the spoken text changes; checkLockedItem still gets the unmodified
        // name.
        boolean handleEmoji = prefs.getBoolean("emoticons_contact_key", true);

        String contactName = getContactName(context, number);

        String handleEmojiDecide;

        if (handleEmoji) {

            handleEmojiDecide = contactName;

        } else {

            handleEmojiDecide = removeEmoji(contactName);

        }

        // Two gates: the global "voice_call" switch, which defaults to on, and the per-contact
        // flag from checkLockedItem, which defaults to off.
        if (prefs.getBoolean("voice_call", true)) {

            if (checkLockedItem(contactName)) {

                // From Android O a background start must use startForegroundService. TextSpeech
                // calls startForeground in onCreate to meet that.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                    Intent intent = new Intent(context, TextSpeech.class);
                    intent.setAction("start");
                    intent.putExtra("call", handleEmojiDecide);
                    context.startForegroundService(intent);

                } else {

                    Intent intent = new Intent(context, TextSpeech.class);
                    intent.setAction("start");
                    intent.putExtra("call", handleEmojiDecide);
                    context.startService(intent);

                }

            }

        }
    }

    /**
     * Sends "stop" to TextSpeech under the same two preference checks that were used when the
     * announcement started.
     */
    public void onCallAnswered(final Context context, final String number) {

        if (prefs.getBoolean("voice_call", true)) {

            String contactName = getContactName(context, number);

            if (checkLockedItem(contactName)) {

                Intent intent = new Intent(context, TextSpeech.class);
                intent.setAction("stop");
                context.startService(intent);

            }

        }

    }

    /**
     * Same as onCallAnswered: a ring that ends without being picked up also stops the
     * announcement.
     */
    public void onMissedCall(Context context, String number) {

        if (prefs.getBoolean("voice_call", true)) {

            String contactName = getContactName(context, number);

            if (checkLockedItem(contactName)) {

                Intent intent = new Intent(context, TextSpeech.class);
                intent.setAction("stop");
                context.startService(intent);

            }

        }

    }

    /**
     * The key is "contact" followed by the resolved name, e.g. "contactHome" for a contact named
     * Home. For an unknown caller the name is the number itself. Keys that are missing read as
     * false.
     */
    private boolean checkLockedItem(String contactName) {
        return prefs.getBoolean("contact" + contactName, false);
    }

    /**
     * Delegates to the emoji-java parser, which drops the emoji it recognises and keeps the rest
     * of the text.
     */
    public String removeEmoji(String noEmoji) {

        return EmojiParser.removeAllEmojis(noEmoji);

    }

    //////////////////////////DUE METODI PER OTTENERE NOME CONTATTO DAL NUMERO IN INGRESSO/////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public String getContactName1(String phoneNumber, Context context) {
        // Looks the number up through PhoneLookup and returns the first row's display name. It
        // returns "Unknown number" when there is no row or the query gives no cursor.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        String contactName = "Unknown number";

        Cursor cursor = context.getContentResolver()
                .query(uri, null,null, null, null);

        if (cursor != null) {

            try {

                if (cursor != null && cursor.getCount() > 0) {

                    cursor.moveToNext();

                    contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));

                }

            } finally {

                if (cursor != null) {

                    cursor.close();

                }

            }

        }

        return contactName;
    }

    public String getContactName(final String phoneNumber, Context context) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));

        String[] projection = new String[]{
                ContactsContract.PhoneLookup.DISPLAY_NAME
        };

        // Returns an empty string when no contact matches or the query gives no cursor.
        String contactName = "";
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                contactName = cursor.getString(0);
            }
            cursor.close();
        }

        return contactName;
    }

///////////////////////////QUESTO SOLO PER NOME//////////////////////////////////////////////////////////////////////////////////////////////////

    public String getContactName(Context context, String number) {

        // This overload is the one the call handlers use. It starts from the number itself, so an
        // unknown caller is announced by number, and a match with a null display name also keeps
        // the number.
        String name = number;

        // The same base URI as PhoneLookup.CONTENT_FILTER_URI, built by hand; the encoded number
        // becomes its last path segment.
        Uri uri = Uri.parse("content://com.android.contacts/phone_lookup");

        String[] projection = new String[]{

                ContactsContract.PhoneLookup.DISPLAY_NAME};
        Uri contactUri = Uri.withAppendedPath(uri, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(contactUri, projection, null, null, null);
        if (cursor.moveToFirst()) {

            if (!(cursor.getString(0) == null)) {

                name = cursor.getString(0);

            }

        }
        cursor.close();

        return name;
    }

}
