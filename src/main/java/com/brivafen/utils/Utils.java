/*
 * Static helpers that carry out the native side of bridge requests: button actions, clipboard
 * access, toasts, opening links and system sharing. Image shares first go through fetchImages,
 * which downloads on a worker thread into cache files and calls back on the UI thread. The
 * callbacks wrap those files in CacheProvider URIs and start a chooser with a MainActivity request
 * code, so onActivityResult can report the share back to the page. Clipboard calls need
 * MainActivity.instance to be set.
 */
package com.brivafen.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.brivafen.R;
import com.brivafen.app.CacheProvider;
import com.brivafen.app.MainActivity;
import com.brivafen.wrap.config.ButtonItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class Utils {

    public interface ImagesFetched {
        void onFetched(File[] files);
    }

    /**
     * Matches the action code. "5" starts a scan for a result, while "99" and "98" toggle the left
     * drawer and the bottom bar. Any other code, null included, does nothing, since equals is
     * called on the literal.
     */
    public static void doBtnAction(MainActivity activity, ButtonItem item, String from) {
        if ("5".equals(item.action)) {
            activity.startActivityForResult(new Intent("com.google.zxing.client.android.SCAN"), MainActivity.REQUEST_SCAN);
        } else if ("99".equals(item.action)) {
            toggle(activity.findViewById(R.id.drawer_left));
        } else if ("98".equals(item.action)) {
            toggle(activity.findViewById(R.id.bottom_bar));
        }
    }

    private static void toggle(View panel) {
        // Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    private static ClipboardManager clipboard() {
        return (ClipboardManager) MainActivity.instance.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    public static String getClipBoardText() {
        ClipData clip = clipboard().getPrimaryClip();
        // Null when there is no clip, the clip is empty, or its first item carries no text.
        CharSequence text = clip == null || clip.getItemCount() == 0 ? null : clip.getItemAt(0).getText();
        return text == null ? null : text.toString();
    }

    public static void clearClipboard() {
        // clearPrimaryClip exists only from API 28; older versions overwrite the clip with empty
        // plain text instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            clipboard().clearPrimaryClip();
        } else {
            clipboard().setPrimaryClip(ClipData.newPlainText("", ""));
        }
    }

    public static void copyToClipboard(String text) {
        clipboard().setPrimaryClip(ClipData.newPlainText("text", text));
    }

    public static void safeShowToast(Activity activity, String text) {
        if (!activity.isFinishing()) {
            Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static void systemShareText(Activity activity, String desc, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, text).putExtra(Intent.EXTRA_SUBJECT, desc);
        // The chooser has no title, and REQUEST_SHARE routes its result to notifyShare.
        activity.startActivityForResult(Intent.createChooser(intent, null), MainActivity.REQUEST_SHARE);
    }

    public static void systemShareImg(final Activity activity, String url) {
        fetchImages(activity, new String[]{url}, new ImagesFetched() {
            @Override
            public void onFetched(File[] files) {
                Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*")
                        .putExtra(Intent.EXTRA_STREAM, CacheProvider.uriFor(files[0]));
                startImageShare(activity, intent, MainActivity.REQUEST_SHARE_IMG);
            }
        });
    }

    public static void shareMultipleImg(final Activity activity, String[] urls) {
        fetchImages(activity, urls, new ImagesFetched() {
            @Override
            public void onFetched(File[] files) {
                ArrayList<Uri> uris = new ArrayList<>();
                for (File file : files) {
                    uris.add(CacheProvider.uriFor(file));
                }
                Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                startImageShare(activity, intent, MainActivity.REQUEST_SHARE_MULTIPLE_IMG);
            }
        });
    }

    private static void startImageShare(Activity activity, Intent intent, int requestCode) {
        // Lets the app receiving the intent read the content URIs through CacheProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    /** Fetches each image into a file of the cache, off the UI thread, then hands the files on on the UI thread. */
    public static void fetchImages(final Activity activity, final String[] urls, final ImagesFetched done) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Kept in the same order as urls, so callbacks can match each file to its URL by
                // index.
                final File[] files = new File[urls.length];
                try {
                    for (int i = 0; i < urls.length; i++) {
                        // Each file is created directly in the cache directory with prefix img and
                        // the default .tmp suffix; that directory is the only place
                        // CacheProvider.openFile looks.
                        files[i] = File.createTempFile("img", null, activity.getCacheDir());
                        try (InputStream in = new URL(urls[i]).openStream();
                             OutputStream out = new FileOutputStream(files[i])) {
                            byte[] buffer = new byte[8192];
                            // read returns -1 at end of stream, which ends the copy.
                            for (int n; (n = in.read(buffer)) > 0; ) {
                                out.write(buffer, 0, n);
                            }
                        }
                    }
                } catch (IOException e) {
                    // The first failure drops the whole batch: the callback never runs, and files
                    // already created stay in the cache.
                    Log.e("Utils", "image fetch failed", e);
                    return;
                }
                // The callback runs on the UI thread so it can start activities and touch views.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        done.onFetched(files);
                    }
                });
            }
        }).start();
    }

    public static void doOpenWeb(Activity activity, String url) {
        // Throws ActivityNotFoundException if no app handles the URI.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
