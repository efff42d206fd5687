/*
 * Performs blocking HTTP GET and form-encoded POST calls with Apache HttpClient and reports each
 * outcome as a string map instead of throwing. Both methods build a fresh client with ten-second
 * connect and read timeouts and the user agent last stored by setUserAgent. Each reads a 200
 * response body into one string, maps failures to the numeric codes declared below, and shuts the
 * client down before returning. Every returned map holds exactly two entries, under STATUS_CODE
 * and RESULT.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class GameFeatRequest {


	/**
	 * Keys used in every returned map; the status value is one of the codes below as decimal text,
	 * such as "1" or "-2".
	 */
	public static String STATUS_CODE = "status_code";
	public static String RESULT = "result";

	/**
	 * Success means only HTTP 200; any other status, including other 2xx codes, gives
	 * ERROR_UNKNOWN_CODE, as do exceptions that are neither timeouts nor I/O errors.
	 */
	public static int SUCCESS_CODE = 1;
	public static int ERROR_UNKNOWN_CODE = -1;
	public static int ERROR_TIMEOUT_CODE = -2;
	public static int ERROR_IO = -3;

	/**
	 * Milliseconds, applied to both connection setup and socket reads on each new client.
	 */
	private static int TIME_OUT = 10 * 1000;
	private static String mUserAgent;
	/**
	 * HttpClient parameter name from which the User-Agent header value is read.
	 */
	public static String USER_AGENT = "http.useragent";
	
	/**
	 * Stored statically and read when each request builds its client, so it affects only requests
	 * started after this call; until then mUserAgent is null.
	 */
	public static void setUserAgent(String userAgent) {
		mUserAgent = userAgent;
	}
	
	/**
	 * @method public static HashMap<String, String> getData(final String url)
	 * @description GETでデータを取得する
	 * @param url
	 */
	public static HashMap<String, String> getData(final String url) {
		// A new client per call, shut down before returning, so no connections are reused between
		// requests.
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params,TIME_OUT);
        HttpConnectionParams.setSoTimeout(params,TIME_OUT);
        params.setParameter(USER_AGENT,mUserAgent);
		
		HttpResponse response;
		String strResult = "";
		
		final HashMap<String,String> result = new HashMap<String, String>();
		
		// Catch order matters: SocketTimeoutException is an IOException subclass, so its handler
		// must stay ahead of the IOException one to yield ERROR_TIMEOUT_CODE.
		try {
			HttpGet objGet = new HttpGet(url);
			
			response = client.execute(objGet);
			switch (response.getStatusLine().getStatusCode()) {
			case 200:
				// Set before the body is read; if reading then fails, a catch block overwrites
				// this entry with an error code and RESULT stays empty.
				result.put(STATUS_CODE, SUCCESS_CODE+"");
				
				InputStream stream = response.getEntity().getContent();
				InputStreamReader reader = new InputStreamReader(stream);
				BufferedReader buf = new BufferedReader(reader);
				StringBuilder obj = new StringBuilder();
				
				// readLine strips line terminators, so a body of "a\nb" comes back as "ab".
				while (true) {
					String readStr = buf.readLine();
					if (readStr == null) {
						break;
					} else {
						obj.append(readStr);
					}
				}
				strResult = obj.toString();
				stream.close();
				break;
			// For non-200 replies the body is not read and RESULT is the empty string.
			default:
				result.put(STATUS_CODE, ERROR_UNKNOWN_CODE+"");
			}
		}catch(SocketTimeoutException e) {
			e.printStackTrace();
			result.put(STATUS_CODE, ERROR_TIMEOUT_CODE+"");
		} catch (IOException e) {
			e.printStackTrace();
			result.put(STATUS_CODE, ERROR_IO+"");
		} catch (Exception e) {
			e.printStackTrace();
			result.put(STATUS_CODE, ERROR_UNKNOWN_CODE+"");
		}
		// 接続とレスポンスを解放
		client.getConnectionManager().shutdown();
		// Runs on every path; RESULT holds the body only when a 200 response was read to the end,
		// otherwise the empty string.
		result.put(RESULT, strResult);
		
		return result;
	}

	/**
	 * @method public static HashMap<String, String> postData(final String url, final String strJson)
	 * @description POSTでデータを取得する
	 * @param url
	 * @param strJson
	 */
	public static HashMap<String, String> postData(final String url, final String strJson) {
		HttpClient client = new DefaultHttpClient();
		HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params,TIME_OUT);
        HttpConnectionParams.setSoTimeout(params,TIME_OUT);
        params.setParameter(USER_AGENT,mUserAgent);
		
		HttpResponse response;
		String strResult = "";
		final HashMap<String,String> result = new HashMap<String, String>();
		
		try {
			HttpPost objPost = new HttpPost(url);
			List<NameValuePair> objValuePairs = new ArrayList<NameValuePair>(1);
			
			JSONObject json;
			try {
				// Malformed or null strJson falls back to an empty object, so the POST is still
				// sent, with an empty form body.
				json = new JSONObject(strJson);
			} catch (Exception e) {
				json = new JSONObject();
			}
			
			// Each top-level key becomes one form field holding the value's text, so
			// {"ids":[1,2],"n":3} posts ids=[1,2] and n=3, with the brackets URL-encoded.
			Iterator<String> i = json.keys();
			
			while(i.hasNext()) {
				String key = i.next();
				Object value = json.get(key);
				if (value instanceof JSONArray) {
					objValuePairs.add(new BasicNameValuePair(key, ((JSONArray) value).toString()));
				} else {
					objValuePairs.add(new BasicNameValuePair(key, value.toString()));
				}
				
			}
			objPost.setEntity(new UrlEncodedFormEntity(objValuePairs));
			
			response = client.execute(objPost);
			// Response handling matches getData: only a 200 has its body read, with the lines
			// joined without line breaks.
			switch (response.getStatusLine().getStatusCode()) {
				case 200:
					result.put(STATUS_CODE, SUCCESS_CODE+"");
					InputStream stream = response.getEntity().getContent();
					InputStreamReader reader = new InputStreamReader(stream);
					BufferedReader buf = new BufferedReader(reader);
					StringBuilder obj = new StringBuilder();
					
					while (true) {
						String readStr = buf.readLine();
						if (readStr == null) {
							break;
						} else {
							obj.append(readStr);
						}
					}
					strResult = obj.toString();
					stream.close();
					break;
				default:
					result.put(STATUS_CODE, ERROR_UNKNOWN_CODE+"");
			}
		}catch(SocketTimeoutException e) {
			e.printStackTrace();
			result.put(STATUS_CODE, ERROR_TIMEOUT_CODE+"");
		} catch (IOException e) {
			e.printStackTrace();
			result.put(STATUS_CODE, ERROR_IO+"");
		} catch (Exception e) {
			e.printStackTrace();
			result.put(STATUS_CODE, ERROR_UNKNOWN_CODE+"");
		}
		// 接続とレスポンスを解放
		client.getConnectionManager().shutdown();
		result.put(RESULT, strResult);
		return result;
	}
}
