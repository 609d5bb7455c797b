// Replacement of the licensing library's LicenseChecker. No licence server can be had here:
// this one always refuses, answering dontAllow() on the main thread.
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey) {
	}

	public synchronized void checkAccess(final LicenseCheckerCallback callback) {
		mHandler.post(new Runnable() {
			public void run() {
				callback.dontAllow();
			}
		});
	}

	public synchronized void onDestroy() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
