/*
 * Robolectric tests of the settings screen, the activity that the launcher intent opens. They find
 * preferences by key, click rows through the list view, and drive the volume dialog's seek bar and
 * buttons. They check titles, summaries, saved preferences, the music stream volume and the speech
 * engine.
 */
package com.valnotia.francesco.suoneriavocale;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.SeekBar;

import com.valnotia.francesco.suoneriavocale.Utils.Preferenze;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Phone phone;

    @Before
    public void setUp() {
        phone = new Phone();
    }

    private Preferenze open() throws Exception {
        // Each call builds and sets up a new activity; the cast holds only while the launch
        // activity is Preferenze.
        return (Preferenze) phone.launch().get();
    }

    /**
     * Only top-level preferences are searched, and the index is used as the list position, which
     * holds only while every root preference takes exactly one row.
     */
    private void click(Preferenze screen, String key) {
        PreferenceScreen root = screen.getPreferenceScreen();
        for (int i = 0; i < root.getPreferenceCount(); i++) {
            if (key.equals(root.getPreference(i).getKey())) screen.getListView().performItemClick(null, i, i);
        }
    }

    private int music() {
        return phone.audio.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @Test
    public void opensWithTitleEveryEntryAndTheVolumeDialog() throws Exception {
        Preferenze screen = open();
        assertEquals("Impostazioni", screen.getActionBar().getTitle().toString());
        assertTrue((screen.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
        for (String key : new String[]{"volume", "text_message", "text_message_long_time", "voice_call", "repeat", "insist", "mute", "emoticons_contact_key"}) {
            assertNotNull(key, screen.findPreference(key));
        }
        Preference volume = screen.findPreference("volume");
        assertEquals("Volume messaggio   Max (100 %)", volume.getTitle().toString());

        // Music is set to 4 first, so the seek bar's live level can be told apart from the level
        // restored afterwards.
        phone.audio.setStreamVolume(AudioManager.STREAM_MUSIC, 4, 0);
        click(screen, "volume");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) shadowOf(dialog).getView()).setProgress(7);
        // Moving the bar sets the music stream at once and speaks a test phrase at that level.
        assertEquals(7, music());
        assertEquals("Prova del volume", shadowOf(screen.tts).getLastSpokenText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets any work queued by the click run before the saved value and
        // the title are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, phone.prefs.getInt("seekbar_value", -1));
        // Level 7 of 15 shows as 46 %: 7 × 100 / 15 is 46.67, and the fraction is dropped.
        assertEquals("Volume messaggio   46 %", volume.getTitle().toString());
        // OK saves the level but puts music back to 4, the level from before the dialog.
        assertEquals(4, music());

        click(screen, "volume");
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((SeekBar) shadowOf(dialog).getView()).setProgress(0);
        assertEquals(0, music());
        // Cancel keeps the saved 7 and restores music to 4, although the bar was moved to 0.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(7, phone.prefs.getInt("seekbar_value", -1));
        assertEquals(4, music());
    }

    @Test
    public void volumeTitleShowsTheSavedLevelInPercent() throws Exception {
        phone.prefs.edit().putInt("seekbar_value", 0).apply();
        // The ends of the range are titled by word: 0 gives Mute (0 %) and 15 gives Max (100 %).
        assertEquals("Volume messaggio   Mute (0 %)", open().findPreference("volume").getTitle().toString());
        phone.prefs.edit().putInt("seekbar_value", 15).apply();
        assertEquals("Volume messaggio   Max (100 %)", open().findPreference("volume").getTitle().toString());
    }

    @Test
    public void messageTextsShowAsSummaryAndAreSaved() throws Exception {
        Preferenze screen = open();
        // With nothing saved, each message field shows its default text as its summary.
        assertEquals("ti sta chiamando", screen.findPreference("text_message").getSummary().toString());
        assertEquals("Rispondi, ti sta ancora chiamando", screen.findPreference("text_message_long_time").getSummary().toString());

        EditTextPreference text = (EditTextPreference) screen.findPreference("text_message");
        click(screen, "text_message");
        // Typing and pressing OK saves the text under its key, and the summary follows.
        text.getEditText().setText("ti cerca");
        ((AlertDialog) text.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ti cerca", text.getSummary().toString());
        assertEquals("ti cerca", phone.prefs.getString("text_message", null));
    }

    @Test
    public void upClosesTheScreenAndBackReleasesTheSpeechEngine() throws Exception {
        Preferenze screen = open();
        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());

        screen = open();
        // Back finishes the screen and also shuts down the TextToSpeech held in tts.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(shadowOf(screen.tts).isShutdown());
    }
}
