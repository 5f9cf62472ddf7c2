/*
 * Loads the game page in a WebView with JavaScript on and a WebAppInterface exposed to its
 * scripts. It also sets the WebViewClientImpl that drives the progress bar. Music that is playing
 * when the activity pauses is toggled off, and toggled back on at resume.
 */
package net.zenrevio.zenrevio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class MainActivity extends Activity {

	private ProgressBar progressBar = null;
	private WebAppInterface webAppInterface = null;
	// True only when onPause paused the music, so onResume never starts a fresh or stopped player.
	private boolean musicPaused = false;

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		progressBar = findViewById(R.id.progressBar);
		WebView webView = findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webAppInterface = new WebAppInterface(this);
		// Page scripts call the bridge under the name Android. onPause and onResume act on this
		// same instance, so page music and lifecycle handling share one player.
		webView.addJavascriptInterface(webAppInterface, "Android");
		webView.setWebViewClient(new WebViewClientImpl(this));
		webView.loadUrl("https://cardgame.example/");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Records whether music was really playing before toggling it off. Otherwise onResume
		// would toggle a player that never played.
		musicPaused = webAppInterface.getMediaPlayerMusic().isPlaying();
		if(musicPaused){
			webAppInterface.toggleMusic();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(musicPaused){
			musicPaused = false;
			webAppInterface.toggleMusic();
		}
	}

	public ProgressBar getProgressBar() {
		return progressBar;
	}

	public WebAppInterface getWebAppInterface() {
		return webAppInterface;
	}
}
