/*
 * Checks that the splash screen starts MainActivity one second after launch: nothing at 900 ms,
 * MainActivity by 1000 ms of Robolectric's clock.
 */
package com.veldera.theultimateremedy;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SlashActivityTest {

    @Test
    public void splashOpensMainActivityAfterOneSecond() {
        ShadowActivity splash = shadowOf(Robolectric.setupActivity(SlashActivity.class));
        ShadowLooper.idleMainLooper(900, TimeUnit.MILLISECONDS);
        assertNull(splash.getNextStartedActivity());

        // These 100 ms reach the 1000 ms mark, which runs the delayed start.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent next = splash.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
