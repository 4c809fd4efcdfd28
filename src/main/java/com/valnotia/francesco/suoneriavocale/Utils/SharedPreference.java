/*
 * Keeps a list of contact strings as one JSON array under a single key in a private preferences
 * file, and clears per-contact flags kept in the default preferences. Each add or remove reads the
 * whole array through getContact, changes the copy and writes it back with saveContact. Calls
 * therefore must not overlap, or an item can be lost. Writes use apply, which returns before the
 * data reaches disk.
 */
package com.valnotia.francesco.suoneriavocale.Utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.valnotia.francesco.suoneriavocale.Data.SelectUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SharedPreference {

    private static final String CONTACTS = "locked_app";

    private void saveContact(Context context, List<String> locked) {
        SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        Gson gson = new Gson();
        String jsonContacts = gson.toJson(locked);
        editor.putString(CONTACTS, jsonContacts);
        editor.apply();
    }

    public void saveAllContact(Context context, List<String> allContact){

        SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        sp.edit().remove(CONTACTS).apply(); //cancella se presente
        Gson gson = new Gson();
        String jsonContacts = gson.toJson(allContact);
        editor.putString(CONTACTS, jsonContacts);
        editor.apply();

        Log.e("qwe", jsonContacts);
    }

    public void addLocked(Context context, String item) {
        List<String> lockes = getContact(context);
        if (lockes == null)
            lockes = new ArrayList<String>();
        // There is no duplicate check: adding the same string twice stores it twice, and
        // removeLocked then deletes only the first copy.
        lockes.add(item);
        saveContact(context, lockes);
    }

    public void removeLocked(Context context, String item){
        ArrayList<String> lockes = getContact(context);
        if (lockes != null){
            lockes.remove(item);
            saveContact(context, lockes);
        }
    }

    public void deselectAllContact(Context context, List<SelectUser> contactsAll){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        for (int i = 0; i < contactsAll.size(); i++) {
            // Uses the default preferences, not MyPreferences. Keys are "contact" plus the
            // contact's name, the same prefix as Preferenze.CONTACT, so the JSON array is left
            // untouched.
            sp.edit().remove("contact" + contactsAll.get(i).getName()).apply();
        }
        sp.edit().putInt("contact_enable",0).apply();
    }

    private ArrayList<String> getContact(Context context) {
        List<String> lockedClean;
        SharedPreferences sp = context.getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        // Returns null rather than an empty list when the key was never written; callers create
        // the list themselves.
        if(sp.contains(CONTACTS)) {
            String jsonLocked = sp.getString(CONTACTS, null);
            Gson gson = new Gson();
            String[] contactItems = gson.fromJson(jsonLocked, String[].class);
            // Arrays.asList is fixed-size, so it is copied into an ArrayList so that callers can
            // add and remove.
            lockedClean = Arrays.asList(contactItems);
            lockedClean = new ArrayList<String>(lockedClean);
        } else
            return null;
        return (ArrayList<String>) lockedClean;
    }

    int i = 0;
    public void selectAllContac(Context context, String item, boolean all) {

        i++;
        List<String> lockes = getContact(context);
        if (lockes == null)
            lockes = new ArrayList<String>();
        // An empty item is not added, but the array is still saved, which creates the key as [] if
        // it was missing.
        if(!item.equals(""))
            lockes.add(item);
        saveContact(context, lockes);
        Log.e("qwe", String.valueOf(i));
    }
}
