/*
 * Builds a scrollable ad list inside a caller's ListView and routes taps on it to the right
 * destination. createAdList stores the context and view, creates a GameFeatAppController, and
 * either refreshes the ads, starts the first load or leaves an existing load alone. It then runs a
 * check task whose callbacks show a progress dialog, and on success build the rows and send
 * impressions, or on failure show an error row with retry and back buttons. The fields parent,
 * contentsView, appController and adsList are shared by these callbacks and by the click
 * listeners. Appearance settings are read only while rows are built, so they must be set before
 * the load finishes.
 */
package jp.basicinc.gamefeat.android.sdk.controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.basicinc.gamefeat.android.sdk.dto.AdsDto;
import jp.basicinc.gamefeat.android.sdk.task.GameFeatAsyncAdsTaskCheckTask;
import jp.basicinc.gamefeat.android.sdk.task.GameFeatAsyncSendImpTask;
import jp.basicinc.gamefeat.android.sdk.view.GameFeatAppChildActivity;
import jp.basicinc.gamefeat.android.sdk.view.dialog.GameFeatProgressDialog;
import jp.basicinc.gamefeat.android.sdk.view.list.adapter.GameFeatErrorRowAdapter;
import jp.basicinc.gamefeat.android.sdk.view.list.adapter.GameFeatMultiLineListRowAdapter;
import jp.basicinc.gamefeat.android.sdk.view.list.row.GameFeatMultiLineListRow;
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatOnClickListener;
import jp.basicinc.gamefeat.android.sdk.view.listener.GameFeatOnItemClickListener;

public class GameFeatAdListProvider {

    /** 親コンテキスト */
    private Context parent;

    /** 処理中ダイアログ */
    private GameFeatProgressDialog progress = null;

    /** 広告管理 */
    private GameFeatAppController appController;

    /** 広告情報リスト */
    private List<AdsDto> adsList;

    /** 広告表示用リスト */
    private ListView contentsView;

    /** リストアダプタ */
    private BaseAdapter adapter;

    /** アプリアイコンを表示する */
    private boolean isShowAppIcon = true;

    /** Displayエントリーのタイトル文字サイズ */
    private float titleFontSize = 9f;

    /** Displayエントリーのタイトル文字色 */
    private int titleFontColor = Color.rgb(30, 30, 30);

    /** Displayエントリーの説明文字サイズ */
    private float descFontSize = 9f;

    /** Displayエントリーの説明文字色 */
    private int descFontColor = Color.rgb(180, 180, 180);

    /** ヘッダー表示 */
    private boolean isShowHeader = false;

    /** 偶数行の背景色 */
    private int evenRowBackgroundColor = Color.WHITE;

    /** 奇数行の背景色 */
    private int oddRowBackgroundColor = Color.rgb(255, 255, 240);

    /** 広告リセット時間 */
    private static long ADS_RESET_TIME_MILLIS = 1000 * 60 * 60 * 24;

    /**
     * 広告リストを作成します.<br/>
     * 広告取得処理と連動しリスト要素の構築を行う.<br/>
     * リスト表示領域を内包しているアクティビティから呼び出してください.<br/>
     * 
     * @param context
     *            コンテキスト
     * @param view
     *            広告リスト表示領域
     */
    public void createAdList(Context context, ListView view) {

        // 処理上のContextとリストListを格納
        parent = context;
        // These two fields are reused later by the async callbacks, the click listeners and the
        // retry button, which calls createAdList again with the same pair.
        contentsView = view;

        // 広告情報管理を初期化
        appController = new GameFeatAppController();
        // A fresh controller is made on every call, including each retry, so no state from an
        // earlier attempt carries over in this object.
        appController.init(parent);

        // 進捗ダイアログを作成
        progress = new GameFeatProgressDialog(parent);

        // キャッシュ期限切れの場合は更新、未取得かつ未開始の場合は初回取得を開始
        if (isAdsReset()) {
            // isAdsReset is true only when a previous receive time exists and is at least 24 hours
            // old, so an expired list is refreshed even if a load already finished.
            appController.updateAds();
        } else if (!appController.isAdsTaskFinished() && !appController.isAdsTaskStarted()) {
            // Without both checks a load already in progress, or already done, would be started a
            // second time.
            appController.initAds();
        }

        // 広告取得の完了を待つ
        GameFeatAsyncAdsTaskCheckTask client = new GameFeatAsyncAdsTaskCheckTask(new GameFeatAsyncRequestListener() {

            /**
             * 広告更新通信開始イベント
             */
            @Override
            public void onStart() {
                // The guard keeps a dialog that is already visible from being shown again, for
                // example after a retry.
                if (!progress.isShowing()) {
                    progress.show();
                }
            }

            /**
             * 広告更新成功イベント イベント発行を待って、表示領域へリストを表示
             */
            @Override
            public void onSuccess(String response) {
                // The dialog is closed before the rows are built, and impressions are sent last
                // because sendImp uses the adsList that buildAdsListView has just read.
                progressStop();
                buildAdsListView();
                sendImp();
            }

            /**
             * 広告更新失敗イベント
             */
            @Override
            public void onError() {
                // The failure path replaces the list contents with the error row and sends no
                // impressions.
                progressStop();
                buildErrorView();
            }

            /**
             * 広告更新完了イベント
             */
            @Override
            public void onFinish() {
            }
        });
        // The controller is handed to the check task so the task can watch the load started above.
        client.execute(appController);
    }

