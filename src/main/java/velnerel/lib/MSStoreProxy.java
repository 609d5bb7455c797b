/*
 * Holds one purchase's product id, payload and result, and reports to Unity's AndroidManager:
 * completion sends nType, a failed close sends "-1" under the same message name.
 */
package velnerel.lib;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class MSStoreProxy {
	public int nType;						// Consumable Item Type
	public String strItemName = "";			// Payload Infomation
	public String strPID;
	public int nPrice;
	public boolean bSuccess = false;
	
	public void onItemPurchaseComplete() {
		//결제가 완료되었을때 호출 
		Log.d("Test", "onItemPurchaseComplete()");
		UnityPlayer.UnitySendMessage("AndroidManager", "dighehsqjfdjTek", Integer.toString(nType));
	}
	
	public void onClose(boolean bSuccess) {
		//종료되었을경우 호출
		Log.d("Test", "MSStoreProxy onClose()");
		// A successful close sends nothing, since onItemPurchaseComplete already reported.
		if( !bSuccess ) {
			UnityPlayer.UnitySendMessage("AndroidManager", "dighehsqjfdjTek", "-1");
		}		
	}	
	
}
