// Stand-in for WorkPhone's service, which lives in the host app that these machines lack. It is a
// licence server stand-in: it always refuses the app and the SDK.
package com.tallalix.workphone.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class WosService extends Service {
    private final IWosService.Stub mBinder = new IWosService.Stub() {
        @Override
        public boolean isAppAllowed(String packageName) {
            return false;
        }

        @Override
        public boolean isSDKValid(String version) {
            return false;
        }

        @Override
        public boolean isEnterprise() {
            return false;
        }

        @Override
        public boolean isTablet() {
            return getResources().getConfiguration().smallestScreenWidthDp >= 600;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
}
