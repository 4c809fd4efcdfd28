/*
 * Foreground service that speaks the caller's name with the device text-to-speech engine while a
 * call rings. onCreate saves the music volume, reads the chosen speech volume and starts the
 * engine. onStartCommand handles "start", which stores the name in testo or shuts down at once
 * when verifica reports a silenced ringer, and "stop". Once the engine is ready, onInit schedules
 * volume(), which sets the music and ring streams, speaks, and then writes the saved levels back.
 * With "repeat" on, ripeti calls volume() every five seconds; a screen-off broadcast, a "stop"
 * command and onDestroy all run the same cleanup.
 */
package com.valnotia.francesco.suoneriavocale;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;

import java.util.Locale;

public class TextSpeech
        extends Service
        implements TextToSpeech.OnInitListener {

    private TextToSpeech tts;
    private String testo = "";
    public int vol;
    public static AudioManager mAudioManager;
    public static SharedPreferences prefs;
    public int volume_attuale;
    public int vol_ring;
    Handler squillo_timer;

    /**
     * Delay in milliseconds before ripeti runs again, so with "repeat" on the announcement
     * restarts every 5 s until the service stops.
     */
    long DURATA_RIPETIZIONE = 5000;

    public boolean controllo = false;
    /**
     * Counts the repeats already done. ripeti increments it after each volume() call, and volume()
     * switches to the long message once it exceeds 3 with "insist" on.
     */
    public int incazzare = 0;
    /**
     * Registered for screen-off in onCreate, so turning the screen off ends the announcement.
     */
    public TextStop remove = new TextStop();
    private int getMaxVolum;

    @Override
    public void onCreate() {

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        squillo_timer = new Handler();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            startMyOwnForeground();

        } else {

            // Below O no channel is needed, so an empty Notification is used with id 1; the O path
            // uses id 2.
            startForeground(1, new Notification());

        }

        if (mAudioManager != null) {

            volume_attuale = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//volume attule
            getMaxVolum = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        }

        // The speech volume chosen in settings, defaulting to the stream maximum. If mAudioManager
        // was null, getMaxVolum stays 0 and so does the default.
        vol = prefs.getInt("seekbar_value", getMaxVolum);

        // Engine initialisation is asynchronous, and speaking starts only from onInit, which the
        // engine calls with the result.
        tts = new TextToSpeech(this, this);

        testo = "";

        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);

        registerReceiver(remove, filter);

    }

    private void startMyOwnForeground() {

        String channelId = "com.example.simpleapp";
        String channelName = "My Background Service";

        // From O on, notifications need a channel. IMPORTANCE_NONE keeps this one from being
        // shown.
        NotificationChannel chan = new NotificationChannel(channelId,
                channelName, NotificationManager.IMPORTANCE_NONE);

        chan.setLightColor(Color.BLUE);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        assert manager != null;
        manager.createNotificationChannel(chan);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channelId);

        Notification notification = notificationBuilder.setOngoing(true)

                        .setSmallIcon(R.drawable.ic_launcher_background)

                        .setContentTitle("App is running in background")

                        .setPriority(NotificationManager.IMPORTANCE_MIN)

                        .setCategory(Notification.CATEGORY_SERVICE)

                        .build();

        startForeground(2, notification);

    }

    @Override
    public void onInit(int status) {

        if (status == TextToSpeech.SUCCESS) {

            // Speaks in the device's default locale. A missing or unsupported language leaves the
            // service running without speaking.
            int result = tts.setLanguage(Locale.getDefault());

            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {

                // lingua non disponibile: nessuna lettura

            } else if (!verifica()) {

                // Reached only when the ringer is audible or the "mute" option is off. These
                // levels are what volume() writes back once speech ends.
                controllo = true;

                volume_attuale = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);//volume attule

                vol_ring = mAudioManager.getStreamVolume(AudioManager.STREAM_RING);

                Handler handler = new Handler();

                // volume() runs 100 ms later and reads testo at that moment, so it speaks whatever
                // onStartCommand has stored by then.
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {

                        volume();

                    }

                }, 100);

            }

        }

    }

    public void volume() {

        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);

        // The ring stream is set to level 3 while speaking; vol_ring, saved in onInit, is restored
        // afterwards.
        mAudioManager.setStreamVolume(AudioManager.STREAM_RING, 3, 0);

        if (prefs.getBoolean("repeat", true)) {

            boolean insist = prefs.getBoolean("insist", true);

            // Worked count: the call from onInit and the first four ripeti runs see incazzare 0,
            // 0, 1, 2, 3 and put the short message after the name. From the sixth announcement
            // (incazzare 4) the long message comes first. With "insist" off, the short form is
            // used every time.
            if (incazzare <= 3 || !insist) {

                String text = prefs.getString("text_message", getString(R.string.text_default));

                tts.speak(testo + " " + text, TextToSpeech.QUEUE_ADD, null);

            } else {

                String text_long = prefs.getString("text_message_long_time", getString(R.string.text_default_long_time));

                tts.speak(text_long + " " + testo, TextToSpeech.QUEUE_ADD, null);

            }

            // Scheduled before the wait below, so the next round is already queued while the
            // current text is being spoken.
            squillo_timer.postDelayed(ripeti, DURATA_RIPETIZIONE);

            do {

                if (!tts.isSpeaking()) {

                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_attuale, 0);

                    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, vol_ring, 0);

                    controllo = false;

                } else {

                    controllo = true;

                }

            } while (controllo);

        } else {

            // Without "repeat", the text is spoken once and the service shuts itself down after
            // the volumes are restored.
            String text = prefs.getString("text_message", getString(R.string.text_default));

            tts.speak(testo + " " + text, TextToSpeech.QUEUE_ADD, null);

            do {

                if (!tts.isSpeaking()) {

                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume_attuale, 0);

                    mAudioManager.setStreamVolume(AudioManager.STREAM_RING, vol_ring, 0);

                    controllo = false;

                    myDestroy();

                } else {

                    controllo = true;

                }

            } while (controllo);

        }

    }

    /**
     * Each run announces again and then counts the repeat. volume() posts it again, so it keeps
     * cycling until removeCallbacks in myDestroy or onDestroy.
     */
    private Runnable ripeti = new Runnable() {

        public void run() {

            volume();

            incazzare++;

        }

    };

    /**
     * True in the silent and vibrate ringer modes. Always false when "mute" is off.
     */
    public boolean verifica() { //se mute è spuntato in impostazioni controlla se la suoneria è silenziosa o in vibrazione

        Boolean shouldItStop = false;

        if (prefs.getBoolean("mute", true)) {

            int getMode = mAudioManager.getRingerMode();//da ringer level 2 è audibile

            shouldItStop = getMode == AudioManager.RINGER_MODE_SILENT || getMode == AudioManager.RINGER_MODE_VIBRATE;

        }

        return shouldItStop;

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent i, int flags, int startid) {

        if (i != null) {

            final String call = "call";

            if ("start".equals(i.getAction())) {

                // With a silenced ringer and "mute" on, the service stops before anything is
                // spoken. Because the receiver is unregistered here, the second unregister inside
                // myDestroy lands in its catch.
                if (verifica()) {

                    try {

                        unregisterReceiver(remove);

                    } catch (IllegalArgumentException e) {

                        e.printStackTrace();

                    }


                    myDestroy();

                } else {

                    // A missing "call" extra keeps the previous testo, which starts as an empty
                    // string.
                    if (i.getStringExtra(call) != null) {

                        testo = i.getStringExtra(call);

                    }

                }

            } else if ("stop".equals(i.getAction())) {

                myDestroy();

            }

        }

        return super.onStartCommand(i, flags, startid);

    }

    /**
     * Releases the engine, cancels the pending repeat and the screen-off receiver, then stops the
     * service. stopSelf leads to onDestroy, which repeats these steps; the
     * IllegalArgumentException catches absorb an unregister of a receiver that is already gone.
     */
    public void myDestroy() {

        if (tts != null) {

            tts.stop();

            tts.shutdown();

        }

        if (squillo_timer != null) {

            squillo_timer.removeCallbacks(ripeti);

        }

        try {

            unregisterReceiver(remove);

        } catch (IllegalArgumentException e) {

            e.printStackTrace();

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            stopForeground(true);

        }

        stopSelf();

    }

    /**
     * An inner class so it can call the service's myDestroy. It unregisters itself first, so the
     * later unregister in myDestroy falls into the catch.
     */
    class TextStop extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            try {

                unregisterReceiver(this);

            } catch (IllegalArgumentException e) {

                e.printStackTrace();

            }

            myDestroy();

        }

    }

    /**
     * Same cleanup as myDestroy without stopSelf, so a stop through stopService, as
     * PhoneCallReceiver does on OFFHOOK, also ends speech and cancels repeats.
     */
    @Override
    public void onDestroy() {

        if (tts != null) {

            tts.stop();

            tts.shutdown();

        }

        if (squillo_timer != null) {

            squillo_timer.removeCallbacks(ripeti);

        }

        try {

            unregisterReceiver(remove);

        } catch (IllegalArgumentException e) {

            e.printStackTrace();

        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            stopForeground(true);

        }

        super.onDestroy();

    }

}
