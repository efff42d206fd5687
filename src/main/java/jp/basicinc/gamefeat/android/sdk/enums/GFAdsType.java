package jp.basicinc.gamefeat.android.sdk.enums;

/**
 * @class public class GFAdsType
 * @description タイプ別に紐づくURL、siteIdを取得するEnum
 */
public enum GFAdsType {
	
	/**
	 *  通常(デフォルト)のアドネットワークtype
	 */
	DEFAULT("https://www.gamefeat.net/api/v1/requestAds/", null),
	
	/**
	 * Ranking用のアドネットワークtype
	 */
	RANKING("https://www.gamefeat.net/api/v1/requestAdsRanking/", "10");
	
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
