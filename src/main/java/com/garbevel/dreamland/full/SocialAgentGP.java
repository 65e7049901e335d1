/*
 * Bridges a native game layer to Google Play Games and Google+ through one GoogleApiClient. The
 * host activity forwards its lifecycle calls (onStart, onStop, onSaveInstanceState,
 * onActivityResult) here. Connection callbacks fill or clear the cached player id and name, and
 * each state change reaches native code through statusChanged on the UI thread. Sign-in UI is
 * shown only after a caller sets mForceConnect through switchLogin or a show method, and
 * mResolveError blocks a second resolution while one is pending, surviving activity recreation
 * through the saved bundle. Friend lists, profile pictures and invite results are handed to native
 * callbacks asynchronously.
 */
package com.garbevel.dreamland.full;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.facebook.internal.Utility;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SocialAgentGP implements
	GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
	private Activity mActivity;
	private GoogleApiClient	mGoogleApiClient;
	private boolean mResolveError;
	private boolean mForceConnect;
	private String	mUserNM;
	private String	mUserID;
	private String	mAppID;

	private static final String STATE_RESOLVING_ERROR = "resolving_error";
	private static final int RC_INTENT_SIGN_IN = 5001;
	private static final int RC_INTENT_INVITES = 5002;
	private static final int RC_SHOW_ACHIEVEMENTS = 5003;
	private static final int RC_SHOW_LEADERBOARDS = 5004;
	
	public SocialAgentGP(Activity activity, Bundle bundle)
	{
		// The id read from manifest metadata by a library helper is only a fallback: the Play
		// Games APP_ID entry replaces it whenever the manifest has any metadata bundle, even when
		// that entry is absent and getString yields null.
		mAppID = Utility.getMetadataApplicationId(activity);
		try {
			android.content.pm.ApplicationInfo ai = activity.getPackageManager()
					.getApplicationInfo(activity.getPackageName(), android.content.pm.PackageManager.GET_META_DATA);
			if (ai.metaData != null) {
				mAppID = ai.metaData.getString("com.google.android.gms.games.APP_ID");
			}
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {}
		Log.d("dreamland", "gp create lifecycle for app_id " + mAppID);
		
		initLifecycle();

		mActivity = activity;
	    mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
	            .addConnectionCallbacks(this)
	            .addOnConnectionFailedListener(this)
	            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
	            .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE)
	            .build();
	    // Restores the pending-resolution flag saved by onSaveInstanceState, so a recreated
	    // activity does not start a second sign-in resolution while the first one's result is
	    // still due.
	    mResolveError = (bundle != null) && bundle.getBoolean(STATE_RESOLVING_ERROR, false);
	    // Connection attempts start unforced, and onConnectionFailed shows sign-in UI only after a
	    // caller sets this flag.
	    mForceConnect = false;
	}

	public boolean isConnected()
	{
		return mGoogleApiClient.isConnected();
	}

	public boolean hasUserInfo()
	{
		// Both fields are set together in onConnected and cleared together elsewhere, so either
		// being null means no signed-in player is known.
		return (mUserID != null) && (mUserNM != null);
	}

	/**
	 * When connected, type 1 clears the default account and reconnects with sign-in UI forced,
	 * while any other type clears the account and disconnects. When disconnected, any nonzero type
	 * starts a forced connect and 0 does nothing. Calls made while a connection attempt is in
	 * progress are ignored.
	 */
	public void switchLogin(int type)
	{
		if (!mGoogleApiClient.isConnecting())
		{
			if (mGoogleApiClient.isConnected())
			{
				// The cached player is dropped first, so hasUserInfo reports false until
				// onConnected fills it again.
				mUserID = null;
				mUserNM = null;
				if (type == 1)
				{
					mForceConnect = true;
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					mGoogleApiClient.reconnect();
				}
				else
				{
					Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
					mGoogleApiClient.disconnect();
					// Native code is told of the signed-out state here, and with the player
					// cleared it receives false.
					queryCurrentStatus();
				}
			}
			else if (type != 0)
			{
				mForceConnect = true;
				mGoogleApiClient.connect();
			}
		}
	}

	/**
	 * Asks for the people visible to the signed-in user and hands them to native code as an array
	 * through queryLoadedFriends, or null for any failed status.
	 */
	public void loadFriends()
	{
		Log.i("dreamland", "gp wants load friends");
		Plus.PeopleApi.loadVisible(mGoogleApiClient, null)
		.setResultCallback(new ResultCallback<People.LoadPeopleResult>()
		{
			public void onResult(People.LoadPeopleResult response)
			{
		        int status = response.getStatus().getStatusCode();
		        if (status == CommonStatusCodes.SUCCESS)
		        {
		        	PersonBuffer personBuffer = response.getPersonBuffer();
		        	int	nCount = personBuffer.getCount();
		        	Log.i("dreamland", "gp load friends done: " + nCount);
		        	// Each buffer entry is copied into a plain array so it can be passed to native
		        	// code as an Object array.
		        	Person friends[] = new Person[nCount];
		        	for (int i=0; i<nCount; ++i)
		        	{
		        		friends[i] = personBuffer.get(i);
		        	}
		        	queryLoadedFriends(friends);
		        	personBuffer.close();
		        }
		        else
		        {
		        	queryLoadedFriends(null);
		        	// SIGN_IN_REQUIRED is handled as needing a fresh login. The client reconnects
		        	// without setting mForceConnect, so no sign-in UI is forced.
		        	if (status == CommonStatusCodes.SIGN_IN_REQUIRED)
		        	{
		        		Log.i("dreamland", "gp load friends requires relogin");
		        		mGoogleApiClient.disconnect();
		        		mGoogleApiClient.connect();
		        	}
		        	else
		        	{
		        		Log.e("dreamland", "gp load friends failed with status: " + response.getStatus());
		        	}
		        }
		        // Released on both branches, after the native callback has run.
		        response.release();
			}
		});
	}

	/**
	 * Blocks on await, so it is run from a background task by loadPictureAsync. It strips any size
	 * query from the profile image URL and requests it again at the given width; for example, a
	 * URL ending "photo.jpg?sz=50" with width 128 becomes "photo.jpg?sz=128". Returns null when
	 * the lookup fails, the person has no image, or any exception is thrown.
	 */
	public Bitmap loadPicture(String user, int width, int height)
	{
		Bitmap picIMG = null;
		try
		{
			String link = null;
			People.LoadPeopleResult data = Plus.PeopleApi.load(mGoogleApiClient, user).await();			
			int status = data.getStatus().getStatusCode();
			if (status == CommonStatusCodes.SUCCESS)
			{
	        	PersonBuffer personBuffer = data.getPersonBuffer();
	        	if (personBuffer.getCount() > 0)
	        	{
	        		Person	person = personBuffer.get(0);
	        		if (person.hasImage())
	        		{
		        		link = person.getImage().getUrl();
		        		// Cutting at "?sz=" keeps the base address, so the size appended below is
		        		// the only one.
		        		int index = link.indexOf("?sz=");
		        		if (index != -1)
		        		{
		        			link = link.substring(0, index);
		        		}
	        		}
	        	}
	        	personBuffer.close();
			}
			data.release();
			if (link != null)
			{
				URL pic = new URL(link + "?sz=" + width);
				InputStream stream = pic.openConnection().getInputStream();
				picIMG = BitmapFactory.decodeStream(stream);
				stream.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return picIMG;
	}

	/**
	 * The AsyncTask is created and executed on the UI thread, so onPostExecute also runs there and
	 * passes the user id and bitmap (null on failure) to native code. Callers may invoke this from
	 * any thread.
	 */
	public void loadPictureAsync(final String user, final int width, final int height)
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AsyncTask<Void, Void, Bitmap> loader = new AsyncTask<Void, Void, Bitmap>()
				{
					protected Bitmap doInBackground(Void... params)
					{
						return SocialAgentGP.this.loadPicture(user, width, height);
					}
					
					protected void onPostExecute(Bitmap result)
					{
						SocialAgentGP.loadedPicture(user, result);
					}
				};
				loader.execute();
			}
		});
	}

	/**
	 * user is a comma-separated list of person ids; for example, "a,b" yields two recipients, each
	 * labelled "friend". The app's Play Store page serves as both content URL and deep-link id,
	 * and the dialog's outcome arrives in onActivityResult under RC_INTENT_INVITES.
	 */
	public void inviteFriends(String user, String msg)
	{
		String[] user_ids = user.split(",");
		List<Person> users = new ArrayList<Person>(user_ids.length);

		for (String s : user_ids)
		{
			users.add(PlusShare.createPerson(s, "friend"));
		}
		Log.i("dreamland", "gp want invite friends " + user_ids.length);

		String urlBase = "https://play.google.com/store/apps/details?id=";
		String callToActionUrl = urlBase + mActivity.getPackageName();
		String callToActionDeepLinkId = callToActionUrl;
		
		PlusShare.Builder builder = new PlusShare.Builder(mActivity);
		builder.addCallToAction("PLAY", Uri.parse(callToActionUrl), callToActionDeepLinkId);
		builder.setContentUrl(Uri.parse(callToActionUrl));
		builder.setContentDeepLinkId(callToActionDeepLinkId, null, null, null);
		builder.setRecipients(Plus.PeopleApi.getCurrentPerson(mGoogleApiClient), users);
		builder.setText(msg);
		mActivity.startActivityForResult(builder.getIntent(), RC_INTENT_INVITES);
	}

	/**
	 * Posted to the UI thread so statusChanged always reaches native code from that thread. It
	 * reports true only when the client is connected and both player fields are set.
	 */
	public void queryCurrentStatus()
	{
		mActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				statusChanged(isConnected() && hasUserInfo());
			}
		});
	}

	public void queryLoadedFriends(Object[] friends)
	{
		loadedFriends(friends);
	}

	@Override
	public void onConnected(Bundle bundle)
	{
		Log.i("dreamland", "gp service connected");
		// If no current person is returned, status is still reported, but it reads false because
		// hasUserInfo fails.
		Person player = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
		if (player != null)
		{
			mUserID = player.getId();
			mUserNM = player.getDisplayName();
			Log.i("dreamland", "gp user loaded: " + mUserID + " name: " + mUserNM);
		}
		else
		{
			Log.i("dreamland", "gp missing user info");
		}
		queryCurrentStatus();
	}

	@Override
	public void onConnectionSuspended(int cause)
	{
		Log.i("dreamland", "gp service suspended");
		mUserID = null;
		mUserNM = null;
		queryCurrentStatus();
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		Log.i("dreamland", "gp service connection failed: " + result.toString());
		// Resolution is attempted only for a forced connect with none pending. The force flag is
		// consumed here, so a later automatic failure stays silent. Unforced failures report
		// nothing to native code.
		if (!mResolveError && mForceConnect)
		{
			mForceConnect = false;
			if (result.hasResolution())
	    	{
		        try
		        {
		            // Set before starting the resolution so a failure callback arriving meanwhile
		            // is ignored. onActivityResult clears it when the sign-in screen returns.
		            mResolveError = true;
		            result.startResolutionForResult(mActivity, RC_INTENT_SIGN_IN);
		        }
		        catch (Exception e)
		        {
					Log.i("dreamland", "gp resolution exception: " + e.toString());
					mResolveError = false;
		        	// A SendIntentException means the resolution intent could not be sent, so a
		        	// plain unforced connect is retried. Other exceptions leave the client as it
		        	// is.
		        	if (e instanceof IntentSender.SendIntentException)
		        	{
		        		mGoogleApiClient.connect();
		        	}
		        }
	    	}
			else
			{
				Log.i("dreamland", "gp no resolution result");
				queryCurrentStatus();
			}
		}
	}

	public void showLeaderboard(String boardIndex)
	{
		if (isConnected())
		{
			Log.i("dreamland", "gp show leaderboard: " + boardIndex);
			mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, boardIndex), RC_SHOW_LEADERBOARDS);
		}
		else
		{
			// Without a connection, the request starts a forced sign-in instead, and the caller
			// must ask for the screen again once connected.
			switchLogin(1);
		}
	}

	public void showAchievement()
	{
		if (isConnected())
		{
			Log.i("dreamland", "gp show achievements");
			mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_SHOW_ACHIEVEMENTS);
		}
		else
		{
			switchLogin(1);
		}
	}

	public void postLeaderboard(String boardIndex, long score)
	{
		if (isConnected())
		{
			// Scores are dropped without notice when not connected.
			Games.Leaderboards.submitScore(mGoogleApiClient, boardIndex, score);
		}
	}

	public void postAchievement(String achIndex, int curProgress, int maxProgress)
	{
		// Progress is clamped to the maximum, and zero or negative progress sends nothing. With
		// maxProgress above 1 the value is sent as steps; for example, (7, 5) clamps to 5 steps.
		// With maxProgress 1, a progress of 1 or more unlocks outright. A maxProgress below 1
		// sends nothing, because progress is clamped under it.
		if (curProgress > maxProgress) curProgress = maxProgress;
		if ((curProgress > 0) && isConnected())
		{
			if (maxProgress > 1)
			{
				Games.Achievements.setSteps(mGoogleApiClient, achIndex, curProgress);
			}
			else
			{
				Games.Achievements.unlock(mGoogleApiClient, achIndex);
			}
		}
	}

	public void onStart()
	{
		// Each start reconnects, and sign-in UI appears on failure only if a forced request is
		// still pending in mForceConnect.
		mGoogleApiClient.connect();
	}
	public void onResume()	{}
	public void onPause()	{}
	public void onStop()
	{
		if (mGoogleApiClient.isConnected())
		{
			mGoogleApiClient.disconnect();
		}
	}
	public void onDestroy()	{}
	public void onSaveInstanceState(Bundle bundle)
	{
		// Saved so the constructor can restore it when the activity is recreated mid-resolution.
		bundle.putBoolean(STATE_RESOLVING_ERROR, mResolveError);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (requestCode == RC_INTENT_SIGN_IN)
		{
			// The resolution is over whatever its outcome, so a later forced failure may resolve
			// again.
			mResolveError = false;
			Log.i("dreamland", "gp connect result code: " + resultCode);
			if (resultCode == Activity.RESULT_OK)
			{
				// Avoids restarting a connect that is already under way, such as one begun by
				// onStart.
				if (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())
				{
					mGoogleApiClient.connect();
				}
			}
			else
			{
				// A cancelled or failed sign-in still reports the current state, so native code
				// learns the sign-in did not complete.
				queryCurrentStatus();
			}
		}
		if (requestCode == RC_INTENT_INVITES)
		{
			// The invite outcome is always reported as 0, whatever resultCode the share dialog
			// returned.
			invitesResult(0);
		}
		if ((requestCode == RC_SHOW_ACHIEVEMENTS) || (requestCode == RC_SHOW_LEADERBOARDS))
		{
			// When those screens ask for a reconnect, the default account is cleared and the
			// client reconnects without forced sign-in UI.
			if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED)
			{
				Log.i("dreamland", "gp reconnect required");
				Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
				mGoogleApiClient.reconnect();
			}
		}
	}

	/**
	 * Implemented in native code, so the library providing them must be loaded before this class
	 * calls any; the constructor calls initLifecycle first.
	 */
	private static native void loadedPicture(String user, Bitmap bitmap);
	private static native void loadedFriends(Object[] friends);
	private static native void publishResult(int result);
	private static native void statusChanged(boolean status);
	private static native void invitesResult(int result);
	private static native void initLifecycle();
}
