package stubs;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the phone's launcher: takes ShortcutBadger's badge broadcast and keeps the count it
 * was given (-1 until one comes).
 */
public class Launcher extends BroadcastReceiver {

    static final String BADGE_COUNT_UPDATE = "me.leolin.shortcutbadger.BADGE_COUNT_UPDATE";

    public int badge = -1;

    public static Launcher install(Application app) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.getPackageName();
        info.activityInfo.name = Launcher.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE_COUNT_UPDATE), info);
        Launcher launcher = new Launcher();
        app.registerReceiver(launcher, new IntentFilter(BADGE_COUNT_UPDATE));
        return launcher;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the count is kept here; a launcher supporting this broadcast shows it as a badge on
        // the app icon.
        badge = intent.getIntExtra("badge_count", 0);
    }
}
