package stubs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.valnotia.francesco.suoneriavocale.TextSpeech;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone that hosts the app, run under Robolectric. It does the system's part and
 * no more: grants the app's permissions, keeps the contacts and the launcher (stand-ins beside it),
 * starts the launch activity, sends the PHONE_STATE, screen-off and MY_PACKAGE_REPLACED broadcasts
 * to the app's receivers, creates each service that the app starts and hands it its intent, destroys
 * it when it is stopped, and lets time pass. What the app did goes to {@link #log}.
 *
 * The README's start command runs {@link #start()} with its inputs as -D properties.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    public final Application app = RuntimeEnvironment.getApplication();
    public final AudioManager audio = (AudioManager) app.getSystemService(Application.AUDIO_SERVICE);
    public final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    public final Contacts contacts = Contacts.install();
    public final Launcher launcher = Launcher.install(app);
    public final List<String> log = new ArrayList<>();
    public ServiceController<TextSpeech> service;
    private final long start = SystemClock.uptimeMillis();
    private int startId;
    private int told;

    public Phone() {
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        TtsEngine.spoken.clear();
    }

    /** A contact in the address book, switched on for announcements. */
    public void addContact(String name, String number) {
        contacts.add(name, number);
        prefs.edit().putBoolean("contact" + name, true).apply();
    }

    /** Opens the app from the launcher. */
    @SuppressWarnings("unchecked")
    public ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
    }

    public void callState(String state, String number) {
        note(state + " " + number);
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    public void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        settle();
    }

    public void packageReplaced() {
        broadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        note("badge " + launcher.badge);
    }

    /** Lets the given time pass, a tenth of a second at a time. */
    public void pass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            settle();
        }
    }

    /** Runs what is due, stops and starts the services the app asked for, and notes what was spoken. */
    private void settle() {
        Intent intent;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            while (shadowOf(app).getNextStoppedService() != null) destroy();
            if (service != null && shadowOf(service.get()).isStoppedBySelf()) destroy();
            intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                if (service == null) {
                    service = Robolectric.buildService(TextSpeech.class, intent).create();
                    note("service created");
                }
                note("service gets " + intent.getAction());
                service.withIntent(intent).startCommand(0, ++startId);
            }
        } while (intent != null);
        for (; told < TtsEngine.spoken.size(); told++) {
            TtsEngine.Spoken s = TtsEngine.spoken.get(told);
            log.add(String.format("%5.1f s  spoken \"%s\" (music %d, ring %d)", (s.at() - start) / 1000.0, s.text(), s.music(), s.ring()));
        }
    }

    private void destroy() {
        if (service != null) {
            service.destroy();
            service = null;
            note("service stopped");
        }
    }

    private void note(String what) {
        log.add(String.format("%5.1f s  %s", (SystemClock.uptimeMillis() - start) / 1000.0, what));
    }

    private String volumes() {
        return "music " + audio.getStreamVolume(AudioManager.STREAM_MUSIC) + ", ring " + audio.getStreamVolume(AudioManager.STREAM_RING);
    }

    /**
     * -Dcontacts="Name=number,..." -Dnumber=calling number -Dring=seconds ringing (12)
     * -Dend=answered|missed|screen-off (missed) -Dringer=normal|vibrate|silent (normal) -Dupdate=true
     */
    @Test
    public void start() throws Exception {
        for (String contact : System.getProperty("contacts", "").split(",")) {
            if (contact.contains("=")) addContact(contact.split("=")[0].trim(), contact.split("=")[1].trim());
        }
        String ringer = System.getProperty("ringer", "normal");
        audio.setRingerMode(ringer.equals("silent") ? AudioManager.RINGER_MODE_SILENT
                : ringer.equals("vibrate") ? AudioManager.RINGER_MODE_VIBRATE : AudioManager.RINGER_MODE_NORMAL);
        launch();
        note("app opened; " + volumes());
        if (Boolean.getBoolean("update")) packageReplaced();
        String number = System.getProperty("number");
        if (number != null) {
            callState(TelephonyManager.EXTRA_STATE_RINGING, number);
            pass(Long.getLong("ring", 12) * 1000);
            String end = System.getProperty("end", "missed");
            if (end.equals("answered")) {
                callState(TelephonyManager.EXTRA_STATE_OFFHOOK, number);
                pass(2000);
            } else if (end.equals("screen-off")) {
                note("screen off");
                broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
                pass(2000);
            }
            callState(TelephonyManager.EXTRA_STATE_IDLE, number);
        }
        note("end; " + volumes());
        System.out.println(String.join("\n", log));
    }
}
