package ext.core.sdk;

import android.util.Log;

import java.util.Arrays;

/**
 * Plain stand-in for the outside library's QQ client (sign-in, sharing), a service that is not rebuilt
 * here: each call only logs the request with its values, and nothing answers.
 */
public class QqHelper {

    private static void request(String call, String... values) {
        Log.i("QqHelper", call + " " + Arrays.toString(values));
    }

    public static void login() {
        request("login");
    }

    public static void share(String title, String url, String desc, String imgUrl) {
        request("share", title, url, desc, imgUrl);
    }

    public static void shareImage(String path) {
        request("shareImage", path);
    }
}
