/*
 * Adds a license check and a one-item-at-a-time in-app purchase flow on top of the Facebook
 * session activity. onCreate starts IabHelper setup. runBillService stores the caller's
 * MSStoreProxy in the static tmpProxy, gives it a fresh random payload and queries the inventory.
 * The inventory listener either consumes an earlier purchase of the same product or launches the
 * purchase flow, whose listener consumes the new purchase when SKU and payload match. The consume
 * listener marks the proxy successful, and most ending paths go through releaseBillconn; failures
 * set the static resMsg before calling showDialog.
 */
package velnerel.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.android.vending.licensing.AESObfuscator;
import com.android.vending.licensing.LicenseChecker;
import com.android.vending.licensing.LicenseCheckerCallback;
import com.android.vending.licensing.ServerManagedPolicy;

import google.billing.util.IabHelper;
import google.billing.util.IabResult;
import google.billing.util.Inventory;
import google.billing.util.Purchase;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class BillingActivity extends FacebookActivity {
	private LicenseChecker mChecker;
	private LicenseCheckerCallback mLicenseCheckerCallback;
	/**
	 * Static text read by the dialogs; every failure path here, and in FacebookActivity, sets it
	 * before calling showDialog.
	 */
	static String resMsg;
	public static String AID = "";
	/**
	 * Used both as the license key for LicenseChecker and as the key for IabHelper, so it must be
	 * set before onCreate and runArmService run.
	 */
	public static String CID = "";
	public static String PID = "";
	private static final byte[] SALT = "88\ufffd\u0449\u251d\ufffd\uc38c\ufffd\ufffd\ufffd\ufffd\ufffd\u044a\ufffd".getBytes();
	/**
	 * The proxy of the purchase in progress, shared by all listeners; null when no purchase is
	 * open.
	 */
	public static MSStoreProxy tmpProxy = null;
	public static boolean bInitChecked = false;
	public IabHelper mHelper;


	/***************************************************************/
	protected boolean runArmService()
	{
		Log.d("BillTest", "runArmService In");
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		mLicenseCheckerCallback = new MyLicenseCheckerCallback();
		mChecker = new LicenseChecker(this, new ServerManagedPolicy(this, new AESObfuscator(SALT, getPackageName(), deviceId)), CID);
		mChecker.checkAccess(mLicenseCheckerCallback);		
		return true;
	}
	/***************************************************************/
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {
		/**
		 * Each callback returns early once the activity is finishing, so nothing is changed or
		 * shown on a dying activity.
		 */
		public void allow() {
			if (isFinishing()) { return; }
			ArmActivity.bRunLock = false;
		}

		public void dontAllow() {
			if (isFinishing()) { return; }
			resMsg = "Not proper installation.";
			showDialog(0);
		}

		public void applicationError(ApplicationErrorCode errorCode) {
			if (isFinishing()) { return; }
			// The message ends with the error code in parentheses, so the dialog shows which code
			// was reported.
			resMsg = "\ufffd\uba84\ufffd\u6028\uc1f1\ufffd\ufffd\ufffd\ufffd \ufffd\u317b\ufffd\u5a9b\ufffd\u8adb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd.("+errorCode+")";
			showDialog(0);
		}
	}
	/***************************************************************/
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Setup runs asynchronously; a failure only shows dialog 3, and runBillService still
		// depends on the helper created here.
		mHelper = new IabHelper(this, CID);		
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					resMsg = "Problem setting up in-app billing: " + result;
					showDialog(3);
					Log.d("BillTest", "Billing EROOR!!");
				}
			}
		});		
	}

	@Override
	protected void onDestroy() {
		// flagEndAsync clears the helper's in-progress flag before dispose; mHelper is then
		// nulled, which the listeners' null checks rely on.
		if (mChecker != null) { mChecker.onDestroy(); }
		if (mHelper != null){
			mHelper.flagEndAsync();
			mHelper.dispose();
		}
		mHelper = null;
		super.onDestroy();
	}

	/***************************************************************/
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {		
		super.onWindowFocusChanged(hasFocus);
	}
	
	/**
	 * For each running process, all of its packages are killed unless its upper-cased name
	 * contains an exclude entry, and an include match overrides the exclusion. With exclude
	 * {"com.","velnerel."} and include {".freedom"}, "com.sample.freedom" contains "COM." but also
	 * ".FREEDOM", so it is killed; "org.sample" matches nothing and is killed. A null array skips
	 * that step.
	 */
	public void killBackgroundProcess( String[] strExclude , String[] strInclude ) {
		ActivityManager am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);		
		List<ActivityManager.RunningAppProcessInfo> listRAP = am.getRunningAppProcesses();	
		if( listRAP != null ) {
			String strProcess;
			boolean bKill;
			Iterator<ActivityManager.RunningAppProcessInfo> it = listRAP.iterator();				
			while( it.hasNext() ) {
				ActivityManager.RunningAppProcessInfo e = it.next();				
				strProcess = e.processName.toUpperCase(Locale.ENGLISH);
				bKill = true;
				if( strExclude != null ) {
					for( String ex : strExclude ) {
						if( strProcess.contains(ex.toUpperCase(Locale.ENGLISH)) ) {
							bKill = false;
							break;
						}					
					}
				}
				if( strInclude != null ) {
					for( String ex : strInclude ) {
						if( strProcess.contains(ex.toUpperCase(Locale.ENGLISH)) ) {
							bKill = true;
							break;
						}					
					}
				}
				
				if( bKill == true ) {
					for( String pkgName : e.pkgList ) {
						am.killBackgroundProcesses(pkgName);
					}
				}
			}			
		}
	}
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			//Consum Async 시작
			Log.d("Test", "onIabPurchaseFinished IN");
			// Clearing the async flag first lets the helper accept the consume call started below.
			if (mHelper != null){ mHelper.flagEndAsync(); };
			if (result.isFailure()) {
				Log.d("Test", "result.isFailure()");
				// -1005 : 사용자 취소는 무시
				if( result.getResponse() != -1005 ) {
					if (mHelper.mDebugLog)
					{
						// Only with debug logging is the message replaced; otherwise the dialog
						// shows the text runBillService set.
						resMsg = "Error purchasing: " + result;
					}
					
					showDialog(3);
					releaseBillconn();
				}
				return;
			}
			
			if (tmpProxy != null)
			{
				Log.d("Test", "tmpProxy!=null");
				String strSku = purchase.getSku();
				String strDevPayload = purchase.getDeveloperPayload();

				// The SKU must equal the requested product and the payload must equal the UUID
				// made in runBillService; any mismatch ends the session without consuming.
				if (strSku.equals(tmpProxy.strPID) && strDevPayload.equals(tmpProxy.strItemName))
				{
					//아이템 매칭
					mHelper.consumeAsync(purchase, mConsumeFinishedListener);
				}
				else
				{
					releaseBillconn();
				}
			}
			else
			{
				Log.d("Test", "tmpProxy==null");
			}
				
		}
	};
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = 
			new IabHelper.OnConsumeFinishedListener() {
				public void onConsumeFinished(Purchase purchase, IabResult result) {

					if(mHelper != null)
						mHelper.flagEndAsync();


					boolean bOK = result.isSuccess();
					// A successful consume still counts as failure when any of the three
					// ArmActivity checks on the given package and process patterns returns true.
					if( ( ArmActivity.isInstalledPackage("cc.cz.madkite.freedom") ||  ArmActivity.isNamedProcessRunning(".freedom") ||  ArmActivity.isNamedProcessRunning("cc.cz.") )  )
					{
						bOK = false;
					}

					Log.d("Test", "onConsumeFinished bOK = "+bOK);
					if (bOK) {
						//결제 성공 처리
						if (tmpProxy != null) {
							// bSuccess is set before releaseBillconn so onClose receives true and
							// sends no failure code.
							tmpProxy.bSuccess = true;
							tmpProxy.onItemPurchaseComplete();
							releaseBillconn();
						}
					}
					else
					{
						if (mHelper.mDebugLog)
						{
							resMsg = "Error purchasing: " + result;
						}
						
						showDialog(3);
						releaseBillconn();
					}
				}
			};

	/***************************************************************/
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Log.d("Test", "mGotInventoryListener In onQueryInventoryFinished");

			if (mHelper != null){ mHelper.flagEndAsync(); };

			if (result.isFailure()) {
				if (mHelper.mDebugLog)
				{
					resMsg = "Error purchasing: " + result;
				}
				showDialog(3);
				releaseBillconn();
				return;
			}

			// 그전에 구매한 리스트를 받아서 있으면 먼저 소비에 쓰도록
			if (inventory.hasPurchase(tmpProxy.strPID))
			{
				// Consuming the earlier purchase ends in mConsumeFinishedListener just as a fresh
				// purchase would.
				mHelper.consumeAsync(inventory.getPurchase(tmpProxy.strPID), mConsumeFinishedListener);
				Log.d("Test", "mConsumeFinishedListener CallBack Call()");
			}
			else
			{
				// The payload passed here is the UUID that the purchase listener compares later.
				mHelper.launchPurchaseFlow(BillingActivity.this, tmpProxy.strPID, 10001, mPurchaseFinishedListener, tmpProxy.strItemName);
				Log.d("Test", "mPurchaseFinishedListener CallBack Call()");
			}
		}
	};

	/***************************************************************/
	protected boolean runBillService(Object proxy) {
		Log.d("Test", "runBillService In!");

		// When the helper is busy, the caller's proxy is closed at once with failure, which sends
		// "-1", and false is returned.
		if( mHelper.mAsyncInProgress ) {
			Log.d("Test", "mAsyncInProgress return false!!");
			tmpProxy = (MSStoreProxy) proxy;
			tmpProxy.bSuccess = false;
			tmpProxy.onClose(tmpProxy.bSuccess);
			return false;
		}
		else {
			// Processes are killed before each purchase attempt, using the include and exclude
			// rules of killBackgroundProcess.
			killBackgroundProcess( new String[]{"com.", "velnerel."} , new String[]{".freedom"} );
			try {			
				tmpProxy = (MSStoreProxy) proxy;
				tmpProxy.bSuccess = false;
				Log.d("Test", "try in!!");
				// 결제마다 고유한 payload 생성
				tmpProxy.strItemName = UUID.randomUUID().toString();
				// Preset so that later failure dialogs show it when debug logging is off.
				resMsg = "In-Apps billing failed.\r\nTry again later,please.";
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
			catch( IllegalStateException e ) {
				resMsg = "In-Apps billing failed.\r\nTry again later,please.";
				Log.d("Test", "catch IllegalStateException!!");	
			}			
		}	

		return true;
	}

	/***************************************************************/
	private void releaseBillconn() {
		// onClose reports the current bSuccess, then tmpProxy is cleared so a second call does
		// nothing.
		if (tmpProxy != null) {
			tmpProxy.onClose(tmpProxy.bSuccess);
			tmpProxy = null;
		}
	}
}
