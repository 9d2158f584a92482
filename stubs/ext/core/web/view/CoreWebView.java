package ext.core.web.view;

import android.content.Context;
import android.webkit.WebView;

/** Plain stand-in for the outside library's own browser engine, a renderer that is not rebuilt here. */
public class CoreWebView extends WebView {

    public CoreWebView(Context context) {
        super(context);
    }
}
