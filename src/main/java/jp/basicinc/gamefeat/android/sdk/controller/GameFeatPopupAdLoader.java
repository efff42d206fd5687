/*
 * Fetches popup ad data and opens GameFeatPopupActivity through one shared instance. showPopup
 * either fetches the popup JSON right away when the controller already has a UUID, or first
 * registers a UUID, then requests popup ads, then fetches the JSON. Each step starts the next only
 * from its success callback and only while stop() has not been called, so a failure at any step
 * ends the chain with nothing shown. The parsed fields are passed to the activity as intent
 * extras.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *
 * ポップアップを管理します.<br/>
 *
 */
public class GameFeatPopupAdLoader {

    /**
     * Created lazily by getInstance and then kept for the life of the process.
     */
    private static GameFeatPopupAdLoader instance;

    private String redirectUrl = null;
    private String bannerUrl = null;
    private String linkType = null;
    private Bitmap banner = null;
    private Context context;
    private String mPackagename = null;
    private String mAdid = null;
    private String popupIconArray = null;
    private GameFeatAppController appController;
    /**
     * displayMode is copied from each showPopup call and forwarded as an intent extra.
     */
    private int displayMode = 0;
    /**
     * Set by stop() and cleared by showPopup, and checked in every callback, so stop() prevents
     * later steps and the popup launch without cancelling requests already running.
     */
    private boolean isStop = false;

    /**
     * シングルトンインスタンスを取得します.<br/>
     * 初回呼び出し時のコンテキストを保持します.<br/>
     * 
     */
    public static GameFeatPopupAdLoader getInstance(Context context) {
        // Only the first call stores its context, and that context starts the popup activity even
        // when showPopup is later given another one.
        if (instance == null) {
            instance = new GameFeatPopupAdLoader();
            instance.context = context;
        }
        return instance;
    }

    /**
     * ポップアップ広告の表示<br/>
     * 
     */
    public void showPopup(Context context, int display_mode, int counter) {
        displayMode = display_mode;
        // Clearing the flag here lets a new showPopup run after an earlier stop().
        isStop = false;
        // 広告管理を取得
        appController = GameFeatAppController.getIncetance(context);
        // With a UUID the JSON is fetched at once; otherwise the three-step chain runs.
        if (appController.isUuid()) {
            getPopupAdsJson();

        } else {
            // 未取得の場合はuuidを取得
            registUuid();

        }

    }
    
    public void stop() {
        isStop = true;
    }

    /**
     * UUIDを登録します.<br/>
     * 
     */
    private void registUuid() {
        appController.registUuid(new GameFeatAppControllerListener() {

            @Override
            public void onSuccess() {
                // Only success moves on, since the other callbacks are empty and a failed
                // registration ends silently.
                if (!isStop) {
                    requestPopupAds();
                }
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish() {
            }

            @Override
            public void onError() {
            }
        });
    }

    /**
     * ポップアップ広告を更新します.<br/>
     * 
     */
    public void requestPopupAds() {

        appController.requestPopupAds(new GameFeatAppControllerListener() {

            @Override
            public void onSuccess() {
                // Same rule as registration: an error or a stop ends the chain here.
                if (!isStop) {
                    getPopupAdsJson();
                }
            }

            @Override
            public void onStart() {

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError() {

            }
        });
    }

    /**
     * POP情報を取得します.<br/>
     */
    protected void getPopupAdsJson() {
        // ポップアップ広告を取得
        GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(String result) {
                // Fields are read in order. If parsing fails partway, values read so far stay set;
                // values from earlier calls are cleared first.
                redirectUrl = bannerUrl = linkType = mPackagename = mAdid = popupIconArray = null;
                try {
                    JSONObject obj = new JSONObject(result);
                    JSONObject items = obj.getJSONObject("Items");
                    JSONObject popup = items.getJSONObject("Popup");
                    redirectUrl = popup.getString("redirect_url");
                    bannerUrl = popup.getString("banner_url");
                    linkType = popup.getString("link_type");
                    mPackagename = popup.getString("package_name");
                    mAdid = popup.getString("ad_id");

                    // The icon array is read after the popup fields, so if "Icon" is missing the
                    // popup still opens, with a null icon array.
                    JSONArray icon = items.getJSONArray("Icon");
                    appController.setIconArray(icon);
                    popupIconArray = icon.toString();
                } catch (Exception e) {
                    // 解析に失敗した場合は取得済みの値のみで判定する
                }
                // The launch needs only the two URLs. For example, if "link_type" is missing,
                // linkType, package name and ad id all stay null, but the activity still starts.
                if (redirectUrl != null && bannerUrl != null && !isStop) {
                    Intent intent = new Intent(context,GameFeatPopupActivity.class);
                    intent.putExtra(GameFeatPopupActivity.DISPLAY_MODE, displayMode);
                    intent.putExtra(GameFeatPopupActivity.REDIRECT_URL, redirectUrl);
                    intent.putExtra(GameFeatPopupActivity.LINK_TYPE, linkType);
                    intent.putExtra(GameFeatPopupActivity.PACKAGE_NAME, mPackagename);
                    intent.putExtra(GameFeatPopupActivity.AD_ID, mAdid);
                    intent.putExtra(GameFeatPopupActivity.BANNER_IMAGE_URL, bannerUrl);
                    intent.putExtra(GameFeatPopupActivity.POPUP_ICON_ARRAY, popupIconArray);
                    context.startActivity(intent);

                }

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError() {

            }
        });
        // The GET target comes from the controller.
        client.get(appController.getPopupApiUrl());
    }

    /**
     * ポップIMG情報を取得します.<br/>
     */
    protected void loadPopupImage(String url) {
        // 画像をダウンロード
        GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(new GameFeatAsyncRequestImageListener() {

            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(Bitmap result) {
                if (!isStop) {
                    // The downloaded image is copied and then sent as PNG bytes at quality 100 in
                    // place of the banner URL, and this path adds no icon array extra.
                    banner = Bitmap.createBitmap(result);
                    Intent intent = new Intent(context,GameFeatPopupActivity.class);
                    intent.putExtra(GameFeatPopupActivity.DISPLAY_MODE, displayMode);
                    intent.putExtra(GameFeatPopupActivity.REDIRECT_URL, redirectUrl);
                    intent.putExtra(GameFeatPopupActivity.LINK_TYPE, linkType);
                    intent.putExtra(GameFeatPopupActivity.PACKAGE_NAME, mPackagename);
                    intent.putExtra(GameFeatPopupActivity.AD_ID, mAdid);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    banner.compress(Bitmap.CompressFormat.PNG, 100, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    intent.putExtra(GameFeatPopupActivity.BANNER_IMAGE, bitmapdata);
                    context.startActivity(intent);
                }

            }

            @Override
            public void onFinish() {

            }

            @Override
            public void onError() {

            }
        });
        // The image is requested from the given URL, and the popup opens only when the download
        // succeeds and stop() has not been called.
        client.get(url);
    }
}
