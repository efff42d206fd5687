/*
 * Adapter that turns each row model into a horizontal row: an optional icon on the left, then a
 * vertical column of styled text lines followed by a right-aligned strip with an optional review
 * button, a spacer and a download button. Both buttons carry their row position as a tag, so the
 * single listener passed for each kind of button can tell which row was clicked. The whole row is
 * rebuilt from the model on each getView call, reusing only the outer container.
 */
package jp.basicinc.gamefeat.android.sdk.view.list.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import jp.basicinc.gamefeat.android.sdk.view.list.row.GameFeatMultiLineListRow;

/**
 * リストのアイコン付き行のAdapterクラス
 */
public class GameFeatMultiLineListRowAdapter extends BaseAdapter {

    private List<GameFeatMultiLineListRow> items;
    private OnClickListener dlBtnListener;
    private OnClickListener reviewBtnListener;
    private Context context;

    /**
     * dlBtnListener is set on every row's download button, and reviewBtnListener on each review
     * button that is shown.
     */
    public GameFeatMultiLineListRowAdapter(Context context, List<GameFeatMultiLineListRow> items, OnClickListener dlBtnListener, OnClickListener reviewBtnListener) {
        this.context = context;
        this.items = items;
        this.dlBtnListener = dlBtnListener;
        this.reviewBtnListener = reviewBtnListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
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
            // New container only when nothing is recycled; blocking descendant focus keeps the
            // inner buttons from taking focus away from the list row.
            convertView = new LinearLayout(context);
            ((LinearLayout) convertView).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        }
        return populateView(position, (LinearLayout) convertView, parent);
    }

    /**
     * 各Viewに詳細な属性を指定しリストに出す描画用の
     */
    protected View populateView(int position, LinearLayout convertView, ViewGroup parent) {

        // Screen density, used below to convert the button sizes to pixels.
        final float scale = context.getResources().getDisplayMetrics().density;

        // Clears the children of a recycled row before building the new one.
        convertView.removeAllViews();

        final GameFeatMultiLineListRow item = items.get(position);
        // The icon is added only when the model has an image and its icon flag is set; otherwise
        // the text column starts at the left edge.
        if (item.getPrefixImage() != null && item.isShowIcon()) {

            final ImageView imageView = new ImageView(context);
            imageView.setMaxHeight(_HEIGHT);
            imageView.setMaxWidth(_WIDTH);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.setPadding(10, 10, 10, 10);
            imageView.setImageDrawable(item.getPrefixImage());
            convertView.addView(imageView, new LinearLayout.LayoutParams(_WIDTH, _HEIGHT));
        }

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        for (int i = 0; i < item.getTextsSize(); i++) {
            final TextView textView = new TextView(parent.getContext());
            textView.setText(item.getText(i));
            if (i == 0) {
                textView.setPadding(10, 5, 5, 5);
            } else {
                textView.setPadding(10, 0, 5, 5);
            }
            // Sizes of 1.0 or less keep the TextView default size; addText(str) stores 0, so such
            // lines use the default.
            if (item.getFontSize(i) > 1.0f) {
                textView.setTextSize(item.getFontSize(i));
            }
            textView.setTextColor(item.getColor(i));
            layout.addView(textView, i);
        }

        LinearLayout layout_btn = new LinearLayout(layout.getContext());
        layout_btn.setOrientation(LinearLayout.HORIZONTAL);
        layout_btn.setGravity(Gravity.RIGHT);

        float fsize = 10;
        if (item.getShowReviewButton()) {
            final Button lvbtn = new Button(parent.getContext());
            lvbtn.setBackgroundColor(Color.argb(255, 240, 240, 240));
            lvbtn.setText(REVIEW_BUTTON_TITLE);
            lvbtn.setTextColor(Color.argb(255, 0, 0, 0));
            lvbtn.setTextSize(fsize);
            // The row position is stored as the tag so the shared listener can tell which row's
            // button was clicked.
            lvbtn.setTag(position);
            lvbtn.setOnClickListener(reviewBtnListener);
            // The button is fsize*10 by fsize*2.5 density-independent units: with fsize 10 that is
            // 100 x 25, or 200 x 50 pixels at density 2.0.
            ViewGroup.LayoutParams lp1 = new ViewGroup.LayoutParams((int) (fsize * 10.0 * scale), (int) (fsize * 2.5 * scale));

            layout_btn.addView(lvbtn, lp1);
        }
        TextView spacer = new TextView(parent.getContext());
        // Spacer size is not multiplied by density: 30 x 60 raw pixels for fsize 10, which also
        // makes the button strip at least 60 pixels tall.
        ViewGroup.LayoutParams lpSpacer = new ViewGroup.LayoutParams((int) (fsize * 3), (int) (fsize * 6));
        layout_btn.addView(spacer, lpSpacer);

        Button dlbtn = new Button(parent.getContext());
        dlbtn.setBackgroundColor(Color.argb(255, 61, 174, 193));
        dlbtn.setText(DOWNLOAD_BUTTON_TITLE);
        dlbtn.setTextColor(Color.argb(255, 255, 255, 255));
        dlbtn.setTextSize(fsize);
        dlbtn.setTag(position);
        dlbtn.setHeight(40);
        dlbtn.setOnClickListener(dlBtnListener);
        ViewGroup.LayoutParams lp2 = new ViewGroup.LayoutParams((int) (fsize * 10.0 * scale), (int) (fsize * 2.5 * scale));

        layout_btn.addView(dlbtn, lp2);
        layout_btn.setPadding(0, 10, 30, 10);
        layout.addView(layout_btn, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        convertView.addView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Row background comes from the model, white unless it was changed.
        convertView.setBackgroundColor(item.getBackgroundColor());
        return convertView;
    }

    private final static int _WIDTH = 150;
    private final static int _HEIGHT = 150;

    private static final String REVIEW_BUTTON_TITLE = "レビューを見る";
    private static final String DOWNLOAD_BUTTON_TITLE = "ダウンロードへ";
}
