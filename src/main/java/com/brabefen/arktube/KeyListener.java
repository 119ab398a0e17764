package com.brabefen.arktube;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

/**
 * The licence check: the licence is a separate key app, signed with this app's own certificate.
 * The stored state is 1 after a check that held, -1 after one that failed or a revocation, and
 * 0 before any check.
 */
public class KeyListener {

    public static boolean isLicensed(String keyPackage, Context context, boolean verbose) {
        boolean licensed = check(keyPackage, context)
                && PreferenceManager.getDefaultSharedPreferences(context).getInt("keystate", 0) != -1;
        if (verbose)
            Log.i("arkTube", "Licensed : " + licensed);
        return licensed;
    }

    /** Stores the licence state; a state that newly holds is announced when asked to. */
    public static void update(boolean licensed, boolean announce, Context context) {
        int previous = PreferenceManager.getDefaultSharedPreferences(context).getInt("keystate", 0);
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt("keystate", licensed ? 1 : -1).commit();

        if (announce && licensed && previous != 1) {
            Intent intent = new Intent(context, IntroForDonation.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /** The key app's broadcast: nothing it carries is trusted, the check decides. */
    public static void handleIntent(Context context, Intent intent) {
        update(check(Download.decodeWithSignature(context, ""), context), true, context);
    }

    public static void refresh(Context context, boolean verbose) {
        verifyLicense(context, verbose);
    }

    public static void verifyLicense(Context context, boolean verbose) {
        boolean licensed = check(Download.decodeWithSignature(context, ""), context);
        if (verbose)
            Log.i("arkTube", "Licence verified : " + licensed);
        update(licensed, false, context);
    }

    /** The key package is installed, enabled and signed with this app's own certificate. */
    private static boolean check(String keyPackage, Context context) {
        if (keyPackage == null || keyPackage.isEmpty() || !Utils.isPackageEnabled(keyPackage, context))
            return false;
        String own = Utils.getAppSignature(context, context.getPackageName());
        return !own.isEmpty() && own.equals(Utils.getAppSignature(context, keyPackage));
    }
}
