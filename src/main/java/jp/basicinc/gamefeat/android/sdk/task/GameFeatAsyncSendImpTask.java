/*
 * Reports impressions for a batch of ads with one fire-and-forget GET whose path lists the ad IDs
 * separated by commas. The request uses the same ten-second timeouts as GameFeatRequest. Its
 * outcome is ignored, and the client is shut down afterwards.
 */
package jp.basicinc.gamefeat.android.sdk.task;

import android.os.AsyncTask;

import java.util.List;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.controller.GameFeatRequest;
import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class GameFeatAsyncSendImpTask extends AsyncTask<List<AdsDto>, Void, Void> {
	
	private static int TIME_OUT = 10 * 1000;
	private static String URL = GameFeatAppController.API_DOMAIN + "api/v1/countUpAds/";
	
	private static String mUserAgent;
	
	@Override
	protected Void doInBackground(List<AdsDto>... params) {
		
		List<AdsDto> adsList = params[0];
		// A null or empty list sends nothing, which also guarantees the loop below appends at
		// least one comma.
		if (adsList == null || adsList.size() == 0) return null;
		
		StringBuilder url = new StringBuilder(URL);
		for (AdsDto ads : adsList) {
			url.append(ads.getAdId());
			url.append(",");
		}
		// Removes only the trailing separator: IDs 5, 8 and 13 give ".../countUpAds/5,8,13".
		url.deleteCharAt(url.lastIndexOf(","));
		
		HttpClient client = new DefaultHttpClient();
		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams,TIME_OUT);
		HttpConnectionParams.setSoTimeout(httpParams,TIME_OUT);
		httpParams.setParameter(GameFeatRequest.USER_AGENT,mUserAgent);
        HttpUriRequest method = new HttpGet(url.toString());
		
		// Any failure, including a timeout, is only printed, so a lost impression is neither
		// retried nor reported to the caller.
		try {
			// the response is not evaluated
			client.execute(method);
        } catch(Exception e) {
            e.printStackTrace();
        }
		client.getConnectionManager().shutdown();
		return null;
	}

}
