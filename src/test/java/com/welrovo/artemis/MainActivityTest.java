/*
 * Checks that the launcher refuses to start the engine when a SuperSU package is installed: a
 * toast is shown, MainActivity finishes, and no activity is started.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherRefusesADeviceWithAListedPackage() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Confirms that the launcher intent targets MainActivity before the test relies on it.
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        PackageInfo supersu = new PackageInfo();
        supersu.packageName = "eu.chainfire.supersu";
        supersu.applicationInfo = new ApplicationInfo();
        supersu.applicationInfo.packageName = supersu.packageName;
        // The package is installed only in Robolectric's shadow package manager, which answers the
        // app's package queries in this test.
        shadowOf(app.getPackageManager()).installPackage(supersu);

        // Only create() is needed, because onCreate makes the decision and finishes.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).create().get();
        // The text must match exactly; it says the device could not be judged to be in a genuine
        // state and the app cannot start.
        assertEquals("お使いの端末が正規の状態と判断できませんでした。アプリは起動できません。", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
