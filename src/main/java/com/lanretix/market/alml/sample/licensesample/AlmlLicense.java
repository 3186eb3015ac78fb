/*
 * Checks the app's license through the ALMLClient library and keeps the outcome for the caller to
 * read later. requestLicense binds to the service and sends an asynchronous request. The callback
 * then verifies the returned license string: it decrypts it with an RSA public key and compares it
 * with the timestamp plus the package name. The callback also stores the result code, membership
 * status, user message and a running log, and the getters expose those fields once isResponsed
 * turns true. requestLicense leaves the service bound, so the caller must call unbind; clearCache
 * binds and unbinds by itself.
 */
package com.lanretix.market.alml.sample.licensesample;

import android.content.Context;
import android.widget.Toast;

import com.lanretix.market.alml.lib.ALMLClient;
import com.lanretix.market.alml.util.Base64;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

// ライセンスチェッククラス
public class AlmlLicense {
    // 公開鍵文字列
    private final String PUBLIC_KEY_STR;
    private static final int CACHE_SEC  = 86400; // キャッシュ保有期間 ( 24時間 )
    private ALMLClient  mAlmlClient;            // ライブラリhandle
    private Context     mContext;               // コンテキスト
    private String      mUserMessage;           // ユーザーメッセージ
    /**
     * Starts as the callback's response code, but is replaced with -99 when the license check
     * fails or the status is -1 or unrecognised. It stays 0 for statuses 0, 1 and 2 alike, so
     * callers must still read mApassStatus to tell a member from a non-member.
     */
    private int         mResultCode;            // 結果コード
    private int         mApassStatus;           // apassステータス
    private StringBuffer mLog;                  // ログ
    /**
     * Only the callback sets this, and nothing resets it to false. A second requestLicense on the
     * same instance therefore reports a response at once, showing the previous values until the
     * new callback arrives.
     */
    private boolean     mIsResponsed;           // 応答フラグ
    /**
     * Holds the package name, which is sent with the request and must appear after the timestamp
     * in the decrypted license.
     */
    String              mSeed;                  // シード

    // コンストラクタ
    public AlmlLicense(Context context, String publicKeyStr) {
        mContext = context;
        PUBLIC_KEY_STR = publicKeyStr;
        mLog = new StringBuffer();
        mIsResponsed = false;
        mSeed = context.getPackageName();
        // Each instance owns its own client, so bind, unbind and clearCache act on this instance's
        // connection only.
        mAlmlClient = new ALMLClient();
    }

    // ライセンス問い合わせ応答済みか
    public boolean isResponsed() {
        return mIsResponsed;
    }

    // 結果コード
    public int getResultCode() {
        return mResultCode;
    }

    // 会員ステータス
    public int getApassStatus() {
        return mApassStatus;
    }

    // ユーザーメッセージ
    public String getUserMessage() {
        return mUserMessage;
    }

    // ログ取得
    public String getLog() {
        return mLog.toString();
    }

    // ログ追加
    private void addLog(String log) {
        // Every entry is prefixed with a newline, so the log text always begins with a line break.
        mLog.append("\n" + log);
    }

    /***************************************************************************
     * サービスバインド
     * @return  true : 成功
     *          false: 失敗
     **************************************************************************/
    private boolean bind() {
        // Only 0 returns true. Every other code sets mUserMessage and logs a name for the code but
        // leaves mResultCode untouched, so after a failed bind the caller should read the message,
        // not the result code.
        int bindResult = mAlmlClient.bind(mContext);

        switch(bindResult) {
            case 0:
                // bind成功
                addLog("bind SUCCESS");
                return true;
            case -99:
                // エラー-99:アプリケーションエラー
                mUserMessage = "システムエラー(ALB-1)";
                addLog("ALML_APPLICATION_ERROR("+bindResult+")");
                break;
            case -1:
                // エラー-1:au Market アプリが無いか無効
                mUserMessage = "au Marketアプリがインストールされていないか、無効になっています。アプリケーションを終了します。(ALB-1)";
                addLog("ALML_MARKET_APP_NOTHING("+bindResult+")");
                break;
            case -2:
                // エラー-2:パーミッションエラー
                mUserMessage = "システムエラー(ALB-1)";
                addLog("ALML_PERMISSION_ERROR("+bindResult+")");
                break;
            default:
                // その他不明エラー
                mUserMessage = "システムエラー(ALB-1)";
                addLog("unknown result("+bindResult+")");
                break;
        }
        // Every non-zero case breaks out of the switch and ends here.
        return false;
    }

    /***************************************************************************
     * サービスアンバインド
     **************************************************************************/
    public void unbind() {
        mAlmlClient.unbind();
    }

