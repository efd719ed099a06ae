/*
 * Checks an app license and holds display settings for the SDK's screens. init stores a key and a
 * secret. authorize decrypts the secret with the key into LocalData, requires its feature to equal
 * the key and its bundle id to equal the app package, then either validates the encrypted license
 * cached at licensePath or asks the server. validateLicense and fetchLicenseFromServer both
 * decrypt a CheckResult, where status 1 means success, and only a server success rewrites the
 * cache. Each outcome reaches the single LicenseCallback that authorize stores, and H5Activity is
 * started for a result and closed through an EventBus CloseEvent.
 */
package com.belretra.esignsdk;

import app.config.ThemeSettings;
import app.crypto.Base64Utils;
import app.crypto.DigestUtil;
import app.crypto.LicenseCipher;
import app.crypto.LocalFileStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.belretra.base.net.RetrofitManager;
import com.belretra.base.net.request.CheckRequest;
import com.belretra.esignsdk.data.CheckResult;
import com.belretra.esignsdk.data.CloseEvent;
import com.belretra.esignsdk.data.LocalData;
import com.belretra.esignsdk.h5.H5Activity;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;

public class EsignSdk {

    /**
     * Created lazily by getInstance; it is public, so callers can also replace it directly.
     */
    public static EsignSdk sharedInstance = null;

    /**
     * Static so the server callback can save to it; it stays empty until authorize passes the key
     * and secret checks, then becomes the external files directory plus /pituLicense.
     */
    public static String licensePath = "";

    public LicenseCallback callback = null;

    /**
     * Double-checked locking: the outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from creating two instances.
     */
    public static EsignSdk getInstance() {
        if (null == sharedInstance) {
            synchronized (EsignSdk.class) {
                if (null == sharedInstance) {
                    sharedInstance = new EsignSdk();
                }
            }
        }
        return sharedInstance;
    }

    /**
     * Does nothing when no callback is set; the callback is not cleared after notifying, so each
     * later success or failure reaches the same listener until clearCallback runs.
     */
    public void notifySuccess() {
        if (null != callback) {
            callback.onSuccess();
        }
    }

    public void notifyFail(String err) {
        if (null != callback) {
            callback.onFail(err);
        }
    }

    public void clearCallback() {
        callback = null;
    }

    public String getRealScheme() {
        return realScheme;
    }

    public int getCloseSize() {
        return closeSize;
    }

    public int getCloseTextColor() {
        return closeTextColor;
    }

    public int getBackIconSize() {
        return backIconSize;
    }

    public int getCircleColor() {
        return circleColor;
    }

    public int getCircleSize() {
        return circleSize;
    }

    public int getCircleWidth() {
        return circleWidth;
    }

    public int getArcColor() {
        return arcColor;
    }

    public int getRecordBtnBgColor() {
        return recordBtnBgColor;
    }

    public int getRecordBtnTextColor() {
        return recordBtnTextColor;
    }

    public int getTitleHeight() {
        return titleHeight;
    }

    public int getTitleTextColor() {
        return titleTextColor;
    }

