/*
 * Builds a new controller for each activity from its launch intent extras. The site id comes from
 * the intent, or from loadSiteId when the extra is absent. If an ads type is supplied it is used
 * and may replace the site id; otherwise DEFAULT is used.
 */
package jp.basicinc.gamefeat.android.sdk.view;

import android.app.Activity;
import android.content.Intent;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;

public class GameFeatAppActivityBase extends Activity {
	
	/**
	 * GameFeatAppControllerの取得と初期化
	 * @param activity Activity
	 * @return GameFeatAppController アプリウォール用コントローラー
	 */
	protected GameFeatAppController getAppController(Activity activity) {
		GameFeatAppController appCtrl = new GameFeatAppController();
		appCtrl.init(activity);
		Intent intent = this.getIntent();
		
		// SiteId読込
		String siteId = intent.getStringExtra(GameFeatAppController.SITE_ID_GET_KEY);
		if (siteId != null) appCtrl.setSiteId(siteId);
		else appCtrl.loadSiteId();
		
		// 広告ステータスの読込
		GFAdsType adsType = (GFAdsType) intent.getSerializableExtra(GameFeatAppController.ADS_TYPE_GET_KEY);
		// A site id carried on the ads type wins over the intent's site id because it is set
		// afterwards.
		if (adsType != null) {
			appCtrl.setAdsType(adsType);
			if (adsType.getSiteId() != null) {
				appCtrl.setSiteId(adsType.getSiteId());
			}
		} else {
			appCtrl.setAdsType(GFAdsType.DEFAULT);
		}
		
		return appCtrl;
	}
}
