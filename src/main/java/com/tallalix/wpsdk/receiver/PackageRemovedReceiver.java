/*
 * Uninstalls this app when either work phone host package is removed, unless the host comes back
 * soon after. A removal, from the system or the custom uninstall action, clears the shared flag
 * and starts a thread that sleeps ten seconds. If a package-added broadcast for the host arrives
 * in that window, it sets the flag and the sleeping thread skips the uninstall prompt.
 */
package com.tallalix.wpsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.tallalix.wpsdk.util.Constants;

public class PackageRemovedReceiver extends BroadcastReceiver {
    private static final String TAG = "PackageRemovedReceiver";
    /**
     * This is static so that the flag set by a later added broadcast is seen by the thread started
     * for the earlier removal.
     */
    private static boolean isReplaced = false;

    @Override
    public void onReceive(final Context context, Intent intent) {
        Log.d(TAG, intent.getAction() + "");
        final String packageName;

        if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()) ||
                Constants.Intent.ACTION_WOS_UNINSTALLATION.equals(intent.getAction())) {
            // The intent data is a package URI such as package:com.tallalix.workphone, and its
            // scheme-specific part is the bare package name.
            packageName = intent.getData().getSchemeSpecificPart();
            Log.d(TAG, packageName + "");
            if (isWorkPhone(packageName)) {
                isReplaced = false;
                // Wait to see whether the host is being reinstalled before uninstalling ourselves
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // An interrupt is only logged and then falls through to the flag
                            // check, so the decision is made early.
                            Thread.sleep(10000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (!isReplaced) {
                            selfUninstall(context);
                        }
                    }
                }).start();
            }

        } else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
            packageName = intent.getData().getSchemeSpecificPart();
            if (isWorkPhone(packageName)) {
                isReplaced = true;
            }
        }
    }

    private static boolean isWorkPhone(String packageName) {
        return Constants.Wos.WORKPHONE_PERSONAL_PACKAGE_NAME.equals(packageName) ||
                Constants.Wos.WORKPHONE_ENTERPRISE_PACKAGE_NAME.equals(packageName);
    }

    private void selfUninstall(Context context) {
        Uri packageUri = Uri.parse("package:" + context.getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_UNINSTALL_PACKAGE, packageUri);
        // Starting an activity from a non-activity context, such as a receiver's, requires a new
        // task.
        uninstallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(uninstallIntent);
    }

}
