/*
 * Runs the Facebook calls against the local FacebookServer that GameRun starts, completing the
 * SDK's login and feed web pages as a user would. Tests wait for FB_GetState to reach 100 after a
 * login attempt or logout. FB_GetScoreListState stays 0 while a list is pending, then becomes 1
 * for a list or -1 for none.
 */
package velnerel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class FacebookTest extends GameRun {
	/**
	 * The redirect a page gives when the user declines; it is used for both the login page and the
	 * publish page.
	 */
	static final String CANCEL = "fbconnect://success?error=access_denied";

	@Test
	public void loginFetchesTheUser() {
		login(ME);
		assertTrue(activity.FB_IsLogin());
		assertEquals("Ann Player", activity.FB_GetFacebookMyName());
		assertEquals(ME, activity.FB_GetFacebookMyID());
		assertEquals(100, activity.FB_GetState());
		// The second login page asks for publish_actions, and the server grants whatever the
		// page's scope lists.
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
	}

	@Test
	public void logoutClearsTheToken() {
		login(ME);
		activity.FB_Logout();
		assertFalse(activity.FB_IsLogin());
		assertTrue(Session.getActiveSession().isClosed());
		assertEquals(100, activity.FB_GetState());
		// A new login after logout brings the other user's name, so nothing of the first user is
		// reused.
		login(FRIEND);
		assertEquals("Bob Friend", activity.FB_GetFacebookMyName());
	}

	@Test
	public void cancelledLoginEndsAndDeclinedPublishIsNotAskedAgain() {
		// The first login is declined at the login page. The second approves login but declines
		// publish_actions: the user stays logged in and no further login page is started.
		activity.FB_Login();
		approveLogin(ME, CANCEL);
		idle();
		assertEquals(100, activity.FB_GetState());
		activity.FB_Login();
		approveLogin(ME, null);
		approveLogin(ME, CANCEL);
		idleUntil(() -> activity.FB_GetState() == 100);
		assertTrue(activity.FB_IsLogin());
		assertNull(shadowOf(activity).peekNextStartedActivityForResult());
	}

	@Test
	public void highScoreIsListedWithFriendsScores() {
		// FRIEND has 900 and ME sends 500. The server lists scores highest first, giving
		// "1002,1001", and a repeated request gives the same list without duplicates.
		facebook.scores.put(FRIEND, 900);
		login(ME);
		activity.FB_SendHighScore(500);
		idleUntil(() -> facebook.scores.containsKey(ME));
		reqScoreList();
		assertEquals(1, activity.FB_GetScoreListState());
		assertEquals(FRIEND + "," + ME, activity.jsonData);
		reqScoreList();
		assertEquals(FRIEND + "," + ME, activity.jsonData);
	}

	@Test
	public void nothingIsSentOrListedWithoutLoginOrScore() {
		// Without a login nothing is sent and the list state is -1. After login a score of 0 is
		// not sent either.
		activity.FB_SendHighScore(500);
		activity.FB_ReqScoreList();
		idle();
		assertEquals(-1, activity.FB_GetScoreListState());
		login(ME);
		activity.FB_SendHighScore(0);
		reqScoreList();
		assertTrue(facebook.scores.isEmpty());
	}

	@Test
	public void wallPostRewardsTheGame() {
		login(ME);
		postWall();
		// The feed page's query carries the three FB_PostWall arguments under these keys, and the
		// server stores them as they come.
		assertEquals("New record", facebook.posts.get(0).get("caption"));
		assertEquals("I scored 500", facebook.posts.get(0).get("description"));
		assertEquals("Solitaire", facebook.posts.get(0).get("name"));
		assertTrue(game().contains("AndroidManager.FB_reward()"));
	}

	@Test
	public void revokedTokenFailsPostAndScores() {
		// With every token dropped, the feed page redirects with error 190, shown as a toast with
		// no reward. The score request gets a 400 answer, so the state is -1 and an error dialog
		// is shown.
		login(ME);
		facebook.tokens.clear(); // the user removes the app on Facebook
		postWall();
		assertEquals("Error posting story", ShadowToast.getTextOfLatestToast());
		assertFalse(game().contains("AndroidManager.FB_reward()"));
		reqScoreList();
		assertEquals(-1, activity.FB_GetScoreListState());
		assertTrue(dialogText().startsWith("Error :"));
	}

	@Test
	public void meErrorFailsTheLogin() {
		activity.FB_Login();
		// The redirect carries a token the server never issued, so the request for the user's own
		// data fails and the login is reported as failed.
		approveLogin(ME, "fbconnect://success#access_token=never-issued&expires_in=3600");
		idleUntil(() -> activity.FB_GetState() == 100);
		assertEquals("Facebook login failed.", dialogText());
		assertFalse(activity.FB_IsLogin());
	}
}
