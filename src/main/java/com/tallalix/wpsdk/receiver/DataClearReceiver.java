/*
 * Handles clear-data and clear-cache broadcasts. The package name in the intent extras decides
 * whether this app wipes its data and exits. A cache clear only needs that name to be non-empty.
 */
package com.tallalix.wpsdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.tallalix.wpsdk.util.Constants;
import com.tallalix.wpsdk.util.DataCleanManager;

public class DataClearReceiver extends BroadcastReceiver {
    private static final String WOS_PACKAGE_NAME = "wos_package_name";
    private static final String WOS_PACKAGE_ALL = "wos_package_all";

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String packageName = "";
        if (bundle != null) {
            packageName = bundle.getString(WOS_PACKAGE_NAME);
        }

        // A missing bundle or extra leaves the name empty or null, so the broadcast is ignored for
        // both actions.
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        if (Constants.Intent.ACTION_WOS_CLEAR_DATA.equals(intent.getAction())) {
            // Data is wiped only when the extra is the all-packages marker or matches this app's
            // own package name.
            if (WOS_PACKAGE_ALL.equals(packageName) ||
                    context.getPackageName().equals(packageName)) {
                DataCleanManager.cleanAppData(context);
                System.exit(0);
            }
        } else if (Constants.Intent.ACTION_WOS_CLEAR_CACHE.equals(intent.getAction())) {
            DataCleanManager.cleanAppCache(context);
        }
    }
}
