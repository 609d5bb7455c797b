// Stand-in for the Unity engine's UnityPlayer: the game is not here, so each message that the
// plug-in sends to the game's scripts is logged under the tag "Unity" for runs and tests to read.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static void UnitySendMessage(String gameObject, String method, String value) {
		Log.i("Unity", gameObject + "." + method + "(" + value + ")");
	}
}
