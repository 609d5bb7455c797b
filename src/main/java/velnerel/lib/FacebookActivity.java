/*
 * Keeps one active Facebook session for the game and exposes polled state, profile getters and
 * request methods. nFacebookState stays 0 until onCreate decides, is 1 while a login or profile
 * request is pending and 100 once settled. SessionStatusCallback sends state changes to
 * _newMeRequest, which asks for publish permission and loads the user's profile. FB_ReqScoreList,
 * FB_SendHighScore and FB_PostWall post messages to fbHandler, which runs the matching request;
 * score-list results land in jsonData and nScoreListState. Failures set BillingActivity.resMsg and
 * show dialog 1.
 */
package velnerel.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.android.FacebookError;
import com.facebook.model.GraphUser;
import com.velnerel.Solitaire.R;
import com.unity3d.player.UnityPlayer;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookActivity extends Activity { 
	public String FACEBOOK_APP_ID;
	/**
	 * The single permission that performPublish requests and hasPublishPermission tests.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	int nFacebookState = 0;
	/**
	 * One instance, so the add in onStart and the remove in onStop refer to the same callback.
	 */
	private final Session.StatusCallback loginCallback = new SessionStatusCallback();
	public GraphUser user = null;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// The app id must be read before any session is built, since both the fallback here and
		// FB_Login use it.
		FACEBOOK_APP_ID = getString(R.string.app_id);

		Session session = Session.getActiveSession();
		if (session == null)
		{		
			
			// A saved bundle is tried first; if nothing is restored, a new session for this app id
			// is built.
			if (savedInstanceState != null)
			{				
				session = Session.restoreSession(this, null, loginCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session.Builder(this).setApplicationId(FACEBOOK_APP_ID).build();
			}
			
			Session.setActiveSession(session);	
			
			// Only a session holding a cached token is opened silently; any other state is marked
			// settled (100) at once, so the game does not wait for a login it never started.
			if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
			{				
				session.openForRead(new Session.OpenRequest(this).setCallback(loginCallback) );
			}
			else
			{
				nFacebookState = 100;
			}	
			
			Log.d("FbTest", "nFacebookState:"+nFacebookState);
		}
		else
		{		
			nFacebookState = 100;
		}		
	}	
	/***************************************************************/
	@Override
	protected void onStart() {		
		super.onStart();
		Session.getActiveSession().addCallback(loginCallback);		
	}

	/***************************************************************/
	@Override
	protected void onStop() {	
		super.onStop();
		Session.getActiveSession().removeCallback(loginCallback);
	}

	/***************************************************************/
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) { 
		Log.d("FbTest", "onActivityResult requestCode ="+requestCode+"resultCode ="+resultCode);
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarding the result lets login and permission dialogs finish the active session.
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);		
	}

	/***************************************************************/
	@Override
	protected void onSaveInstanceState(Bundle outState) {	
		super.onSaveInstanceState(outState);
		Session.saveSession(Session.getActiveSession(), outState);
	}
	/***************************************************************/
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception)
		{	
			Log.d("FbTest", "SessionStatusCallback call _newMeRequest()"+nFacebookState);		
			if (state == SessionState.OPENED_TOKEN_UPDATED || session.isOpened() && exception != null) {
				return; // the answer to a permission request, granted or declined: not asked again
			}
			// Every other change, closed and failed states included, goes to _newMeRequest, which
			// sorts them out.
			_newMeRequest(session);
		}
	}	

	public int FB_GetState() {
		return nFacebookState;

	}

	public void FB_SetState(int n) {
		nFacebookState = n;
	}

	// 페북 유저 정보 가져오기.
	void _newMeRequest(Session session) {		
		Log.d("FbTest", "_newMeRequest in"+nFacebookState);
		if (!session.isOpened())
		{
			Log.d("FbTest", "session NOT Open!!");
			// Only a closed active session settles the state; other unopened states return and
			// leave it unchanged.
			if (session.isClosed() && session == getActiveSession()) {
				nFacebookState = 100;
			}
			return;
		}
		else
		{
			// performPublish may start a permission request; its answer returns as
			// OPENED_TOKEN_UPDATED, which the callback ignores.
			performPublish();
		}
		nFacebookState = 1;

		Log.d("FbTest", "_newMeRequest in performPublish() latar "+nFacebookState);
		if (user == null)
		{
			Request request = Request.newMeRequest(session,
					new Request.GraphUserCallback()
			{				
				@Override
				public void onCompleted(GraphUser me, Response response)						
				{ 					
					Log.d("FbTest", "onCompleted call response = "+response);
					// user is stored even when the request failed, and the state becomes 100 in
					// both cases so a polling caller stops waiting.
					user = me;			


					if (response.getError() != null) {
						Log.d("FbTest", "_newMeRequest in onCompleted "+nFacebookState);
						BillingActivity.resMsg = "Facebook login failed.";
						showDialog(1);
					}		

					nFacebookState = 100;
				}
			});			
			Log.d("FbTest", "executeBatchAsync call request = "+request);
			Request.executeBatchAsync(request);
		}			
		else
		{
			// 자동 로그인이고 이미 이전에 저장된 플레이어 데이터가 있는 상태
			nFacebookState = 100;
			Log.d("FbTest", "return  nFacebookState = "+nFacebookState);
		}
	}

	/****************************************************************/
	String FB_GetFacebookMyName()
	{
		// An empty string means no profile has been loaded.
		String Name = "";

		if (user != null)
		{
			Name = user.getName();
		} 
		return Name;
	}

	/****************************************************************/
	public String FB_GetFacebookMyID()
	{
		String ID = "";

		if (user != null)
		{
			ID= user.getId();
		} 
		return ID;
	}

	/***************************************************************/
	public void FB_Login() {

		// State goes to 1 first. A session neither opened nor closed is opened in place; an open
		// or closed one is replaced by a fresh active session, which is then opened.
		nFacebookState = 1;
		Session session = getActiveSession();

		Log.d("FbTest", "1FACEBOOK_APP_ID = "+FACEBOOK_APP_ID);

		if (!session.isOpened() && !session.isClosed()) {
			Log.d("FbTest", "openForRead call");
			session.openForRead(new Session.OpenRequest(this).setCallback(loginCallback));			
		} else {
			Log.d("FbTest", "2FACEBOOK_APP_ID = "+FACEBOOK_APP_ID);
			Session ss = new Session.Builder(this).setApplicationId(FACEBOOK_APP_ID).build();
			Session.setActiveSession(ss);
			ss.openForRead(new Session.OpenRequest(this).setCallback(loginCallback));
		}

	}
	/***************************************************************/
	// 로그아웃.
	public void FB_Logout() {
		Session session = getActiveSession();
		if (!session.isClosed()) {
			// Token information is cleared as well, so the next onCreate finds no cached token to
			// open silently.
			session.closeAndClearTokenInformation();
		}
		user = null;
		nFacebookState = 100;
	}

	/***************************************************************/
	Session getActiveSession() {
		return Session.getActiveSession();
	}

	/***************************************************************/
	// 현재 페북에 로그인 되었는지 체크.
	public boolean FB_IsLogin() {
		Session s = getActiveSession();
		// A loaded profile is required too, so this stays false after the session opens until the
		// me request completes.
		return (s != null && s.isOpened() && s.getAccessToken() != null && user != null );
	}

	/***************************************************************/
	public int nScoreListState = 0; // -1: 에러, 0 : 루팅 되는 중, 1 : issucess
	public int FB_GetScoreListState() {
		return nScoreListState;
	}

	public void FB_SetScoreListState(int s) {
		nScoreListState = s;
	}

	//내 어플 친구 모두의 스코어 얻기
	public void _FB_ReqScoreList() {		

		// The request runs only for an open session; otherwise the state becomes -1 at once.
		Session session = Session.getActiveSession();
		
		if(session.getState().isOpened())
		{		
			Request request = new Request(
					session,
					FACEBOOK_APP_ID+"/scores",
					null,
					HttpMethod.GET,
					new Request.Callback()
			{				

				public void onCompleted(Response response)	{				

					if (response.getError() != null)
					{
						BillingActivity.resMsg = "Error :" + response.getError().getException();
						FacebookActivity.this.showDialog(1);
						nScoreListState = -1;

					} else {
						try {
							// jsonData becomes the users' ids joined by commas: entries with ids
							// "11", "22" and "33" give "11,22,33", and an empty data array gives
							// "" with state 1.
							JSONArray arrJson = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
							int length = arrJson.length();
							jsonData = "";
							for (int i = 0; i < length; i++) {
								JSONObject objUser = arrJson.getJSONObject(i).getJSONObject("user");
								
								jsonData += objUser.getString("id");

								if (i != (length-1)) {
									jsonData += ",";	
								}
							}
							nScoreListState = 1;
						} catch (JSONException e) {
							BillingActivity.resMsg = "JSON Error in response :"+e.getMessage();

							FacebookActivity.this.showDialog(1);
							nScoreListState = -1;
						}
						catch (FacebookError e)
						{
							BillingActivity.resMsg = "Facebook Error :"+e.getMessage();
							FacebookActivity.this.showDialog(1);
							nScoreListState = -1;
						}
					}			
				}
			});
			new RequestAsyncTask(request).execute();
		}	
		else
		{
			nScoreListState = -1;
		}
	}
	
	int nScore = 0;

	public String jsonData = "";
	public Handler fbHandler;

	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		return session != null && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * Returns true only when the permission is already held; otherwise it starts the asynchronous
	 * request and returns false, so callers skip the current action.
	 */
	private boolean performPublish() { 
		Session session = Session.getActiveSession();		
		if (session != null) {
			if (hasPublishPermission()) {
				return true;
			} else {
				session.requestNewPublishPermissions( new Session.NewPermissionsRequest(this, PERMISSIONS));
				return false;
			}
		}
		return false;
	}	
	
	
	

	public void _FB_SendHighScore(int score)
	{
		Session session = Session.getActiveSession();

		// A score is posted only with an open session, the publish permission already granted and
		// a loaded profile; zero or negative scores are dropped too, e.g. 0 returns here.
		if (session == null || !session.getState().isOpened() || !performPublish() || user == null ) {
			return;
		}
		if (score <= 0) {
			return;
		}
		nScore = score;


		Bundle postParams = new Bundle();
		postParams.putString("score", String.valueOf(score));
		// Posts to the user's scores edge; the callback only reads the error and leaves it unused.
		Request request = new Request(session, user.getId()+"/scores", postParams, HttpMethod.POST, new Request.Callback()
		{
			@Override
			public void onCompleted(Response response)
			{
				response.getError();
			}
		});
		new RequestAsyncTask(request).execute();

	}	
	/*********************************************************************************************
	 피드 다이얼로그에 올릴 내용
	 * */
	class fbPost
	{
		/**
		 * Text fields for the feed dialog, passed whole to fbHandler by FB_PostWall.
		 */
		String appname;
		String caption;
		String description;
	}

	fbPost _content = null;
	public FacebookActivity()
	{		
		fbHandler = new Handler() 
    	{
    		public void handleMessage(Message msg)
			{
				// msg.what selects the request; values other than the three constants are ignored.
				switch (msg.what) {
				
				case FB_REQ_SCORELIST: //FB Score Friend list request..
					_FB_ReqScoreList();
					break;

				case FB_SEND_HIGHSCORE: 
					// obj is the Integer boxed by FB_SendHighScore.
					_FB_SendHighScore( (Integer)msg.obj);
					break;
					
				case FB_SEND_PUBLISHSTORY:
					_FB_PublishStory((fbPost)msg.obj);
					break;
				}
			}
    	};
	}	    

	
	/**
	 * Message codes shared by the public senders and fbHandler.
	 */
	final int FB_REQ_SCORELIST			= 1;
	final int FB_SEND_HIGHSCORE			= 2;
	final int FB_SEND_PUBLISHSTORY			= 3;
	
	/**
	 * Opens the feed dialog with the given text plus a fixed link and picture. A completed post
	 * carrying a post_id sends FB_reward to the Unity object AndroidManager; a cancel stays
	 * silent, and other errors show a toast.
	 */
	void _FB_PublishStory(fbPost c)
	{		
	    Bundle params = new Bundle();
	    params.putString("name", c.appname);
	    params.putString("caption",c.caption);
	    params.putString("description", c.description);	    	    	
	    params.putString("link", "https://play.google.com/store/apps/details?id=com.velnerel.Solitaire");
	    params.putString("picture", "http://game-studio.example/Solitaire/fb.png");
	    
	    com.facebook.widget.WebDialog feedDialog = (
	    new com.facebook.widget.WebDialog.FeedDialogBuilder(FacebookActivity.this, Session.getActiveSession(), params))
	        .setOnCompleteListener(new com.facebook.widget.WebDialog.OnCompleteListener() {

	            @Override
	            public void onComplete(Bundle values, FacebookException error) {
	                if (error == null) {
	                    String postId = values.getString("post_id");
	                    if (postId != null) {	                    	
	                    	UnityPlayer.UnitySendMessage("AndroidManager", "FB_reward", "");
	                    } 
	                }
	                else if (!(error instanceof FacebookOperationCanceledException)) {
	                	Toast.makeText(getApplicationContext(), "Error posting story", Toast.LENGTH_SHORT).show();
	                }
	            }
	        }).build();
	    feedDialog.show();		
	}
	
	
	public void FB_ReqScoreList() {
		// Reset to 0 before posting, so a polling caller sees pending until the response sets 1 or
		// -1.
		nScoreListState = 0;
		fbHandler.sendMessage ( Message.obtain ( fbHandler , FB_REQ_SCORELIST, null ) );
	}
	
	public void FB_SendHighScore(int n) {
		fbHandler.sendMessage ( Message.obtain ( fbHandler , FB_SEND_HIGHSCORE, n) );
	}

	
	public void FB_PostWall(String appname, String caption, String description) {
		
		// Each call replaces _content with a new object, and the message carries that object.
		_content = new fbPost();
	
		_content.appname = appname;
		_content.caption = caption;
		_content.description = description;		
		fbHandler.sendMessage ( Message.obtain ( fbHandler , FB_SEND_PUBLISHSTORY, _content ) );
	}
	
	
	
}
