package ext.core.sdk;

import android.util.Log;

import java.util.Arrays;

/**
 * Plain stand-in for the outside library's WeChat client (sign-in, payment, sharing, mini programs),
 * a service that is not rebuilt here: each call only logs the request with its values, and nothing answers.
 */
public class WxHelper {

    private static void request(String call, String... values) {
        Log.i("WxHelper", call + " " + Arrays.toString(values));
    }

    public static void login() {
        request("login");
    }

    public static void pay(String appId, String partnerId, String prepayId, String nonceStr,
                           String timeStamp, String packageValue, String sign) {
        request("pay", appId, partnerId, prepayId, nonceStr, timeStamp, packageValue, sign);
    }

    public static void share(String title, String url, String desc, String scene, String imgUrl) {
        request("share", title, url, desc, scene, imgUrl);
    }

    public static void shareImage(String imgUrl) {
        request("shareImage", imgUrl);
    }

    public static void launchMiniProgram(String userId, String path) {
        request("launchMiniProgram", userId, path);
    }
}
