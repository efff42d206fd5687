/*
 * Callbacks a GameFeatAppWebView raises for page start and finish and for load errors. It also
 * raises them for link taps, which it sorts by URL substring into update, back, market, browser or
 * a plain click.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.EventListener;

public interface GameFeatAppWebViewListener extends EventListener {

	public abstract void onUpdate();

	public abstract void onBack();

	public abstract void onStart(WebView view, String url, Bitmap favicon);

	public abstract void onFinish(WebView view, String url);
	
	public abstract void onError(WebView view, int errorCode, String description, String failingUrl);

	public abstract void onClick(WebView view, String url);
	
    public abstract void onMarket(String url);
    
    public abstract void onBrowser(String url);

}
