/*
 * Sends broadcasts straight to the two receivers. DataClearReceiver acts only when the
 * wos_package_name extra names this app: a data request wipes everything and exits with status 0,
 * and a cache request empties only the cache. PackageRemovedReceiver asks to uninstall this app
 * about ten seconds after the host's personal package is removed. It asks nothing for another
 * package, or when the host's enterprise package is re-added after an uninstallation notice.
 */
package com.tallalix.wpsdk.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.tallalix.wpsdk.ExitCatcher;
import com.tallalix.wpsdk.util.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void clearDataForThisAppWipesItsDataAndExits() throws Exception {
        File file = create(app.getFilesDir(), "notes"), cached = create(app.getCacheDir(), "thumb");
        // The parent of getDatabasePath is the databases folder under dataDir, the one
        // cleanAppData empties.
        File database = create(app.getDatabasePath("mail.db").getParentFile(), "mail.db");
        // commit writes settings.xml synchronously, so the file exists before the check below.
        app.getSharedPreferences("settings", 0).edit().putString("user", "me").commit();
        File preferences = new File(app.getApplicationInfo().dataDir, "shared_prefs/settings.xml");
        assertTrue(preferences.exists());

        ExitCatcher exits = ExitCatcher.install();
        try {
            // The receiver's System.exit throws ExitCatcher's Error. It is swallowed here so the
            // assertions after it run.
            clear(Constants.Intent.ACTION_WOS_CLEAR_DATA, app.getPackageName());
        } catch (Error expected) {
        } finally {
            exits.uninstall();
        }
        assertEquals(Integer.valueOf(0), exits.statuses.get(0));
        assertFalse(file.exists() || cached.exists() || database.exists() || preferences.exists());
    }

    @Test
    public void clearCacheEmptiesCacheAndOtherRequestsDoNothing() throws Exception {
        File file = create(app.getFilesDir(), "notes"), cached = create(app.getCacheDir(), "thumb");
        // Requests naming another package, or an empty name, must leave both files in place for
        // either action.
        clear(Constants.Intent.ACTION_WOS_CLEAR_DATA, "com.example.other");
        clear(Constants.Intent.ACTION_WOS_CLEAR_DATA, "");
        clear(Constants.Intent.ACTION_WOS_CLEAR_CACHE, "");
        assertTrue(file.exists() && cached.exists());

        // Clearing the cache for this app empties only the cache folder, and files survive.
        clear(Constants.Intent.ACTION_WOS_CLEAR_CACHE, app.getPackageName());
        assertTrue(file.exists());
        assertFalse(cached.exists());
    }

    @Test
    public void workPhoneRemovedAsksToUninstallThisAppAfterTenSeconds() throws Exception {
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, Constants.Wos.WORKPHONE_PERSONAL_PACKAGE_NAME);
        // Nothing starts at once. The 11 s sleep covers the ten-second delay before the uninstall
        // request.
        assertNull(shadowOf(app).getNextStartedActivity());
        Thread.sleep(11000);
        Intent uninstall = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, uninstall.getAction());
        assertEquals(Uri.parse("package:com.tallalix.wpsdk"), uninstall.getData());
    }

    @Test
    public void otherPackageRemovedOrWorkPhoneReinstalledKeepsThisApp() throws Exception {
        packageEvent(Intent.ACTION_PACKAGE_REMOVED, "com.example.other");
        Thread.sleep(11000);
        assertNull(shadowOf(app).getNextStartedActivity());

        // An uninstallation notice followed by adding the package back must not lead to any
        // uninstall request.
        packageEvent(Constants.Intent.ACTION_WOS_UNINSTALLATION, Constants.Wos.WORKPHONE_ENTERPRISE_PACKAGE_NAME);
        packageEvent(Intent.ACTION_PACKAGE_ADDED, Constants.Wos.WORKPHONE_ENTERPRISE_PACKAGE_NAME);
        Thread.sleep(11000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void clear(String action, String packageName) {
        app.sendBroadcast(new Intent(action).setClass(app, DataClearReceiver.class)
                .putExtra("wos_package_name", packageName));
        // Idling the main looper delivers the broadcast and runs the receiver before the helper
        // returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void packageEvent(String action, String packageName) {
        // The package name rides in the Intent data as a package: URI, as the system sends package
        // events.
        app.sendBroadcast(new Intent(action, Uri.parse("package:" + packageName))
                .setClass(app, PackageRemovedReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File create(File dir, String name) throws Exception {
        // mkdirs covers folders a fresh app lacks, such as databases. The createNewFile assertion
        // proves the file is new.
        dir.mkdirs();
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }
}
