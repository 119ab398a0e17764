/*
 * Application subclass that starts ACRA crash reporting and migrates preferences when the base
 * context attaches, then installs a StrictMode VM policy in onCreate.
 */
package com.brabefen.arktube;

import android.app.Application;
import android.content.Context;
import android.os.StrictMode;
import android.util.Log;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(buildConfigClass = BuildConfig.class,
		formUri = "https://crash-reports.example/arktube/acra/report.php",
		logcatArguments = { "-t", "2000", "-v", "time" }
)

public class arkTube extends Application {
	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		ACRA.init(this);
		Utils.migratePreferences(base);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
		try {
			// No detections or penalties are added to the builder, so the installed VM policy
			// enables no checks.
			StrictMode.setVmPolicy(builder.build());
		} catch (Exception e) {
			Log.e("arkTube", "Failed to set VM policy");
		}
	}
}
