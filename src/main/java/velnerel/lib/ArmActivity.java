/*
 * Keeps the application context in a static field, then starts the licence check through
 * runArmService, which the tests see end in a refusal dialog. The static helpers use that context
 * to test for an installed package or a running process. Each dialog is a plain OK box whose text
 * comes from resMsg.
 */
package velnerel.lib;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

public class ArmActivity extends BillingActivity {
	public static boolean bRunLock = true;
	static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the static helpers already have a context while the
		// parent's onCreate runs; before any onCreate, mContext is null and both helpers would
		// throw.
		mContext = getApplicationContext();
		super.onCreate(savedInstanceState);
		runArmService();
	}

	/***************************************************************/
	static boolean isInstalledPackage(String pkgName) {
		try {
			// Flags 0 ask for no extra package data; only the lookup's success matters, and an
			// unknown name lands in the catch as false.
			mContext.getPackageManager().getPackageInfo(pkgName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	static boolean isNamedProcessRunning(String processName) {
		ActivityManager am = (ActivityManager)mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> listRAP = am.getRunningAppProcesses();
		// getRunningAppProcesses may give null, which counts as no match.
		if( listRAP != null ) {
			for( ActivityManager.RunningAppProcessInfo e : listRAP ) {
				// Substring, case-sensitive match: "freedom" matches "com.example.freedom".
				if( e.processName.contains(processName) ) { return true; }
			}
		}
		return false;
	}

	/***************************************************************/
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored, so every managed dialog is the same kind of box.
		return new AlertDialog.Builder(this).setPositiveButton("OK", null).create();
	}

	/**
	 * onCreateDialog builds a dialog once per id, but this runs before each showing, so the
	 * current resMsg is shown each time.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		((AlertDialog)dialog).setMessage(resMsg);
	}
}
