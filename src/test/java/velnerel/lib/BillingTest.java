/*
 * Drives purchases through GameRun.buy, which calls runBillService and then idles the main looper
 * so that the billing stub's posted answers arrive. The game's answer is read from the messages
 * logged under "Unity": the purchase type on success and -1 on failure. The tests also cover the
 * cheat-tool check, a second request made while one is pending, and the process filter of
 * killBackgroundProcess.
 */
package velnerel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.PackageInfo;

import google.billing.util.IabHelper;
import google.billing.util.Purchase;

import java.util.List;

import org.junit.Test;

public class BillingTest extends GameRun {
	/**
	 * Prefix of the purchase-result message; the value in parentheses follows, e.g. "7)" on
	 * success or "-1)" on failure.
	 */
	static final String BUY = "AndroidManager.dighehsqjfdjTek(";

	@Test
	public void paidPurchaseIsConsumedAndSentToTheGame() {
		// With sPaid set, the store stub accepts payment and records the item in sOwned. An empty
		// sOwned afterwards shows that the purchase was consumed.
		IabHelper.sPaid = true;
		MSStoreProxy proxy = buy("gold_100", 7);
		assertTrue(proxy.bSuccess);
		assertEquals(List.of(BUY + "7)"), game());
		assertTrue(IabHelper.sOwned.isEmpty());
	}

	@Test
	public void unpaidPurchaseShowsDialogAndFails() {
		// sPaid is false after GameRun's setup, so the stub answers with an error.
		assertFalse(buy("gold_100", 7).bSuccess);
		assertEquals("In-Apps billing failed.\r\nTry again later,please.", dialogText());
		assertEquals(List.of(BUY + "-1)"), game());
	}

	@Test
	public void ownedItemIsConsumedWithoutNewPurchase() {
		// Buying an item the store already lists consumes that earlier purchase and still counts
		// as success.
		IabHelper.sOwned.put("gold_100", new Purchase("gold_100", "earlier-payload"));
		assertTrue(buy("gold_100", 7).bSuccess);
		assertTrue(IabHelper.sOwned.isEmpty());
	}

	@Test
	public void cheatToolFailsThePurchase() {
		IabHelper.sPaid = true;
		// The cheat tool is found first as an installed package and then, after the package is
		// removed, as a running process. Each case fails the purchase with -1.
		PackageInfo freedom = new PackageInfo();
		freedom.packageName = "cc.cz.madkite.freedom";
		shadowOf(activity.getPackageManager()).installPackage(freedom);
		assertFalse(buy("gold_100", 7).bSuccess);
		shadowOf(activity.getPackageManager()).deletePackage(freedom.packageName);
		processes(process("com.example.freedom", "x"));
		assertFalse(buy("gold_100", 7).bSuccess);
		assertEquals(List.of(BUY + "-1)", BUY + "-1)"), game());
	}

	@Test
	public void callWhileBuyingFailsAtOnce() {
		// No idle runs between the calls, so the second arrives while the first still waits. Only
		// one -1 is logged.
		MSStoreProxy first = new MSStoreProxy(), second = new MSStoreProxy();
		activity.runBillService(first);
		activity.runBillService(second);
		assertEquals(List.of(BUY + "-1)"), game());
	}

	@Test
	public void killsAllButExcludedUnlessIncluded() {
		// "COM.game" is kept because it matches "com." with case ignored. "com.cheat.Freedom"
		// matches "com." but also ".freedom", so it is killed. "org.other" matches no exclude and
		// is killed. The shadow records the package from pkgList, not the process name.
		String[] exclude = {"com.", "velnerel."}, include = {".freedom"};
		processes(process("COM.game", "kept"));
		activity.killBackgroundProcess(exclude, include);
		assertEquals(null, shadowOf(activityManager()).getBackgroundPackage());
		processes(process("com.cheat.Freedom", "freedom"));
		activity.killBackgroundProcess(exclude, include);
		assertEquals("freedom", shadowOf(activityManager()).getBackgroundPackage());
		processes(process("org.other", "other"));
		activity.killBackgroundProcess(exclude, include);
		assertEquals("other", shadowOf(activityManager()).getBackgroundPackage());
	}

	ActivityManager activityManager() {
		return (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Replaces the shadow's whole list of running processes.
	 */
	void processes(RunningAppProcessInfo... processes) {
		shadowOf(activityManager()).setProcesses(List.of(processes));
	}

	/**
	 * Each process carries one package, the one a kill is recorded under.
	 */
	static RunningAppProcessInfo process(String name, String pkg) {
		RunningAppProcessInfo info = new RunningAppProcessInfo();
		info.processName = name;
		info.pkgList = new String[] {pkg};
		return info;
	}
}
