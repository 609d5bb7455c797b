// Replacement of the in-app billing helper's Purchase: an item bought from the store stand-in.
package google.billing.util;

public class Purchase {
	String mSku;
	String mDeveloperPayload;

	public Purchase(String sku, String developerPayload) {
		mSku = sku;
		mDeveloperPayload = developerPayload;
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
}
