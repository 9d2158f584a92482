/*
 * Bridges a web page and native code. Each @JavascriptInterface method is called by page script
 * off the UI thread and posts its work to the activity's UI thread through runOnUiThread. There a
 * native method runs and, for many actions, reports back through callJs. callJs packs a method
 * name, an encode flag and string arguments into JSON, then runs a page-side callback on the
 * webview registered through setCallbackTarget. The share requests that go through WxHelper and
 * QqHelper record a pending method name, which replayWxCallback and replayQqCallback send once and
 * clear. The static run methods reach the same native actions without the page.
 */
package com.brivafen.wrap.webview;

import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.brivafen.app.MainActivity;
import com.brivafen.utils.Utils;
import com.brivafen.wrap.config.ButtonItem;

import ext.core.sdk.PushHelper;
import ext.core.sdk.QqHelper;
import ext.core.sdk.WxHelper;
import ext.core.web.view.CoreWebView;
import ext.core.web.view.SystemWebView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * initInstance fills the static instance; setCallbackTarget must be called before callJs can
 * deliver anything, because a target that is neither a CoreWebView nor a SystemWebView, including
 * null, makes callJs drop every call without notice.
 */
public class WebViewInjectInterface {
    /**
     * Null until initInstance runs; each call of initInstance replaces it.
     */
    public static WebViewInjectInterface instance;
    /**
     * Typed as Object so either webview class can be stored; callJs picks the evaluation path from
     * its runtime type.
     */
    public Object callbackTarget;
    /**
     * Set to "wxShare" or "wxShareImg" before the native share starts and cleared by
     * replayWxCallback after one replay; a second share before the replay overwrites the first
     * name, so only the latest is sent.
     */
    public String wxPendingMethod = null;
    public String qqPendingMethod = null;
    /**
     * Used both to post work to the UI thread and as the context passed to Utils calls.
     */
    public MainActivity activity;

    /**
     * callbackTarget starts null here, so callJs does nothing until setCallbackTarget is called.
     */
    public WebViewInjectInterface(MainActivity activity) {

        this.activity = activity;
    }

    public void setCallbackTarget(Object webView) {
        callbackTarget = webView;
    }

    /**
     * Example: callJs("scan", false, "ok") builds
     * {"methodName":"scan","encode":false,"args":["ok"]} and runs BRIVAFENBridgeCallback with that
     * text as a single-quoted string. With no varargs, args is an empty JSON array. The encode
     * flag is only passed along for the page to read; nothing here encodes the arguments.
     */
    public final void callJs(String methodName, boolean encode, String... args){
        // Stays null if building the JSON throws, and the null checks below then skip evaluation
        // entirely.
        String jsCode = null;
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("methodName",methodName);
            jsonObject.put("encode",encode);
            JSONArray argsArr = new JSONArray();
            for (int i = 0; i < args.length; i++) {
                argsArr.put(args[i]);
            }
            jsonObject.put("args",argsArr);
            // escape for the single-quoted JS string literal
            String json = jsonObject.toString().replace("\\", "\\\\").replace("'", "\\'");
            // The javascript: prefix lets loadUrl run the script on old API levels; under
            // evaluateJavascript it parses as a statement label, so the same string works on both
            // paths.
            jsCode = "javascript:BRIVAFENBridgeCallback('"+json+"');";
            Log.d("WebViewInjectInterface","doJSCallback code:"+jsCode);
        } catch (Exception e) {
            // On failure only a stack trace is printed; the caller gets no signal and the page
            // gets no callback.
            e.printStackTrace();
        }


