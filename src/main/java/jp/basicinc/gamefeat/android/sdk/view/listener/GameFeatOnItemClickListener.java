/*
 * Base class for list item click listeners that keep the Context given at construction; subclasses
 * implement onItemClick and read the Context through getContext.
 */
package jp.basicinc.gamefeat.android.sdk.view.listener;

import android.content.Context;
import android.widget.AdapterView;

/**
 * コンテキストを保持するリスト項目クリックリスナーです.<br/>
 * 
 */
public abstract class GameFeatOnItemClickListener implements AdapterView.OnItemClickListener {

	private Context context;

	public GameFeatOnItemClickListener(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
