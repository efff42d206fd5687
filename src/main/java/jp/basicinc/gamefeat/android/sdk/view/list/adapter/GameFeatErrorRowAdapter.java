/*
 * Adapter that fills a list with a single error row: an error icon, a fixed message about a failed
 * internet connection, and a horizontal pair of back and update image buttons. The two click
 * listeners given to the constructor are attached to those buttons each time the row is built.
 * getView only creates or reuses the outer LinearLayout, and populateView rebuilds all of its
 * children on every call.
 */
package jp.basicinc.gamefeat.android.sdk.view.list.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jp.basicinc.gamefeat.android.sdk.util.GameFeatImageUtil;

public class GameFeatErrorRowAdapter extends BaseAdapter {

    private OnClickListener updateListener;
    private OnClickListener backListener;
    private Context context;

    /**
     * listener becomes the update button's handler and backListener the back button's; either may
     * be null, in which case that button is still shown but does nothing on click.
     */
    public GameFeatErrorRowAdapter(Context context, OnClickListener listener, OnClickListener backListener) {
        this.context = context;
        this.updateListener = listener;
        this.backListener = backListener;
    }

    @Override
    public int getCount() {
        // Always exactly one row, whatever the data; getItem and getItemId just echo the position.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        /*
        ListViewにViewをセットする部分
        */
        if (convertView == null) {
            // A new row container is made only when the list has none to recycle; descendant focus
            // is blocked so the inner buttons do not take focus away from the row.
            convertView = new LinearLayout(context);
            ((LinearLayout) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        return populateView(position, (LinearLayout) convertView, parent);
    }

    /**
     * 各Viewに詳細な属性を指定しリストに出す描画用の
     */
    protected View populateView(int position, LinearLayout convertView, ViewGroup parent) {
        // A recycled row still holds its previous children, so they are cleared before rebuilding.
        convertView.removeAllViews();

        // The row is given the full height of the list so the error content fills the visible
        // area; before the list has been laid out this height is 0.
        int height = parent.getHeight();

        LinearLayout btn_layout = new LinearLayout(context);
        btn_layout.setOrientation(LinearLayout.VERTICAL);
        btn_layout.setGravity(Gravity.CENTER);

        ImageView imageView = new ImageView(context);
        Bitmap img = GameFeatImageUtil.getAssetsImage(context, "gamefeat_icon_error.png");
        imageView.setImageBitmap(img);
        imageView.setMaxHeight(_HEIGHT);
        imageView.setMaxWidth(_WIDTH);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setAdjustViewBounds(true);
        imageView.setPadding(0, 60, 0, 30);
        // The view's box is twice the 150 px cap, 300 x 300 pixels, and the bitmap is scaled to
        // fit centered inside it.
        btn_layout.addView(imageView, new LinearLayout.LayoutParams(_WIDTH*2, _HEIGHT*2));

        TextView tv = new TextView(context);
        tv.setText(CONNECTION_WAIT);
        tv.setTextSize(13);
        tv.setGravity(Gravity.CENTER);
        tv.setPadding(0, 0, 0, 20);
        btn_layout.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        LinearLayout btn_layout2 = new LinearLayout(context);
        btn_layout2.setOrientation(LinearLayout.HORIZONTAL);
        btn_layout2.setGravity(Gravity.CENTER);

        ImageButton backBtn = new ImageButton(context);
        Bitmap btnBack = GameFeatImageUtil.getAssetsImage(context, "gamefeat_btn_back.png");
        backBtn.setImageBitmap(btnBack);
        backBtn.setBackgroundColor(Color.TRANSPARENT);
        if (backListener != null) {
            backBtn.setOnClickListener(backListener);
        }
        backBtn.setPadding(0, 10, 20, 40);
        btn_layout2.addView(backBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ImageButton updateBtn = new ImageButton(context);
        Bitmap btnUpdate = GameFeatImageUtil.getAssetsImage(context, "gamefeat_btn_update.png");
        updateBtn.setImageBitmap(btnUpdate);
        updateBtn.setBackgroundColor(Color.TRANSPARENT);
        if (updateListener != null) {
            updateBtn.setOnClickListener(updateListener);
        }
        updateBtn.setPadding(0, 10, 0, 40);
        btn_layout2.addView(updateBtn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        btn_layout.addView(btn_layout2);

        convertView.addView(btn_layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, height));
        return convertView;
    }

    private static final String CONNECTION_WAIT = "インターネットに接続できません。\n通信状況を確認してください。";
    private static final int _WIDTH = 150;
    private static final int _HEIGHT = 150;
}
