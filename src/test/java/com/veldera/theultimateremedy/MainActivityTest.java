package com.veldera.theultimateremedy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void firstLaunchOnlyOpensSettings() {
        ShadowActivity first = shadowOf(Robolectric.setupActivity(MainActivity.class));
        assertEquals(SettingsActivity.class.getName(),
                first.getNextStartedActivity().getComponent().getClassName());

        ShadowActivity second = shadowOf(Robolectric.setupActivity(MainActivity.class));
        assertNull(second.getNextStartedActivity());
    }
}