    public int getTitleSize() {
        return titleSize;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public int getTitleColor() {
        return titleColor;
    }

    public String getTitle() {
        return title;
    }

    public String getSignScheme() {
        return signScheme;
    }


    ////---------------------- 以上为 getter 方法   以下为 setter 方法---------------------- ////


    public void setSignScheme(String scheme) {
        this.signScheme = scheme;
    }

    public void setRealScheme(String scheme) {
        this.realScheme = scheme;
    }

    public void setTitleHeight(int titleHeight) {
        this.titleHeight = titleHeight;
    }

    public void setTitleTextColor(int color) {
        this.titleTextColor = color;
    }

    public void setTitleSize(int titleSize) {
        this.titleSize = titleSize;
    }

    public void setCloseSize(int closedSize) {
        this.closeSize = closedSize;
    }

    public void setCloseTextColor(int closeTextColor) {
        this.closeTextColor = closeTextColor;
    }

    public void setBackIconSize(int backIconSize) {
        this.backIconSize = backIconSize;
    }

    public void setCircleColor(int circleColor) {
        this.circleColor = circleColor;
    }


    public void setCircleSize(int circleSize) {
        this.circleSize = circleSize;
    }

    public void setCircleWidth(int circleWidth) {
        this.circleWidth = circleWidth;
    }


    public void setArcColor(int arcColor) {
        this.arcColor = arcColor;
    }


    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public void setRecordBtnBgColor(int recordBtnBgColor) {
        this.recordBtnBgColor = recordBtnBgColor;
    }

    public void setRecordBtnTextColor(int recordBtnTextColor) {
        this.recordBtnTextColor = recordBtnTextColor;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Unlike the other setters, this also copies the value into ThemeSettings so both hold the
     * same colour.
     */
    public void setTitleColor(int titleColor) {
        this.titleColor = titleColor;
        ThemeSettings.getInstance().setTitleColor(this.titleColor);
    }


    /**
     * Filled by authorize from the decrypted secret and read by fetchLicenseFromServer for the
     * request fields and the server URL; it keeps its value across authorize calls.
     */
    public LocalData licenseData;

    /**
     * Must run before authorize, which fails with code 1001 while either value is null; empty
     * strings pass that check.
     */
    public void init(String key, String licenseSecret) {
        this.licenseKey = key;
        this.licenseSecret = licenseSecret;
    }

    /**
     * Stores the callback before any check, so even the first failure is delivered to it. Failure
     * codes here are 1001 for a missing key or secret, 1002 for a decrypt exception, 1003 for
     * unparsable data, 1004 for a feature or package mismatch, 1005 for an error while checking
     * the cached file, and 1006 for no cached file and no license data.
     */
    public void authorize(Context context, LicenseCallback license) {
        //init callback
        callback = license;
        if (licenseKey == null || licenseSecret == null) {
            Log.e("日志1", "licenseKey=" + (licenseKey == null ? "null" : "***")
                    + ", licenseSecret=" + (licenseSecret == null ? "null" : "***"));
            notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1001");
            return;
        }
        File file = context.getExternalFilesDir(null);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The file is only located here; fetchLicenseFromServer writes it after a server success.
        licensePath = file + "/pituLicense";
        File file1 = new File(licensePath);
        // validate key
        String decryLecenseData = null;
        try {
            decryLecenseData = LicenseCipher.getInstance().decrypt(licenseKey, licenseSecret);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("日志2", "解析异常");
            notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1002");
            return;
        }
        // When decryption gives null, the feature and package checks are skipped and the field
        // keeps whatever an earlier call stored.
        if (decryLecenseData != null) {
            // Gson returns null for empty JSON, and data without an app section is rejected the
            // same way, both as code 1003.
            licenseData = new Gson().fromJson(decryLecenseData, LocalData.class);
            if (licenseData == null || licenseData.getAppDate() == null) {
                Log.e("日志3", "数据转换失败");
                notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1003");
                return;
            }
            //判断 feature和包名（扩展判断）
            if (!licenseKey.equals(licenseData.getAppDate().getFeature()) || !licenseData.getAppDate().getBundleId().equals(context.getPackageName())) {
                Log.e("日志4", "校验key和包名失败");
                notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1004");
                return;
            }
        }


        //存在
        if (file1.exists()) {
            // This local String shadows the licenseData field, which keeps the value set above.
            String licenseData = readFileText(file1.getAbsolutePath());
            try {
                // Exceptions from decrypting or parsing the cached text, or thrown synchronously
                // by fetchLicenseFromServer, are reported as code 1005.
                validateLicense(context, licenseData, false);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("日志5", "本地文件校验");
                notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1005");
                return;
            }
        } else {
            // Without a cached file the server is the only source, and the request is built from
            // licenseData, so missing license data ends with code 1006.
            if (licenseData != null) {
                fetchLicenseFromServer(context, true); // 本地文件不存在时联网校验
            } else {
                Log.e("日志5", "本地文件不存在");
                notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1006");
                return;
            }
        }
    }

    /**
     * Returns the text with a newline after every line, so the result ends in one; a directory
     * gives an empty string, and a read error gives whatever was read so far, since exceptions are
     * only printed.
     */
    public String readFileText(String path) {

        String laststr = "";
        File file = new File(path);
        if (!file.isDirectory()) {
            try {
                InputStream instream = new FileInputStream(file);
                InputStreamReader inreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inreader);
                String line = "";
                while ((line = buffreader.readLine()) != null) {
                    laststr += line + "\n";
                }
                instream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return laststr;
    }

    /**
     * Decrypts cached text with licenseKey into a CheckResult. Status 1 succeeds at once without
     * network; any other status goes to the server while the license has not expired, and fails
     * with code 3001 otherwise. Decryption and parse exceptions propagate to the caller.
     */
    public void validateLicense(Context context, String symmetricData, boolean local) throws Exception {
        String licenseData = LicenseCipher.getInstance().decrypt(licenseKey, symmetricData);
        CheckResult checkBean = new Gson().fromJson(licenseData, CheckResult.class);
        if (checkBean != null) {
            long currentTime = System.currentTimeMillis();
            //判断是否到期
            if (checkBean.getStatus() == 1) {
                notifySuccess();
            } else {
                // expiredTime is compared directly with System.currentTimeMillis, so it is read as
                // epoch milliseconds; an equal value counts as expired.
                if (currentTime < checkBean.getExpiredTime()) {
                    fetchLicenseFromServer(context, true); // 未过期时联网校验
                } else {
                    //过期
                    Log.e("日志8", "数据过期");
                    notifyFail("很抱歉，授权证书已过期，请联系管理员处理。错误码：3001");
                }
            }
        } else {
            //校验数据为空
            Log.e("日志8", "校验数据为空");
            // Reached when the decrypted text parses to null, for example empty input.
            notifyFail("很抱歉，网络连接不稳定，请检查网络再重试。错误码：2004");
        }
    }

    public final void fetchLicenseFromServer(Context context, boolean valid) {
        // Reads licenseData and its app section, so both must be set before this runs.
        String pituLicense = licenseData.getPituLicense();
        String bundleId = licenseData.getAppDate().getBundleId();
        String platform = licenseData.getAppDate().getPlatform();
        String deviceId = "deviceId";
        Log.e("test", "deviceId:" + deviceId);
        long timestamp = System.currentTimeMillis();
        // The signature is the Base64 of a digest over pituLicense, bundleId, platform, timestamp
        // and deviceId joined with no separators, with the timestamp written as decimal digits.
        // The request carries the same timestamp string, so the server can rebuild the input; for
        // example, timestamp 1700000000000 adds those 13 digits just before deviceId.
        String signBase64 = Base64Utils.encode(DigestUtil.digest((pituLicense + bundleId + platform + timestamp + deviceId).getBytes()));
        CheckRequest checkRequest = new CheckRequest(pituLicense, bundleId, platform, timestamp + "", deviceId, signBase64);

        String url = licenseData.getAppDate().getUrl();
        // A null URL fails with code 1007; a malformed one is only printed by the catch and then
        // fails with code 1008 below.
        if (url == null) {
            Log.e("日志5", "url为空");
            notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1007");

            return;
        }
        URL netUrl = null;
        try {
            netUrl = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        if (netUrl == null) {
            Log.e("日志6", "url为空");
            notifyFail("很抱歉，证书授权失败，请联系管理员处理。错误码：1008");
            return;
        }
        String host = netUrl.getHost();
        String pro = netUrl.getProtocol();
        // The client's base is built from protocol and host alone, so any port, path or query in
        // the URL is left out of it; the full URL is passed again to checkLicense.
        RetrofitManager.INSTANCE.init(context, pro + "://" + host);
        // The request runs on the IO scheduler and both consumers run on the main thread, so
        // callbacks from this path arrive on the main thread after this method has returned.
        RetrofitManager.INSTANCE.getService().checkLicense(licenseData.getAppDate().getUrl(), checkRequest)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String result) throws Exception {
                        // An exception thrown here, such as a failed decrypt, is routed by RxJava
                        // to the error consumer below and reported as code 2003.
                        String checkData = LicenseCipher.getInstance().decrypt(licenseKey, result);
                        CheckResult checkBean = new Gson().fromJson(checkData, CheckResult.class);
                        if (checkBean == null) {
                            Log.e("日志6", "服务器返回结果为空");
                            notifyFail("很抱歉，服务响应异常，请联系管理员处理。错误码：2001");
                            return;
                        }

                        if (checkBean.getStatus() == 1) {
                            // Saves the reply still encrypted, which is the form validateLicense
                            // expects when authorize later reads the file.
                            LocalFileStore.save(licensePath, result.toString());
                            notifySuccess();
                        } else {
                            Log.e("日志6", "服务器其他情况");
                            // Any status other than 1 is a failure here, and the cached file is
                            // left unchanged.
                            notifyFail("很抱歉，服务响应异常，请联系管理员处理。错误码：2002");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        throwable.printStackTrace();
                        Log.e("日志6", "调用服务器接口异常");
                        // Covers network and HTTP errors as well as exceptions thrown by the
                        // success consumer.
                        notifyFail("很抱歉，网络连接不稳定，请检查网络再重试。错误码：2003");
                    }
                });
    }

    //扩展配置
    public String licenseKey = null;

    public String licenseSecret = null;

    /**
     * Both schemes start with the same value and are only stored and returned by this class.
     */
    public String realScheme   = "esign://facesdk";

    public String signScheme   = "esign://facesdk";

    /**
     * These display settings are only stored and returned through getters and setters in this
     * class. Most start at 0; the exceptions are circleSize at 200, circleWidth at 8, an empty
     * title and showLoading true.
     */
    public int titleHeight = 0;

    public int closeSize = 0;

    public int titleSize = 0;

    public int backIconSize = 0;

    /**
     * Starts with the same resource id as ThemeSettings, so the two agree until setTitleColor
     * changes both.
     */
    public int titleColor = R.color.color_fafafa;

    public int titleTextColor = 0;

    public int closeTextColor = 0;

    public int circleColor = 0;

    public int circleSize = 200;

    public int circleWidth = 8;

    public int arcColor = 0;

    public String title = "";

    public boolean showLoading = true;

    public int recordBtnBgColor = 0;

    public int recordBtnTextColor = 0;


    /**
     * Passed to startActivityForResult, so the calling activity's onActivityResult sees 17 for the
     * H5 screen; it is public and not final, so changing it affects later launches.
     */
    public static int REQUEST_CODE_H5 = 17;

    /**
     * Receives every authorization outcome; onFail gets a user-facing message that ends in an
     * error code.
     */
    public interface LicenseCallback {
        /**
         * 授权成功时的回调
         */
        void onSuccess();

        /**
         * 授权失败时的回调
         *
         * @param data 失败原因
         */
        void onFail(String data);
    }

    /**
     * Passes the page address in the "url" extra of an explicit intent for H5Activity.
     */
    public void startH5Activity(Activity activity, String url) {

        Intent intent = new Intent();
        intent.setClass(activity, H5Activity.class);
        intent.putExtra("url", url);
        activity.startActivityForResult(intent, REQUEST_CODE_H5);
    }

    /**
     * Closes nothing directly; it posts a CloseEvent on the default EventBus, and only subscribers
     * registered for that event react.
     */
    public void finishH5Activity() {
        EventBus.getDefault().post(new CloseEvent());
    }
}
