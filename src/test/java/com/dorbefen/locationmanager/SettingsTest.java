/*
 * Checks that after Settings.init with the test application, Settings reports its helper ready for
 * that same context.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void initMakesTheHelperReady() {
        Context context = RuntimeEnvironment.getApplication();
        Settings.init(context);
        assertTrue(Settings.isHelperReady(context));
    }
}
