package jp.basicinc.gamefeat.android.sdk.enums;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;

/**
 * @class public class GFAdsType
 * @description タイプ別に紐づくURL、siteIdを取得するEnum
 */
public enum GFAdsType {
	
	/**
	 *  通常(デフォルト)のアドネットワークtype
	 */
	DEFAULT(GameFeatAppController.API_DOMAIN + "requestAds/", null),
	
	/**
	 * Ranking用のアドネットワークtype
	 */
	RANKING(GameFeatAppController.API_DOMAIN + "requestAdsRanking/", "10");
	
	/** アドリクエストのURL **/
	private String url;
	/** サイトID **/ 
	private String siteId;
	

	/**
	 * @param String url
	 * @param String siteId
	 */
	private GFAdsType(String url,String siteId){
		this.url	= url;
		this.siteId = siteId;
	}
	
	/**
	 * @method public String getUrl()
	 * @description アドリクエストのURLを取得する
	 * @return url
	 */
	public String getUrl(){
		return this.url;
	}
	
	/**
	 * @method public String getSiteId()
	 * @description サイトIdを取得する
	 * @return siteId
	 */
	public String getSiteId(){
		return this.siteId;
	}
}
