/*
 * Web view that loads ad pages and turns every link tap into a listener callback, chosen by
 * substrings found in the URL. When a load fails, isError is set and the bundled error page is
 * shown; the flag stops the progress callback for that page. retry and any link tap clear the
 * flag. mUrl keeps the last URL passed to load, so retry reloads that URL rather than the error
 * page.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class GameFeatAppWebView extends WebView {
    private String ERROR_URL = "file:///android_asset/gamefeat_error.html";
    private static String mUserAgent;
    public String mUrl = "";

    private boolean isError = false; // エラー時trueにする

    public GameFeatAppWebView(Context context, final GameFeatAppWebViewListener listener) {
        super(context);

        final WebViewClient client = new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                listener.onFinish(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While the error page loads, onStart is not raised, so no progress dialog appears
                // for it.
                if (!isError) { // 正常時のみprogressを表示
                    listener.onStart(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                isError = false;
                // The checks run in order and the first match wins. For example, a URL containing
                // both "market" and "back" goes to onBack. Every link returns true, so the web
                // view never follows a link itself.
                if (url.indexOf("update") >= 0) {
                    listener.onUpdate();
                } else if (url.indexOf("back") >= 0) {
                    listener.onBack();
                } else if (url.indexOf("market") >= 0) {
                	listener.onMarket(url);
                } else if (url.indexOf("gfbrowser") >= 0) {
                	listener.onBrowser(url);
                } else {
                	listener.onClick(view, url);
                }
                return true;
            }
            
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            	// showError leaves mUrl untouched, so a later retry targets the URL that failed.
            	showError();
            	listener.onError(view, errorCode, description, failingUrl);
            }
            
            @Override
            public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
            	return;
            }

            private Message mdontResend;
            @Override
            public void onFormResubmission(WebView view, Message dontResend, Message resend) {
                // The first prompt stores dontResend. If resend is present it sends resend and
                // clears the stored message. A prompt that arrives while a message is still stored
                // sends that stored dontResend instead.
                if (mdontResend != null) {
                    mdontResend.sendToTarget();
                } else {
                    mdontResend = dontResend;
                    if (resend != null) {
                        resend.sendToTarget();
                        mdontResend = null;
                    }
                }
            }

        };

        getSettings().setUserAgentString(mUserAgent);
        setWebViewClient(client);
        getSettings().setJavaScriptEnabled(true);
        setVerticalScrollbarOverlay(true);
    }

    public void load(String url) {
        // The URL is recorded before loading so that retry and onUpdate can see it.
        mUrl = url;
        loadUrl(mUrl);
    }

    public void retry() {
        isError = false;
        load(mUrl);
    }
    
    /**
     * エラーページ表示 
     */
    public void showError() {
        isError = true;
        loadUrl(ERROR_URL);
    }
}
