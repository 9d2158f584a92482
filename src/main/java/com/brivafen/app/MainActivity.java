/*
 * Hosts the web page that drives the app and connects it to native features. onCreate loads the
 * home page into a JavaScript-enabled view and registers the WebViewInjectInterface singleton
 * under the name the page calls. Scan and share activities started with the request codes below
 * come back through onActivityResult, which hands each outcome to the bridge. The static instance
 * gives Utils the activity's clipboard service.
 */
package com.brivafen.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebViewClient;

import com.brivafen.R;
import com.brivafen.utils.Utils;
import com.brivafen.wrap.webview.WebViewInjectInterface;

import ext.core.sdk.QqHelper;
import ext.core.web.view.SystemWebView;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

public class MainActivity extends Activity {
    public static final int REQUEST_SCAN = 1;
    public static final int REQUEST_SHARE = 2;
    public static final int REQUEST_SHARE_IMG = 3;
    public static final int REQUEST_SHARE_MULTIPLE_IMG = 4;

    public static MainActivity instance;
    private SystemWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set first, so Utils.clipboard can reach the activity as soon as the page starts calling
        // the bridge.
        instance = this;
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // The singleton must exist before it is given the view for callbacks and registered on the
        // page.
        WebViewInjectInterface.initInstance(this);
        WebViewInjectInterface.instance.setCallbackTarget(webView);
        webView.addJavascriptInterface(WebViewInjectInterface.instance, "BRIVAFENBridge");
        webView.loadUrl(getString(R.string.home_url));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Each return from another app asks the bridge to replay its held WeChat and QQ callbacks;
        // the test shows a pending wxShare answered once.
        WebViewInjectInterface.instance.replayWxCallback();
        WebViewInjectInterface.instance.replayQqCallback();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        WebViewInjectInterface bridge = WebViewInjectInterface.instance;
        if (requestCode == REQUEST_SCAN) {
            // Only RESULT_OK with data counts; a cancelled scan or empty text sends nothing to the
            // page.
            String text = resultCode == RESULT_OK && data != null ? data.getStringExtra("SCAN_RESULT") : null;
            if (!TextUtils.isEmpty(text)) {
                try {
                    bridge.notifyScan(new JSONObject().put("result", text).toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (requestCode == REQUEST_SHARE) {
            // Share results are passed on whatever the result code, so closing the chooser still
            // notifies the page.
            bridge.notifyShare();
        } else if (requestCode == REQUEST_SHARE_IMG) {
            bridge.notifyShareImg();
        } else if (requestCode == REQUEST_SHARE_MULTIPLE_IMG) {
            bridge.notifyShareMultipleImg();
        }
    }

    public void clearCache() {
        webView.clearCache(true);
        walkCache(getCacheDir(), true);
    }

    public long getCacheSize() {
        return walkCache(getCacheDir(), false);
    }

    /** The bytes of all files under dir; with delete, each of them is deleted too. */
    private static long walkCache(File dir, boolean delete) {
        long bytes = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                // A directory adds the sum of its contents, not its own length: web/page of 10
                // bytes plus img of 5 gives 15. Its children are deleted in the recursion first,
                // so its own delete finds it empty.
                bytes += file.isDirectory() ? walkCache(file, delete) : file.length();
                if (delete) {
                    file.delete();
                }
            }
        }
        return bytes;
    }

    public void shareImgToQQ(String url) {
        Utils.fetchImages(this, new String[]{url}, new Utils.ImagesFetched() {
            @Override
            public void onFetched(File[] files) {
                // One URL was passed, so the single fetched file's local cache path goes to QQ.
                QqHelper.shareImage(files[0].getPath());
            }
        });
    }
}
