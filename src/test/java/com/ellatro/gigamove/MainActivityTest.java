/*
 * Launches the app's launcher activity under Robolectric and checks the text it shows.
 */
package com.ellatro.gigamove;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherIntentStartsTheAppShowingItsMainComponent() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.ellatro.gigamove");
        // The launcher intent's component names the activity class, which is loaded by name and
        // must be an Activity subclass.
        Class<? extends Activity> launched = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through creation, start and resume, so its content view
        // exists.
        Activity activity = Robolectric.buildActivity(launched, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Expects the first child of the content frame to be a TextView showing driverTMSApp.
        assertEquals("driverTMSApp", ((TextView) content.getChildAt(0)).getText().toString());
    }
}