    /***************************************************************************
     * キャッシュクリア
     **************************************************************************/
    public void clearCache() {
        // bind
        if (bind()) {
            // The cache is cleared while bound, then the service is released at once; no callback
            // is involved, unlike requestLicense.
            mAlmlClient.clearCache(mContext);
            unbind();
            Toast.makeText(mContext, "キャッシュをクリアしました", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(mContext, "bind失敗", Toast.LENGTH_SHORT).show();
        }
    }

    /***************************************************************************
     * サービスバインド->ライセンス問い合わせ
     *
     * 応答は非同期でコールバックに到着します
     *
     * @return  true : 成功
     *          false: 失敗
     **************************************************************************/
    public boolean requestLicense() {
        // bind
        if (bind()) {
            // The package name and mSeed identify the app, and CACHE_SEC is widened to long for
            // the cache lifetime argument. A true return only means the request was sent; the
            // outcome arrives later in mALCallback.
            mAlmlClient.authorizeLicense(
                mContext.getPackageName(), mALCallback, (long) CACHE_SEC, mSeed);
            return true;
        } else {
            // bind失敗
            return false;
        }
    }

    /***************************************************************************
     * コールバック受け取り
     **************************************************************************/
    private ALMLClient.IALMLClientCallback mALCallback = new ALMLClient.IALMLClientCallback() {
        @Override
        public void onAuthorizeLicenseResult(
            int responseCode, String licenseResult, String timestamp, Map<String, Object> dic) {
            mResultCode = responseCode;
            mIsResponsed = true;
            // Example: code 0, a license that passes checkLicense, and dic apassStatus "1" leave
            // mResultCode 0 and set the member message. The same path with status -1 sets
            // mResultCode to -99 and takes its message from getErrorMsg(-99).
            if (mResultCode == 0) {
                addLog("ALML_SUCCESS("+mResultCode+")");
                if(checkLicense(licenseResult, timestamp)){
                    // The value goes through toString before parsing, so the map may hold either
                    // an Integer or a numeric String.
                    int status = Integer.parseInt(dic.get("apassStatus").toString());
                    mApassStatus = status;
                    switch(status) {
                        // auスマートパス認証成功
                        case 1:
                            addLog("apassStatus: [ALML_APASS_STATUS_JOINED("+status+")]");
                            mUserMessage = "認証成功。auスマートパス会員です。";
                            break;
                        // アプリ提供対象外
                        case 0:
                            addLog("apassStatus: [ALML_APASS_STATUS_NOT_APASS_APPLI("+status+")]");
                            mUserMessage = "アプリケーションを終了します。(AL-0)";
                            break;
                        // au スマートパス会員以外
                        case 2:
                            addLog("apassStatus: [ALML_APASS_STATUS_NOT_JOINED("+status+")]");
                            mUserMessage = "アプリケーションを終了します。(AL-0)";
                            break;
                        // ステータス取得エラー
                        case -1:
                            addLog("apassStatus: [ALML_APASS_STATUS_ERROR("+status+")]");
                            mResultCode = -99;
                            mUserMessage = getErrorMsg(mResultCode);
                            break;
                        default:
                            addLog("apassStatus: [unknown result("+status+")]");
                            mResultCode = -99;
                            mUserMessage = getErrorMsg(mResultCode);
                    }
                }else{
                    addLog("license check:NG \n[decode error]");
                    mResultCode = -99;
                    mUserMessage = getErrorMsg(mResultCode);
                }
            }else{ // 結果コードが成功以外
                //ライセンス取得失敗
                mUserMessage = getErrorMsg(mResultCode);
            }

        }
    };

    /***************************************************************************
     * ライセンスチェック
     **************************************************************************/
    private boolean checkLicense(String license, String timestamp) {
        if(license == null){
            addLog("license check:NG \n[license null]");
            return false;
        }

        // The public key is decoded again on every check rather than kept in a field.
        PublicKey rsaPublicKey = decodePublicKey();
        if(rsaPublicKey == null){
            addLog("license check:NG \n[publickey decode error]");
            return false;
        }
        // The license arrives as Base64 text and is decoded with the same flag used for the public
        // key.
        byte[] encodeBytes = Base64.decode(license, 2);
        Cipher cipher = null;
        try {
            // A PKCS#1 RSA cipher in decrypt mode with the public key recovers data produced with
            // the matching private key. Each failing step logs its exception type and returns
            // false, so the callback only learns true or false.
            cipher =Cipher.getInstance("RSA/ECB/PKCS1Padding");
        } catch (NoSuchAlgorithmException e) {
            addLog("license check:NG \n [cipher error (NoSuchAlgorithmException)]");
            return false;
        } catch (NoSuchPaddingException e) {
            addLog("license check:NG \n [cipher error (NoSuchPaddingException)]");
            return false;
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, rsaPublicKey);
        } catch (InvalidKeyException e) {
            addLog("license check:NG \n [cipher error (InvalidKeyException)]");
            return false;
        }
        byte [] decode;
        try {
            decode = cipher.doFinal(encodeBytes);
        } catch (IllegalBlockSizeException e) {
            addLog("license check:NG \n [cipher error (IllegalBlockSizeException)]");
            return false;
        } catch (BadPaddingException e) {
            addLog("license check:NG \n [cipher error (BadPaddingException)]");
            return false;
        }
        // Converts the decrypted bytes with the platform default charset.
        String decodeStr = new String(decode);
        addLog("  decoded license:["+decodeStr+"]");
        addLog("  createTime:["+timestamp+"]");
        // Example: timestamp "12345" and package "com.example.app" require the decrypted text to
        // be exactly "12345com.example.app". A null timestamp is concatenated as the text "null".
        if(!decodeStr.equals(timestamp+mSeed)){
            addLog("license check:NG \n[not equal("+decodeStr+")]");
            return false;
        }
        addLog("license check:OK");
        return true;
    }

