/*
 * Playback starts as soon as setVideo returns, since it creates, prepares and starts the player in
 * one step. surfaceCreated attaches the display only if that player already exists. When the clip
 * ends, onCompletion releases the player, clears the field and only then calls the listener, so
 * the listener sees the view with no player.
 */
package com.sydavex.jmsg;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Plays one video with MediaPlayer on its own surface and tells the listener when playback completes.
 */
public class VideoView extends SurfaceView implements SurfaceHolder.Callback, MediaPlayer.OnCompletionListener {

	public interface OnFinishListener {
		void onVideoFinish();
	}

	private MediaPlayer player;
	private OnFinishListener finishListener;

	public VideoView(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public void setOnFinishListener(OnFinishListener listener) {
		finishListener = listener;
	}

	public void setVideo(AssetFileDescriptor afd) throws IOException {
		player = new MediaPlayer();
		player.setOnCompletionListener(this);
		player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		// The descriptor is closed right after setDataSource, because the player no longer needs
		// the caller's copy once that call returns.
		afd.close();
		player.prepare();
		player.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.release();
		player = null;
		// setOnFinishListener must have been called before the clip ends; with no listener set,
		// this line throws NullPointerException.
		finishListener.onVideoFinish();
	}
}
