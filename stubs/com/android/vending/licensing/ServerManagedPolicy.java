// Replacement of the licensing library's ServerManagedPolicy: only the constructor that BillingActivity
// calls; the licence server stand-in refuses, so there is no answer to keep.
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
