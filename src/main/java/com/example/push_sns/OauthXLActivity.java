/*
 * Signs the user in to Weibo through SSO, then fetches that account's profile and mutual-follow
 * ids and posts them to the app server. Each step's success is passed as a message to mHandler,
 * which starts the next step in order: login, then getUserInfo, then getBilateral, then
 * postProfileTask. Any failure sends EXCEPTION, which cancels and finishes the activity. The
 * activity passes itself to the post Task, and handMsg reads the result. On a "200" code it stores
 * the token and ids in InitHelper, awards a point, sends any pending share and finishes with
 * RESULT_OK.
 */
package com.example.push_sns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.example.mmode.HttpResultSet;
import com.example.mmode.Profile;
import com.example.mmode.PointType;
import com.example.mmode.Task;
import com.google.gson.Gson;
import com.telvafen.main.R;
import com.solbefen.handler.InitHelper;
import com.solbefen.handler.InterfaceHandler;
import com.solbefen.handler.MyHandler;
import com.solbefen.handler.PointHandler;
import com.main.utils.InfoPrinter;
import com.main.utils.JsonUtils;
import com.main.utils.Urls;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboDialogException;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.FriendshipsAPI;
import com.sina.weibo.sdk.openapi.legacy.StatusesAPI;
import com.sina.weibo.sdk.openapi.legacy.UsersAPI;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class OauthXLActivity extends Activity implements InterfaceHandler, SendMsgWeibo.WeiboShareListener {

	WeiboParameters parameters;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws; this hides the
		// title bar of the empty layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.emptymain);
		context = this;
		/**实例新浪微博接口对象**/
		mWeibo = new WeiboAuth(context, APP_KEY,REDIRECT_URL,SCOPE); 

		// weiboid starts as the stored login id, but AuthDialogListener overwrites it with the uid
		// of the account that just authorized.
		initHelper = InitHelper.getInstance(context);
		weiboid = initHelper.get(InitHelper.WEIBOLOGINID);
		userid = initHelper.getUserid();
		usertag = initHelper.getTopicid();
		// A non-null bundle holds an event to share once registration succeeds; see
		// sendWeiboMessage.
		bundle = getIntent().getBundleExtra("bundle");
		oauthXLActivity = this;
		// A missing class is only logged, so authorization below starts either way.
		try {
			Class.forName("com.weibo.sdk.android.sso.SsoHandler");
		} catch (ClassNotFoundException e) {
			Log.i("TAG", "com.weibo.sdk.android.sso.SsoHandler   is not found!");
		}

		// Authorization starts at once; its result comes back through onActivityResult into
		// AuthDialogListener.
		ssoHandler = new SsoHandler(OauthXLActivity.this, mWeibo);
		ssoHandler.authorize(new AuthDialogListener());
	}
	/**
	 * Clearing bundle after the share makes any later call a no-op, and shareEventId is kept so
	 * weiboComplete can report which event was shared.
	 */
	void sendWeiboMessage(){
		if (bundle != null) {
			shareEventId = bundle.getString("id");
			SendMsgWeibo sendWeibo = new SendMsgWeibo(bundle, OauthXLActivity.this);
			sendWeibo.share(context, accessToken);
			bundle = null;
		}
	}

	/**
	 * 发布推荐应用的微博
	 */
	 static public void sendMegToXL() {

		
		// Uses the static accessToken, which stays null until some instance has completed
		// authorization; the outcome is only logged.
		StatusesAPI weiboAPI = new StatusesAPI(accessToken);
		String message =  "我正在@示例应用  练习英语口语，大家快来找个小伙伴一起练习吧。" +"http://www.wandoujia.com/apps/com.telvafen.main";
		String url = "http://static.example/image/bg.jpeg";
		weiboAPI.uploadUrlText(message, url, "", "", "", new RequestListener() {
			@Override
			public void onIOException(IOException e) {
				InfoPrinter.printLog(e.toString());
			}
			@Override
			public void onError(WeiboException e) {
				InfoPrinter.printLog(e.toString());
			}
			@Override
			public void onComplete(String arg0) {
				InfoPrinter.printLog(arg0);
			}
			@Override
			public void onComplete4binary(ByteArrayOutputStream arg0) {
			}
		});
	}

	/**
	 * Long.parseLong throws NumberFormatException if weiboid is not numeric, and that exception is
	 * not caught here.
	 */
	void getUserInfo(){
		UsersAPI mUsersAPI = new UsersAPI(accessToken);
		mUsersAPI.show(Long.parseLong(weiboid), new RequestListener(){
			@Override
			public void onComplete(String arg0) {
				InfoPrinter.printLog("用户的信息 = "+arg0);
				// getString throws JSONException when a key is absent; the catch sends EXCEPTION.
				try {
					JSONObject json = new JSONObject(arg0);
					Profile profile = new Profile(userid, "", 
							json.getString("screen_name"), 
							"", 
							json.getString("avatar_large"), 
							json.getString("gender"),
							json.getString("id"),
							String.valueOf(System.currentTimeMillis()), 
							0, 
							json.getString("description"), 
							"", 
							json.getString("province"), 
							json.getString("city"), 
							"", 
							-1);
					profile.setUser_tag(usertag);
					Gson gson = new Gson();
					String profileString = gson.toJson(profile);
					// Kept in the field because the GET_FRIENDS_OK step, two messages later, reads
					// the profile from here rather than from the message.
					OauthXLActivity.this.profileString = profileString;
					Message msg2 = new Message();
					msg2.obj = profileString;
					msg2.what = GET_PROFILE_OK;
					// The handler was created on the activity's main thread, so the next step runs
					// there and not on the listener's thread.
					mHandler.sendMessage(msg2);
				} catch (JSONException e) {
					e.printStackTrace();
					mHandler.sendEmptyMessage(EXCEPTION);
				}
			}
			@Override
			public void onIOException(IOException e) {
				InfoPrinter.printLog("IO"+e);
				// An IO or API failure cancels and finishes the activity.
				mHandler.sendEmptyMessage(EXCEPTION);
			}
			@Override
			public void onError(WeiboException e) {
				InfoPrinter.printLog("WEI"+e);
				mHandler.sendEmptyMessage(EXCEPTION);
			}
			@Override
			public void onComplete4binary(ByteArrayOutputStream arg0) {
			}
		});
	}
	public void getBilateral() {
		InfoPrinter.printLog("获取朋友信息");
		FriendshipsAPI mFriendshipsAPI = new FriendshipsAPI(accessToken);
		// Asks for page 1 with a count of 200, so only that one page of mutual-follow ids is
		// fetched.
		mFriendshipsAPI.bilateralIds(Long.parseLong(weiboid), 200, 1,
				new RequestListener() {
			@Override
			public void onComplete(String arg0) {
				InfoPrinter.printLog("WEIBO_FRIENDS:"+arg0);	
				Message msg = new Message();
				 msg.obj = arg0;
				 msg.what = GET_FRIENDS_OK;
				 // The raw JSON response is forwarded unchanged and becomes the friends parameter
				 // of the post.
				 mHandler.sendMessage(msg);
			}
			@Override
			public void onIOException(IOException e) {
				InfoPrinter.printLog("IO"+e);
				mHandler.sendEmptyMessage(EXCEPTION);
			}
			@Override
			public void onError(WeiboException e) {
				InfoPrinter.printLog("Wei"+e);
				mHandler.sendEmptyMessage(EXCEPTION);
			}
			@Override
			public void onComplete4binary(ByteArrayOutputStream arg0) {
			}
		});
	}
	@Override
	protected void onPause() {
		System.out.println("xl on pause");
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onStop() {
		super.onStop();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/**SSO 授权回调**/
		if (ssoHandler != null) {
			ssoHandler.authorizeCallBack(requestCode, resultCode, data);
		}
	}
	
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(Bundle values) {
			String token = values.getString("access_token");
			String expires_in = values.getString("expires_in");
			String uid = values.getString("uid");
			// Later API calls parse this uid, so the profile and friends are fetched for the
			// account that actually authorized.
			OauthXLActivity.this.weiboid = uid;
			InfoPrinter.printLog("expires_in" + expires_in
					+ "uid = " +uid);
			accessToken = new Oauth2AccessToken(token, expires_in);
			// The handler reads these indexes back in the same order: token, expiry, uid.
			String [] userinfo = new String[3];
			userinfo[0]=token;
			userinfo[1]=expires_in;
			userinfo[2]=uid;
			Message msg = new Message();
			msg.obj = userinfo;
			msg.what = GET_LOGIN_OK;
			mHandler.sendMessage(msg);

		}


		@Override
		public void onCancel() {
			// Cancelling is handled like an error: the activity ends with RESULT_CANCELED.
			InfoPrinter.printLog("3");
			mHandler.sendEmptyMessage(EXCEPTION);
		}
		@Override
		public void onWeiboException(WeiboException e) {
			InfoPrinter.printLog("WeiboException = " +e);
			mHandler.sendEmptyMessage(EXCEPTION);
		}
		public void onError(WeiboDialogException e) {
			InfoPrinter.printLog("WeiboDialogError = " + e);
			mHandler.sendEmptyMessage(EXCEPTION);
		}
	}
	/**
	 * Runs the login chain one step per message; each what value selects the next request to
	 * start.
	 */
	Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GET_LOGIN_OK:
				String [] userinfo = (String[])msg.obj;
				token = userinfo[0];
				expired = userinfo[1];
				loginid = userinfo[2];
				getUserInfo();
				break;
			case GET_PROFILE_OK:
				String resultString = msg.obj.toString();
				// The profile JSON is already in profileString, so this step only fetches the
				// friend list.
				getBilateral();
				break;
			case GET_FRIENDS_OK:
				// The friends string joins the stored profile and weiboid in the server post.
				String friends = msg.obj.toString();
				/**POST 请求提交资料**/
		       postProfileTask(profileString,weiboid, friends);
			break;
			case  POST_PROFILE_OK:
				
				break;
			// Every failing step in the chain ends here, returning RESULT_CANCELED to the caller.
			case EXCEPTION:
				setResult(RESULT_CANCELED);
				finish();
				break;
			}
		}
	};
	Context context ;
	/**
	 * These codes are the message what values; they must stay distinct so the switch picks the
	 * right step.
	 */
	private static final int GET_LOGIN_OK = 0;
	private static final int GET_PROFILE_OK = 1;
	private static final int GET_FRIENDS_OK = 2;
	private static final int POST_PROFILE_OK = 3;
	private static final int EXCEPTION = 4;
	private UsersAPI mUsersAPI;
	private WeiboAuth mWeibo;	
	private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
	private static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";
	private static final String REDIRECT_URL = "https://api.weibo.com/oauth2/default.html";// 授权回调页
	/**
	 * Static, so it outlives this instance and is shared with sendMegToXL and the SendMsgWeibo
	 * share.
	 */
	public static Oauth2AccessToken accessToken = null;// AccessCode
	private static String friends_response;
	private static String profile_response;
	private String weiboid= "";
	private String userid = "";
	private String usertag ="";
	private String profileString = "";
	InitHelper initHelper ;
	SsoHandler ssoHandler;
	Button btn;
	Button btn1;
	/**
	 * token, expired and loginid are filled in the GET_LOGIN_OK step and saved to InitHelper only
	 * after the server answers "200".
	 */
	String token ;
	String expired;
	String loginid ;
	@Override
	public void finish() {
		super.finish();
	}
	/**
	 * Sends profile, Weibo id, friends and the stored topic id as POST parameters; passing this as
	 * the Task's first argument lets handMsg receive the reply.
	 */
	protected void postProfileTask(String profileString2, String weiboid2,
			String friendsString) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("profile", profileString2);
		map.put("mid", weiboid2);
		map.put("friends", friendsString);
		map.put("topicid", initHelper.get(InitHelper.TOPICID));
		Task task = new Task(this, Urls.getWeiboPostURL(), map,
				Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);
	}
	Bundle bundle ;
	String shareEventId;
	OauthXLActivity oauthXLActivity;
	@Override
	public void handMsg(Object... obj) {
		HttpResultSet hrs = JsonUtils.getPosterResult(obj[0].toString());
		if (hrs == null) {
		     Toast.makeText(context, getString(R.string.weibozhuceshibai), Toast.LENGTH_LONG).show();
		} else {
			if (hrs.getCode().equals("200")) {
				initHelper.put(InitHelper.PROFILESTRING, hrs.getMessage());
				initHelper.put(InitHelper.WEIBOTOKEN, token);
				initHelper.put(InitHelper.WEIBOEXPIRE, expired);
				initHelper.put(InitHelper.WEIBOLOGINID, loginid);
				initHelper.put(InitHelper.WEIBOLASTLOGIN, System.currentTimeMillis()+"");
				// MID is set to the Weibo login id; addShareInfoTask later reads it as the "mid"
				// parameter.
				initHelper.put(InitHelper.MID, loginid);
				new PointHandler(oauthXLActivity).addPoint(PointType.REGISTER_ACCOUNT, false, true);
				// The share is sent before finishing; its result arrives later through
				// weiboComplete or weiboFailed.
				sendWeiboMessage();
				setResult(RESULT_OK);
				finish();
				return;
				
			} else {
				Toast.makeText(context, getString(R.string.weibozhuceshibai), Toast.LENGTH_LONG).show();
			}
		}
		setResult(RESULT_CANCELED);
		finish();
	}
	@Override
	public void weiboComplete(String response) {
		String id = shareEventId;
		addShareInfoTask(id, 1, "q");
	}
	@Override
	public void weiboFailed(String response) {
		
	}
	/**
	 * The Task gets a null first argument, so the server's reply is not handed back to this class.
	 */
	void addShareInfoTask(String eventid, int type_share, String eventtype) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("mid", initHelper.get(InitHelper.MID));
		map.put("eventid", eventid);
		map.put("eventtype", eventtype);
		map.put("snstype", type_share);
		Task task = new Task(null, Urls.postShareInfo(), map,
				Task.TYPE_POST_DATA_PARAMS, null);
		MyHandler.putTask(task);

	}
}
