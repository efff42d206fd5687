package jp.basicinc.gamefeat.android.sdk.controller;

import android.os.AsyncTask;

import java.util.HashMap;

/**
 * 通信ハンドリングの非同期クラスです.<br/>
 * 
 */
public class GameFeatAsyncRequest extends AsyncTask<String, Integer, HashMap<String, String>> {

	/** GameFeatリクエストリスナー */
	private GameFeatAsyncRequestListener mListener;
	
	/** 通信種別.GET */
	private String METHOD_GET = "GET";
	
	/** 通信種別.POST */
	private String METHOD_POST = "POST";
	
	/** UserAgent情報 */
	private static String mUserAgent;
	
	/**
	 * コンストラクタ.<br/>
	 * 実行時にイベント発行するリスナーを登録します.<br/>
	 * 
	 * @param listener GameFeatリクエストリスナー
	 */
	public GameFeatAsyncRequest(GameFeatAsyncRequestListener listener) 
	{
		super();
		mListener = listener;
	}
	
	/**
	 * GETで通信を行います.<br/>
	 * 
	 * URL:リクエストUrl
	 * 
	 * @param strUrl URL
	 */
	public void get(String strUrl) {
		// With no UA given, the static mUserAgent keeps whatever value an earlier get(url, ua)
		// stored.
		execute(METHOD_GET, strUrl);
	}
	
	/**
	 * GETで通信を行います.<br/>
	 * 
	 * URL:リクエストUrl
	 * UA:ユーザーエージェント
	 * 
	 * @param strUrl URL
	 * @param strUa UA
	 */
	public void get(String strUrl, String strUa) {
		// mUserAgent is static, so this UA also applies to later requests from other instances.
		mUserAgent = strUa;
		execute(METHOD_GET, strUrl);
	}
	
	/**
	 * POSTで通信を行います.<br/>
	 * 
	 * URL:リクエストUrl
	 * POST:送信パラメータ
	 * 
	 * @param strUrl URL
	 * @param strPost POST
	 */
	public void post(String strUrl, String strPost) {
		execute(METHOD_POST, strUrl, strPost);
	}
	
	/**
	 * 非同期処理直前のエントリーメソッドです.<br/>
	 * 非同期処理を実行する前に呼び出されます.<br/>
	 */
	@Override
	protected void onPreExecute() {
		// This runs on the main thread before doInBackground, so listeners may touch UI here.
		mListener.onStart();
	}
	
	/**
	 * 非同期処理のエントリーメソッドです.<br/>
	 * バックグラウンドで通信処理を行います.<br/>
	 * 
	 * @param value 通信種別とパラメータ
	 */
	@Override
	protected HashMap<String, String> doInBackground(String... value) {
		
		// UAをセット
		GameFeatRequest.setUserAgent(mUserAgent);
		
		// リクエスト値を取得
		String strMethod = value[0];
		String strUrl = value[1];
		String strParam = "";
		// The third value is the POST body. GET calls pass only two values, so strParam stays "".
		if (value.length >= 3) strParam = value[2];
		HashMap<String, String> map;
		
		// GETの場合、指定URLからGETで取得します
		if (strMethod.indexOf(METHOD_GET) >= 0) {
			map = GameFeatRequest.getData(strUrl);
		// POSTの場合、指定URLにPOSTで送信を行います 
		} else if (strMethod.indexOf(METHOD_POST) >= 0) {
			map = GameFeatRequest.postData(strUrl, strParam);
		// 上記以外はエラーを返します
		} else {
			// An unknown method returns null, which onPostExecute reports as onError.
			return null;
		}

		// ステータスコードが成功コードならば通信成功とします
		int statusCode = Integer.valueOf(map.get(GameFeatRequest.STATUS_CODE));
		if (statusCode != GameFeatRequest.SUCCESS_CODE) {
			map = null;
		}
		
		// レスポンス値を返す
		return map;
	}
	
	/**
	 * 非同期処理終了後のエントリーメソッドです.<br/>
	 * 非同期処理を実行後、メインスレッドで処理を行います.<br/>
	 * 
	 * @param result 結果
	 */
	@Override
	protected void onPostExecute(HashMap<String, String> result) {
		if (result == null) {
			mListener.onError();
		} else {
			// onSuccess receives only the RESULT body. onFinish always runs after either outcome.
			mListener.onSuccess(result.get(GameFeatRequest.RESULT));
		}
		mListener.onFinish();
	}
}
