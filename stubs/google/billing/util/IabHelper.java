// Replacement of the in-app billing helper, over a stand-in for the phone's app store (the app store
// can't be had here). The store keeps the items owned and not consumed in sOwned; it answers unpaid,
// so a purchase fails, unless a test's own call sets sPaid. Answers come on the main thread, as the
// helper's do.
package google.billing.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	public static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();
	public static boolean sPaid = false;

	public boolean mDebugLog = false;
	public boolean mAsyncInProgress = false;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/**
	 * Always reports success, whereas the library's helper binds to the store's billing service
	 * and can report that billing is unavailable.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mHandler.post(new Runnable() {
			public void run() { listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")); }
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		flagStartAsync();
		final Inventory inv = new Inventory();
		inv.mPurchaseMap.putAll(sOwned);
		mHandler.post(new Runnable() {
			public void run() { listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inv); }
		});
	}

	/**
	 * Answers at once with no purchase screen; the library's helper starts the store's activity
	 * and answers only through handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		flagStartAsync();
		final Purchase purchase = sPaid ? new Purchase(sku, extraData) : null;
		if (purchase != null) { sOwned.put(sku, purchase); }
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(purchase != null ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Success")
						: new IabResult(BILLING_RESPONSE_RESULT_ERROR, "Payment declined"), purchase);
			}
		});
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		flagStartAsync();
		final boolean owned = sOwned.remove(purchase.getSku(), purchase);
		mHandler.post(new Runnable() {
			public void run() {
				listener.onConsumeFinished(purchase, owned ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
						: new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku()));
			}
		});
	}

	/**
	 * No stub method clears this flag, so the caller must call flagEndAsync. The library's helper
	 * clears it itself when a query or consume ends.
	 */
	void flagStartAsync() {
		if (mAsyncInProgress) { throw new IllegalStateException("Can't start async operation because another async operation is in progress."); }
		mAsyncInProgress = true;
	}

	public void flagEndAsync() {
		mAsyncInProgress = false;
	}

	public void dispose() {
		mHandler.removeCallbacksAndMessages(null);
	}
}
