/*
 * Hooks WebView page events to serve the game host's PNG and GIF images from bundled assets, keep
 * the screen on during game pages, and show the activity's progress bar while Decks or Crafting
 * pages load. Every navigation first stops all three WebAppInterface players. Each pair of
 * overloads does the same work, so older string-based and newer request-based WebView callbacks
 * behave alike.
 */
package net.zenrevio.zenrevio;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.util.Locale;

public class WebViewClientImpl extends WebViewClient {

	private MainActivity activity = null;

	public WebViewClientImpl(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// The flag is cleared at the start of every page, so it stays set only while a matching
		// page is shown.
		activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// This is an exact suffix match, so ".../Decks" shows the bar but ".../Decks?x=1" does
		// not.
		if(url.endsWith("Decks") || url.endsWith("Crafting")){
			activity.getProgressBar().setVisibility(View.VISIBLE);
		}

		// This match works anywhere in the URL, so "/Spectate/12" keeps the screen on.
		if(url.contains("Spectate") || url.contains("Game") || url.contains("Play")){
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		// The bar is hidden after every page finishes, whether or not it was shown.
		activity.getProgressBar().setVisibility(View.GONE);
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

		if(isGameHost(Uri.parse(url))){
			if (url.endsWith("png")) {
				String[] parts = url.split("/images/");
				if(parts.length > 1) {
					return loadFromAssets(parts[1], "image/png", "UTF-8");
				}
			} else if (url.endsWith("gif")) {
				String[] parts = url.split("/images/");
				if(parts.length > 1) {
					return loadFromAssets(parts[1], "image/gif", "UTF-8");
				}
			}
		}
		// Returning null lets the WebView fetch the resource from the network.
		return null;
	}

	@Override
	@SuppressLint("NewApi")
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
		if(isGameHost(request.getUrl())){
			if (request.getUrl().toString().endsWith("png")) {
				String[] parts = request.getUrl().toString().split("/images/");
				if(parts.length > 1) {
					return loadFromAssets(parts[1], "image/png", "UTF-8");
				}
			} else if (request.getUrl().toString().endsWith("gif")) {
				String[] parts = request.getUrl().toString().split("/images/");
				if(parts.length > 1) {
					return loadFromAssets(parts[1], "image/gif", "UTF-8");
				}
			}
		}
		return null;
	}

	// Serves the image from the bundled assets; null lets the WebView load it normally.
	private WebResourceResponse loadFromAssets(String filename, String mimeType, String encoding) {
		WebResourceResponse response = null;
		AssetManager mngr = activity.getAssets();
		try {
			// A missing asset throws IOException, so null is returned and the WebView loads the
			// image from the network.
			response = new WebResourceResponse(mimeType, encoding, mngr.open("images/" + filename));
		} catch (final IOException e) {
		}
		return response;
	}

	private static boolean isGameHost(Uri uri) {
		// A null URI or one with no host, such as a data URL, is never treated as the game host.
		String host = uri == null ? null : uri.getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.ROOT);
		// Matches the exact host or any subdomain; the leading dot keeps "othercardgame.example"
		// from matching.
		return host.equals("cardgame.example") || host.endsWith(".cardgame.example");
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// All three players are stopped before any navigation, including links that leave the game
		// host.
		if(activity.getWebAppInterface().getMediaPlayerJingle().isPlaying()){
			activity.getWebAppInterface().getMediaPlayerJingle().stop();
		}
		if(activity.getWebAppInterface().getMediaPlayerMusic().isPlaying()){
			activity.getWebAppInterface().getMediaPlayerMusic().stop();
		}
		if(activity.getWebAppInterface().getMediaPlayerSound().isPlaying()){
			activity.getWebAppInterface().getMediaPlayerSound().stop();
		}
		// Game-host URLs are loaded explicitly and reported as handled; other URLs return false
		// and are left to the WebView's default handling.
		if(isGameHost(Uri.parse(url))){
			view.loadUrl(url);
			return true;
		}
		return false;
	}

	@Override
	@SuppressLint("NewApi")
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
		if(activity.getWebAppInterface().getMediaPlayerJingle().isPlaying()){
			activity.getWebAppInterface().getMediaPlayerJingle().stop();
		}
		if(activity.getWebAppInterface().getMediaPlayerMusic().isPlaying()) {
			activity.getWebAppInterface().getMediaPlayerMusic().stop();
		}
		if(activity.getWebAppInterface().getMediaPlayerSound().isPlaying()){
			activity.getWebAppInterface().getMediaPlayerSound().stop();
		}
		if(isGameHost(request.getUrl())){
			view.loadUrl(request.getUrl().toString());
			return true;
		}
		return false;
	}

}
