// Replacement of the in-app billing helper's IabResult: a store response code and its message.
package google.billing.util;

public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() { return mResponse; }
	public boolean isSuccess() { return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	public String toString() { return "IabResult: " + mMessage + " (response: " + mResponse + ")"; }
}