        if(callbackTarget instanceof CoreWebView) {
            if(jsCode!=null) {
                ((CoreWebView) callbackTarget).evaluateJavascript(jsCode, null);
            }
        } else if(callbackTarget instanceof SystemWebView) {
            if(jsCode!=null) {
                // Below API level 19 (KITKAT) the script is run by loading it as a javascript: URL
                // instead of being evaluated directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    ((SystemWebView) callbackTarget).evaluateJavascript(jsCode, null);
                } else {
                    ((SystemWebView) callbackTarget).loadUrl(jsCode);
                }
            }
        }

    }

    /**
     * Sends the stored name with no arguments and then clears it, so each recorded share is
     * replayed at most once; when nothing is pending this does nothing.
     */
    public void replayWxCallback(){
        if(this.wxPendingMethod !=null){
            callJs(this.wxPendingMethod,false);
            this.wxPendingMethod = null;
        }
    }

    /**
     * Same once-only replay as replayWxCallback, using the name set by qqShare or qqShareImg.
     */
    public void replayQqCallback(){
        if(this.qqPendingMethod !=null){
            callJs(this.qqPendingMethod,false);
            this.qqPendingMethod = null;
        }
    }


    /******************************************* js接口 ********************************************************/

    @JavascriptInterface
    public void scan() {
        // The interface method returns right away; the scan result reaches the page later under
        // the name "scan" through notifyScan.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openScanner();
            }
        });
    }

    /**
     * The JSON text travels as one unencoded string argument, so the page receives it inside args
     * as a string and not as a parsed object.
     */
    public void notifyScan(String json) {
        callJs("scan",false,json);
    }

    @JavascriptInterface
    public void wxLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wxLoginNative();
            }
        });
    }

    /**
     * encode is true so the page knows the single argument is encoded; the string is passed on
     * unchanged here.
     */
    public void notifyWxLogin(String base64str) {
        callJs("wxLogin",true, base64str );
    }

    @JavascriptInterface
    public void qqLogin() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                qqLoginNative();
            }
        });
    }

    public void notifyQqLogin(String base64str) {
        callJs("qqLogin",true,base64str );
    }

    @JavascriptInterface
    public void clearClipboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearSystemClipboard();
            }
        });
    }

    @JavascriptInterface
    public void copyText(final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                copyTextToClipboard(text);
            }
        });
    }

    /**
     * Reports completion with the fixed argument "1".
     */
    public void notifyShareImg() {
        callJs("shareImg",false,"1");
    }

    @JavascriptInterface
    public void shareMultipleImg(final String imgUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareMultipleImages(imgUrl);
            }
        });
    }

    public void notifyShareMultipleImg() {
        callJs("shareMultipleImg",false,"1");
    }

    @JavascriptInterface
    public void share(final String title,final String desc,final String shareUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareTextSystem(title,desc,shareUrl);
            }
        });
    }

    public void notifyShare() {
        callJs("share",false,"1");
    }

    @JavascriptInterface
    public void qqShare(final String title, final String desc, final String shareUrl,final String imgUrl) {
        // The pending name is set on the calling thread before the share is posted, so it is
        // already in place by the time the share flow can trigger replayQqCallback.
        this.qqPendingMethod = "qqShare";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareToQq(title,desc,shareUrl,imgUrl);
            }
        });
    }

    @JavascriptInterface
    public void wxShare(final String title,final String desc,final String shareUrl,final String imgUrl) {
        this.wxPendingMethod = "wxShare";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wxShareRequest(title,desc,shareUrl,imgUrl);
            }
        });
    }

    /**
     * Calls WxHelper.pay directly with the same argument order as wxPayRequest; no pending name is
     * recorded, so no replay follows a payment.
     */
    @JavascriptInterface
    public void wxPay(final String appId,final String partnerId,final String prepayId
            ,final String nonceStr,final String timeStamp,final String packageValue,final String sign) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WxHelper.pay(appId,partnerId,prepayId,nonceStr,timeStamp,packageValue,sign);
            }
        });
    }

    @JavascriptInterface
    public void qqShareImg(final String imgUrl) {
        this.qqPendingMethod = "qqShareImg";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareImageToQq(imgUrl);
            }
        });
    }

    @JavascriptInterface
    public void wxShareImg(final String imgUrl) {
        this.wxPendingMethod = "wxShareImg";
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                wxShareImage(imgUrl);
            }
        });
    }

    @JavascriptInterface
    public void shareImg(final String imgUrl) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shareImageSystem(imgUrl);
            }
        });
    }

    @JavascriptInterface
    public void openBrowser(final String url) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                openWebUrl(url);
            }
        });
    }

    /**
     * The boolean or value returned by PushHelper.bindAlias is sent back to the page as text under
     * "getuiAlias".
     */
    @JavascriptInterface
    public void getuiAlias(final String alias) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendGetuiAlias(alias);
            }
        });
    }

    @JavascriptInterface
    public void getuiUnAlias(final String alias) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendGetuiUnAlias(alias);
            }
        });
    }

    /**
     * A comma-separated tag list is expected; sendGetuiTags splits it.
     */
    @JavascriptInterface
    public void getuiTags(final String tag) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendGetuiTags(tag);
            }
        });
    }

    @JavascriptInterface
    public void clearCache() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                clearAppCache();
            }
        });
    }

    /**
     * The size comes back asynchronously through callJs("getCacheSize"), not as a return value.
     */
    @JavascriptInterface
    public void getCacheSize() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendCacheSize();
            }
        });
    }

    /**
     * str is handed to drawerLeftAction, which performs a fixed button action.
     */
    @JavascriptInterface
    public void drawerLeft(final String str) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                drawerLeftAction(str);
            }
        });
    }

    @JavascriptInterface
    public void bottomBar(final String str) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                bottomBarAction(str);
            }
        });
    }

    @JavascriptInterface
    public void launchMiniProgram(final String userId,final String path) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                WxHelper.launchMiniProgram(userId, path);
            }
        });
    }

    /**
     * The clipboard text comes back through callJs("getClipboard").
     */
    @JavascriptInterface
    public void getClipboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendClipboard();
            }
        });
    }

    /**************************************** 原生实现 *********************************************************/
    public final void wxShareRequest(final String title,final String desc,final String shareUrl,final String imgUrl){
        // WxHelper.share takes its arguments in the order title, shareUrl, desc, a fixed "2", then
        // imgUrl, which differs from this method's parameter order.
        WxHelper.share(title,shareUrl,desc,"2",imgUrl);
    }

    public final void clearAppCache(){
        // Clears first and only then tells the page with no arguments, so the page hears of it
        // after the cache is gone; it reads MainActivity.instance, not the activity field.
        MainActivity.instance.clearCache();
        callJs("clearCache",false);
    }

    public final void sendCacheSize(){
        // Concatenating with "" turns the size into text whatever its type; a size of 2048 is sent
        // as "2048".
        callJs("getCacheSize",false,""+MainActivity.instance.getCacheSize());
    }

    public final void drawerLeftAction(String action){
        // Builds a ButtonItem with action code "99" and an empty extra string, and lets
        // Utils.doBtnAction act on it.
        ButtonItem bi = new ButtonItem();
        bi.action = "99";
        Utils.doBtnAction(activity,bi,"");
    }

    public final void bottomBarAction(String action){
        // Same pattern as drawerLeftAction with action code "98".
        ButtonItem bi = new ButtonItem();
        bi.action = "98";
        Utils.doBtnAction(activity,bi,"");
    }

    public final void sendGetuiAlias(String args){
        callJs("getuiAlias",false,""+PushHelper.bindAlias(args));
    }

    public final void sendGetuiUnAlias(String args){
        callJs("getuiUnAlias",false,""+PushHelper.unbindAlias(args));
    }

    public final void sendGetuiTags(String args){
        // "a,b,c" gives three tags; String.split drops trailing empty pieces, so "a,b," gives two,
        // and a null tag string throws inside the posted runnable.
        callJs("getuiTags",false,""+PushHelper.setTags(args.split(",")));
    }

    public final void sendClipboard(){
        String str = Utils.getClipBoardText();
        // A null clipboard becomes "", so the page always receives exactly one argument.
        if(str==null){
            str = "";
        }
        callJs("getClipboard",false,str);
    }

    public final void clearSystemClipboard(){
        Utils.clearClipboard();
        // The page is notified with no arguments only after the clipboard call returns.
        callJs("clearClipboard",false);
    }

    public final void copyTextToClipboard(String text){
        Utils.copyToClipboard(text);
        // Confirms the copy with a toast; nothing is sent back to the page.
        Utils.safeShowToast(activity,"复制成功");
    }

    public final void shareTextSystem(String title,String desc,String shareUrl){
        // Title and URL are joined with no separator: title "Hi " and URL "u" give "Hi u", with
        // desc passed separately.
        Utils.systemShareText(activity,desc,title+shareUrl);
    }

    public final void shareImageToQq(String url){
        MainActivity.instance.shareImgToQQ(url);
    }

    public final void shareToQq(String title,String desc,String shareUrl,String imgUrl){
        QqHelper.share(title,shareUrl,desc,imgUrl);
    }

    public final void shareMultipleImages(String imgs){
        // "a,b" yields two URLs handed to Utils.shareMultipleImg as one array.
        String[] urls = imgs.split(",");
        Utils.shareMultipleImg(activity,urls);
    }

    public final void wxShareImage(String url){
        WxHelper.shareImage(url);
    }

    public final void shareImageSystem(String url){
        Utils.systemShareImg(activity,url);
    }

    public final void openWebUrl(String url){
        Utils.doOpenWeb(activity,url);
    }

    public final void openScanner() {
        ButtonItem bi = new ButtonItem();
        // Uses action code "5" with extra string "js", unlike the drawer and bottom-bar actions,
        // which pass "".
        bi.action = "5";
        Utils.doBtnAction(activity,bi,"js");
    }

    public final void wxLoginNative() {
        WxHelper.login();
    }

    public final void qqLoginNative() {
        QqHelper.login();
    }

    public final void wxPayRequest(String appId,String partnerId,String prepayId
            ,String nonceStr,String timeStamp,String packageValue,String sign) {
        WxHelper.pay(appId,partnerId,prepayId,nonceStr,timeStamp,packageValue,sign);
    }

    /**************************************** 原生工具静态接口 *********************************************************/

    public static void runShare(WebViewInjectInterface webViewInjectInterface,String title,String content,String url) {
        // The static run methods take the bridge explicitly and call the native methods on the
        // caller's thread, without runOnUiThread.
        webViewInjectInterface.shareTextSystem(title,content,url);
    }

    public static void runCopyText(WebViewInjectInterface webViewInjectInterface,String text) {
        webViewInjectInterface.copyTextToClipboard(text);
    }

    public static void runClearClipboard(WebViewInjectInterface webViewInjectInterface) {
        webViewInjectInterface.clearSystemClipboard();
    }

    public static void runWxLogin(WebViewInjectInterface webViewInjectInterface) {
        webViewInjectInterface.wxLoginNative();
    }

    public static void runQqLogin(WebViewInjectInterface webViewInjectInterface) {
        webViewInjectInterface.qqLoginNative();
    }

    public static void runGetuiAlias(WebViewInjectInterface webViewInjectInterface,String alias) {
        webViewInjectInterface.sendGetuiAlias(alias);
    }

    public static void runGetuiUnAlias(WebViewInjectInterface webViewInjectInterface,String alias) {
        webViewInjectInterface.sendGetuiUnAlias(alias);
    }

    public static void runGetuiTags(WebViewInjectInterface webViewInjectInterface,String tag) {
        webViewInjectInterface.sendGetuiTags(tag);
    }

    public static void runClearCache(WebViewInjectInterface webViewInjectInterface) {
        webViewInjectInterface.clearAppCache();
    }

    public static void runCacheSize(WebViewInjectInterface webViewInjectInterface) {
        webViewInjectInterface.sendCacheSize();
    }

    public static void runDrawerLeft(WebViewInjectInterface webViewInjectInterface,String str) {
        webViewInjectInterface.drawerLeftAction(str);
    }

    public static void runBottomBar(WebViewInjectInterface webViewInjectInterface,String str) {
        webViewInjectInterface.bottomBarAction(str);
    }

    public static void runGetClipboard(WebViewInjectInterface webViewInjectInterface) {
        webViewInjectInterface.sendClipboard();
    }

    public static void runScanner(WebViewInjectInterface webViewInjectInterface){
        webViewInjectInterface.openScanner();
    }

    public static void runOpenWeb(WebViewInjectInterface webViewInjectInterface,String url) {
        webViewInjectInterface.openWebUrl(url);
    }

    public static void runShareWx(WebViewInjectInterface webViewInjectInterface,String title,String desc,String shareUrl,String imgUrl) {
        webViewInjectInterface.wxShareRequest(title,desc,shareUrl,imgUrl);
    }

    public static void runShareQq(WebViewInjectInterface webViewInjectInterface,String title,String desc,String shareUrl,String imgUrl) {
        webViewInjectInterface.shareToQq(title,desc,shareUrl,imgUrl);
    }

    public static void runLaunchMiniProgram(WebViewInjectInterface webViewInjectInterface,String userId,String path) {
        // Reaches the same WxHelper.launchMiniProgram call as the launchMiniProgram interface
        // method, but on the caller's thread.
        webViewInjectInterface.launchWxMiniProgram(userId,path);
    }

    public static void runShareImageToQq(WebViewInjectInterface webViewInjectInterface,String imgUrl) {
        webViewInjectInterface.shareImageToQq(imgUrl);
    }

    public static void runShareMultipleImages(WebViewInjectInterface webViewInjectInterface,String imgs) {
        webViewInjectInterface.shareMultipleImages(imgs);
    }

    public static void runWxShareImage(WebViewInjectInterface webViewInjectInterface,String imgUrl) {
        webViewInjectInterface.wxShareImage(imgUrl);
    }

    public static void runShareImage(WebViewInjectInterface webViewInjectInterface,String imgUrl) {
        webViewInjectInterface.shareImageSystem(imgUrl);
    }

    public static void runWxPay(WebViewInjectInterface webViewInjectInterface,String appId,String partnerId,String prepayId
            ,String nonceStr,String timeStamp,String packageValue,String sign) {
        // Delegates to wxPayRequest, which makes the same WxHelper.pay call as the wxPay interface
        // method.
        webViewInjectInterface.wxPayRequest(appId,partnerId,prepayId,nonceStr,timeStamp,packageValue,sign);
    }

    public final void launchWxMiniProgram(String userId,String path) {
        WxHelper.launchMiniProgram(userId,path);
    }

    public static void initInstance(MainActivity activity) {
        // The new bridge has no callback target, so setCallbackTarget must be called again before
        // callbacks reach a page.
        instance = new WebViewInjectInterface(activity);
    }

}
