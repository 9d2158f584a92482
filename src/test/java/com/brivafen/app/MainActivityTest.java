/*
 * Robolectric tests that drive MainActivity through its JavaScript bridge the way the page would,
 * then check what reached the page, the system or the stub clients. Each test gets a fresh
 * activity from the field initializers and a local HTTP server that serves one-byte images.
 * Helpers decode the last page callback, read stub log lines, and pump the main looper while an
 * image fetch runs on its worker thread.
 */
package com.brivafen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.brivafen.R;
import com.brivafen.wrap.webview.WebViewInjectInterface;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Field initializers run for each test instance, so every test starts from a newly set-up
     * activity.
     */
    private ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private MainActivity activity = controller.get();
    private ShadowActivity shadowActivity = shadowOf(activity);
    private ShadowWebView page = shadowOf((WebView) activity.findViewById(R.id.web_view));
    /**
     * This is the object MainActivity registered, fetched by the name the page uses.
     */
    private WebViewInjectInterface bridge = (WebViewInjectInterface) page.getJavascriptInterface("BRIVAFENBridge");
    private HttpServer server;

    /** Serves the bytes {n} at /n on loopback. */
    @Before
    public void serveImages() throws Exception {
        // Port 0 lets the system pick a free port, which image() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The path minus its slash is parsed as a byte, so /7 answers with the single byte 7;
            // n must fit in -128 to 127.
            byte[] body = {Byte.parseByte(exchange.getRequestURI().getPath().substring(1))};
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String image(int n) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + n;
    }

    /** Reads the last BRIVAFENBridgeCallback that reached the page as [methodName, args...]. */
    private List<String> pageCall() throws Exception {
        String js = page.getLastEvaluatedJavascript();
        // Strips the javascript:BRIVAFENBridgeCallback(' prefix and the '); suffix, then undoes
        // the escaping of quotes and backslashes, leaving the JSON object.
        String json = js.replaceAll("^javascript:BRIVAFENBridgeCallback\\('|'\\);$", "").replace("\\'", "'").replace("\\\\", "\\");
        JSONObject call = new JSONObject(json);
        List<String> got = new ArrayList<>(List.of(call.getString("methodName")));
        JSONArray args = call.getJSONArray("args");
        for (int i = 0; i < args.length(); i++) {
            got.add(args.getString(i));
        }
        return got;
    }

    private List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(item -> item.msg).collect(Collectors.toList());
    }

    /** Lets the image fetch run until done. */
    private void awaitFetch(BooleanSupplier done) throws Exception {
        // At most 500 rounds of 10 ms, about five seconds. Idling the main looper runs the
        // callback posted by runOnUiThread. A timeout does not fail here; the assertion that
        // follows does.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private Intent awaitShare() throws Exception {
        // Peeking leaves the started activity in place for shareScreenCloses to take; the
        // chooser's EXTRA_INTENT is the share intent built by Utils.
        awaitFetch(() -> shadowActivity.peekNextStartedActivityForResult() != null);
        return shadowActivity.peekNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private byte[] read(Uri uri) throws Exception {
        return activity.getContentResolver().openInputStream(uri).readAllBytes();
    }

    private void shareScreenCloses() {
        // Cancelling is enough, since MainActivity notifies the page of shares whatever the result
        // code.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void startsWithHomePage() {
        assertEquals("http://localhost:8080/", page.getLastLoadedUrl());
        assertEquals(View.GONE, activity.findViewById(R.id.drawer_left).getVisibility());
    }

    @Test
    public void clipboardCopyReadClear() throws Exception {
        bridge.copyText("it's");
        assertEquals("复制成功", ShadowToast.getTextOfLatestToast());
        bridge.getClipboard();
        // The quote in "it's" survives the escaping undone in pageCall.
        assertEquals(List.of("getClipboard", "it's"), pageCall());
        bridge.clearClipboard();
        assertEquals(List.of("clearClipboard"), pageCall());
        bridge.getClipboard();
        // After clearing, the page receives an empty string rather than no argument.
        assertEquals(List.of("getClipboard", ""), pageCall());
    }

    @Test
    public void sharesTextThenTellsPage() throws Exception {
        bridge.share("Title ", "Desc", "http://site/a");
        Intent share = awaitShare();
        // The title and the URL arrive joined as the shared text.
        assertEquals("Title http://site/a", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Desc", share.getStringExtra(Intent.EXTRA_SUBJECT));
        shareScreenCloses();
        assertEquals(List.of("share", "1"), pageCall());
    }

    @Test
    public void sharesOneImageThenTellsPage() throws Exception {
        bridge.shareImg(image(7));
        Intent share = awaitShare();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The URI is read back through the content resolver and CacheProvider, proving the served
        // byte landed in the cache file.
        assertArrayEquals(new byte[]{7}, read(share.getParcelableExtra(Intent.EXTRA_STREAM)));
        shareScreenCloses();
        assertEquals(List.of("shareImg", "1"), pageCall());
    }

    @Test
    public void sharesSeveralImagesThenTellsPage() throws Exception {
        bridge.shareMultipleImg(image(1) + "," + image(2));
        Intent share = awaitShare();
        ArrayList<Uri> uris = share.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // The URIs keep the order of the comma-separated URLs.
        assertArrayEquals(new byte[]{1}, read(uris.get(0)));
        assertArrayEquals(new byte[]{2}, read(uris.get(1)));
        shareScreenCloses();
        assertEquals(List.of("shareMultipleImg", "1"), pageCall());
    }

    @Test
    public void opensUrlInBrowser() {
        bridge.openBrowser("http://site/b");
        Intent view = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://site/b", view.getDataString());
    }

    @Test
    public void pushAliasAndTags() throws Exception {
        // The answers come from the in-memory PushHelper stub. An empty alias is refused,
        // unbinding the bound alias succeeds once, and a tag list of only blanks is refused.
        bridge.getuiAlias("");
        assertEquals(List.of("getuiAlias", "false"), pageCall());
        bridge.getuiAlias("user1");
        bridge.getuiUnAlias("user1");
        assertEquals(List.of("getuiUnAlias", "true"), pageCall());
        bridge.getuiUnAlias("user1");
        assertEquals(List.of("getuiUnAlias", "false"), pageCall());
        bridge.getuiTags("vip");
        assertEquals(List.of("getuiTags", "true"), pageCall());
        bridge.getuiTags(",");
        assertEquals(List.of("getuiTags", "false"), pageCall());
    }

    @Test
    public void cacheSizeAndClear() throws Exception {
        // Ten bytes in a subdirectory plus five at the top give 15, showing that walkCache
        // recurses and counts only file lengths.
        File dir = new File(activity.getCacheDir(), "web");
        dir.mkdirs();
        Files.write(new File(dir, "page").toPath(), new byte[10]);
        Files.write(new File(activity.getCacheDir(), "img").toPath(), new byte[5]);
        bridge.getCacheSize();
        assertEquals(List.of("getCacheSize", "15"), pageCall());
        bridge.clearCache();
        // The web subdirectory is gone too, since its contents are deleted before it.
        assertEquals(0, activity.getCacheDir().list().length);
        bridge.getCacheSize();
        assertEquals(List.of("getCacheSize", "0"), pageCall());
    }

    @Test
    public void drawerAndBottomBarToggle() {
        View drawer = activity.findViewById(R.id.drawer_left);
        View bottomBar = activity.findViewById(R.id.bottom_bar);
        // The drawer starts GONE and the bottom bar VISIBLE, so one toggle each swaps them and a
        // second restores them.
        bridge.drawerLeft("");
        bridge.bottomBar("");
        assertEquals(List.of(View.VISIBLE, View.GONE), List.of(drawer.getVisibility(), bottomBar.getVisibility()));
        bridge.drawerLeft("");
        bridge.bottomBar("");
        assertEquals(List.of(View.GONE, View.VISIBLE), List.of(drawer.getVisibility(), bottomBar.getVisibility()));
    }

    @Test
    public void scanAnswersPageOnlyWithText() throws Exception {
        bridge.scan();
        // A cancelled scan must not evaluate any script on the page.
        shadowActivity.receiveResult(shadowActivity.getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(page.getLastEvaluatedJavascript());
        bridge.scan();
        Intent scan = shadowActivity.getNextStartedActivity();
        assertEquals("com.google.zxing.client.android.SCAN", scan.getAction());
        shadowActivity.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "a\"b"));
        // The quote in the scan text is escaped inside the JSON string handed to the page.
        assertEquals(List.of("scan", "{\"result\":\"a\\\"b\"}"), pageCall());
    }

    @Test
    public void weChatAndQqCallsReachTheirClients() {
        bridge.wxLogin();
        bridge.wxPay("app", "partner", "prepay", "nonce", "time", "package", "sign");
        bridge.wxShare("T", "D", "U", "I");
        bridge.wxShareImg("I2");
        bridge.launchMiniProgram("user", "path");
        bridge.qqLogin();
        bridge.qqShare("T", "D", "U", "I");
        // The bridge passes WeChat share values as title, URL, description, then 2 and the image.
        // The stubs log each call as its name and value list.
        assertEquals(List.of("login []", "pay [app, partner, prepay, nonce, time, package, sign]",
                "share [T, U, D, 2, I]", "shareImage [I2]", "launchMiniProgram [user, path]"), logs("WxHelper"));
        assertEquals(List.of("login []", "share [T, U, D, I]"), logs("QqHelper"));
    }

    @Test
    public void qqImageShareHandsLocalFile() throws Exception {
        bridge.qqShareImg(image(9));
        awaitFetch(() -> !logs("QqHelper").isEmpty());
        // The log line reads shareImage [path]; stripping that wrapper leaves the local file path.
        String path = logs("QqHelper").get(0).replaceAll("^shareImage \\[|\\]$", "");
        // The path points to a cache file holding the served byte, not to the URL itself.
        assertEquals(activity.getCacheDir(), new File(path).getParentFile());
        assertArrayEquals(new byte[]{9}, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void shareInAppsIsAnsweredOnceOnReturn() throws Exception {
        bridge.wxShare("T", "D", "U", "I");
        // A full stop-and-restart cycle triggers onRestart, which replays the pending WeChat
        // callback.
        controller.pause().stop().restart().start().resume();
        assertEquals(List.of("wxShare"), pageCall());
        bridge.getCacheSize();
        // A second cycle replays nothing more, so the last page call stays getCacheSize.
        controller.pause().stop().restart().start().resume();
        assertEquals("getCacheSize", pageCall().get(0));
    }
}
