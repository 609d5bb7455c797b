// Replacement of the licensing library's AESObfuscator: only the constructor that BillingActivity calls.
package com.android.vending.licensing;

public class AESObfuscator {
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
