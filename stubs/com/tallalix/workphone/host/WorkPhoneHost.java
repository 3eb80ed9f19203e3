// The start's host part: Robolectric plays the phone's runtime and creates the real Application
// from the SDK's manifest; this hands the app the WorkPhone stand-in's binder, as the OS would,
// prints the app's log and waits for the app to end. Run by the README's start command.
package com.tallalix.workphone.host;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import com.tallalix.workphone.services.WosService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WorkPhoneHost {
    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        WosService service = Robolectric.setupService(WosService.class);
        shadowOf(app).getBoundServiceConnections().get(0)
                .onServiceConnected(new ComponentName(service, WosService.class), service.onBind(null));
        Thread.sleep(30000);
        fail("the app did not end within 30 s");
    }
}
