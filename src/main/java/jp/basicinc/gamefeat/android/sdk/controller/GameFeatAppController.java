/*
 * Registers the device with the ad server, downloads ad data, keeps it in this app's private
 * preferences, and uses it to draw rotating icon ads, popup dialogs and custom ad lists, and to
 * report impressions, clicks and installs. activateGF stores the feature flags and runs configure,
 * which loads the site id, builds the user agent, and finds or creates a UUID. It then either
 * reports a new UUID or requests all ads; both responses go through savePreloadAdData, and later
 * getters read what it stored. A click records a pending install entry with a 24-hour expiry, and
 * sendCpi later reports entries whose package is installed. mContext must be set, through
 * getIncetance, init or activateGF, before any preference or package call.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;

import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;
import jp.basicinc.gamefeat.android.sdk.enums.GFAdsType;
import jp.basicinc.gamefeat.android.sdk.task.GameFeatAsyncRequestAdsIconTask;
import jp.basicinc.gamefeat.android.sdk.util.TerminalStatusUtil;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppChildActivity;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatPopupDialog;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatPopupListener;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameFeatAppController {
	/**
	 * First controller created, set either by the constructor or by getIncetance; later
	 * constructions leave it unchanged.
	 */
	private static GameFeatAppController instance;
	/**
	 * Every preference and package-manager call dereferences this, so it must be set before those
	 * calls.
	 */
	private Context mContext;
	private String mSiteId;
	public String mUuid;
	public String mTag;
	public String mSiteVer;

	/**
	 * Read from the system property once, at class load; every endpoint constant below is
	 * concatenated from it then, so changing the property afterwards has no effect.
	 */
	public static final String API_DOMAIN = System.getProperty("gamefeat.api_domain", "https://www.gamefeat.net/api/v1/");
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms; addCpi adds this to the current time to get an entry's
	 * expire value.
	 */
	private static final long CPI_LIMIT_TERM = 1000 * 60 * 60 * 24;	// CPI目録有効期限(単位;ミリ秒)

	private GFAdsType adsType = GFAdsType.DEFAULT;

	public String mUserAgent = "";

	private static final String SDK_VERSION = "v1";

	/**
	 * Prefixes that addCpi(String, String, String) puts before an ad id, and that sendCpi(String,
	 * String, long) strips to pick the endpoint; for example "ad_icon_" + "42" is stored as
	 * "ad_icon_42" and reported to the icon endpoint with ad_id=42.
	 */
	public static final String AD_TYPE_ICON = "ad_icon_";
	public static final String AD_TYPE_POPUP = "ad_popup_";

	/**
	 * Installed-application cache, filled lazily by isExistAppli and reset to null by sendCpi() so
	 * that each CPI pass sees fresh data.
	 */
	private List<ApplicationInfo> mAppInfoList;


	// Google Play に登録されているアプリケーションリスト取得APIのURL
	private static final String RQEUEST_APP_LIST_URL = API_DOMAIN + "requestAppList.json";
	// UUIDの登録・取得APIのURL
	private static final String RQEUEST_UUID_URL = API_DOMAIN + "requestUUID.json";
	// インストール済みアプリケーションのjsonをPOSTするAPIのURL
	private static final String REPORT_INSTALL_APPS_URL = API_DOMAIN + "reportInstallApps";
	// コンバージョン通知API
	private static final String SEND_CPI_URL  = API_DOMAIN + "reportCv/";
	// 広告クリック通知API
	private static final String SEND_CLICK_URL  = API_DOMAIN + "reportClick/";
	// UUID通知API
	private static final String REPORT_UUID_URL = API_DOMAIN + "reportUUID.json";
	// 特定のアプリ広告リクエストURL
	private static final String REQUEST_ADS_LIST_JSON_URL = API_DOMAIN + "requestAds";
	// 広告詳細表示用のURL
	private static final String REQUEST_AD_DETAIL_URL = API_DOMAIN + "requestAdDetail";
	// アイコン広告リクエストAPIのURL
	private static final String REQUEST_ICONAD = API_DOMAIN + "requestIconAds.json";
	// CPIアイコン広告通知API
	private static final String SEND_CPI_ICON_URL = API_DOMAIN + "reportIconCv/";
	// ポップアップ広告リクエストAPIのURL
	private static final String REQUEST_POPUPAD = API_DOMAIN + "requestPopupIconAds.json";
	// CPIポップアップ広告通知API
	private static final String SEND_CPI_POPUP_URL = API_DOMAIN + "reportPopupCv/";
	// バナーリクエストAPIのURL
	private static final String REQUEST_BANNER = API_DOMAIN + "requestBanner";
	private static final String REQUEST_RECT_BANNER = API_DOMAIN + "requestRectBanner";
	private static final String REQUEST_OVERLAY = API_DOMAIN + "requestOverlay";
	// アイコン広告インプ数レポート
	private static final String SEND_IMP_ICOM_MEDIA_URL = API_DOMAIN + "reportIconMediaImp.json";
	private static final String REQUEST_ADS_ALL_JSON_URL = API_DOMAIN + "requestAdsAll.json";
	private static final String REQUEST_WALL_BTN = API_DOMAIN + "requestWallBtn.json";

	/**
	 * Base name of the preference file; the real file is this plus "_" plus a package name, which
	 * is how searchUuid can locate the same file for other packages.
	 */
	private static final String CONFIG_FILE_NAME = "gamefeat_sdk";

	/**
	 * Keys inside the preference file: the UUID, the install-report map, the cached JSON for each
	 * ad kind, and the wall-button id and URL.
	 */
	private static final String UUID_KEY = "uuid";
	private static final String CPI_KEY  = "cpi";
	private static final String JSON_AD_ID  = "ad_id";
	private static final String JSON_CUSTOMS  = "json_customs";
	private static final String JSON_ICONS  = "json_icons";
	private static final String JSON_POPUPS  = "json_popups";
	private static final String JSON_IMP  = "json_imp";
	private static final String JSON_EXPIRE  = "expire";
	private static final String JSON_CV_TIME  = "cv_time";
	private static final String JSON_GF_BUTTON_ID  = "json_gf_button_id";
	private static final String JSON_GF_BUTTON_URL  = "json_gf_button_url";

	/**
	 * Manifest meta-data key whose value loadSiteId reads as the site id.
	 */
	private static final String META_SITE_ID         = "gamefeat_site_id";
	/**
	 * Scheme prefix that marks links handled by this controller; isNormalUrl and addCpiFromUrl
	 * only test whether a URL starts with it.
	 */
	private static final String DOWNLOAD_URL         = "gamefeat://";

	// アイコン用の定義
	private List<GameFeatIconView> mIconList;
	/**
	 * Set only by setGFButton and returned by getGFButton.
	 */
	private GameFeatWallButtonView wallButtonView;
	
	/**
	 * Intent extra keys read back by the wall activity; show() puts the button id and ads type
	 * under them.
	 */
	public static final String SITE_ID_GET_KEY = "siteID";
	public static final String ADS_TYPE_GET_KEY = "adsType";
	public static final String WALL_BTN_ID_GET_KEY = "btnID";
	private static final String USER_AGENT = "useragent";

	/**
	 * Preference keys for the flags that activateGF writes; requests send them as 1 or 0.
	 */
	private static final String USE_CUSTOM = "useCustom";
	private static final String USE_ICON = "useIcon";
	private static final String USE_POPUP = "usePopup";
	
	/**
	 * Filled by requestAdsListJson; getAdsList only hands it out once isAdsTaskFinished is true.
	 */
	private List<AdsDto> adsList = null;
	/**
	 * Time of the last successful ad-list parse.
	 */
	private Calendar reciveAdsListCal = null;

	/**
	 * Time of the last icon array update, set through setIconArray.
	 */
	private Calendar recireciveAdsIconCal = null;
	private boolean isAdsTaskFinished = false;
	/**
	 * In-flight ad-list request; a non-null value means a request is running, and it is cancelled
	 * when a new one starts.
	 */
	public GameFeatAsyncRequest clientAdsListTask = null;

	/**
	 * Gates icon redraws and timer rescheduling in the response callbacks; set by startIconAd,
	 * stopIconAd and setAutoRefresh.
	 */
	private Boolean mIconRefresh = false;


	
	/**
	 * Only the first instance becomes the shared one, but each instance gets its own empty icon
	 * view list.
	 */
	public GameFeatAppController() {
		if (instance == null) {
			instance = this;
		}
		mIconList = new ArrayList<GameFeatIconView>();
	}

	/**
	 * Builds a new controller on every call, with no context; the constructor registers it as
	 * shared only when none exists yet.
	 */
	public static GameFeatAppController instance() {
		return new GameFeatAppController();
	}

	/**
	 * The context is set only on the first call that creates the instance; later calls ignore
	 * their argument.
	 */
	public static GameFeatAppController getIncetance(Context context) {
		if (instance == null) {
			instance = new GameFeatAppController();
			instance.setContext(context);
		}
		return instance;
	}

	/**
	 * Must run before any call that touches preferences, because it is what sets mContext here.
	 */
	public void init(Context context) {
		mSiteVer = TerminalStatusUtil.getVersionName(context);
		setContext(context);
	}

	/**
	 * Each flag is committed separately before configure runs, so configure's requests already see
	 * the new values.
	 */
	public void activateGF(Context context, boolean useCustom, boolean useIcon,
			boolean usePopup) {
		init(context);
		mSiteVer = TerminalStatusUtil.getVersionName(context);

		SharedPreferences sp = getSelfPreference();
		sp.edit().putBoolean(USE_CUSTOM, useCustom).commit();
		sp.edit().putBoolean(USE_ICON, useIcon).commit();
		sp.edit().putBoolean(USE_POPUP, usePopup).commit();
		
		configure(context);
	}

	/**
	 * Builds the list from the custom ads cached by the last fetch, then starts a background
	 * refresh whose result only shows up on a later call. An empty or unparsable cache gives an
	 * empty list, and an item missing any field is skipped.
	 */
	public ArrayList<HashMap<String, String>> getCustomAds() {
		loadSiteId();
		mUuid = getUuid();

		JSONArray customArray = new JSONArray();
		try {
			SharedPreferences sp = getSelfPreference();
			// An empty stored string cannot be parsed, so the exception leaves the initial empty
			// array and the loop does nothing.
			customArray = new JSONArray(sp.getString(JSON_CUSTOMS, ""));
		} catch (JSONException e1) {
		}

		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		for (int i = 0; i < customArray.length(); i++) {
			try {
				JSONObject jo = customArray.getJSONObject(i);
				String appIconUrl = jo.getString("app_icon_url");
				String appTitle = jo.getString("title");
				String appDescription = jo.getString("description");
				String adId = jo.getString("ad_id");
				String url = jo.getString("url");
				String hasReview = "0";
				// has_entry is read as an int; a value of 1 becomes "1", any other number "0", and
				// a non-numeric value throws and skips the item.
				if( 1 == jo.getInt("has_entry") ){
					hasReview = "1";
				}
				String urlReview   = makeDetailUrl(mSiteId, adId);
				
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("appIconUrl", appIconUrl);
				map.put("appTitle", appTitle);
				map.put("appDescription", appDescription);
				map.put("adId", adId);
				map.put("url", url);
				map.put("urlReview", urlReview);
				map.put("hasReview", hasReview);
				
				
				
				list.add(map);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Fire-and-forget refresh with "Customs" impressions; savePreloadAdData stores the new
		// data for the next call.
		requestAdsAll("Customs", new GameFeatAppControllerListener() {
			@Override
			public void onSuccess() {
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

		return list;

	}
	
	
	/**
	 * SDKパッケージのUserAgent取得
	 * @return String UserAgent
	 */
	public String getUserAgent(){
	    // Returns the value configure saved; before configure has run it falls back to the default
	    // string.
	    SharedPreferences mSharedPreferences = getSelfPreference();
	    String useragent = mSharedPreferences.getString(USER_AGENT, getUserAgentDefault());
	    return useragent;
	}

	/**
	 * SDKパッケージのUserAgent保存
	 * @param String useragent
	 */
	private void saveUserAgent(String useragent){
		SharedPreferences mSharedPreferences = getSelfPreference();

		Editor e = mSharedPreferences.edit();
		e.putString(USER_AGENT, useragent);
		e.commit();
	}
	
	/**
	 * デフォルトのUserAgent取得
	 * @return String UserAgent
	 */
	private static String getUserAgentDefault(){
		// For a device on API level 19 this ends in "API LEVEL 19; ", and configure appends the
		// operator fields after it.
		return "Andorid; GameFeatSDK; " + Build.MODEL + "; API LEVEL " + Build.VERSION.SDK_INT + "; ";
	}

	
	/**
	 * GameFeatAppを起動する
	 * @param context
	 */
	public void show(Context context) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		context.startActivity(intent);
	}
	/**
	 * GameFeatAppを起動する
	 * @param context
	 */
	public void show(Context context, String btnId) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		// The wall activity reads the button id back under WALL_BTN_ID_GET_KEY.
		intent.putExtra(WALL_BTN_ID_GET_KEY, btnId);
		context.startActivity(intent);
	}
	/**
	 * GameFeatAppを起動する
	 * @param context
	 */
	public void show(Context context, GFAdsType adsType) {
		Intent intent = new Intent(context, GameFeatAppActivity.class);
		// The wall activity reads the ads type back under ADS_TYPE_GET_KEY.
		intent.putExtra(ADS_TYPE_GET_KEY, adsType);
		context.startActivity(intent);
	}

	/**
	 * GameFeat設定
	 * @param context
	 */
	private void configure(Context context) {
		// Order matters: site id, then UUID, then user agent, then UUID search or creation, then
		// the network request, which depends on all of these.
		setContext(context);

		// Marks configuration as done, so startIconAd starts the timer instead of drawing from the
		// cache at once.
		initLoad = true;

		try {
			loadSiteId();
		} catch (Exception e) {
			e.printStackTrace();
		}

		// UUID
		mUuid = getUuid();

		// UserAgent生成
		mUserAgent = getUserAgentDefault();
		// If the telephony service or any of its getters fails, the catch leaves mUserAgent
		// holding only the default part.
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService( Context.TELEPHONY_SERVICE );
			mUserAgent += "Operator=" + tm.getSimOperator() + "; ";             // MCC+MNC: 携帯電話コード
			mUserAgent += "OperatorName=" + tm.getSimOperatorName() + "; ";     // 通信事業者名
			mUserAgent += "PhoneType=" + tm.getPhoneType() + "; ";              // 電話タイプ
		} catch ( Exception e ) {
			e.printStackTrace();
		}
		// UserAgent
		saveUserAgent(mUserAgent);

		// A UUID found in another package's preference file is only held in mUuid here;
		// requestAdsAll later saves it if the stored one is still empty.
		if(!isUuid()) {
			// 前のアプリからUUID検索
			mUuid = searchUuid();
		}

		// Nothing is requested while offline, and the cached ad data stays as it was.
		if( TerminalStatusUtil.getConnectStatus(context) == true ) {
			// UUID登録済みチェック
			if(!isUuid()) {
				// UUID作成
				createUuid();
			} else {
				// ADS取得
				loadAdsAll(null);
			}
		}
	}
	
	/**
	 * With a null adType no impression branch matches, so every impression parameter is sent
	 * blank.
	 */
	private void loadAdsAll(final String adType) {

		requestAdsAll(adType, new GameFeatAppControllerListener() {
			@Override
			public void onSuccess() {
				// Redraws only when icons were enabled in activateGF and auto-refresh is on.
				if (!isUseIcon() || !mIconRefresh) {
					return;
				}
				drawIcon(getIconArray());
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
		
	/*
	 * すべての広告を取得する
	 */
	private Boolean isFirstRequest = true;
	/**
	 * Builds one query from the feature flags, the icon view count, the UUID, the site id and the
	 * cached impression counts for adType. The response replaces every cached ad kind before the
	 * listener runs.
	 */
	private void requestAdsAll(String adType, GameFeatAppControllerListener listener) {
		SharedPreferences sp = getSelfPreference();
		Integer useCustom = sp.getBoolean(USE_CUSTOM, false) ? 1 : 0;
		Integer useIcon = sp.getBoolean(USE_ICON, false) ? 1 : 0;
		Integer usePopup = sp.getBoolean(USE_POPUP, false) ? 1 : 0;
		
		String iconCount = "";		
		// The count is sent only when icon views are registered; three views add "&count=3".
		if(mIconList.size()>0) iconCount = "&count=" + mIconList.size();
		
		// When no UUID is stored, one is searched for in other packages and saved, even if the
		// search returns an empty string.
		if( this.getUuid() != null && this.getUuid().length() != 0) {
			mUuid = getUuid();
		} else {
			mUuid = this.searchUuid();
			this.saveUuid(mUuid);
		}
		
		loadSiteId();
		mSiteId = this.getSiteId();
		
		// Counts come from the previous response; when none is cached the object is empty,
		// getJSONObject throws, and every count stays blank.
		JSONObject impJsonObject = getImpObject();
		
		// For example, the first call with "Customs" and a cached count of 5 yields
		// "popup=&icon_popup=&self_popup=&icon=&self_icon=&custom=5&isFirstRequest=1".
		String impFormat = "popup=%s&icon_popup=%s&self_popup=%s&icon=%s&self_icon=%s&custom=%s&isFirstRequest=%d";
		String impPopup = "";
		String impIconPopup = "";
		String impSelfPopup = "";
		String impIcon = "";
		String impSelfIcon = "";
		String impCustom = "";

		try{
			if(adType == "Icons") {
				JSONObject impArray = impJsonObject.getJSONObject(adType);	
				impIcon = impArray.getString("imp_icon");
				impSelfIcon = impArray.getString("imp_icon_self");			
			} else if(adType == "Popups") {
				JSONObject impArray = impJsonObject.getJSONObject(adType);
				// In the Popups branch imp_icon fills icon_popup and imp_icon_self fills
				// self_icon.
				impIconPopup = impArray.getString("imp_icon");			
				impSelfPopup = impArray.getString("imp_popup_self");			
				impPopup = impArray.getString("imp_popup");	
				impSelfIcon = impArray.getString("imp_icon_self");							
			} else if(adType == "Customs") {
				impCustom = impJsonObject.getString(adType);
			}
			
		}catch(JSONException e){
			e.printStackTrace();
		}
		
		// Sends 1 only on the first call made by this instance; every later call sends 0.
		Integer impFirst = (isFirstRequest) ? 1 : 0;
		isFirstRequest = false;
		
		String impQuery = String.format(impFormat, impPopup, impIconPopup, impSelfPopup, impIcon, impSelfIcon, impCustom, impFirst);
		
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				// Saving comes before the listener, so callbacks that read getIconArray see the
				// new data.
				savePreloadAdData(response);
				listener.onSuccess();
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		client.get(REQUEST_ADS_ALL_JSON_URL+ "?uuid=" + mUuid + "&site_id=" + mSiteId  + "&useCustom=" + useCustom 
				+ "&useIcon=" + useIcon + "&usePopup=" + usePopup
				+ iconCount + "&" + impQuery,
				getUserAgent());
	}
	
	/**
	 * UUID生成とサーバーへの通知
	 */
	private void createUuid() {
		// Produces 32 hex characters; it is saved before the report so later reads find it.
		this.mUuid = UUID.randomUUID().toString().replace("-", "");
		this.saveUuid(this.mUuid);


		reportUuid(new GameFeatAppControllerListener() {
			@Override
			public void onSuccess() {
				// Same gate as loadAdsAll: redraw only when icons are enabled and auto-refresh is
				// on.
				if (!isUseIcon() || !mIconRefresh) {
					return;
				}
				
				drawIcon(getIconArray());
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
	 * UUIDのサーバへの通知処理
	 */
	private void reportUuid(GameFeatAppControllerListener listener) {
		// Reports a newly created UUID; the response has the same shape as the all-ads response
		// and is stored the same way.
		SharedPreferences sp = getSelfPreference();
		Integer useCustom = sp.getBoolean(USE_CUSTOM, false) ? 1 : 0;
		Integer useIcon = sp.getBoolean(USE_ICON, false) ? 1 : 0;
		Integer usePopup = sp.getBoolean(USE_POPUP, false) ? 1 : 0;

		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				savePreloadAdData(response);
				listener.onSuccess();
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		// Empty until a wall button response has been saved by saveGFButton.
		String gfButtonId = getGFButtonId();
		client.get(REPORT_UUID_URL +"?uuid=" + mUuid + "&site_id=" + mSiteId
				+ "&useCustom=" + useCustom + "&useIcon=" + useIcon
				+ "&usePopup=" + usePopup + "&site_ver="
				+ mSiteVer + "&btn_id=" + gfButtonId,
				getUserAgent());
	}
	
	/**
	 * UUID保存
	 * @param String uuid
	 */
	private void saveUuid(String uuid){
		SharedPreferences mSharedPreferences = getSelfPreference();

		Editor e = mSharedPreferences.edit();
		e.putString(UUID_KEY, uuid);
		e.commit();
	}
	/**
	 * プリロード広告データ保存
	 * @param String response
	 */
	private void savePreloadAdData(String response) {
		try {
			JSONObject json   = new JSONObject(response);
			JSONArray  jsonCustoms   = json.getJSONArray("Customs");
			JSONArray  jsonIcons   = json.getJSONArray("Icons");
			JSONObject jsonPopups   = json.getJSONObject("Popups");
			JSONObject jsonImp   = json.getJSONObject("Imp");
		
			SharedPreferences sp = getSelfPreference();
			sp.edit().putString(JSON_CUSTOMS, jsonCustoms.toString()).commit();
			sp.edit().putString(JSON_ICONS, jsonIcons.toString()).commit();
			sp.edit().putString(JSON_POPUPS, jsonPopups.toString()).commit();
			sp.edit().putString(JSON_IMP, jsonImp.toString()).commit();
			
			// Also stamps the icon timestamp through setIconArray.
			setIconArray(jsonIcons);
			
		} catch (JSONException e) {
		}
	}	
	
	/*
	 * GFボタンのURL保存
	 */
	private void saveGFButton(GameFeatWallButtonView view, String response) {
		// Copies Items.btn_url and Items.btn_id into the view and the preferences; the stored id
		// is later sent by reportUuid and requestAdsListJson.
		try {
			JSONObject json   = new JSONObject(response);
			JSONObject jsonGFButtonObj   = json.getJSONObject("Items");
		
			view.setBtnURL(jsonGFButtonObj.getString("btn_url"));
			view.setBtnId(jsonGFButtonObj.getString("btn_id"));
			getSelfPreference().edit().putString(JSON_GF_BUTTON_URL, view.getBtnURL()).putString(JSON_GF_BUTTON_ID, view.getBtnId()).commit();
			
		} catch (JSONException e) {
		}
	}
	

	/**
	 * セット系処理
	 * @param Context context
	 */
	private void setContext(Context context){
		this.mContext = context;
	}
	/**
	 * タグをセットする処理
	 * @param String tag
	 */
	private void setTag(String tag){
		this.mTag = tag;
	}

	/**
	 * UUID認証 処理
	 * @return Boolean
	 */
	public boolean isUuid() {
		// When the field is empty this reloads it from preferences as a side effect, and returns
		// false only if both are empty.
		boolean status = true;
		if (this.mUuid == null || this.mUuid.length() == 0) {
			mUuid = this.getUuid();
			if( this.mUuid == null || this.mUuid.length() == 0 ) status = false;
		}

		return status;
	}


	/**
	 * UUID 取得
	 * @return String
	 */
	private String getUuid() {
		// Returns an empty string when no UUID has been stored.
		SharedPreferences sp = getSelfPreference();
		return sp.getString(UUID_KEY, "");
	}

	/*
	 * Imp数の取得
	 */
	private JSONObject getImpObject(){
		// Returns an empty object when nothing is cached or the cache cannot be parsed.
		JSONObject jsonImp = new JSONObject();
		try {
			SharedPreferences sp = getSelfPreference();
			jsonImp = new JSONObject(sp.getString(JSON_IMP, ""));
		} catch (JSONException e) {
		}
		return jsonImp;
	}	
	
	/*
	 * ポップアップ広告の取得
	 */
	private JSONObject getPopupObject(){
		// Returns an empty object when nothing is cached, which makes loadPopupAdDialog report a
		// view error.
		JSONObject jsonCustoms = new JSONObject();
		try {
			SharedPreferences sp = getSelfPreference();
			jsonCustoms = new JSONObject(sp.getString(JSON_POPUPS, ""));
		} catch (JSONException e) {
		}
		return jsonCustoms;
	}
	
	private Boolean isUseIcon() {
		return getSelfPreference().getBoolean(USE_ICON, false);
	}

	
	
	/**
	 * Built from the fields as they are now; a field that is still null appears as the text null.
	 */
	public String getRequestAdsUrl() {
		return adsType.getUrl() + "?uuid=" + this.mUuid + "&site_id=" + this.mSiteId + "&site_ver=" + this.mSiteVer;
	}

	
	public String getRequestAdsUrl(String gfButtonId) {
		return adsType.getUrl() + "?uuid=" + this.mUuid + "&site_id=" + this.mSiteId + "&site_ver=" + this.mSiteVer 
				+ "&btn_id=" + gfButtonId;
	}
	
	/**
	 * ウォールアプリリクエスト
	 * @param listener
	 */
	public void requestAds(GameFeatAppControllerListener listener) {
		// Both public entry points run the same installed-package report.
		this.requestAppList(listener);
	}
	public void requestPopupAds(GameFeatAppControllerListener listener) {
		this.requestAppList(listener);
	}

	/**
	 * Google Play に登録されている全パッケージ情報リクエスト処理
	 * @param listener
	 */
	private void requestAppList(final GameFeatAppControllerListener listener) {
		// Fetches a package list, keeps the names installed here, and posts them. This request's
		// onFinish does nothing: finish comes from postPackage, or from onError, which also sends
		// finish; a parse failure sends onError without onFinish.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				try{
					JSONObject json   = new JSONObject(response);
					JSONObject jsonItems = json.getJSONObject("Items");
					JSONArray jsonArray = jsonItems.getJSONArray("packagename");

					JSONArray jsonPackageNames = new JSONArray();
					for(int i=0; i<jsonArray.length(); i++){
						String packageName = jsonArray.getString(i);
						if(GameFeatAppController.this.isExistAppli(packageName)){
							jsonPackageNames.put(packageName);
						}
					}
					GameFeatAppController.this.postPackage(jsonPackageNames, listener);
				}catch(Exception e){
					listener.onError();
				}
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
			}
			public void onError() {
				listener.onError();
				listener.onFinish();
			}
		});
		client.get(RQEUEST_APP_LIST_URL+ "?uuid=" + mUuid + "&site_id=" + mSiteId);
	}

	/**
	 * サーバーへのパッケージリストポスト処理
	 * @param jsonPackageNames
	 * @param listener
	 */
	private void postPackage(JSONArray jsonPackageNames, final GameFeatAppControllerListener listener){
		// The body is {"uuid", "site_id", "packages"}; putOpt leaves the key out when the array is
		// null.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				listener.onSuccess();
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		JSONObject json = new JSONObject();
		try {
			json.put("uuid", mUuid);
			json.put("site_id", mSiteId);
			json.putOpt("packages", jsonPackageNames);

		} catch (Exception e) {}
		client.post(REPORT_INSTALL_APPS_URL, json.toString());
	}

	/**
	 * 他アプリからUUID探索処理
	 * @return String uuid
	 */
	private String  searchUuid() {
		// Walks every installed package, opens its preference file under this file's naming
		// scheme, and returns the first non-empty UUID, or "" if none is found; packages whose
		// file cannot be opened are skipped.
		String  uuid = "";
		List<ApplicationInfo> appInfoList = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		for( ApplicationInfo info : appInfoList ) {
			SharedPreferences sp = GameFeatAppController.this.getOtherPreference(info.packageName);
			if( sp == null ) continue;

			uuid = sp.getString(UUID_KEY, "");
			if( uuid.length() != 0 ) break;
		}
		return uuid;
	}


	/**
	 * UUID登録処理
	 * @param listener
	 */
	public void registUuid(final GameFeatAppControllerListener listener) {
		// The server assigns the UUID under Items.uuid and it is stored under UUID_KEY; any parse
		// or storage failure is reported through onError.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				try {
					JSONObject json = new JSONObject(response);
					JSONObject jsonItems = json.getJSONObject("Items");

					mUuid = jsonItems.getString("uuid");

					SharedPreferences mSharedPreferences = getSelfPreference();

					Editor e = mSharedPreferences.edit();
					e.putString(UUID_KEY, mUuid);
					e.commit();

					listener.onSuccess();
				} catch (Exception e) {
					listener.onError();
				}
			}
			public void onStart() {
				listener.onStart();
			}
			public void onFinish() {
				listener.onFinish();
			}
			public void onError() {
				listener.onError();
			}
		});
		client.get(RQEUEST_UUID_URL);

	}

	/**
	 * 通常のページURLかMarketのURLかを識別
	 * @param String url
	 * @return Boolean
	 */
	public boolean isNormalUrl(String url) {
		// True unless the URL starts with the scheme prefix; a URL that contains the prefix
		// further along still counts as normal.
		return url.indexOf(GameFeatAppController.DOWNLOAD_URL) != 0;
	}

	/**
	 * GooglePlay以外のURL取得処理
	 * @param String url
	 * @return String
	 */
	public String getOtherDlUrl(String url) {
		// Returns the value of the "url" query parameter, decoded once more with URLDecoder; mUrl
		// is set to "" before parsing, so a missing parameter or any failure returns "" rather
		// than null.
		String mUrl = null;     
		try {
			mUrl = "";
			URI   uri = new URI(url);
			List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
			Iterator<NameValuePair> iterator = list.iterator();
			while (iterator.hasNext()) {
				NameValuePair valuePair = iterator.next();
				if(valuePair.getName().compareTo("url")==0) {
					mUrl = URLDecoder.decode(valuePair.getValue(), "utf-8");
					break;
				}
			}
		} catch(Exception e) {}
		return mUrl;
	}

	/**
	 * 広告情報が含まれるURLから広告情報を解析しCPIを追加
	 * @param String url
	 * @return GameFeatAd
	 */
	public GameFeatAd addCpiFromUrl(String url) {
		// Only URLs that start with the scheme prefix are parsed and recorded; for example a query
		// of id=com.x&ad_id=7 records ad 7 for com.x. Any other URL returns an ad with all fields
		// blank and records nothing.
		String adid = "";
		String packagename = "";
		String designId = "";
		String btnId = "";
		if (url.indexOf(GameFeatAppController.DOWNLOAD_URL) == 0) {
			try {
				URI uri = new URI(url);
				List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
				Iterator<NameValuePair> iterator = list.iterator();
				while (iterator.hasNext()) {
					NameValuePair valuePair = iterator.next();
					if(valuePair.getName().compareTo("ad_id")==0) {
						adid = valuePair.getValue();
					} else 	if(valuePair.getName().compareTo("id")==0) {
						packagename = valuePair.getValue();
					} else 	if(valuePair.getName().compareTo("design_id")==0) {
						designId = valuePair.getValue();
					} else 	if(valuePair.getName().compareTo("btn_id")==0) {
						btnId = valuePair.getValue();
					}
				}
				this.addCpi(packagename, adid);
			} catch(Exception e) {
			}
		}
		return new GameFeatAd(packagename, adid, designId, btnId);
	}

	/**
	 * マーケットのURLから広告情報を解析しCPIを追加
	 * @param String   url
	 * @return GameFeatAd
	 */
	public GameFeatAd addCpiFromMarketUrl(String url) {
		// Same parsing as addCpiFromUrl but with no prefix check; onAdClick uses it for store and
		// browser links.
		String adid = "";
		String packagename = "";
		String designId = "";
		String btnId = "";
		try {
			URI uri = new URI(url);
			List<NameValuePair> list = URLEncodedUtils.parse(uri, "UTF-8");
			Iterator<NameValuePair> iterator = list.iterator();
			while (iterator.hasNext()) {
				NameValuePair valuePair = iterator.next();
				if(valuePair.getName().compareTo("ad_id")==0) {
					adid = valuePair.getValue();
				} else 	if(valuePair.getName().compareTo("id")==0) {
					packagename = valuePair.getValue();
				} else 	if(valuePair.getName().compareTo("design_id")==0) {
					designId = valuePair.getValue();
				} else 	if(valuePair.getName().compareTo("btn_id")==0) {
					btnId = valuePair.getValue();
				}
			}
			this.addCpi(packagename, adid);
		} catch(Exception e) {}
		return new GameFeatAd(packagename, adid, designId, btnId);
	}

	/**
	 * CPI追加
	 * @param packageName
	 * @param adid
	 * @param adType
	 */
	public void addCpi(String packageName, String adid, String adType) {
		// For example ("com.x", "12", AD_TYPE_POPUP) stores ad id "ad_popup_12", which later
		// routes the report to the popup endpoint.
		addCpi(packageName, adType + adid);
	}

	/**
	 * CPI目録にパッケージを追加
	 * @param packageName
	 * @param adid
	 */
	private void addCpi(String packageName, String adid) {
		// The map has the form {package: {ad_id, expire, cv_time}}; adding a package replaces its
		// entry, resets cv_time to 0 and restarts the 24-hour expiry.
		JSONObject json = getCpi();
		if (json == null) {
			json = new JSONObject();
		}
		try {
			if (json.has(packageName)) {
				json.remove(packageName);
			}

			JSONObject obj = new JSONObject();
			obj.put(JSON_AD_ID, adid);
			obj.put(JSON_EXPIRE, System.currentTimeMillis() + CPI_LIMIT_TERM);
			obj.put(JSON_CV_TIME, 0);

			json.put(packageName, obj);

			SharedPreferences mSharedPreferences = getSelfPreference();

			Editor e = mSharedPreferences.edit();
			e.putString(CPI_KEY, json.toString());
			e.commit();
		} catch (Exception e) {
		}
	}

	/**
	 * CPI目録を取得
	 * @return JSONObject
	 */
	private JSONObject getCpi() {
		// Returns null when nothing is stored or the stored text cannot be parsed; each caller
		// substitutes an empty object.
		SharedPreferences sp = getSelfPreference();
		JSONObject object = null;
		try {
			object = new JSONObject(sp.getString(CPI_KEY, ""));
		} catch (Exception e) {
		}
		return object;
	}

	/**
	 * 全CPIを送信
	 */
	public void sendCpi() {
		// 最新のインストール済みアプリ一覧で判定する
		mAppInfoList = null;
		// Packages that are not installed are skipped before the expiry check, so their entries
		// stay in the map; installed ones are dropped once expired and otherwise reported.
		JSONObject json = getCpi();
		if (json == null) {
			json = new JSONObject();
		}

		for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
			String packageName = iterator.next();

			if(!isExistAppli(packageName)) continue;

			try {
				JSONObject obj = json.getJSONObject(packageName);
				if (System.currentTimeMillis() >= obj.getLong(JSON_EXPIRE)) {
					// Expired entries are removed here so that the map written back below no
					// longer contains them.
					iterator.remove();
					continue;
				}
				String adid = obj.getString(JSON_AD_ID);
				long cvTime = obj.getLong(JSON_CV_TIME);

				sendCpi(packageName, adid, cvTime);
			} catch (Exception e) {
			}
		}
		SharedPreferences mSharedPreferences = getSelfPreference();

		Editor e = mSharedPreferences.edit();
		e.putString(CPI_KEY, json.toString());
		e.commit();
	}
	
	/**
	 * Resends only entries whose cv_time is above zero, that is, entries whose earlier report
	 * failed; it checks neither installation nor expiry.
	 */
	public void reSendCpi() {
		JSONObject json = getCpi();
		if (json == null) {
			json = new JSONObject();
		}

		for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
			String packageName = iterator.next();

			try {
				JSONObject obj = json.getJSONObject(packageName);
				long cvTime = obj.getLong(JSON_CV_TIME);
				if (cvTime <= 0) {
					continue;
				}
				String adid = obj.getString(JSON_AD_ID);
				sendCpi(packageName, adid, cvTime);
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * クリック送信
	 * @param adinfo
	 */
	public void sendClick(GameFeatAd adinfo) {
		// Fire-and-forget click report with empty callbacks, sent without the stored user agent.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {}
			public void onStart() {}
			public void onFinish() {}
			public void onError() {}
    	});
		
		client.get(SEND_CLICK_URL + "?pid="
				+ adinfo.getPackagename() + "&uuid=" + mUuid + "&site_id=" + mSiteId
				+ "&ad_id=" + adinfo.getAdID() + "&design_id=" + adinfo.getDesignId()
				+ "&btn_id=" + adinfo.getBtnId());
		
	}

	/**
	 * CPI送信
	 * @param packageName
	 * @param adid
	 * @param cvTime
	 */
	private void sendCpi(final String packageName, final String adid, final long cvTime) {
		// A success removes the package from the stored map. The first failure, detected by cvTime
		// == 0, stamps the current time so that reSendCpi retries with the same cv_time; later
		// failures keep the first stamp.
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				// 成功した場合は目録から該当 PackageName を削除
				try {
					JSONObject json = getCpi();
					if (json == null) {
						json = new JSONObject();
					}
					json.remove(packageName);

					SharedPreferences mSharedPreferences = getSelfPreference();

					Editor e = mSharedPreferences.edit();
					e.putString(CPI_KEY, json.toString());
					e.commit();
				} catch (Exception e) {
				}
			}
			public void onStart() {}
			public void onFinish() {}
			public void onError() {
				// 失敗した場合は目録の CPI時間がまだ記録されていなければ、記録する

				try {
					JSONObject json = getCpi();
					if (json == null) {
						json = new JSONObject();
					}

					// If the entry is already gone, getJSONObject throws and the catch leaves the
					// store unchanged.
					JSONObject obj = json.getJSONObject(packageName);

					if (cvTime == 0) {
						obj.put(JSON_CV_TIME, System.currentTimeMillis());
						json.remove(packageName);
						json.put(packageName, obj);

						SharedPreferences mSharedPreferences = getSelfPreference();

						Editor e = mSharedPreferences.edit();
						e.putString(CPI_KEY, json.toString());
						e.commit();
					}

				} catch (Exception e) {}
			}
		});

		// A first attempt reports the current time, while a retry reports the time stamped at its
		// first failure.
		long _cvTime = cvTime;
		if( cvTime == 0 ) {
			_cvTime = System.currentTimeMillis();
		}

		// The ad id prefix picks the endpoint, and the number is sent without the prefix:
		// "ad_popup_12" goes to the popup endpoint as ad_id=12, "ad_icon_42" to the icon endpoint,
		// and an id with no prefix to the plain endpoint unchanged.
		if(adid.startsWith(AD_TYPE_POPUP)) {
			String adid_num = adid.replace(AD_TYPE_POPUP, "");
			// ポップアップ広告の場合
			// CPI通知リクエストを発行する
			client.get(SEND_CPI_POPUP_URL + "?pid="
					+ packageName + "&uuid=" + mUuid + "&site_id=" + mSiteId
					+ "&ad_id=" + adid_num + "&cv_time=" + _cvTime);
		} else
		if(adid.startsWith(AD_TYPE_ICON)) {
			String adid_num = adid.replace(AD_TYPE_ICON, "");
			
			// アイコン広告の場合
			client.get(SEND_CPI_ICON_URL + "?pid="
					+ packageName + "&uuid=" + mUuid + "&site_id=" + mSiteId
					+ "&ad_id=" + adid_num + "&cv_time=" + _cvTime);
		} else {
			//　通常広告の場合		
			client.get(SEND_CPI_URL + "?pid="
					+ packageName + "&uuid=" + mUuid + "&site_id=" + mSiteId
					+ "&ad_id=" + adid + "&cv_time=" + _cvTime);
		}
	}

	/**
	 * マーケット起動
	 * @param context
	 * @param adinfo
	 */
	public void startMarket(Context context, GameFeatAd adinfo) {
		// Sends the click before opening the store page; any exception, including a failure to
		// open it, is swallowed.
		try {
			sendClick(adinfo);
			startOtherAppli(context, "market://details?id="
					+ adinfo.getPackagename().toString());
		} catch (Exception e) {
		}
	}

	/**
	 * ブラウザ起動
	 * @param context
	 * @param adinfo
	 * @param String url
	 */
	public void startBrowser(Context context, GameFeatAd adinfo, String url) {
		try {
			sendClick(adinfo);
			startOtherAppli(context, url);
		} catch (Exception e) {
		}
	}

	/**
	 * 他アプリ起動
	 * @param Context context
	 * @param String url
	 */
	public void startOtherAppli(Context context, String url) {
		// The new-task flag lets this start from a non-Activity context such as the stored
		// application context.
		Uri     uri = Uri.parse(url);
		Intent  intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		context.startActivity(intent);
	}

	/**
	 * アプリが存在するかチェック
	 * @param packageName
	 * @return boolean
	 */
	public boolean isExistAppli(String packageName) {
		// Fills the cache on first use and then scans it linearly; newly installed apps are seen
		// only after the cache is reset.
		if(mAppInfoList == null){
			mAppInfoList = mContext.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
		}

		for( ApplicationInfo info : mAppInfoList ) {
			if( info.packageName.equals(packageName) ) return true;
		}
		return false;
	}
	
	public void startAppli(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        Intent intent =pm.getLaunchIntentForPackage(packageName);
        context.startActivity(intent);
	}

	/**
	 * オーバーレイURLを取得
	 * @param width
	 * @param height
	 * @return String url
	 */
    public String getOverlayUrl(int width, int height) {
    	// The time parameter makes each URL different from the last.
    	return REQUEST_OVERLAY + "?uuid=" + mUuid + "&site_id=" + mSiteId  + "&w=" + width + "&h=" + height + "&time=" + System.currentTimeMillis();
    }

    /**
     * バナー広告リクエスト情報取得
     */
    public void getBanner(GameFeatAsyncRequestImageListener listener) {
      	GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
      	client.get(REQUEST_BANNER + "?uuid=" + mUuid + "&site_id=" + mSiteId);
    }
    
    public void getRectBanner(GameFeatAsyncRequestImageListener listener) {
     	GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
     	client.get(REQUEST_RECT_BANNER + "?uuid=" + mUuid + "&site_id=" + mSiteId);
    	
    }

    // 自アプリ専用モードで開く
    private SharedPreferences getSelfPreference() {
    	// For the package com.example.game the file is "gamefeat_sdk_com.example.game".
    	return mContext.getSharedPreferences(
    			CONFIG_FILE_NAME + "_" + mContext.getPackageName(),
    			Context.MODE_PRIVATE);

    }

    private SharedPreferences getOtherPreference(String packageName) {
		SharedPreferences preferences = null;
		try {
			 // Returns null when another package's context or file cannot be opened; searchUuid
			 // skips those packages.
			 Context context = mContext.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
			 preferences = context.getSharedPreferences(CONFIG_FILE_NAME + "_" + packageName, Context.MODE_PRIVATE);
		} catch (Exception e) {}
		return preferences;
	}

    /**
     * Static, so one value is shared by every instance; popups show about once in this many calls.
     */
    private static int popup_probability = 1;
    private static int popup_counter = 0;

    /**
     * Only values from 1 to Integer.MAX_VALUE - 1 are accepted; any other value leaves the setting
     * unchanged.
     */
    public void setPopupProbability(int prob) {
    	if(prob > 0 && prob < Integer.MAX_VALUE) {
        	popup_probability = prob;
    	}
    }

    // ポップアップ広告表示判定
    private boolean isDispPopupAd() {

    	int min = 1;
    	// Math.random()*10000 gives 0..9999, and taking that modulo popup_probability plus 1
    	// yields 1..popup_probability; with 4 this is 1..4, and a 4 shows the popup, about one
    	// call in four, while with 1 it always shows.
    	int n = ((int)(Math.random()*10000) % (this.popup_probability - min + 1)) + min;
    	if(n == this.popup_probability) {
    		return true;
    	} else {
    		return false;
    	}

    }

    // 縦横画面チェック
    private int checkOrientation(Activity activity) {
    	// Square and undefined orientations fall back to the portrait layout.
    	int displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;

    	// 縦横画面チェック
		Configuration config = activity.getResources().getConfiguration();
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			displayMode = GameFeatPopupDialog.DISPLAY_LANDSCAPE;
		} else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;
		} else if (config.orientation == Configuration.ORIENTATION_SQUARE) {
			displayMode = GameFeatPopupDialog.DISPLAY_PORTRAIT;
		}
		return displayMode;
    }
    
	// ポップアップ広告表示
    public void showPopupAdDialog(final Activity activity) {

		// Offline or losing the random draw does nothing, and the built-in listener ignores every
		// event.
		int displayMode = 0;
		String popupMode = null;

		if(TerminalStatusUtil.getConnectStatus(activity) == true) {
			// 縦横画面チェック
			if(this.isDispPopupAd()) {
				displayMode = this.checkOrientation(activity);
				GameFeatPopupListener listener = new GameFeatPopupListener() {

					@Override
					public void onViewSuccess() {
					}

					@Override
					public void onViewError() {
					}

					@Override
					public void onClickFinished() {
					}

					@Override
					public void onClickClosed() {
					}

				};
				this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		}
    }
    
    // ポップアップ広告表示
    public void showPopupAdDialog(Activity activity, GameFeatPopupListener listener) {

		// Offline reports onViewError, but losing the random draw calls no listener method at all.
		int displayMode = 0;
		String popupMode = null;

		if(TerminalStatusUtil.getConnectStatus(activity) == true) {
			// 縦横画面チェック
			if(this.isDispPopupAd()) {
				displayMode = this.checkOrientation(activity);
				this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		} else {
			listener.onViewError();
		}
    }

    // ポップアップ広告表示
    public void showExitPopupAdDialog( final Activity activity) {

		// EXIT mode; finishing from the dialog sends the whole task to the back.
		int displayMode = 0;
		String popupMode = "";

		if(TerminalStatusUtil.getConnectStatus(activity) == true) {
			// 縦横画面チェック
			if(this.isDispPopupAd()) {
				displayMode = this.checkOrientation(activity);
				popupMode = "EXIT";
				GameFeatPopupListener listener = new GameFeatPopupListener() {

					@Override
					public void onViewSuccess() {
					}

					@Override
					public void onViewError() {
					}

					@Override
					public void onClickFinished() {
						activity.moveTaskToBack(true);

					}

					@Override
					public void onClickClosed() {
					}

				};
				this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		}
    }
	// ポップアップ広告表示
    public void showExitPopupAdDialog(Activity activity, GameFeatPopupListener listener) {

		// Like the plain listener version, offline reports onViewError while a lost draw stays
		// silent.
		int displayMode = 0;
		String popupMode = "";

		if(TerminalStatusUtil.getConnectStatus(activity) == true) {
			// 縦横画面チェック
			if(this.isDispPopupAd()) {
				displayMode = this.checkOrientation(activity);
				popupMode = "EXIT";
				this.loadPopupAdDialog(activity, listener, displayMode, popupMode);
			}
		} else {
			listener.onViewError();
		}
    }
    
    /**
     * Reads the cached popups object, {Popup: {redirect_url, link_type, package_name, ad_id,
     * banner_url}, Icon: [...]}; a missing key, or no connection, reports onViewError and shows
     * nothing.
     */
    private void loadPopupAdDialog(Activity activity, GameFeatPopupListener listener,int displayMode, String popupMode) {
		if(TerminalStatusUtil.getConnectStatus(activity) == true) {
			try {
				JSONObject popupJsonObject = this.getPopupObject();
				
				JSONObject popupDetail = popupJsonObject.getJSONObject("Popup");
				JSONArray iconJsonArray = popupJsonObject.getJSONArray("Icon");
				
				GameFeatPopupDialog dialog = new GameFeatPopupDialog(activity, listener);					
				dialog.setParams(displayMode, popupDetail.getString("redirect_url"), 
						popupDetail.getString("link_type"), 
						popupDetail.getString("package_name"), 
						popupDetail.getString("ad_id"), 
						popupDetail.getString("banner_url"), 
						iconJsonArray, 
						popupMode);
	
				dialog.show();
			} catch (JSONException e) {
				listener.onViewError();
			}
		} else {
			listener.onViewError();
		}
    }
    
    /**
     * ポップアップ広告停止
     * @param context
     */
    public void stopPopupAd(Context context) {
    	// Delegates to the popup loader's own instance.
    	GameFeatPopupAdLoader popup = GameFeatPopupAdLoader.getInstance(context);
    	popup.stop();
    }

    /**
     * ポップアップ広告リクエストURL
     */
    public String getPopupApiUrl() {
    	
    	return REQUEST_POPUPAD + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&time=" + System.currentTimeMillis();
    	
    }

    /**
     * アイコン広告リクエストURL
     */
    public String getIconApiUrl(int icon_num) {
    	
    	return REQUEST_ICONAD + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&count=" + icon_num + "&time=" + System.currentTimeMillis();

    }

    /**
     * Numeric meta-data values come back as numbers, so toString turns them into their decimal
     * text; missing meta-data throws, the catch swallows it, and the previous mSiteId is kept.
     */
    public void loadSiteId() {
		try {
			PackageItemInfo info = mContext.getPackageManager().getApplicationInfo(
					mContext.getPackageName(), PackageManager.GET_META_DATA);
			mSiteId = info.metaData.get(META_SITE_ID).toString();
		} catch (Exception e) {}
    }

    public void setSiteId(String siteId) {
    	mSiteId = siteId;
    }
    public String getSiteId() {
    	return mSiteId;
    }

    public void setAdsType(GFAdsType adsType) {
    	this.adsType = adsType;
    }
    public GFAdsType getAdsType() {
    	return this.adsType;
    }
    public void log(String msg) {
    }
    
    /**
     * Does nothing once a list has arrived. Otherwise it clears the old list and either fetches at
     * once, resending failed installs, or registers a UUID first, and the fetch runs after that
     * registration.
     */
    public void initAds() {
    	if (isAdsTaskFinished()) {
			// 取得済みの場合は何もしない
		} else {
			if (adsList  != null) {
				adsList.clear();
				adsList = null;
			}
			
			if (isUuid()) {
				requestAdsListJson();
				log("UUID_INITIALIZED");
				this.reSendCpi();
			} else {
				requestRegistUuidTask();
			}
		}
    }
    
	/**
	 * Like initAds but always refetches, even when a list has already arrived.
	 */
	public void updateAds() {
		if (adsList  != null) {
			adsList.clear();
			adsList = null;
		}
		
		if (isUuid()) {
			requestAdsListJson();
			log("UUID_INITIALIZED");
			this.reSendCpi();
		} else {
			requestRegistUuidTask();
		}
	}

	/**
	 * Returns null until the current fetch has finished successfully.
	 */
	public List<AdsDto> getAdsList() {
		if (isAdsTaskFinished()) {
			return this.adsList;
		} else {
			return null;
		}
	}
	
	public String makeDetailUrl( String siteId,String adId )
	{
		// Uses the controller's current UUID but the site id given as an argument.
		String url = REQUEST_AD_DETAIL_URL + "/?uuid=" + mUuid + "&site_id=" + siteId + "&ad_id=" + adId;		
		return url;
	}

	private void getAppIconImage() {
		// The task is handed this controller so that it can work with its ad data.
		GameFeatAsyncRequestAdsIconTask requestAdsTask = new GameFeatAsyncRequestAdsIconTask(mContext, this);
		requestAdsTask.execute();
	}
	
	private void requestRegistUuidTask() {
		this.registUuid(new GameFeatAppControllerListener() {
			@Override
			public void onSuccess() {
				// The list is fetched only after the server has assigned and stored a UUID.
				requestAdsListJson();
			}

			@Override
			public void onError() {
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onStart() {
			}
		});
	}
	
	private void requestAdsListJson() {
		// Cleared first, so getAdsList returns null while this request runs.
		this.isAdsTaskFinished = false;

		// A request still running is cancelled and its partial list discarded, so only one fetch
		// is ever in flight.
		if (this.clientAdsListTask != null) {
			this.clientAdsListTask.cancel(true);
			this.clientAdsListTask = null;
			
			if (this.adsList != null) {
				this.adsList.clear();
				this.adsList = null;
			}
		}
		// 広告リスト取得タスク開始
		mUuid = getUuid();
		this.loadSiteId();
		mSiteId = this.getSiteId();
		this.clientAdsListTask = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				try {
					// The body is a plain JSON array of ads; a single bad item aborts the whole
					// parse, leaving the finished flag false.
					JSONArray jsonArray = new JSONArray(response);

					adsList = new ArrayList<AdsDto>(jsonArray.length());

					for (int i = 0; i < jsonArray.length(); i++) {
						AdsDto dto = new AdsDto();
						JSONObject jo = jsonArray.getJSONObject(i);

						dto.setAdId(jo.getString("ad_id"));
						dto.setAppId(jo.getString("app_id"));
						dto.setAppIconUrl(jo.getString("app_icon_url"));
						dto.setDescription(jo.getString("description"));
						dto.setDetailUrl(makeDetailUrl(mSiteId , dto.getAdId()));
						dto.setDlType(jo.getString("dl_type"));
						String entry = jo.getString("has_entry");
						// has_entry is compared as the string "1" here, whereas getCustomAds reads
						// it as an int.
						dto.setHasEntry("1".equals(entry));
						dto.setScheme(jo.getString("scheme"));
						dto.setTitle(jo.getString("title"));
						dto.setUrl(jo.getString("url"));
						adsList.add(dto);
					}

					// Set only after every item parsed, and before the icon image task starts.
					isAdsTaskFinished = true;
					reciveAdsListCal = Calendar.getInstance();
					getAppIconImage();

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			public void onStart() {}
			public void onFinish() {
				// Clearing the task makes isAdsTaskStarted false again and lets the next call skip
				// cancellation.
				clientAdsListTask = null;
			}
			public void onError() {
				// An error leaves isAdsTaskFinished false, so a later initAds will try again.
				isAdsTaskFinished = false;
			}
		});
		String gfButtonId = this.getGFButtonId();
		this.clientAdsListTask.get(REQUEST_ADS_LIST_JSON_URL+ "?uuid=" + mUuid + "&site_id=" + mSiteId + "&type=json&site_ver=" + mSiteVer + "&btn_id=" + gfButtonId);
	}

	

	
	public boolean isAdsTaskFinished() {
		return this.isAdsTaskFinished;
	}

	public boolean isAdsTaskStarted() {
		return (this.clientAdsListTask != null);
	}

	public Calendar getReciveAdsListCal() {
		return reciveAdsListCal;
	}

	
	public Calendar getRecireciveAdsIconCal() {
		return recireciveAdsIconCal;
	}

	public void setRecireciveAdsIconCal(Calendar recireciveAdsIconCal) {
		this.recireciveAdsIconCal = recireciveAdsIconCal;
	}

	/**
	 * アイコン広告リスト取得
	 * @return iconArray
	 */
	
	public JSONArray getIconArray() {
		JSONArray jsonArray = new JSONArray();
		try {
			SharedPreferences sp = getSelfPreference();
			// Returns an empty array when nothing is cached.
			jsonArray = new JSONArray(sp.getString(JSON_ICONS, ""));
		} catch (JSONException e) {}
		return jsonArray;
	}

	public String getGFButtonUrl() {
		String gfButtonUrl = getSelfPreference().getString(JSON_GF_BUTTON_URL, "");
		return gfButtonUrl;
	}

	public String getGFButtonId() {
		String gfButtonId = getSelfPreference().getString(JSON_GF_BUTTON_ID, "");
		return gfButtonId;
	}
	
	/**
	 * Reads the Icon array nested in the cached popups object; any parse failure returns an empty
	 * array.
	 */
	public JSONArray getPopupIconArray() {
		JSONObject jsonObject = new JSONObject();
		JSONArray jsonArray = new JSONArray();
		try {
			SharedPreferences sp = getSelfPreference();
			jsonObject = new JSONObject(sp.getString(JSON_POPUPS, ""));
			jsonArray = new JSONArray(jsonObject.getString("Icon"));
		} catch (JSONException e) {}
		return jsonArray;
	}	
	
	public void setIconArray(JSONArray tIconArray) {
		// Stamps the time before storing, so the timestamp always matches the latest array.
		this.setRecireciveAdsIconCal(Calendar.getInstance());
	
		this.iconArray = tIconArray;
	}
	
	public void setIconView(GameFeatIconView iconView) {
		// Holds at most 20 views; further ones are dropped without notice.
		if(mIconList.size() < 20) mIconList.add(iconView);
	}

	public void resetIconList() {
		// Forgets every registered view, so drawIcon and the visibility toggles stop reaching them
		// and no count is sent.
		mIconList = null;
		mIconList = new ArrayList<GameFeatIconView>();
	}
	
	
	
	/*
	 * アイコン広告 start
	 */
	private JSONArray iconArray = null;
	private Handler mHandler;
	private Timer mTimer;
	private TimerTask mTask;
	/**
	 * Seconds between icon rotations; setRefreshInterval enforces a minimum of 10.
	 */
	private int mRefreshInterval = 30;	// 設定した秒数が尽きると広告まわす

	private int mTextColor = Color.WHITE;
	/**
	 * False until startIconUpdate first runs, so the first drawIcon refresh sends popup impression
	 * counts and later ones send icon counts.
	 */
	private Boolean adTypeIsIcon = false;
	/**
	 * Set by configure; decides whether startIconAd draws at once or waits for the timer.
	 */
	private Boolean initLoad = false;

	public void setRefreshInterval(int sec) {
		// For example 5 becomes 10, while 45 stays 45.
		mRefreshInterval = (sec < 10) ? 10 : sec;
	}

	public void setIconTextColor(int color) {
		mTextColor = color;
	}
	public int getIconTextColor() {
		return mTextColor;
	}

	/**
	 * Clears every view, gives the i-th ad to the i-th view (views beyond the ad count stay
	 * empty), then refreshes the cache and schedules the next rotation if auto-refresh is on, even
	 * after an error. The cycle runs drawIcon, requestAdsAll, startIconUpdate, then back to
	 * drawIcon after the interval.
	 */
	public void drawIcon(JSONArray ads) {
		// ハンドラを用意
		Handler handler = new Handler();

		int i = 0;
		for(final GameFeatIconView iconView : mIconList) {
			iconView.unsetView();

			if(i < ads.length()) {
				try {
					final String iconUrl = ads.getJSONObject(i).getString("app_icon_url");
					final String redirectUrl = ads.getJSONObject(i).getString("redirect_url");
					final String appName = ads.getJSONObject(i).getString("app_name");
					final String linkType = ads.getJSONObject(i).getString("link_type");
					final String packagename = ads.getJSONObject(i).getString("package_name");
					final String adid = ads.getJSONObject(i).getString("ad_id");
					// Posting defers each load until after the loop, on the handler's thread.
					handler.post( new Runnable() {					
						public void run() {
							iconView.loadIconView(iconUrl, redirectUrl, linkType, appName, packagename, adid);
						}
					});
				} catch (Exception e) {}
			}
			i++;
		}
		
		this.requestAdsAll(adTypeIsIcon ? "Icons" : "Popups", new GameFeatAppControllerListener() {
			@Override
			public void onSuccess() {
				if(!mIconRefresh) {
					return;
				}
				startIconUpdate();
			}
			@Override
			public void onStart() {
			}
			@Override
			public void onFinish() {
			}
			@Override
			public void onError() {
				if(!mIconRefresh) {
					return;
				}
				startIconUpdate();
			}
		});
		
	}
	
	
	/**
	 * Sends an empty tag.
	 */
	public void drawGFButton(GameFeatWallButtonView view) {
		drawGFButton(view, "");
	}
	
	/**
	 * Requests the button data, saves its id and URL into the view and preferences, then downloads
	 * the image from that URL and sets it on the view; failures are ignored at every step.
	 */
	public void drawGFButton(final GameFeatWallButtonView view, String tag) {
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {
				saveGFButton(view, response);
				getBanner(new GameFeatAsyncRequestImageListener() {
					@Override
					public void onSuccess(Bitmap bmp) {
					ImageView imageView = view.getImageView();
					imageView.setImageBitmap(bmp);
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
				}, view.getBtnURL());
			}
			public void onStart() {
			}
			public void onFinish() {
			}
			public void onError() {
			}
		});
		client.get(REQUEST_WALL_BTN + "?uuid=" + mUuid + "&site_id=" + mSiteId + "&tag=" + tag,
				getUserAgent());	
	}

	private void setGFButton(GameFeatWallButtonView view) {
		wallButtonView = view;
	}

	public GameFeatWallButtonView getGFButton() {
		return wallButtonView;
	}
	
	/**
	 * Schedules a single run rather than a repeating one; each run draws, and drawIcon's refresh
	 * callback schedules the next. The handler is created on the thread of the first call, and the
	 * timer thread posts to it.
	 */
	protected void startIconUpdate() {
		
		if(mHandler == null) mHandler = new Handler();

		// Cancelling first ensures at most one rotation is ever pending.
		stopIconUpdate();

		adTypeIsIcon = true;
		// Passing false gives a non-daemon timer thread; a new timer is made for each schedule
		// because a cancelled Timer cannot take new tasks.
		mTimer = new Timer(false);

		// 実行するタスクを作成する。
		mTask = new TimerTask() {
			@Override
			public void run() {
				mHandler.post( new Runnable() {						
					@Override
					public void run() {
						drawIcon(getIconArray());
					}
				});
			}
		};
		// 設定した秒数後にタスクを一度実行する。
		mTimer.schedule(mTask, mRefreshInterval * 1000);

	}
	protected void stopIconUpdate() {
		if (mTask != null ) {
			// Both the task and its timer are cancelled, and the purge removes the cancelled task
			// from the queue.
			mTask.cancel();
			mTimer.cancel();
			mTimer.purge();
			mTask = null;
		}
	}

	/**
	 * Before configure has run, the icons are drawn from the cache at once; afterwards the timer
	 * is started and configure's own fetch handles the first draw. An impression report is sent
	 * either way.
	 */
	public void startIconAd() {
		mIconRefresh = true;
		if( !initLoad ) {
			drawIcon( getIconArray() );
		} else {
			startIconUpdate();
		}
		reportIconMediaImp();
	}
		
	public void stopIconAd() {
		// Stopping the timer before clearing the flag means an in-flight refresh callback finds
		// mIconRefresh false and does not reschedule.
		stopIconUpdate();
		mIconRefresh = false;
	}
	
	/**
	 * アイコン広告インプ数レポートを送信
	 */
	private void reportIconMediaImp() {
		// Sends only the site id and user agent; the response is ignored.
		this.loadSiteId();
		mSiteId = this.getSiteId();
		
		GameFeatAsyncRequest client = new GameFeatAsyncRequest(new GameFeatAsyncRequestListener() {
			public void onSuccess(String response) {}
			public void onStart() {}
			public void onFinish() {}
			public void onError() {}
    	});
		
		client.get(SEND_IMP_ICOM_MEDIA_URL + "?site_id=" + mSiteId, getUserAgent());
		
	}

	public void getBanner(GameFeatAsyncRequestImageListener listener, String url) {
      	GameFeatAsyncRequestImage client = new GameFeatAsyncRequestImage(listener);
      	// Fetches the image from whatever URL is given, such as the wall button's banner URL.
      	client.get(url);
	}
	
	public void setAutoRefresh(Boolean flag) {
		mIconRefresh = flag;
	}
	
	/*
	 * アイコン広告 end
	 */


	/*
	 * ALL広告 start
	 */
	/*
	  広告URLからアプリ起動とCPI登録をおこなう。
	 */

	
	public void onAdClick(String url) {
		// Order matters: "market" anywhere in the URL wins first, then "gfbrowser" (a browser link
		// with an empty url parameter does nothing), then any URL without the scheme prefix opens
		// in the child activity, and the remaining prefixed links record an install and open the
		// store.
		if ( url.indexOf("market") >= 0 ) {
			GameFeatAd adinfo = this.addCpiFromMarketUrl(url);
	        startBrowser(mContext, adinfo, url);
		} else
		// googlePlay非対応端末かの判断
		if( url.indexOf("gfbrowser") >= 0 ) {
			String dlUrl = this.getOtherDlUrl(url);
			if(dlUrl.length()>0) {
				GameFeatAd adinfo = this.addCpiFromMarketUrl(url);
				startBrowser(mContext, adinfo, dlUrl);
			}
		} else if(this.isNormalUrl(url)) {
			Intent i = new Intent(mContext, GameFeatAppChildActivity.class);
			i.putExtra("url", url);
			mContext.startActivity(i);
		} else {
			GameFeatAd adinfo = this.addCpiFromUrl(url);
			this.startMarket(mContext, adinfo);
		}
	}
	
	public void onAdStoreClick(HashMap<String, String> map) {
		// Uses the "url" key built by getCustomAds.
		String url = map.get("url");
		this.onAdClick(url);		
	}

	public void onAdReviewClick(HashMap<String, String> map) {
		// Uses the "urlReview" key that getCustomAds fills with makeDetailUrl.
		String url = map.get("urlReview");
		this.onAdClick(url);		
	}
	
	public void invisibleIconAd() {
		// Touches only views still registered in mIconList.
		for(final GameFeatIconView iconView : mIconList) {
			iconView.setVisibility( View.GONE );
		}
	}
	public void visibleIconAd() {
		for(final GameFeatIconView iconView : mIconList) {
			iconView.setVisibility( View.VISIBLE );
		}
	}
	
	/*
	 * ALL広告 end
	 */

}