    /**
     * 広告リストViewを作成します.<br/>
     * 広告リスト構築とリスナーイベントの定義ここで行います.<br/>
     */
    private void buildAdsListView() {

        // リストでヘッダーを表示する場合
        if (isShowHeader && contentsView.getHeaderViewsCount() == 0) {
            // The header is added once per ListView, so a retry or a repeated build keeps one header.
            // It is not selectable, so tapping it opens no ad.
            contentsView.addHeaderView(createHeaderView(), null, false);
        }

        // 広告一覧を取得
        adsList = appController.getAdsList();

        // 広告リストの表示
        if (adsList != null && adsList.size() != 0) {

            // 広告表示向け情報構造に整形
            List<GameFeatMultiLineListRow> items = new ArrayList<GameFeatMultiLineListRow>();
            // cnt is the row index for alternating colours: rows 0, 2, 4 get the even colour and
            // rows 1, 3, 5 get the odd colour.
            int cnt = 0;
            for (AdsDto adsDto : adsList) {
                GameFeatMultiLineListRow listDto = new GameFeatMultiLineListRow();
                listDto.addText(adsDto.getTitle(), titleFontSize, titleFontColor);
                listDto.addText(adsDto.getDescription(), descFontSize, descFontColor);
                listDto.setPrefixImage(adsDto.getAppIcon());
                // The review button appears only on ads that report an entry, and those same ads
                // open their detail URL when the row is tapped.
                if (adsDto.getHasEntry()) {
                    listDto.setShowReviewButton(true);
                }
                listDto.setShowIcon(isShowAppIcon);
                if (cnt % 2 == 0) {
                    listDto.setBackgroundColor(evenRowBackgroundColor);
                } else {
                    listDto.setBackgroundColor(oddRowBackgroundColor);
                }
                items.add(listDto);
                cnt++;
            }

            // リスナーの定義
            // リスト押下時に広告を開く
            AdapterView.OnItemClickListener itemListener = new GameFeatOnItemClickListener(parent) {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // The row id, not the position, is cast to int and used as the index into
                    // adsList.
                    AdsDto dto = adsList.get((int)id);
                    if (dto.getHasEntry()) {
                        onAdClick(getContext(), dto.getDetailUrl());
                    } else {
                        onAdClick(getContext(), dto.getUrl());
                    }
                }
            };

            // ボタンリスナー（TAG：広告リスト内の位置）
            View.OnClickListener btnListener = new GameFeatOnClickListener(parent) {
                @Override
                public void onClick(View view) {
                    // The main button always opens getUrl whether or not the ad has an entry,
                    // while the review button below always opens the detail URL.
                    Integer position = (Integer)view.getTag();
                    AdsDto dto = adsList.get(position);
                    onAdClick(getContext(), dto.getUrl());
                }
            };
            
            // レビューボタンリスナー（TAG：広告リスト内の位置）
            View.OnClickListener btnReviewListener = new GameFeatOnClickListener(parent) {
                @Override
                public void onClick(View view) {
                    Integer position = (Integer)view.getTag();
                    AdsDto dto = adsList.get(position);
                    onAdClick(getContext(), dto.getDetailUrl());
                }
            };            

            // 広告リストViewをリスト領域にセット
            adapter = new GameFeatMultiLineListRowAdapter(parent, items, btnListener, btnReviewListener);
            // Each build replaces the adapter, so a retry after an error swaps the error row for
            // the ad rows.
            contentsView.setAdapter(adapter);
            contentsView.setOnItemClickListener(itemListener);
        }
    }

    /**
     * エラーリストを構築します
     */
    private void buildErrorView() {

        // リトライ
        View.OnClickListener listener = new GameFeatOnClickListener(parent) {
            @Override
            public void onClick(View v) {
                // Retry runs the whole setup again, with a new controller, a new dialog and a new
                // check task.
                createAdList(parent, contentsView);
            }
        };

        // 戻る
        View.OnClickListener backbtnListener = new GameFeatOnClickListener(parent) {
            // The back button casts parent to Activity, so this path needs createAdList to have
            // been given an Activity.
            @Override
            public void onClick(View v) {
                ((Activity)parent).finish();
            }
        };

        // エラーリストをビューにセット
        adapter = new GameFeatErrorRowAdapter(parent, listener, backbtnListener);
        // The error adapter takes over the same ListView that the ad rows would use.
        contentsView.setAdapter(adapter);
    }

    /**
     * ヘッダー部分を構築します.<br/>
     * 
     * @return ヘッダー部分のView
     */
    private View createHeaderView() {
        // The header is a black strip holding one white "GameFeat" label at text size 10.
        LinearLayout layout = new LinearLayout(parent);

        TextView textView = new TextView(parent);
        textView.setText("GameFeat");
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(10f);

        layout.setBackgroundColor(Color.BLACK);
        layout.addView(textView, 0);

        return layout;
    }

    /**
     * 進捗ダイアログを閉じます.<br/>
     */
    public void progressStop() {
        // Closing only when visible lets this be called more than once without effect.
        if (progress.isShowing()) {
            progress.dismiss();
        }
    }

    /**
     * 広告がユーザにより選択された際の処理です.<br/>
     * 
     * @param con
     *            コンテキスト
     * @param url
     *            広告URL
     */
    public void onAdClick(Context con, String url) {
        // 選択された広告がマーケットURLの場合の処理
        if (url.indexOf("market") >= 0) {
            // The checks are substring tests taken in order, so a URL containing both "market" and
            // "gfbrowser" takes this first branch.
            GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
            appController.startBrowser(con, adinfo, url);
        }
        // 選択された広告が外部ダウンロードURLの場合の処理
        else if (url.indexOf("gfbrowser") >= 0) {
            String otherUrl = appController.getOtherDlUrl(url);
            // An empty alternative URL means the tap does nothing at all.
            if (otherUrl.length() > 0) {
                GameFeatAd adinfo = appController.addCpiFromMarketUrl(url);
                appController.startBrowser(con, adinfo, otherUrl);
            }
        }
        // 選択された広告が通常広告の場合の処理
        else if (appController.isNormalUrl(url)) {
            // Plain ad URLs open inside the SDK's own child activity, passed through the "url"
            // extra.
            Intent intent = new Intent(con, GameFeatAppChildActivity.class);
            intent.putExtra("url", url);
            con.startActivity(intent);
        }

        // 上記以外はマーケットへ遷移する
        else {
            // Anything else is recorded through addCpiFromUrl and then opened in the market.
            GameFeatAd adinfo = appController.addCpiFromUrl(url);
            appController.startMarket(con, adinfo);
        }
    }

    /**
     * 表示した広告のインプレッションを送信します.<br/>
     */
    private void sendImp() {

        // impを送信する必要のある広告を送信
        GameFeatAsyncSendImpTask client = new GameFeatAsyncSendImpTask();
        // The whole adsList is passed, and the task decides which entries need an impression.
        client.execute(adsList);
    }

    /**
     * キャッシュ情報が期限切れかを判定する.<br/>
     * 保持している広告リストの取得日付を参照し、リセット時間を経過していないかを判定する.<br/>
     * 取得日付が存在しない場合はfalseを返す.<br/>
     * 
     * @return 有効期限切れの場合true
     */
    private boolean isAdsReset() {
        // Without a stored receive time the list never counts as expired.
        boolean result = false;
        Calendar now = Calendar.getInstance();
        Calendar last = appController.getReciveAdsListCal();
        if (last != null) {
            // For example, a list received 25 hours ago gives a diff of 90,000,000 ms, which is at
            // least 86,400,000 (24 hours), so the result is true.
            long diff = now.getTimeInMillis() - last.getTimeInMillis();
            if (diff >= ADS_RESET_TIME_MILLIS) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The getters and setters below only hold values; changes take effect the next time
     * buildAdsListView runs.
     */
    public boolean isShowAppIcon() {
        return isShowAppIcon;
    }

    public void setShowAppIcon(boolean isShowAppIcon) {
        this.isShowAppIcon = isShowAppIcon;
    }

    public float getDescFontSize() {
        return descFontSize;
    }

    public void setDescFontSize(float descFontSize) {
        this.descFontSize = descFontSize;
    }

    public float getTitleFontSize() {
        return titleFontSize;
    }

    public void setTitleFontSize(float titleFontSize) {
        this.titleFontSize = titleFontSize;
    }

    public int getTitleFontColor() {
        return titleFontColor;
    }

    public void setTitleFontColor(int titleFontColor) {
        this.titleFontColor = titleFontColor;
    }

    public int getDescFontColor() {
        return descFontColor;
    }

    public void setDescFontColor(int descFontColor) {
        this.descFontColor = descFontColor;
    }

    public boolean isShowHeader() {
        return isShowHeader;
    }

    public void setShowHeader(boolean isShowHeader) {
        this.isShowHeader = isShowHeader;
    }

    public int getEvenRowBackgroundColor() {
        return evenRowBackgroundColor;
    }

    public void setEvenRowBackgroundColor(int evenRowBackgroundColor) {
        this.evenRowBackgroundColor = evenRowBackgroundColor;
    }

    public int getOddRowBackgroundColor() {
        return oddRowBackgroundColor;
    }

    public void setOddRowBackgroundColor(int oddRowBackgroundColor) {
        this.oddRowBackgroundColor = oddRowBackgroundColor;
    }
}
