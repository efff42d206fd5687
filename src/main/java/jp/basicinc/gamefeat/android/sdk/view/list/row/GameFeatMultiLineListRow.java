/*
 * Data model for one list row: parallel lists of text, font size and color with one entry per text
 * line, plus an optional leading image, an icon flag, a review-button flag and a background color.
 */
package jp.basicinc.gamefeat.android.sdk.view.list.row;

import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

public class GameFeatMultiLineListRow {

    /**
     * texts, fontSize and colors are filled only together by the addText overloads, so index i in
     * each list describes the same line.
     */
    List<String> texts = new ArrayList<String>();
    List<Float> fontSize = new ArrayList<Float>();
    List<Integer> colors = new ArrayList<Integer>();
    boolean isShowReviewBtn = false;
    private Drawable prefixImage;
    private boolean isShowIcon = true;
    private int backgroundColor;

    public GameFeatMultiLineListRow() {
        super();
        // New rows default to a white background, icon shown and no review button.
        setBackgroundColor(Color.WHITE);
    }

    public void setShowReviewButton(boolean showReviewButton) {
        this.isShowReviewBtn = showReviewButton;
    }

    public boolean getShowReviewButton() {
        return isShowReviewBtn;
    }

    public void setPrefixImage(Drawable prefixImage) {
        this.prefixImage = prefixImage;
    }

    public void addText(String str, float fontsize, int color) {
        texts.add(str);
        fontSize.add(fontsize);
        colors.add(color);
    }

    public void addText(String str, float fontsize) {

        texts.add(str);
        fontSize.add(fontsize);
        colors.add(Color.BLACK);

    }

    public void addText(String str) {

        texts.add(str);
        // A size of 0 means no explicit size; the list adapter only applies sizes above 1.0.
        fontSize.add(0f);
        colors.add(Color.BLACK);

    }

    public Drawable getPrefixImage() {
        return prefixImage;
    }

    /**
     * Valid indexes run from 0 to getTextsSize() - 1; any other index throws
     * IndexOutOfBoundsException from the list.
     */
    public String getText(int num) {
        return texts.get(num);
    }

    public float getFontSize(int num) {
        return fontSize.get(num);
    }

    public int getColor(int num) {
        return colors.get(num);
    }

    public int getTextsSize() {
        return texts.size();
    }

    public boolean isShowIcon() {
        return isShowIcon;
    }

    public void setShowIcon(boolean isShowIcon) {
        this.isShowIcon = isShowIcon;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

}
