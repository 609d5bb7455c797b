// Replacement of the in-app billing helper's Inventory: the purchases owned and not consumed, by sku.
package google.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public boolean hasPurchase(String sku) { return mPurchaseMap.containsKey(sku); }
	public Purchase getPurchase(String sku) { return mPurchaseMap.get(sku); }
}
