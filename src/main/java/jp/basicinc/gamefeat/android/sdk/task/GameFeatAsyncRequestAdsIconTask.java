/*
 * Downloads each ad's icon from its URL on a background thread and stores the decoded Drawable
 * back on the same AdsDto through setAppIcon. A caller can poll isFinished for completion, and it
 * turns true only once onPostExecute has run on the UI thread, after every ad has been processed.
 */
package jp.basicinc.gamefeat.android.sdk.task;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;

public class GameFeatAsyncRequestAdsIconTask extends AsyncTask<Void, Void, Void> {
	
	private Context context;
	private GameFeatAppController appController;
	private Boolean isFinished = false;
	
	public GameFeatAsyncRequestAdsIconTask(Context context ,GameFeatAppController appController){
		this.context = context;
		this.appController = appController;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// Uses the list the controller returns when the task runs and updates those AdsDto objects
		// directly.
		getAdsIconImage(appController.getAdsList());
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		isFinished = true;
	}
	
	
	/**
	 * @method private void getAdsIconImage(final List<AdsDto> adsList)
	 * @description リクエストから取得するロゴアイコンのURLから生成されたDrawableを保持する
	 */
	private void getAdsIconImage(final List<AdsDto> adsList){
		try{		
			for( AdsDto ads : adsList ){
				InputStream is = null;
				Drawable cacheImage = null;
				// Failures are handled per ad: a bad URL, unreachable host or undecodable image
				// leaves that ad's icon null and the loop moves on.
				try {
					URL mURL_Img = new URL(ads.getAppIconUrl());
					is = (InputStream) mURL_Img.getContent();
					cacheImage = Drawable.createFromStream(is, "");
				} catch (final Exception e) {
					e.printStackTrace();
				}finally{
					// The stream is closed whether decoding succeeded or not; an error on close is
					// ignored.
					if (is != null) {
						try {
							is.close();
						} catch (final IOException e) {}
					}
				}
				// Called even after a failure, so any icon already set on this AdsDto is replaced
				// by null.
				ads.setAppIcon(cacheImage);
			}
		}catch(final Exception e){
			// Reached only for errors outside the per-ad block, such as a null list, which leaves
			// every icon unchanged.
			e.printStackTrace();
		}
	}
	
	
	/**
	 * アイコン取得処理が終了したかを返却するメソッド
	 * @return true:完了 false:処理中
	 */
	public Boolean isFinished(){
		return this.isFinished;
	}

}
