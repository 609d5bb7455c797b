// Replacement of the licensing library's LicenseCheckerCallback: the members that BillingActivity uses.
package com.android.vending.licensing;

public interface LicenseCheckerCallback {
	void allow();

	void dontAllow();

	void applicationError(ApplicationErrorCode errorCode);

	// the refusing server stand-in reports no application error
	enum ApplicationErrorCode {
	}
}
