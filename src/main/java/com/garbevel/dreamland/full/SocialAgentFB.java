/*
 * Connects the Facebook Android SDK's Session API to native code. It handles login and logout,
 * fetches the user's id and name, friends, page likes and pictures, opens invite dialogs, and
 * posts links or photos, reporting results through static native methods. Every session transition
 * goes through one StatusCallback into onSessionStateChange, which loads user info, reports
 * connection status and retries a pending post. A post is stored in mPendingMessage and handed to
 * handlePendingMessage, which either publishes at once or opens or extends the session for
 * publishing and waits for the next state change. The owning activity must forward its lifecycle
 * calls and onActivityResult so UiLifecycleHelper can keep the session and deliver native share
 * dialog results.
 */
package com.garbevel.dreamland.full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.internal.Utility;
import com.facebook.model.GraphMultiResult;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphObjectList;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.WebDialog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SocialAgentFB {
	/**
	 * Read-only logins in switchLogin ask only for DEF_PERMISSIONS; ALL_PERMISSIONS adds
	 * publish_actions and is requested only by handlePendingMessage when something is to be
	 * posted.
	 */
	private static final List<String> DEF_PERMISSIONS = Arrays.asList("user_friends");
	private static final List<String> ALL_PERMISSIONS = Arrays.asList("publish_actions", "user_friends");
	
	private Activity mActivity;
	private UiLifecycleHelper mFacebook;
	private Session.StatusCallback mOnStatus;
	/**
	 * Set by postMessage and postPicture, and cleared once published or once a state change finds
	 * that publishing is still impossible.
	 */
	private Message mPendingMessage;
	private String mAppID;
	/**
	 * Both must be non-null for hasUserInfo; they are filled by getUserInfo or restored from
	 * preferences, and cleared when the session closes.
	 */
	private String mUserNM;
	private String mUserID;
	
	public SocialAgentFB(Activity activity, Bundle savedInstanceState)
	{
		mAppID = Utility.getMetadataApplicationId(activity);
		Log.d("dreamland", "fb create lifecycle for app_id "+mAppID);
		// The native hook runs before mActivity and mFacebook are assigned.
		initLifecycle();
		
		mActivity = activity;
		// The same callback is given to the helper, to openActiveSession, to open requests and to
		// permission requests, so every transition lands in onSessionStateChange.
		mOnStatus = new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				onSessionStateChange(session, state, exception);
			}
		};
		
		mFacebook = new UiLifecycleHelper(activity, mOnStatus);
		// The active-session lookup below assumes the helper has restored or created a session by
		// this point.
		mFacebook.onCreate(savedInstanceState);
		
		// In this state a cached token exists but the session is not yet open; restoring id and
		// name from preferences lets hasUserInfo be true without a network query, and if either is
		// missing, onSessionStateChange fetches them when the session opens.
		if (Session.getActiveSession().getState() == SessionState.CREATED_TOKEN_LOADED) {
			SharedPreferences p = mActivity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
			mUserID = p.getString(CACHED_USER_ID, null);
			mUserNM = p.getString(CACHED_USER_NM, null);
			if (hasUserInfo()) {
				Log.i("dreamland", "fb user loaded: "+mUserID+" name: "+mUserNM);
			}
		}
	}
	
	/**
	 * Only checks the session; queryCurrentStatus also requires cached user info before reporting
	 * connected.
	 */
	public boolean isConnected()
	{
		return Session.getActiveSession().isOpened();
	}
	
	public boolean hasUserInfo()
	{
		return mUserID!=null && mUserNM!=null;
	}
	
	private static final String CACHED_USER_ID = "fb_userid";
	private static final String CACHED_USER_NM = "fb_usernm";
	
	/**
	 * Asks the Graph API for id and name of "me", stores them in the fields and in preferences,
	 * and calls queryCurrentStatus on success or failure so native code always hears back; unlike
	 * the other requests, this one executes on the calling thread.
	 */
	public void getUserInfo()
	{
		Log.i("dreamland", "fb wants load user info");
		//active session is ok for us when we trigger this on status == OPENED
		Session session = Session.getActiveSession();
		
		Bundle params = new Bundle();
		params.putString("fields", "id,name");
		
		Request getUserInfo = new Request(session, "me", params, null,
			new Request.Callback() {
				public void onCompleted(Response response) {
					GraphObject go = response.getGraphObject();
					if (go != null) {
						mUserID = (String)go.getProperty("id");
						mUserNM = (String)go.getProperty("name");
						Log.i("dreamland", "fb query user id: "+mUserID+" name: "+mUserNM);
						
						SharedPreferences p = mActivity.getSharedPreferences("user_preferences", Context.MODE_PRIVATE);
						SharedPreferences.Editor e = p.edit();
						e.putString(CACHED_USER_ID, mUserID);
						e.putString(CACHED_USER_NM, mUserNM);
						// The keys match the ones read in the constructor, so the next start with
						// a cached token restores this identity.
						e.commit();
					} else {
						Log.i("dreamland", "fb query failed: "+response);
					}
					queryCurrentStatus();
				}
			} );
		
		getUserInfo.executeAsync();
	}
	
	/**
	 * forceState 1 forces a fresh login; 0 only logs out an open session and does nothing
	 * otherwise; any other value fetches missing user info or else logs out when open, and logs in
	 * when not open, e.g. forceState 2 on an open session with user info closes it.
	 */
	public void switchLogin(final int forceState) {
		// session handling is done on the UI thread
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Session session = Session.getActiveSession();
					// While a login is in progress the call is ignored so a second login is not
					// started.
					if (session.getState() != SessionState.OPENING) {
						if (session.isOpened()) {
							Log.i("dreamland","fb switch session (now opened) forceState: "+forceState);
							if (forceState == 1) {
								session.closeAndClearTokenInformation();
								Session.openActiveSession(mActivity, true, DEF_PERMISSIONS, mOnStatus);
							} else
							if (!hasUserInfo() && forceState != 0) {
								getUserInfo();
							} else {
								session.closeAndClearTokenInformation();
							}
						} else {
							if (forceState != 0) {
								// A closed session cannot be reopened, so openActiveSession makes
								// a new active one; a session that is only created is opened in
								// place with openForRead.
								if (session.isClosed()) {
									Log.i("dreamland","fb switch session (now closed) forceState: "+forceState);
									Session.openActiveSession(mActivity, true, DEF_PERMISSIONS, mOnStatus);
								} else {
									Log.i("dreamland","fb switch session (now created) forceState: "+forceState);
									Session.OpenRequest request = new Session.OpenRequest(mActivity);
									request.setPermissions(DEF_PERMISSIONS);
									request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
									session.openForRead(request);
								}
							}
						}
					}
				} catch (Exception e) {
					// The current status is re-sent so native code is not left waiting after a
					// failed switch.
					e.printStackTrace();
					queryCurrentStatus();
				}
			}
		});
	}
	
	/**
	 * Needs no session; the URL is built from the given path segment and handed to whatever
	 * activity handles ACTION_VIEW.
	 */
	public void openPageByIndex(String pageIndex)
	{
		Log.i("dreamland", "fb wants open page "+pageIndex);
		Uri link = Uri.parse("https://facebook.com/"+pageIndex);
		Intent openPageByIndex = new Intent(Intent.ACTION_VIEW, link);
		mActivity.startActivity(openPageByIndex);
	}
	
	/**
	 * Reports -1 when not connected or the query fails, 0 when the likes list is empty and 1 when
	 * it has entries; callbackID is passed back unchanged so native code can match the reply.
	 */
	public void queryPageStatus(final String pageIndex, final int callbackID)
	{
		if (!isConnected()) {
			queryPageHasStatus(-1, callbackID);
		} else {
			Log.i("dreamland", "fb wants query page status "+pageIndex);
			String command = "me/likes/"+pageIndex;
			Request likeQuery = new Request(
					Session.getActiveSession(),
					command,
					null,
					null,
					new Request.Callback() {
						@Override
						public void onCompleted(Response response) {
							GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
							GraphObjectList<GraphObject> data = result!=null?result.getData():null;
							int status = data!=null?(data.size()>0?1:0):-1;
							Log.i("dreamland","fb page status is "+status);
							queryPageHasStatus(status, callbackID);
						}
					} );
			// The request is built on the calling thread but executed from the UI thread.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					likeQuery.executeAsync();
				}
				} );
		}
	}
	
	
	/**
	 * Chains two Graph requests through one callback object: its ingameFriends field is null only
	 * for the first response, which makes that response the me/friends result and starts the
	 * me/invitable_friends request, whose response then completes the pair; a failure at either
	 * stage is only logged and native code gets no reply.
	 */
	public void loadFriends()
	{
		Log.i("dreamland", "fb wants load friends");
		final Session session = Session.getActiveSession();
		Bundle params = new Bundle();
		params.putString("fields","id,name,gender,picture.width(64).height(64),installed");
		final Request getIngameFriends = new Request(session,"me/friends", params, null,
			new Request.Callback() {
				private GraphObjectList<GraphObject> ingameFriends = null;
				private GraphObjectList<GraphObject> invitableFriends = null;
				public void onCompleted(Response response) {
					GraphMultiResult result = response.getGraphObjectAs(GraphMultiResult.class);
					GraphObjectList<GraphObject> data = result!=null?result.getData():null;
					// first call delivers ingame friends, second call invitable friends
					if (data != null) {
						if (ingameFriends == null) {
							ingameFriends = data;
							Log.i("dreamland", "fb load ingame friends done: "+ingameFriends.size());
							// Passing this as the callback is what routes the second response into
							// the else branch with ingameFriends already set.
							final Request getInvitableFriends = new Request(session,"me/invitable_friends", params, null, this);
							mActivity.runOnUiThread( new Runnable() {
								@Override
								public void run() {
									getInvitableFriends.executeAsync();
								}
							} );
						} else {
							invitableFriends = data;
							Log.i("dreamland", "fb load invitable friends done: "+invitableFriends.size());
							queryLoadedFriends(ingameFriends, invitableFriends);
						}
					} else {
						//load failed
						Log.i("dreamland", "fb load friends failed: "+response);
					}
				}
		} );
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				getIngameFriends.executeAsync();
			}
		} );
	}
	
	/**
	 * Blocking HTTP fetch that follows redirects and decodes the body; it returns null when any
	 * step throws or the data cannot be decoded, and it must run off the UI thread, as
	 * loadPictureAsync arranges.
	 */
	public Bitmap loadPicture(String link)
	{
		Bitmap bitmap = null;
		try {
			URL url = new URL(link);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.setDoInput(true);
			connection.setInstanceFollowRedirects(true);
			connection.connect();
			InputStream stream = connection.getInputStream();
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public Bitmap loadPicture(String id, int w, int h)
	{
		// For example id 42 with 64 by 64 asks for
		// graph.facebook.com/42/picture?width=64&height=64.
		String link = "https://graph.facebook.com/"+id+"/picture?width="+w+"&height="+h;
		return loadPicture(link);
	}
	
	public void loadPictureAsync(final String id, final int w, final int h)
	{
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				// The task is created and started on the UI thread; onPostExecute hands the id
				// back with the bitmap, which is null on failure, so native code can match it.
				AsyncTask<Void,Void,Bitmap> loadTask = new AsyncTask<Void,Void,Bitmap>() {
					@Override
					protected Bitmap doInBackground(Void... params) {
						return loadPicture(id, w, h);
					}
					@Override
					protected void onPostExecute(Bitmap result) {
						loadedPicture(id, result);
					}
				};
				loadTask.execute();
			}
		} );
	}
	
	/**
	 * Accepts the object form from a picture field request, as in loadFriends, returning the url
	 * unless is_silhouette is true, or a plain string returned as is; any other shape or a JSON
	 * error yields null.
	 */
	public String getPictureURL(GraphObject go)
	{
		String result = null;
		Object pictureObject = go.getProperty("picture");
		if (pictureObject instanceof JSONObject) {
			try {
				JSONObject data = ((JSONObject)pictureObject).getJSONObject("data");
				boolean is_silhouette = data.getBoolean("is_silhouette");
				if (!is_silhouette) {
					result = data.getString("url");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
		if (pictureObject instanceof String) {
			result = (String)pictureObject;
		}
		return result;
	}
	
	/**
	 * A non-null exID preselects the recipient; the result is 1 when a request id comes back, 0
	 * when none comes back or the user cancels, and -1 for other errors.
	 */
	public void inviteFriends(String exID, String message)
	{
		Log.i("dreamland", "fb want invite friends");
		
		final WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(mActivity, Session.getActiveSession());
		
		if (message != null) {
			builder.setMessage(message);
		}
		if (exID != null) {
			builder.setTo(exID);
		}
		builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override
			public void onComplete(Bundle values, FacebookException error) {
				if (error == null) {
					final String requestId = values.getString("request");
					if (requestId != null && requestId.trim().length() != 0) {
						queryInvitesResult(1);
					} else {
						queryInvitesResult(0);
					}
				} else {
					Log.i("dreamland", "fb invite error: "+error.toString());
					if (error instanceof FacebookOperationCanceledException) {
						queryInvitesResult(0);
					} else {
						queryInvitesResult(-1);
					}
				}
			}
		} );

		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				builder.build().show();
			}
		} );
	}
	
	/**
	 * Holds either a link post or a photo; a null picture marks a link post, so isPicture and
	 * isMessage are always opposites.
	 */
	private static class Message {
		public final String name;
		public final String desc;
		public final String appLink;
		public final String imgLink;
		public final Bitmap picture;
		
		public boolean isPicture() { return picture!=null; }
		public boolean isMessage() { return picture==null; }
		
		public Message(String name, String desc, String appLink, String imgLink) {
			this.name = name;
			this.desc = desc;
			this.appLink = appLink;
			this.imgLink = imgLink;
			this.picture = null;
		}
		
		public Message(Bitmap picture) {
			this.name = null;
			this.desc = null;
			this.appLink = null;
			this.imgLink = null;
			this.picture = picture;
		}
	}
	
	public void postMessage(String name, String desc, String icon)
	{
		String appLink = null;
		// appLink is always null here, so the share builders never set a link for these posts;
		// icon becomes the post's picture.
		mPendingMessage = new Message(name, desc, appLink, icon);
		handlePendingMessage(true);
	}
	
	public void postPicture(Bitmap picture)
	{
		// picture must be non-null because its size is read for the log.
		Log.i("dreamland", "fb want publish picture "
				+picture.getWidth()+"x"+picture.getHeight());
		mPendingMessage = new Message(picture);
		handlePendingMessage(true);
	}
	
	/**
	 * Modifies pixels in place, row-major, and must hold at least size_w times size_h entries; for
	 * example 0xFF112233 becomes 0xFF332211, with alpha and green kept.
	 */
	public void postPicture(int[] pixels, int size_w, int size_h)
	{
		// swap red and blue channels
		for (int i = 0; i < pixels.length; i++) {
			int r = ((pixels[i] & 0x00FF0000) >> 16);
			int b = ((pixels[i] & 0x000000FF) << 16);
			pixels[i] = (pixels[i] & 0xFF00FF00) | r | b;
		}
		Bitmap image = Bitmap.createBitmap(pixels, size_w, size_h, Bitmap.Config.ARGB_8888);
		postPicture(image);
	}
	
	/**
	 * Reports connected only when the session is open and id and name are known.
	 */
	public void queryCurrentStatus()
	{
		mActivity.runOnUiThread( new Runnable() {
			@Override
			public void run() {
				statusChanged(SocialAgentFB.this.isConnected() && SocialAgentFB.this.hasUserInfo());
			}
		});
	}
	
	/**
	 * Null lists count as empty; with 3 ingame and 5 invitable friends the array has 8 entries,
	 * ingame ones at indices 0 to 2 first.
	 */
	public void queryLoadedFriends(GraphObjectList<GraphObject> ingameFriends, GraphObjectList<GraphObject> invitableFriends)
	{
		int ingameCount = ingameFriends!=null ? ingameFriends.size() : 0;
		int invitableCount = invitableFriends!=null ? invitableFriends.size() : 0;
		Object[] data = new Object[ingameCount+invitableCount];
		int pos = 0;
		if (ingameFriends != null) {
			for (GraphObject go : ingameFriends) {
				data[pos++] = go;
			}
		}
		if (invitableFriends != null) {
			for (GraphObject go : invitableFriends) {
				data[pos++] = go;
			}
		}
		loadedFriends(data);
	}
	
	/**
	 * These three wrappers only move the native call onto the UI thread.
	 */
	private void queryInvitesResult(final int result)
	{
		mActivity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					invitesResult(result);
				}
			} );
	}
	
	private void queryPublishResult(final int result)
	{
		mActivity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					publishResult(result);
				}
			} );
	}
	
	private void queryPageHasStatus(final int result, final int providedCB)
	{
		mActivity.runOnUiThread( new Runnable() {
				@Override
				public void run() {
					pageHasStatus(result, providedCB);
				}
			} );
	}
	
	/**
	 * Transitional states such as OPENING are ignored; the pending post is retried only on an open
	 * or closed state, e.g. the OPENED_TOKEN_UPDATED that follows a granted publish permission.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		Log.i("dreamland", "fb session state changed to "+state);
		if (state.isOpened() || state.isClosed()) {
			if (state.isOpened()) {
				if (!hasUserInfo()) {
					getUserInfo(); //will queryCurrentStatus on execution
				} else {
					queryCurrentStatus();
				}
			}
			if (state.isClosed()) {
				// Preferences are left alone here; the constructor reads them back only when a
				// cached token is found.
				mUserNM = null;
				mUserID = null;
				queryCurrentStatus();
			}
			
			if (mPendingMessage != null) {
				handlePendingMessage(false);
			}
		}
	}
	
	private boolean hasPublishPermission() {
		Session session = Session.getActiveSession();
		// Checked separately from isOpened because a read-only session is open but cannot post.
		return session != null && session.isOpened() && session.getPermissions().contains("publish_actions");
	}
	
	/**
	 * Photo uploads, share dialogs and feed dialogs all report through these three: 1 success, 0
	 * cancel, -1 error.
	 */
	private void onDialogSuccess() {
		Log.i("dreamland", "fb dialog success");
		queryPublishResult(1);
	}
	
	private void onDialogCancelled() {
		Log.i("dreamland", "fb dialog cancel");
		queryPublishResult(0);
	}
	
	private void onDialogError(Exception error) {
		if (error == null) {
			Log.i("dreamland", "fb dialog undefined error");
		} else {
			Log.i("dreamland", "fb dialog error: "+error.toString());
		}
		queryPublishResult(-1);
	}
	
	/**
	 * With reopenSession true (from a post call), this may start a login or a publish permission
	 * request and keep the message pending. With false (from a state change), it publishes if it
	 * now can and otherwise drops the message.
	 */
	private void handlePendingMessage(boolean reopenSession) {
		Session session = Session.getActiveSession();
		if (session.isOpened()) {
			if (hasPublishPermission()) {
				publishMessage(mPendingMessage);
				// Cleared only after publishing has started; results then arrive through the
				// dialog or upload callbacks.
				mPendingMessage = null;
			} else if (reopenSession) {
				Session.NewPermissionsRequest request = 
						new Session.NewPermissionsRequest(mActivity, ALL_PERMISSIONS);
				request.setCallback(mOnStatus);
				request.setRequestCode(-1);
				request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				session.requestNewPublishPermissions(request);
			}
		} else if (reopenSession) {
			if (session.getState() != SessionState.OPENING) {
				if (session.isClosed()) {
					// A closed session cannot be reopened, so a fresh one replaces it as the
					// active session before opening for publish.
					session = new Session(mActivity);
					Session.setActiveSession(session);
				}
				Session.OpenRequest request = new Session.OpenRequest(mActivity);
				request.setCallback(mOnStatus);
				request.setPermissions(ALL_PERMISSIONS);
				request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
				try {
					session.openForPublish(request);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// On a state-change call a message still pending could not be published, so it is dropped
		// and reported as cancelled; after a successful publish the field is already null and
		// nothing is reported here.
		if (!reopenSession && mPendingMessage != null) {
			mPendingMessage = null;
			queryPublishResult(0);
		}
	}
	
	/**
	 * Photos go through an upload request that needs publish_actions; link posts use the native
	 * share dialog when it can be presented and otherwise the web feed dialog, and every path ends
	 * in onDialogSuccess, onDialogCancelled or onDialogError.
	 */
	private void publishMessage(final Message message) {
		if (message.isPicture()) {
			Request postPhotoRequest = Request.newUploadPhotoRequest(
					Session.getActiveSession(),
					message.picture,
					new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					if (response.getError() == null) {
						onDialogSuccess();
					} else {
						onDialogError(response.getError().getException());
					}
				}
			} );
			mActivity.runOnUiThread( new Runnable() {
				@Override
					public void run() {
						postPhotoRequest.executeAsync();
					}
					} );
			} else if (FacebookDialog.canPresentShareDialog(
						mActivity.getApplicationContext(),
						FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			publishUsingShareDialog(message);
		} else {
			publishUsingWebDialog(message);
		}
	}
	
	private void publishUsingShareDialog(Message message) {
		FacebookDialog.ShareDialogBuilder builder = new FacebookDialog.ShareDialogBuilder(mActivity);
		builder.setName(message.name);
		builder.setDescription(message.desc);
		if (message.appLink != null) {
			builder.setLink(message.appLink);
		}
		if (message.imgLink != null) {
			builder.setPicture(message.imgLink);
		}
		// Tracking the call routes the native dialog result through onActivityResult to
		// NativeDialogCallbackWrapper.
		mFacebook.trackPendingDialogCall(builder.build().present());
	}
	
	private void publishUsingWebDialog(Message message) {
		WebDialog.FeedDialogBuilder builder = new WebDialog.FeedDialogBuilder(mActivity, Session.getActiveSession());
		builder.setName(message.name);
		builder.setDescription(message.desc);
		if (message.appLink != null) {
			builder.setLink(message.appLink);
		}
		if (message.imgLink != null) {
			builder.setPicture(message.imgLink);
		}
		builder.setOnCompleteListener(new WebDialogCallbackWrapper());
		builder.build().show();
	}
	
	/**
	 * A post id means success; no error but an empty or missing post id counts as a cancel; a
	 * cancel exception gives 0 and any other error -1.
	 */
	private class WebDialogCallbackWrapper implements WebDialog.OnCompleteListener {
		@Override
		public void onComplete(Bundle values, FacebookException error) {
			if (error == null) {
				final String postId = values.getString("post_id");
				if (postId != null && postId.trim().length() != 0) {
					onDialogSuccess();
				} else {
					onDialogCancelled();
				}
			} else if (error instanceof FacebookOperationCanceledException) {
				onDialogCancelled();
			} else {
				onDialogError(error);
			}
		}
	};
	
	/**
	 * Completion without a non-blank post id in data is reported as cancelled rather than as
	 * success.
	 */
	private class NativeDialogCallbackWrapper implements FacebookDialog.Callback {
		@Override
		public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
			onDialogError(error);
		}
		@Override
		public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
			String crossPostStatus = data != null ? FacebookDialog.getNativeDialogPostId(data) : null;
			if (data != null && 
				crossPostStatus != null &&
				crossPostStatus.trim().length() != 0) {
				onDialogSuccess();
			} else {
				onDialogCancelled();
			}
		}
	};
	
	/**
	 * onStart and onStop do nothing; the other calls keep UiLifecycleHelper's session and pending
	 * dialog state in step with the activity.
	 */
	public void onStart(){ }
	public void onResume(){ mFacebook.onResume(); }
	public void onPause(){ mFacebook.onPause(); }
	public void onStop(){ }
	public void onDestroy() { mFacebook.onDestroy();}
	
	public void onSaveInstanceState(Bundle outState) {
		mFacebook.onSaveInstanceState(outState);
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new wrapper each time is enough because it holds no state.
		mFacebook.onActivityResult(requestCode, resultCode, data, new NativeDialogCallbackWrapper());
	}
	
	//native
	private static native void initLifecycle();
	/**
	 * These are implemented in native code; most are reached through the query wrappers on the UI
	 * thread, while loadedFriends is called straight from the request callback and loadedPicture
	 * from onPostExecute.
	 */
	private static native void statusChanged(boolean connected);
	private static native void loadedFriends(Object[] data);
	private static native void loadedPicture(String exID, Bitmap picture);
	private static native void invitesResult(int result);
	private static native void publishResult(int result);
	private static native void pageHasStatus(int result, int providedCB);
}
