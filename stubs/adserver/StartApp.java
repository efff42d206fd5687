/*
 * The README's start command: runs the app's launcher, MainActivity, under Robolectric against
 * the ad-server stand-in, waits until the ads have come, saves the screen as
 * target/start-screen.png (and the exit popup as target/start-exit-popup.png), and prints what
 * the screen shows and the requests that the stand-in received. Its name keeps `mvn test` from
 * running it.
 */
package adserver;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import jp.basicinc.gamefeat.android.sdk.SdkTestBase;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatBannerView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatIconView;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatWallButtonView;
import jp.basicinc.motelife.taiwan.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SdkTestBase {

	@Test
	public void start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewGroup layout = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
		GameFeatWallButtonView wallButton = (GameFeatWallButtonView) layout.getChildAt(0);
		ViewGroup icons = (ViewGroup) layout.getChildAt(1);
		GameFeatBannerView banner = (GameFeatBannerView) layout.getChildAt(2);
		idleUntil(() -> server.last("img/wall_button.png") != null && server.last("requestBanner") != null
				&& name(icons, 3).length() > 0 && wallButton.getImageView().getDrawable() != null);
		Thread.sleep(500);
		idleUntil(() -> true);

		System.out.println("== requests the stand-in received ==");
		for (AdServer.Request r : server.requests()) System.out.println(r);
		System.out.println("== the screen ==");
		System.out.println("wall button: id " + wallButton.getBtnId() + ", image " + size(wallButton.getImageView()));
		for (int i = 0; i < icons.getChildCount(); i++) {
			System.out.println("icon " + (i + 1) + ": " + name(icons, i) + ", image "
					+ size((ImageView) ((GameFeatIconView) icons.getChildAt(i)).getChildAt(0)));
		}
		System.out.println("banner: image " + size(banner));
		save(main.getWindow().getDecorView(), "target/start-screen.png");

		main.onBackPressed();
		idleUntil(() -> ShadowDialog.getLatestDialog() != null);
		System.out.println("Back shows: " + ShadowDialog.getLatestDialog().getClass().getSimpleName()
				+ ", showing " + ShadowDialog.getLatestDialog().isShowing());
		save(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "target/start-exit-popup.png");
	}

	private static String name(ViewGroup icons, int i) {
		return ((TextView) ((GameFeatIconView) icons.getChildAt(i)).getChildAt(1)).getText().toString();
	}

	private static String size(ImageView view) {
		if (!(view.getDrawable() instanceof BitmapDrawable)) return "none";
		Bitmap bmp = ((BitmapDrawable) view.getDrawable()).getBitmap();
		return bmp == null ? "none" : bmp.getWidth() + "x" + bmp.getHeight();
	}

	private static void save(View view, String path) throws Exception {
		Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream(path)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("saved " + path);
	}
}
