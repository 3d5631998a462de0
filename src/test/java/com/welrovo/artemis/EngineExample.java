/*
 * Runs a full engine session as one test that prints its results instead of asserting them. It
 * launches MainActivity with the app's launcher intent and reports whether an activity was started
 * or a toast was shown. It then fetches the file info and downloads each name in -Dfiles in turn,
 * printing status, error, code, sizes and save path. Each Downloader call is followed by
 * waitForStatus, because the calls return before the work finishes.
 */
package com.welrovo.artemis;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NativeActivity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Does the native engine's part, which is not rebuilt here: launches the app, then makes
 * Downloader's JNI calls against the server named by -Dinfo.url, -Dbase.url and -Dfiles (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class EngineExample {

    /**
     * Polls every 100 ms with no time limit while the status is "0", so a call that never finishes
     * hangs the test.
     */
    private static String waitForStatus(NativeActivity activity, boolean showPercent) throws InterruptedException {
        String status = Downloader.download_status_get(activity, "");
        while (status.equals("0")) {
            if (showPercent) {
                System.out.println("  percent: " + Downloader.download_percent_get(activity, ""));
            }
            Thread.sleep(100);
            status = Downloader.download_status_get(activity, "");
        }
        return "status " + status + ", error " + Downloader.download_error_get(activity, "")
                + ", error code " + Downloader.download_error_code_get(activity, "");
    }

    @Test
    public void run() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // This is null when MainActivity started nothing, and in that case the latest toast text
        // is printed instead.
        Intent started = shadowOf(main).getNextStartedActivity();
        System.out.println("launch: " + (started != null ? "started " + started.getComponent().getClassName()
                : "toast " + ShadowToast.getTextOfLatestToast()));

        // A separate NativeActivity that is only built, not created, serves as the context for the
        // Downloader calls.
        NativeActivity activity = Robolectric.buildActivity(NativeActivity.class).get();
        Downloader.download_init(activity, "");
        Downloader.info_url_set(activity, System.getProperty("info.url"));
        Downloader.base_url_set(activity, System.getProperty("base.url"));
        Downloader.download_exec_file_info(activity, "");
        System.out.println("file info: " + waitForStatus(activity, false));

        // "".split(",") yields one empty string, so without -Dfiles the loop still runs once with
        // an empty name.
        for (String name : System.getProperty("files", "").split(",")) {
            System.out.println(name + ": version " + Downloader.file_info_version_get(activity, name)
                    + ", size " + Downloader.file_info_size_get(activity, name));
            Downloader.file_name_set(activity, name);
            Downloader.download_exec(activity, "");
            System.out.println(name + ": " + waitForStatus(activity, true)
                    + ", file size " + Downloader.file_size_get(activity, name)
                    + ", saved in " + Downloader.file_save_path_get(activity, ""));
        }
        Downloader.download_exit(activity, "");
    }
}