    /***************************************************************************
     * 公開鍵文字列からPublicKey取得
     **************************************************************************/
    private PublicKey decodePublicKey(){
        // The key string must be Base64 of a DER SubjectPublicKeyInfo structure, which
        // X509EncodedKeySpec expects. Either caught exception yields null, which checkLicense logs
        // as a public key decode error.
        byte[] decodePublicKey = Base64.decode(PUBLIC_KEY_STR, 2);
        KeyFactory keyFactory;
        PublicKey rsaPublicKey;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
            rsaPublicKey =
                keyFactory.generatePublic(new X509EncodedKeySpec(decodePublicKey));
        } catch (NoSuchAlgorithmException e) {
            return null;
        } catch (InvalidKeySpecException e) {
            return null;
        }
        return rsaPublicKey;
    }

    /***************************************************************************
     * エラーコード -> エラーメッセージ
     **************************************************************************/
    private String getErrorMsg(int errorCode) {
        String errorMsg;
        // Besides returning the text shown to the user, each case appends the code's name to the
        // log. Codes -2, -3, -4, -6, -9 and -40 share one exit message built from the code, so -4
        // gives "(AL-4)" because "AL" plus -4 concatenates with the minus sign.
        switch (errorCode) {
            // エラー-1：通信エラー
            case -1:
                errorMsg = "ネットワークに接続できないため、auスマートパス会員認証に失敗しました。\n通信可能な状態で再度お試しください。(AL-1)";
                addLog("ALML_CONNECT_ERROR("+errorCode+")");
                break;
            // エラー-2：サーバーエラー
            case -2:
                errorMsg = "アプリケーションを終了します。(AL"+errorCode+")";
                addLog("ALML_SERVER_ERROR("+errorCode+")");
                break;
            // エラー-3：サーバーメンテナンス中
            case -3:
                errorMsg = "アプリケーションを終了します。(AL"+errorCode+")";
                addLog("ALML_SERVER_MAINTENANCE("+errorCode+")");
                break;
            // エラー-4：認証エラー
            case -4:
                errorMsg = "アプリケーションを終了します。(AL"+errorCode+")";
                addLog("ALML_AUTH_ERROR("+errorCode+")");
                break;
            // エラー-5：au Market アプリ更新中
            case -5:
                errorMsg = "au Marketアプリが更新中のためauスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-5)";
                addLog("ALML_UPDATING("+errorCode+")");
                break;
            // エラー-6：バージョンアップが必要
            case -6:
                errorMsg = "アプリケーションを終了します。(AL"+errorCode+")";
                addLog("ALML_NEED_VERSION_UP("+errorCode+")");
                break;
            // エラー-7：不正アクセス
            case -7:
                errorMsg = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-7)";
                addLog("ALML_ILLEGAL_ACCESS("+errorCode+")");
                break;
            // エラー-8：入力エラー
            case -8:
                errorMsg = "アプリケーションが最新のバージョンかご確認ください。(AL-8)";
                addLog("ALML_INPUT_ERROR("+errorCode+")");
                break;
            // エラー-9：CAPTCHAエラー
            case -9:
                errorMsg = "アプリケーションを終了します。(AL"+errorCode+")";
                addLog("ALML_CAPTCHA_ERROR("+errorCode+")");
                break;
            // エラー-40：au one トークン未設定
            case -40:
                errorMsg = "アプリケーションを終了します。(AL"+errorCode+")";
                addLog("ALML_AUONE_TOKEN_NOT_SETUP("+errorCode+")");
                break;
            // エラー-93：au ID設定アプリが無効
            case -93:
                errorMsg = "au IDの認証に失敗しました。\nau ID設定アプリが有効かご確認ください。(AL-93)";
                addLog("ALML_DISABLED_AUIDSETTING("+errorCode+")");
                break;
            // エラー-98: au Market アプリとの接続異常
            case -98:
                errorMsg = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-98)";
                addLog("ALML_MARKET_APP_DISCONNECT("+errorCode+")");
                break;
            // エラー-99: アプリケーションエラー
            case -99:
                errorMsg = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(AL-99)";
                addLog("ALML_APPLICATION_ERROR("+errorCode+")");
                break;
            default:
                addLog("unknown result("+errorCode+")");
                // Unlisted codes keep the raw number without the AL prefix, so -50 ends the
                // message with "(-50)".
                errorMsg = "auスマートパス会員認証に失敗しました。\nしばらくお待ちいただき再度お試しください。(" + errorCode + ")";
                break;
        }
        return errorMsg;
    }
}
