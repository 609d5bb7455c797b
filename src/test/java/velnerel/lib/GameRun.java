package velnerel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.widget.WebDialog;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import google.billing.util.IabHelper;
import standin.FacebookServer;

/** Runs the game's side: starts ArmActivity as Android does, with the Facebook stand-in, and calls it as the game's scripts do. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameRun {
	static final String ME = "1001", FRIEND = "1002";
	FacebookServer facebook;
	ActivityController<ArmActivity> controller;
	ArmActivity activity;

	/** A new process: none of the SDK's static state. */
	static void newProcess() {
		ReflectionHelpers.setStaticField(Session.class, "activeSession", null);
		ReflectionHelpers.setStaticField(Session.class, "staticContext", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	@Before
	public void startGame() throws Exception {
		newProcess();
		IabHelper.sOwned.clear();
		IabHelper.sPaid = false;
		ArmActivity.bRunLock = true;
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
		facebook = new FacebookServer();
		facebook.users.put(ME, "Ann Player");
		facebook.users.put(FRIEND, "Bob Friend");
		controller = Robolectric.buildActivity(ArmActivity.class).setup();
		activity = controller.get();
		idle();
	}

	@After
	public void stopFacebook() {
		facebook.stop();
	}

	/** The user logs in as user, approving the login page and then the one that asks for publish_actions. */
	void login(String user) {
		activity.FB_Login();
		approveLogin(user, null);
		approveLogin(user, null);
		idle();
		idleUntil(() -> activity.FB_GetState() == 100);
	}

	/** Completes the next login page as user, or with the given redirect. */
	void approveLogin(String user, String redirect) {
		idleUntil(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
		ActivityController<LoginActivity> page = Robolectric.buildActivity(LoginActivity.class, intent);
		shadowOf(page.get()).setCallingPackage(activity.getPackageName());
		page.setup();
		WebView login = page();
		follow(login, redirect != null ? redirect : facebook.login(user, url(login)));
		idleUntil(() -> page.get().isFinishing());
		shadowOf(activity).receiveResult(intent, shadowOf(page.get()).getResultCode(), shadowOf(page.get()).getResultIntent());
	}

	/** The newest dialog of that type shown. */
	static <T extends Dialog> T shown(Class<T> type) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; ; i--) {
			if (type.isInstance(shown.get(i))) { return type.cast(shown.get(i)); }
		}
	}

	/** The newest web page (a login or feed dialog) that the SDK shows. */
	static WebView page() {
		return ReflectionHelpers.getField(shown(WebDialog.class), "webView");
	}

	static String url(WebView page) {
		return shadowOf(page).getLastLoadedUrl();
	}

	/** The page answers with the redirect that the SDK's web dialog waits for. */
	static void follow(WebView page, String redirect) {
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** AsyncTasks run on real threads: their answers arrive as the main looper idles. */
	static void idleUntil(BooleanSupplier done) {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			idle();
			try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
		}
		idle();
	}

	static String dialogText() {
		return ((TextView) shown(AlertDialog.class).findViewById(android.R.id.message)).getText().toString();
	}

	/** What the game received from UnityPlayer.UnitySendMessage. */
	static List<String> game() {
		return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
	}

	/** The game posts to the wall, and the user sends the feed page. */
	void postWall() {
		activity.FB_PostWall("Solitaire", "New record", "I scored 500");
		idle();
		WebView feed = page();
		follow(feed, facebook.feed(url(feed)));
	}

	void reqScoreList() {
		activity.FB_ReqScoreList();
		idleUntil(() -> activity.FB_GetScoreListState() != 0);
	}

	MSStoreProxy buy(String pid, int type) {
		MSStoreProxy proxy = new MSStoreProxy();
		proxy.strPID = pid;
		proxy.nType = type;
		activity.runBillService(proxy);
		idle();
		return proxy;
	}
}
