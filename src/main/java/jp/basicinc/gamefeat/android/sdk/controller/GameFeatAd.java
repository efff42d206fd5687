package jp.basicinc.gamefeat.android.sdk.controller;

/**
 * 広告情報へアクセスするための汎用的なクラスを定義します.<br/>
 * 広告IDとパッケージ名文字列を管理し、アクセサを提供します.<br/>
 * 
 */
public class GameFeatAd {

    /** パッケージ名 */
    protected String mPackagename;

    /** 広告ID */
    protected String mAdID;

    /** デザインテンプレートID */
    protected String mDesignId;

    /** 押下されたボタンID */
    protected String mBtnId;

    /**
     * コンストラクタ.<br/>
     * 必要最小限の情報を引数として定義.<br/>
     * 
     * @param packagename
     *            パッケージ名
     * @param adID
     *            広告ID
     */
    public GameFeatAd(String packagename, String adID) {
        // Only package name and ad ID are set here. Design and button IDs stay null, and getBtnId
        // turns null into an empty string.
        mPackagename = packagename;
        mAdID = adID;
    }

    /**
     * コンストラクタ.<br/>
     * パッケージ名・広告IDに加えてデザインID・ボタンIDを定義.<br/>
     * 
     * @param packagename
     *            パッケージ名
     * @param adID
     *            広告ID
     * @param designId
     *            デザインID
     * @param btnId
     *            ボタンID
     */
    public GameFeatAd(String packagename, String adID, String designId, String btnId) {
        // Every argument is stored as given, with no null checks.
        mPackagename = packagename;
        mAdID = adID;
        mDesignId = designId;
        mBtnId = btnId;
    }

    /**
     * パッケージ名を取得します.<br/>
     * 
     * @return パッケージ名
     */
    public String getPackagename() {
        return mPackagename;
    }

    /**
     * 広告IDを取得します.<br/>
     * 
     * @return 広告ID
     */
    public String getAdID() {
        return mAdID;
    }

    /**
     * デザインIDを取得します<br/>
     * 
     * @return デザインID
     */
    public String getDesignId() {
        return mDesignId;
    }

    /**
     * 押下されたボタンIDを取得します<br/>
     * 
     * @return ボタンID（未設定の場合は空文字）
     */
    public String getBtnId() {
        // Callers never get null for the button ID. An unset ID comes back as "", while
        // getDesignId can still return null.
        if (mBtnId == null) {
            return "";
        }
        return mBtnId;
    }
}
