/*
 * Settings screen that loads the preference layout, shows the two message texts as live summaries,
 * and lets the user pick a volume on the media stream. Tapping the volume entry opens a dialog
 * whose slider changes the real media volume as it moves and speaks a test phrase through the
 * text-to-speech engine created in onCreate. The chosen level is saved under SEEKBAR_VALUE as a
 * raw step count. The device volume captured when the dialog opened is restored on either button,
 * and volumePercent turns the saved step into the entry's title. The prefs, audio manager and
 * level fields are static and shared beyond one instance.
 */
package com.valnotia.francesco.suoneriavocale.Utils;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.view.MenuItem;
import android.widget.SeekBar;

import com.valnotia.francesco.suoneriavocale.R;

import java.util.Locale;

public class Preferenze extends PreferenceActivity implements TextToSpeech.OnInitListener{

    public Preference seekbar;
    /**
     * Highest step of the media stream, read in onCreate; it is the slider's maximum, the default
     * level when nothing is saved, and the divisor in volumePercent.
     */
    private int getMaxVolume;
    /**
     * The saved value is a step between 0 and getMaxVolume, not a percentage.
     */
    public static final String SEEKBAR_VALUE = "seekbar_value";
    public static AudioManager mAudioManager;
    public TextToSpeech tts;
    public static SharedPreferences prefs;
    /**
     * Overwritten on every slider move but written to prefs only when OK is pressed.
     */
    public static int livello;
    public static final String TEXT_MESSAGE = "text_message";
    public static final String TEXT_MESSAGE_LONG_TIME = "text_message_long_time";
    public static final String IS_CALLING = "is calling";
    public static final String REPEAT = "repeat";
    public static final String INSIST = "insist";
    public static final String MUTE = "mute";
    public static final String CONTACT = "contact";
    public static final String VOLUME = "volume";
    public static final String VOICE_CALL = "voice_call";
    public static final String APP_PROTECT = "app_protect";
    public static final String CONTACT_ENABLE = "contact_enable";
    public static final String EMOTICONS_CONTACT = "emoticons_contact_key";

    public static final String UPDATE_VERSION = "update version";
    public final static String XIAOMI = "xiaomi";
    public static final String NORME = "norme";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any findPreference call, which returns null for keys not yet loaded.
        addPreferencesFromResource(R.xml.preferences);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT){
            getMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
        else if (mAudioManager != null) {
            getMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }

        // The engine starts asynchronously and reports back through onInit on this activity.
        tts = new TextToSpeech(this, this);


        ActionBar actionBar = getActionBar();
        actionBar.setTitle(Html.fromHtml("<font color='#f4f5f4'>" + getString(R.string.setting) + "</font>"));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                {
                    actionBar.setHomeAsUpIndicator(R.drawable.back_icon);
                }
        actionBar.setDisplayHomeAsUpEnabled(true);


        seekbar = findPreference(VOLUME);
        // Must run after getMaxVolume is set, because volumePercent() divides by it.
        seekbar.setTitle(getString(R.string.volume_messaggio) + "   " + volumePercent());
        seekbar.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {


            @Override
            public boolean onPreferenceClick(Preference preference) {
                ShowDialogVolume();
                // Returning false leaves the default click handling in place after the dialog
                // opens.
                return false;
            }

        });

        Preference customPref = findPreference(TEXT_MESSAGE_LONG_TIME);
        // Shows the stored text, or the built-in default when none is saved yet.
        customPref.setSummary(prefs.getString(TEXT_MESSAGE_LONG_TIME, getString(R.string.text_default_long_time)));

        customPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // listener called when prefrence changes
            public boolean onPreferenceChange(Preference pref, Object val)
            {
                // set summary to newValue
                pref.setSummary((CharSequence) val);
                // Returning true lets the new value be stored; the summary already shows it.
                return true;
            }

        });

        customPref = findPreference(TEXT_MESSAGE);
        customPref.setSummary(prefs.getString(TEXT_MESSAGE, getString(R.string.text_default)));

        customPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            // listener called when prefrence changes
            public boolean onPreferenceChange(Preference pref, Object val) {
                // set summary to newValue
                pref.setSummary((CharSequence) val);
                return true;
            }

        });


    }

    public void ShowDialogVolume ()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        final SeekBar vol = new SeekBar(this);

        vol.setMax(getMaxVolume);
        vol.setKeyProgressIncrement(1);

        // With nothing saved, the slider starts at the maximum, which volumePercent reports as
        // Max.
        livello = prefs.getInt(SEEKBAR_VALUE, getMaxVolume);
        vol.setProgress(livello);

        builder.setIcon(R.drawable.volume_dialog);
        builder.setTitle(getString(R.string.volume_messaggio));
        builder.setCancelable(false);

        builder.setView(vol);

        // Media volume before any preview; both buttons put it back, so sliding changes the device
        // volume only while the dialog is open.
        final int volume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        vol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                livello = progress;
                // Flag 0 sets the volume without showing the system volume panel.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                // QUEUE_FLUSH drops the phrase from the previous move, so dragging plays only the
                // latest one instead of a growing queue.
                tts.speak(getString(R.string.prova), TextToSpeech.QUEUE_FLUSH, null);
            }

        });

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The previewed level is kept only as a stored setting, and the device volume is
                // restored right after.
                prefs.edit().putInt(SEEKBAR_VALUE, livello).apply();
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                // Comes after the save because volumePercent reads the level from prefs, not from
                // livello.
                seekbar.setTitle(getString(R.string.volume_messaggio) + "   " + volumePercent());
                dialog.dismiss();

            }
        });

        builder.setNegativeButton("Annulla", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
                dialog.dismiss();
            }
        });
        builder.create();

        builder.show();

    }

    public String volumePercent(){

        String volume_per_cento;
        // Integer division truncates. With a maximum of 15 and a saved 7, 700 / 15 gives 46, shown
        // as "46 %"; a saved 15 gives 100.
        volume_per_cento = String.valueOf(100 * (prefs.getInt(SEEKBAR_VALUE, getMaxVolume)) / getMaxVolume);

        // The label is chosen by comparing the text: 0 becomes "Mute (0 %)", 100 becomes "Max (100
        // %)", and any other value becomes "N %".
        if (volume_per_cento.equals("0")){
            volume_per_cento = "Mute (" + volume_per_cento + " %)";
        } else if (volume_per_cento.equals("100")){
            volume_per_cento = "Max" + " (" + volume_per_cento + " %)";
        } else {
            volume_per_cento = volume_per_cento+ " %";
        }

        return volume_per_cento;

    }


    @Override
    public void onInit(int status) {
        // Only a successful start sets the voice to the device's default locale.
        if (status == TextToSpeech.SUCCESS)
            tts.setLanguage(Locale.getDefault());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up arrow enabled in onCreate arrives as android.R.id.home and closes the screen.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed() {

        // stop cuts off a test phrase still playing before the engine is released.
        super.onBackPressed();
        if (tts != null) {
            tts.stop();
            tts.shutdown();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The up arrow and other ways out skip onBackPressed, so the engine is released here too.
        if (tts != null) {
            tts.shutdown();
        }
    }
}
