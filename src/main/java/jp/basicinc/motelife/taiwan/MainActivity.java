/*
 * Sets up the launcher screen. It activates the SDK controller and stacks a wall button, a row of
 * four icon ads and a banner vertically. It ties icon ad rotation and conversion sending to the
 * activity's resume and pause.
 */
package jp.basicinc.motelife.taiwan;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import jp.basicinc.gamefeat.android.sdk.controller.GameFeatAppController;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatBannerView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;

/**
 * ランチャー画面
 * GameFeat SDKを起動し、ウォールボタン・アイコン広告4つ・バナーを表示します。
 */
public class MainActivity extends Activity {
	private GameFeatAppController gfAppController;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gfAppController = new GameFeatAppController();
		gfAppController.activateGF(this, true, true, true);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		GameFeatWallButtonView wallButton = new GameFeatWallButtonView(this);
		gfAppController.drawGFButton(wallButton);
		layout.addView(wallButton);

		LinearLayout icons = new LinearLayout(this);
		// Converts 90 dp to pixels, for example 180 at a density of 2.0.
		int iconHeight = (int) (90 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < 4; i++) {
			GameFeatIconView icon = new GameFeatIconView(this);
			icon.addLoader(gfAppController);
			// A width of 0 with weight 1 gives each of the four icons an equal share of the row's
			// width.
			icons.addView(icon, new LinearLayout.LayoutParams(0, iconHeight, 1));
		}
		layout.addView(icons);

		layout.addView(new GameFeatBannerView(this));
		setContentView(layout);
	}

	@Override
	public void onResume() {
		super.onResume();
		gfAppController.startIconAd();
		// sendCpi runs on every resume, not only at launch.
		gfAppController.sendCpi();
	}

	@Override
	public void onPause() {
		super.onPause();
		gfAppController.stopIconAd();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is not called, so Back shows the exit popup instead of finishing the
		// activity.
		gfAppController.showExitPopupAdDialog(this);
	}
}
