/*
 * Robolectric tests of the call announcement, driven through the Phone helper. Each test sends
 * phone-state or screen-off broadcasts and lets simulated time pass. It then checks the texts
 * TtsEngine recorded with their times and volumes, how many start commands reached the service,
 * whether the service is still alive, and the preferences left behind. setUp registers one contact
 * that is switched on, and every test ends with an idle state for that number.
 */
package com.valnotia.francesco.suoneriavocale;

import android.content.Intent;
import android.media.AudioManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import stubs.Phone;
import stubs.TtsEngine;

import static android.telephony.TelephonyManager.EXTRA_STATE_IDLE;
import static android.telephony.TelephonyManager.EXTRA_STATE_OFFHOOK;
import static android.telephony.TelephonyManager.EXTRA_STATE_RINGING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    /**
     * Incoming number of the contact named Mario that setUp registers, so every announcement for
     * it begins with "Mario".
     */
    private static final String MARIO = "3331234567";
    private Phone phone;

    @Before
    public void setUp() {
        // A new Phone clears the static record of spoken texts and sets music to 7 and ring to 5,
        // the levels later checked as restored.
        phone = new Phone();
        phone.addContact("Mario", MARIO);
    }

    /** Every call ends, so that the next test starts from an idle line. */
    @After
    public void hangUp() {
        phone.callState(EXTRA_STATE_IDLE, MARIO);
    }

    private List<String> spoken() {
        return TtsEngine.spoken.stream().map(TtsEngine.Spoken::text).collect(Collectors.toList());
    }

    private long starts() {
        // Phone logs "service gets " plus the intent action for each start command it delivers, so
        // this counts only start commands whose action is start.
        return phone.log.stream().filter(line -> line.endsWith("service gets start")).count();
    }

    @Test
    public void ringingCallIsAnnouncedLouderEveryFiveSecondsInsistsFromTheSixthAndStopsWhenAnswered() {
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        // Repeating the ringing broadcast for the same call still gives a single start, as the
        // next assertion checks.
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        assertEquals(1, starts());
        assertTrue(phone.prefs.getBoolean("is calling", false));
        assertNotNull(shadowOf(phone.service.get()).getLastForegroundNotification());
        // 26 s of ringing covers announcements at 0, 5, 10, 15, 20 and 25 s, which makes six
        // texts: five short ones and then the insisting one.
        phone.pass(26000);

        List<TtsEngine.Spoken> spoken = TtsEngine.spoken;
        assertEquals(6, spoken.size());
        for (int i = 0; i < 5; i++) assertEquals("Mario ti sta chiamando", spoken.get(i).text());
        assertEquals("Rispondi, ti sta ancora chiamando Mario", spoken.get(5).text());
        assertEquals(5000, spoken.get(1).at() - spoken.get(0).at());
        for (TtsEngine.Spoken s : spoken) {
            // While it speaks, music is at 15 and ring at 3; once the ringing ends, both read 7
            // and 5 again.
            assertEquals(15, s.music());
            assertEquals(3, s.ring());
        }
        assertEquals(7, phone.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(5, phone.audio.getStreamVolume(AudioManager.STREAM_RING));

        // Answering destroys the service and clears "is calling", and ten more seconds add no
        // text.
        phone.callState(EXTRA_STATE_OFFHOOK, MARIO);
        assertNull(phone.service);
        assertFalse(phone.prefs.getBoolean("is calling", true));
        phone.pass(10000);
        assertEquals(6, spoken.size());
    }

    @Test
    public void missedCallStopsTheAnnouncement() {
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        phone.pass(1000);
        phone.callState(EXTRA_STATE_IDLE, MARIO);
        assertNull(phone.service);
        phone.pass(10000);
        assertEquals(List.of("Mario ti sta chiamando"), spoken());
    }

    @Test
    public void screenOffStopsTheAnnouncement() {
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        phone.pass(1000);
        phone.broadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertNull(phone.service);
        phone.pass(10000);
        assertEquals(1, spoken().size());
    }

    @Test
    public void vibratingRingerWithMuteOnStaysQuiet() {
        // In vibrate mode the service still gets one start command, but it is gone once the
        // broadcast settles, and nothing is spoken in 6 s.
        phone.audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        assertEquals(1, starts());
        assertNull(phone.service);
        phone.pass(6000);
        assertEquals(List.of(), spoken());
    }

    @Test
    public void outgoingCallStartsNothing() {
        // Going off-hook with no ringing before it, as an outgoing call does, starts nothing.
        phone.callState(EXTRA_STATE_OFFHOOK, MARIO);
        phone.callState(EXTRA_STATE_IDLE, MARIO);
        assertEquals(0, starts());
        assertEquals(List.of(), spoken());
    }

    @Test
    public void numberWithoutContactIsSpokenAsTheNumber() {
        // A number with no contact row is switched on by "contact" plus the number, and the number
        // itself is spoken.
        phone.prefs.edit().putBoolean("contact0612345678", true).apply();
        phone.callState(EXTRA_STATE_RINGING, "0612345678");
        phone.pass(1000);
        assertEquals(List.of("0612345678 ti sta chiamando"), spoken());
    }

    @Test
    public void contactNotSwitchedOnOrVoiceCallOffAnnouncesNothing() {
        phone.addContact("Anna", "3339876543");
        // Anna is switched off through her contact key; Mario stays on, but with voice_call off
        // his call is silent too.
        phone.prefs.edit().putBoolean("contactAnna", false).apply();
        phone.callState(EXTRA_STATE_RINGING, "3339876543");
        phone.callState(EXTRA_STATE_IDLE, "3339876543");
        phone.prefs.edit().putBoolean("voice_call", false).apply();
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        phone.callState(EXTRA_STATE_IDLE, MARIO);
        assertEquals(0, starts());
    }

    @Test
    public void emojiAreDroppedFromTheSpokenNameWhenTurnedOff() {
        // The emoji is one surrogate pair; dropping it leaves "Mamma " with its trailing space, so
        // two spaces come before "ti".
        phone.addContact("Mamma \uD83D\uDE00", "3330000000");
        phone.prefs.edit().putBoolean("emoticons_contact_key", false).apply();
        phone.callState(EXTRA_STATE_RINGING, "3330000000");
        phone.pass(1000);
        assertEquals(List.of("Mamma  ti sta chiamando"), spoken());
    }

    @Test
    public void repeatOffSpeaksOnceAndStops() {
        // With repeat off there is one text, the service is gone within the first second, and
        // music is back at 7.
        phone.prefs.edit().putBoolean("repeat", false).apply();
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        phone.pass(1000);
        assertNull(phone.service);
        phone.pass(10000);
        assertEquals(List.of("Mario ti sta chiamando"), spoken());
        assertEquals(7, phone.audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void insistOffKeepsTheShortMessage() {
        phone.prefs.edit().putBoolean("insist", false).apply();
        phone.callState(EXTRA_STATE_RINGING, MARIO);
        phone.pass(26000);
        assertEquals(6, spoken().size());
        assertTrue(spoken().stream().allMatch("Mario ti sta chiamando"::equals));
    }

    @Test
    public void updateSetsTheBadgeOncePerVersion() {
        // The first replace sets badge 1 and stores the version. After the count is reset by hand,
        // a second replace with the same stored version sends no badge.
        phone.packageReplaced();
        assertEquals(1, phone.launcher.badge);
        assertEquals("2.8.7", phone.prefs.getString("update version", null));
        phone.launcher.badge = -1;
        phone.packageReplaced();
        assertEquals(-1, phone.launcher.badge);
    }
}
