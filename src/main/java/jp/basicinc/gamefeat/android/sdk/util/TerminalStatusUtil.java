/*
 * Reads two facts about the device through a Context: the app's version name and whether a network
 * connection is active.
 */
package jp.basicinc.gamefeat.android.sdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 端末の状態を取得するユーティリティです.<br/>
 * 
 */
public class TerminalStatusUtil {

	/**
	 * アプリのバージョン名を取得します.<br/>
	 * 
	 * @param context コンテキスト
	 * @return バージョン名（取得できない場合は空文字）
	 */
	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			// Any lookup failure gives an empty string, never null.
			return "";
		}
	}

	/**
	 * ネットワークに接続中かを取得します.<br/>
	 * 
	 * @param context コンテキスト
	 * @return 接続中の場合true
	 */
	public static boolean getConnectStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as disconnected.
		return info != null && info.isConnected();
	}
}
