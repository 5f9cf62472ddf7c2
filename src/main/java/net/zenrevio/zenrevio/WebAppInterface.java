/*
 * Lets JavaScript in the WebView play bundled asset audio through three separate MediaPlayer slots
 * (music, sound, jingle), so each kind can play without cutting off the others. Each play call
 * opens the asset, then stops and releases that slot's current player and installs a freshly
 * prepared one, and any failure is silently ignored. The getters expose whichever player is
 * current so WebViewClientImpl can stop all three when the page navigates.
 */
package net.zenrevio.zenrevio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import java.util.Locale;

public class WebAppInterface {
	private MainActivity activity = null;
	/**
	 * Each slot field is replaced on every successful play call, and the replaced player is
	 * released first.
	 */
	private MediaPlayer mediaPlayerMusic = new MediaPlayer();
	private MediaPlayer mediaPlayerSound = new MediaPlayer();
	private MediaPlayer mediaPlayerJingle = new MediaPlayer();

	WebAppInterface(MainActivity activity){
		this.activity = activity;
	}
	@JavascriptInterface
	public void playMusic(String url, boolean loop) {
		try {
			// The asset is opened before the current track is stopped and released. A missing file throws
			// here, so the music already playing keeps going and the error is swallowed.
			AssetFileDescriptor afd = activity.getApplicationContext().getAssets().openFd(url);
			if(getMediaPlayerMusic().isPlaying()){
				getMediaPlayerMusic().stop();
			}
			getMediaPlayerMusic().release();
			// A fresh player is needed because setDataSource only works on an idle MediaPlayer,
			// and a stopped or released one is not idle.
			setMediaPlayerMusic(new MediaPlayer());
			// Music plays at 0.2 of full volume on both channels.
			getMediaPlayerMusic().setVolume(0.2f, 0.2f);
			getMediaPlayerMusic().setLooping(loop);
			getMediaPlayerMusic().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			// Once setDataSource has returned, the player no longer needs the descriptor, so it
			// can be closed before prepare.
			afd.close();
			// prepare is synchronous and blocks the calling thread until the player is ready to
			// start.
			getMediaPlayerMusic().prepare();
			getMediaPlayerMusic().start();
		} catch (Exception e) {
		}
	}

	public void toggleMusic(){
		if(getMediaPlayerMusic().isPlaying()){
			getMediaPlayerMusic().pause();
		}else{
			getMediaPlayerMusic().start();
		}
	}

	@JavascriptInterface
	public void stopMusic(){
		getMediaPlayerMusic().stop();
	}

	@JavascriptInterface
	public void playJingle(String url){
		try {
			AssetFileDescriptor afd = activity.getApplicationContext().getAssets().openFd(url);
			if(getMediaPlayerJingle().isPlaying()){
				getMediaPlayerJingle().stop();
			}
			getMediaPlayerJingle().release();
			setMediaPlayerJingle(new MediaPlayer());
			getMediaPlayerJingle().setVolume(0.3f, 0.3f);
			getMediaPlayerJingle().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			getMediaPlayerJingle().prepare();
			getMediaPlayerJingle().start();
		}catch(Exception ex){

		}
	}

	@JavascriptInterface
	public void playSound(String url) {
		try {
			AssetFileDescriptor afd = activity.getApplicationContext().getAssets().openFd(url);
			if(getMediaPlayerSound().isPlaying()){
				getMediaPlayerSound().stop();
			}
			getMediaPlayerSound().release();
			setMediaPlayerSound(new MediaPlayer());
			getMediaPlayerSound().setVolume(0.2f, 0.2f);
			getMediaPlayerSound().setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			afd.close();
			getMediaPlayerSound().prepare();
			getMediaPlayerSound().start();
		}catch(Exception ex){
		}
	}

	@JavascriptInterface
	public String getCountryCode(){
		// Returns the default locale's language code, not its country, upper-cased, so an English
		// locale gives "EN".
		return Locale.getDefault().getLanguage().toUpperCase();
	}

	public MediaPlayer getMediaPlayerMusic() {
		return mediaPlayerMusic;
	}

	public void setMediaPlayerMusic(MediaPlayer mediaPlayerMusic) {
		this.mediaPlayerMusic = mediaPlayerMusic;
	}

	public MediaPlayer getMediaPlayerSound() {
		return mediaPlayerSound;
	}

	public void setMediaPlayerSound(MediaPlayer mediaPlayerSound) {
		this.mediaPlayerSound = mediaPlayerSound;
	}

	public MediaPlayer getMediaPlayerJingle() {
		return mediaPlayerJingle;
	}

	public void setMediaPlayerJingle(MediaPlayer mediaPlayerJingle) {
		this.mediaPlayerJingle = mediaPlayerJingle;
	}
}
