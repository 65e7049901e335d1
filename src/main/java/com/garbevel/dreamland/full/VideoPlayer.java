/*
 * Plays one video from the app's assets full screen in its own activity. playVideo passes the
 * asset path in the intent, onCreate prepares a MediaPlayer, and playback starts once the
 * SurfaceView's surface exists. The activity finishes when the video ends, when a touch is lifted
 * after the surface is ready, or at once if the asset cannot be opened or prepared.
 */
package com.garbevel.dreamland.full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;

public class VideoPlayer extends Activity implements View.OnTouchListener,
SurfaceHolder.Callback,
MediaPlayer.OnCompletionListener
{
	private static String FILE_NAME = "file";
	private MediaPlayer mPlayer;
	private SurfaceView mWindow;
	private boolean bLoaded;

	/**
	 * strFile is an asset path, which onCreate reads back under the FILE_NAME key.
	 */
	static void playVideo(Context context, String strFile)
	{
		Intent intent = new Intent(context, VideoPlayer.class);
		intent.putExtra(FILE_NAME, strFile);
		context.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		String strFile = bundle.getString(FILE_NAME);
		AssetFileDescriptor afd = null;
		try
		{
			afd = this.getAssets().openFd(strFile);
			mPlayer = new MediaPlayer();
			// Offset and length are passed because the descriptor may cover the packed asset file
			// rather than just this entry.
			mPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			mPlayer.setOnCompletionListener(this);
			mPlayer.prepare();
			afd.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			try { if (afd != null) afd.close(); } catch (IOException ignored) { }
			// mPlayer may be null or unprepared here. onCompletion releases it if set and
			// finishes, so no surface is ever created.
			onCompletion(mPlayer);
			return;
		}
		mWindow = new SurfaceView(this);
		mWindow.setOnTouchListener(this);
		mWindow.getHolder().addCallback(this);
		setContentView(mWindow);
	}

	public void surfaceCreated(SurfaceHolder holder)
	{
		if (mPlayer != null)
		{
			try {
				// The display can be attached only once the surface exists, which is why playback
				// starts here rather than in onCreate.
				mPlayer.setDisplay(holder);
				mPlayer.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		bLoaded = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
	{
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer)
	{
		if (mPlayer != null)
		{
			Log.i("dreamland", "video - completion");
			mPlayer.release();
			mPlayer = null;
		}
		// Shared by natural end of playback, touch skipping and load failure. Releasing and
		// nulling the player first means a repeated call only finishes again.
		finish();
	}

	@Override
	protected void onDestroy()
	{
		if (mPlayer != null)
		{
			mPlayer.release();
			mPlayer = null;
		}
		super.onDestroy();
	}
  
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		// Masking drops the pointer index, so a secondary finger lift also matches. The video is
		// skipped only once the surface is up and the player still exists.
		int nAction = event.getAction() & MotionEvent.ACTION_MASK;
		if (bLoaded && (mPlayer != null) && ((nAction == MotionEvent.ACTION_POINTER_UP) || (nAction == MotionEvent.ACTION_UP)))
		{
			Log.i("dreamland", "video - touch");
			onCompletion(mPlayer);
		}
		return true;
	}
}
