/*
 * Robolectric test of start-up. The real Application binds one service connection and keeps
 * waiting while no binder arrives. Once the refusing service's binder is handed over, it unbinds
 * and calls System.exit(0), which ExitCatcher records instead of ending the JVM.
 */
package com.tallalix.wpsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.tallalix.workphone.services.WosService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void waitsForWorkPhoneThenUnbindsAndExitsWhenRefused() throws Exception {
        ExitCatcher exits = ExitCatcher.install();
        try {
            Application app = (Application) RuntimeEnvironment.getApplication();
            assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

            // No binder yet: the app's thread keeps waiting
            Thread.sleep(2500);
            assertTrue(exits.statuses.isEmpty());

            WosService service = Robolectric.setupService(WosService.class);
            shadowOf(app).getBoundServiceConnections().get(0)
                    .onServiceConnected(new ComponentName(service, WosService.class), service.onBind(null));
            // Polls at most 50 times 100 ms, about 5 s, and stops at the first recorded exit,
            // because the exit comes from the app's own thread.
            for (int i = 0; i < 50 && exits.statuses.isEmpty(); i++) {
                Thread.sleep(100);
            }
            assertEquals(Integer.valueOf(0), exits.statuses.get(0));
            assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
            assertFalse(app.isOnTablet());
        } finally {
            // Restores the earlier security manager even when an assertion fails, so later tests
            // are not left with exits that throw.
            exits.uninstall();
        }
    }
}
