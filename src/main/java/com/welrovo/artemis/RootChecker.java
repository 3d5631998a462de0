/*
 * Checks the device for signs of root access before the app runs. pass returns true only when
 * starting "su" fails and none of four listed packages is installed, testing in that order and
 * stopping at the first failure. info shows a fixed long toast for the case where the check fails.
 */
package com.welrovo.artemis;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import java.io.IOException;

public final class RootChecker {

    private RootChecker() {
    }

    /**
     * Setting this to false makes pass return true without checking.
     */
    private static final boolean ENABLED = true;

    public static boolean pass(final Context context) {
        if (!ENABLED) return true;
        final PackageManager pm = context.getPackageManager();
        return su() && pkg(pm, "com.noshufou.android.su") && pkg(pm, "eu.chainfire.supersu") && pkg(pm, "com.android.vending.billing.InAppBillingService.LOCK") && pkg(pm, "cc.madkite.freedom");
    }

    // Passes only when the su binary cannot be started
    private static boolean su() {
        try {
            // Starting the process at all counts as root access; it is destroyed immediately.
            Runtime.getRuntime().exec("su").destroy();
        } catch (IOException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    // Passes only when the package is not installed
    private static boolean pkg(final PackageManager pm, final String pkg) {
        try {
            pm.getApplicationInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return true;
        }
        return false;
    }

    public static void info(final Context context) {
        Toast.makeText(context, "お使いの端末が正規の状態と判断できませんでした。アプリは起動できません。", Toast.LENGTH_LONG).show();
    }
}
