/*
 * Checks the state ArmActivity is in after it starts: the app id read from resources, and the
 * refused licence with its dialog and bRunLock. It also checks that a Facebook login survives
 * destroying the activity and starting a new process, first from the SDK's token cache and then
 * from saved instance state.
 */
package velnerel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.facebook.Session;
import com.facebook.SharedPreferencesTokenCachingStrategy;
import com.velnerel.Solitaire.R;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ArmActivityTest extends GameRun {
	@Test
	public void startsWithAppIdAndRefusedLicence() {
		assertEquals(activity.getString(R.string.app_id), activity.FACEBOOK_APP_ID);
		// The licensing stub always calls dontAllow, so every start ends with this message.
		assertEquals("Not proper installation.", dialogText());
		assertTrue(ArmActivity.bRunLock);
	}

	@Test
	public void loginOutlivesTheActivity() {
		login(ME);
		String token = Session.getActiveSession().getAccessToken();
		Bundle saved = new Bundle();
		controller.pause().stop().saveInstanceState(saved).destroy();
		// Destroying the activity releases the billing helper.
		assertNull(activity.mHelper);

		// newProcess clears the SDK's static session, so the name can come back only from the
		// token cached in shared preferences.
		newProcess();
		activity = Robolectric.buildActivity(ArmActivity.class).setup().get();
		idleUntil(() -> activity.FB_IsLogin());
		assertEquals("Ann Player", activity.FB_GetFacebookMyName());

		newProcess();
		// With the cache emptied, this start can restore the session only from the saved Bundle.
		new SharedPreferencesTokenCachingStrategy(activity).clear();
		Robolectric.buildActivity(ArmActivity.class).setup(saved);
		assertEquals(token, Session.getActiveSession().getAccessToken());
		assertTrue(Session.getActiveSession().isOpened());
	}
}
