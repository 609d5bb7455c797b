/*
 * Plays one run in the order the game would: licence answer, login with a friend's score already
 * on the server, sending and listing scores, a wall post and a purchase. Each result is printed
 * instead of asserted.
 */
package velnerel.lib;

import org.junit.Test;

/** The start: the game's part, as its scripts call the running ArmActivity, printing what comes back. */
public class StartExample extends GameRun {
	@Test
	public void play() {
		System.out.println("Licence: dialog \"" + dialogText() + "\", bRunLock " + ArmActivity.bRunLock);
		facebook.scores.put(FRIEND, 900);
		login(ME);
		System.out.println("Facebook: login " + activity.FB_IsLogin() + ", " + activity.FB_GetFacebookMyName() + " (" + activity.FB_GetFacebookMyID() + ")");
		activity.FB_SendHighScore(500);
		// The score is sent asynchronously, so wait until the server holds it before listing.
		idleUntil(() -> facebook.scores.containsKey(ME));
		System.out.println("High score sent: " + facebook.scores.get(ME));
		reqScoreList();
		System.out.println("Scores: state " + activity.FB_GetScoreListState() + ", ids " + activity.jsonData);
		postWall();
		// sPaid was reset to false at setup, so this purchase fails and the dialog shows the
		// billing failure text.
		MSStoreProxy proxy = buy("gold_100", 7);
		System.out.println("Purchase: bSuccess " + proxy.bSuccess + ", dialog \"" + dialogText() + "\"");
		System.out.println("The game received: " + game());
	}
}
