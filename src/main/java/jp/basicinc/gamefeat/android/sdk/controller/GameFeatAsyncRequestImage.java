/*
 * Downloads one image over HTTP GET on a background thread and reports the outcome to a
 * GameFeatAsyncRequestImageListener on the UI thread. get starts the task and onStart fires first.
 * doInBackground then fetches and decodes the body. onPostExecute turns a null Bitmap into onError
 * and any other result into onSuccess, and calls onFinish after either one.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * 画像ダウンロードの非同期クラスです.<br/>
 * 
 */
public class GameFeatAsyncRequestImage extends AsyncTask<String, Integer, Bitmap> {

	/** GameFeat画像リクエストリスナー */
	private GameFeatAsyncRequestImageListener mListener;

	/** タイムアウト(ミリ秒) */
	private static int TIME_OUT = 10 * 1000;

	/**
	 * コンストラクタ.<br/>
	 * 実行時にイベント発行するリスナーを登録します.<br/>
	 * 
	 * @param listener GameFeat画像リクエストリスナー
	 */
	public GameFeatAsyncRequestImage(GameFeatAsyncRequestImageListener listener) {
		super();
		mListener = listener;
	}

	/**
	 * GETで画像を取得します.<br/>
	 * 
	 * @param strUrl URL
	 */
	public void get(String strUrl) {
		// AsyncTask allows execute only once per instance, so each download needs a new object.
		execute(strUrl);
	}

	@Override
	protected void onPreExecute() {
		mListener.onStart();
	}

	/**
	 * バックグラウンドで画像を取得します.<br/>
	 * 200以外の応答、通信失敗、画像でない応答はnullを返します.<br/>
	 */
	@Override
	protected Bitmap doInBackground(String... value) {
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params, TIME_OUT);
		HttpConnectionParams.setSoTimeout(params, TIME_OUT);
		try {
			HttpResponse response = client.execute(new HttpGet(value[0]));
			// Any status other than 200, including other 2xx codes, yields null and so ends in
			// onError.
			if (response.getStatusLine().getStatusCode() != 200) {
				return null;
			}
			InputStream stream = response.getEntity().getContent();
			// decodeStream returns null for a body that is not a decodable image, which also ends
			// in onError.
			Bitmap bmp = BitmapFactory.decodeStream(stream);
			stream.close();
			return bmp;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			// 接続とレスポンスを解放
			client.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		if (result == null) {
			mListener.onError();
		} else {
			mListener.onSuccess(result);
		}
		mListener.onFinish();
	}
}
