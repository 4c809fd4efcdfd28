/*
 * On a package-replaced broadcast, compares the version name stored in the default preferences
 * with the installed one. When they differ, it puts a badge count of 1 on the launcher icon and
 * stores the new version, so each new version badges once.
 */
package com.valnotia.francesco.suoneriavocale;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import me.leolin.shortcutbadger.ShortcutBadger;

public class BroadcastReceiverOnBootComplete extends BroadcastReceiver {
    public SharedPreferences prefs;

    @Override
    public void onReceive(Context context, Intent intent) {

        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // The default is the key text itself, so with nothing stored yet the check below sees a
        // mismatch and the badge is shown.
        String app_ver = prefs.getString(("update version"), "update version");

        if ("android.intent.action.MY_PACKAGE_REPLACED".equalsIgnoreCase(intent.getAction())  &&  !app_ver.equals(getVersion(context))) {

            ShortcutBadger.applyCount(context, 1);

            prefs.edit().putString("update version", getVersion(context)).apply();

        }

    }

    /**
     * Reads versionName from the package manager for this app, and returns an empty string if the
     * lookup throws NameNotFoundException.
     */
    public String getVersion (Context context) { //ritorna versione app
        String version = "";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(),0);
            version = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return version;
    }
}
