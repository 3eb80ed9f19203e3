// The one correction to Robolectric: Android rejects an implicit service Intent only from
// targetSdk 21 on, Robolectric always. This shadow restores the platform rule.
package com.tallalix.workphone.host;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowServiceIntentRule extends ShadowContextImpl {
    @RealObject
    private Context realContext;

    @Override
    protected void validateServiceIntent(Intent service) {
        if (realContext.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
            super.validateServiceIntent(service);
        }
    }
}
