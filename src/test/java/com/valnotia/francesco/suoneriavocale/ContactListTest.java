/*
 * Robolectric tests of SharedPreference. The contact list is kept as a JSON array string under
 * "locked_app" in the "MyPreferences" file, which saved() reads back after each call.
 * deselectAllContact works on the default preferences instead.
 */
package com.valnotia.francesco.suoneriavocale;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.valnotia.francesco.suoneriavocale.Data.SelectUser;
import com.valnotia.francesco.suoneriavocale.Utils.SharedPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreference list = new SharedPreference();

    private String saved() {
        return context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).getString("locked_app", null);
    }

    @Test
    public void listIsKeptAsJsonInMyPreferences() {
        // An empty name with true adds nothing, but it still writes "[]".
        list.selectAllContac(context, "", true);
        assertEquals("[]", saved());
        list.addLocked(context, "Mario");
        list.addLocked(context, "Anna");
        // Adding Mario twice keeps both copies; removing Mario then drops only the first, which
        // leaves Anna and then Mario.
        list.addLocked(context, "Mario");
        list.removeLocked(context, "Mario");
        assertEquals("[\"Anna\",\"Mario\"]", saved());
        list.selectAllContac(context, "Luca", true);
        assertEquals("[\"Anna\",\"Mario\",\"Luca\"]", saved());
        // saveAllContact replaces the whole list rather than appending to it.
        list.saveAllContact(context, List.of("Sara"));
        assertEquals("[\"Sara\"]", saved());
    }

    @Test
    public void removingFromNoListSavesNothing() {
        // With no list saved yet, removing a name writes no key at all.
        list.removeLocked(context, "Mario");
        assertFalse(context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE).contains("locked_app"));
    }

    @Test
    public void deselectAllContactSwitchesEveryGivenContactOff() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Luca is on but not passed, so he stays on, while contact_enable goes from 2 to 0.
        prefs.edit().putBoolean("contactMario", true).putBoolean("contactAnna", true).putBoolean("contactLuca", true)
                .putInt("contact_enable", 2).apply();
        SelectUser mario = new SelectUser();
        mario.setName("Mario");
        SelectUser anna = new SelectUser();
        anna.setName("Anna");
        list.deselectAllContact(context, List.of(mario, anna));
        assertFalse(prefs.getBoolean("contactMario", false));
        assertFalse(prefs.getBoolean("contactAnna", false));
        assertTrue(prefs.getBoolean("contactLuca", false));
        assertEquals(0, prefs.getInt("contact_enable", -1));
    }
}
