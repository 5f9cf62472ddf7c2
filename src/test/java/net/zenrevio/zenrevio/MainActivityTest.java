/*
 * Robolectric tests that set up MainActivity through its lifecycle and then drive the bridge and
 * WebView client directly. They cover page setup, the three audio players, music across pause and
 * resume, screen and spinner state, image interception and navigation. start() makes every shadow
 * media source a 1000 ms clip with no prepare delay. It then takes the bridge from the activity
 * and the client from the WebView shadow, so each test uses the instances the app itself
 * installed.
 */
package net.zenrevio.zenrevio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.InvalidStateBehavior;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** Each job reached as the app reaches it: MainActivity's bridge, and the client it set on its WebView. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final String TONE = "sounds/tone.wav";
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebAppInterface bridge;
	private WebView webView;
	private WebViewClientImpl client;

	@Before
	public void start() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		bridge = activity.getWebAppInterface();
		webView = activity.findViewById(R.id.webView);
		// The cast binds the tests to the client class MainActivity sets; any other client type
		// fails here with ClassCastException.
		client = (WebViewClientImpl) shadowOf(webView).getWebViewClient();
	}

	/**
	 * Builds a main-frame GET with no gesture and no redirect, so the WebResourceRequest overloads
	 * can be tested next to the String ones.
	 */
	private static WebResourceRequest request(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Map.of(); }
		};
	}

	@Test
	public void startsTheGameInTheWebView() {
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertSame(bridge, shadowOf(webView).getJavascriptInterface("Android"));
		assertEquals("https://cardgame.example/", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void musicPlaysLoopsReplacesAndStops() {
		bridge.playMusic(TONE, true);
		MediaPlayer first = bridge.getMediaPlayerMusic();
		assertTrue(first.isPlaying() && first.isLooping());
		assertEquals(0.2f, shadowOf(first).getLeftVolume(), 0f);

		// A missing asset keeps the current player in place and playing, so a failed load never
		// silences music.
		bridge.playMusic("sounds/missing.wav", false);
		assertSame(first, bridge.getMediaPlayerMusic());
		assertTrue(first.isPlaying());

		// A successful replacement releases the old player, which the shadow reports as END. The
		// new player takes its loop flag from this call, false here.
		bridge.playMusic(TONE, false);
		MediaPlayer second = bridge.getMediaPlayerMusic();
		assertFalse(first.isPlaying() || second.isLooping());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
		assertTrue(second.isPlaying());

		bridge.stopMusic();
		assertFalse(second.isPlaying());
	}

	@Test
	public void soundAndJingleOverlapAndEachCutsOnlyItsOwnClip() {
		bridge.playMusic(TONE, false);
		bridge.playSound(TONE);
		bridge.playJingle(TONE);
		MediaPlayer sound = bridge.getMediaPlayerSound();
		MediaPlayer jingle = bridge.getMediaPlayerJingle();
		assertEquals(0.2f, shadowOf(sound).getLeftVolume(), 0f);
		assertEquals(0.3f, shadowOf(jingle).getLeftVolume(), 0f);

		// Replaying a sound releases only the previous sound player while the jingle and music
		// play on. A replayed jingle below likewise cuts only the old jingle.
		bridge.playSound(TONE);
		assertFalse(sound.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(sound).getState());
		assertTrue(bridge.getMediaPlayerSound().isPlaying() && jingle.isPlaying());
		bridge.playJingle(TONE);
		assertFalse(jingle.isPlaying());
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(jingle).getState());
		assertTrue(bridge.getMediaPlayerJingle().isPlaying() && bridge.getMediaPlayerSound().isPlaying());
		assertTrue(bridge.getMediaPlayerMusic().isPlaying());
	}

	@Test
	public void countryCodeIsTheUpperCasedLanguage() {
		// With the default locale de-AT, the result is the upper-cased language DE, not the
		// country AT.
		Locale.setDefault(new Locale("de", "AT"));
		assertEquals("DE", bridge.getCountryCode());
	}

	@Test
	public void pauseAndResumeOnlyToggleMusicThatWasPlaying() {
		// start() on a fresh or stopped player throws, as on a device.
		shadowOf(bridge.getMediaPlayerMusic()).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		// With nothing playing, pause records false, so resume must not call start on the
		// unprepared player; ASSERT would throw if it did.
		controller.pause().resume();
		assertFalse(bridge.getMediaPlayerMusic().isPlaying());

		bridge.playMusic(TONE, true);
		MediaPlayer music = bridge.getMediaPlayerMusic();
		// playMusic made a new player, so it needs its own ASSERT setting; the earlier one applied
		// only to the replaced player.
		shadowOf(music).setInvalidStateBehavior(InvalidStateBehavior.ASSERT);
		controller.pause();
		assertFalse(music.isPlaying());
		controller.resume();
		assertTrue(music.isPlaying());

		// After stopMusic, pause sees isPlaying false, so resume leaves the stopped player alone.
		bridge.stopMusic();
		controller.pause().resume();
		assertFalse(music.isPlaying());
	}

	@Test
	public void pageStartSetsScreenAndSpinnerAndFinishHidesSpinner() {
		WindowManager.LayoutParams window = activity.getWindow().getAttributes();
		// The flag checks read the attributes object captured above after each call. A Spectate
		// path keeps the screen on and hides the spinner, while another path clears the flag and
		// shows the spinner.
		client.onPageStarted(webView, "https://cardgame.example/Spectate?id=1", null);
		assertNotEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(View.GONE, activity.getProgressBar().getVisibility());

		client.onPageStarted(webView, "https://cardgame.example/Crafting", null);
		assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertEquals(View.VISIBLE, activity.getProgressBar().getVisibility());

		client.onPageFinished(webView, "https://cardgame.example/Crafting");
		assertEquals(View.GONE, activity.getProgressBar().getVisibility());
	}

	@Test
	public void gameHostImagesComeFromTheAssets() throws Exception {
		// The String overload returns the asset stream, and available() on it must equal a fixed
		// byte count. The request overload sets the MIME type from the extension and also accepts
		// the www host.
		assertEquals(79, client.shouldInterceptRequest(webView, "https://cardgame.example/images/placeholder.png").getData().available());
		assertEquals("image/gif", client.shouldInterceptRequest(webView, request("https://www.cardgame.example/images/placeholder.gif")).getMimeType());
		assertEquals("image/png", client.shouldInterceptRequest(webView, request("https://cardgame.example/images/placeholder.png")).getMimeType());

		// A missing asset, or a host that only ends with the game host's name, yields null so the
		// WebView fetches normally.
		assertNull(client.shouldInterceptRequest(webView, "https://cardgame.example/images/missing.png"));
		assertNull(client.shouldInterceptRequest(webView, "https://xcardgame.example/images/placeholder.png"));
		assertNull(client.shouldInterceptRequest(webView, request("https://xcardgame.example/images/placeholder.gif")));
	}

	@Test
	public void navigationStopsAudioAndKeepsOnlyTheGameHost() {
		bridge.playMusic(TONE, true);
		bridge.playSound(TONE);
		bridge.playJingle(TONE);
		// True means the client loaded the game URL into the WebView itself, and all three players
		// have stopped.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://cardgame.example/Play"));
		assertEquals("https://cardgame.example/Play", shadowOf(webView).getLastLoadedUrl());
		assertFalse(bridge.getMediaPlayerMusic().isPlaying() || bridge.getMediaPlayerSound().isPlaying()
				|| bridge.getMediaPlayerJingle().isPlaying());

		bridge.playMusic(TONE, true);
		// A foreign host returns false so the WebView handles it, yet music still stops. A
		// game-host request is again loaded by the client.
		assertFalse(client.shouldOverrideUrlLoading(webView, request("https://other.example/")));
		assertFalse(bridge.getMediaPlayerMusic().isPlaying());
		assertTrue(client.shouldOverrideUrlLoading(webView, request("https://cardgame.example/Decks")));
		assertEquals("https://cardgame.example/Decks", shadowOf(webView).getLastLoadedUrl());
	}
}
