/*
 * Holds the data for one row of the ad list as plain mutable fields with accessors. Nothing is
 * validated or derived, so each value is exactly what a caller last set, or null until then.
 */
package jp.basicinc.gamefeat.android.sdk.dto;

import android.graphics.drawable.Drawable;

/**
 * 広告リストの1行分の広告情報です.<br/>
 * 
 */
public class AdsDto {

	/** 広告ID */
	private String adId;
	/** アプリID */
	private String appId;
	/** アイコンURL */
	private String appIconUrl;
	/** 説明文 */
	private String description;
	/** 詳細ページURL */
	private String detailUrl;
	/** ダウンロード種別 */
	private String dlType;
	/** レビュー有無 */
	private boolean hasEntry;
	/** スキーム */
	private String scheme;
	/** タイトル */
	private String title;
	/** 広告URL */
	private String url;
	/** アイコン画像 */
	private Drawable appIcon;

	public String getAdId() {
		return adId;
	}

	public void setAdId(String adId) {
		this.adId = adId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getAppIconUrl() {
		return appIconUrl;
	}

	public void setAppIconUrl(String appIconUrl) {
		this.appIconUrl = appIconUrl;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDetailUrl() {
		return detailUrl;
	}

	public void setDetailUrl(String detailUrl) {
		this.detailUrl = detailUrl;
	}

	public void setDlType(String dlType) {
		this.dlType = dlType;
	}

	/**
	 * Returns the review flag, which is false until setHasEntry is called because the field is a
	 * primitive boolean.
	 */
	public boolean getHasEntry() {
		return hasEntry;
	}

	public void setHasEntry(boolean hasEntry) {
		this.hasEntry = hasEntry;
	}

	public void setScheme(String scheme) {
		this.scheme = scheme;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Null until setAppIcon is called. The icon is kept as a Drawable rather than a Bitmap, so a
	 * downloaded Bitmap has to be converted first, for example with
	 * GameFeatImageUtil.convertBitmapToDrawable.
	 */
	public Drawable getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(Drawable appIcon) {
		this.appIcon = appIcon;
	}
}
