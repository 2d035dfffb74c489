/*
 * Runs one of three actions on a TrailerDialog, chosen by the type fixed at construction, and
 * always returns Unit.INSTANCE. Type 0 closes through the dialog's listener, 1 runs playTrailer()
 * in its WebView if one is set, and any other value calls loadTrailer.
 */
package unnamed;

import android.webkit.WebView;

import kotlin.Unit;

public final class WebViewAction implements ClickAction {
    public final int type;
    public final TrailerDialog owner;

    public WebViewAction(int type, TrailerDialog owner) {
        this.type = type;
        this.owner = owner;
    }

    @Override // unnamed.ClickAction
    public final Object run() {
        int i = this.type;
        Unit unit = Unit.INSTANCE;
        TrailerDialog trailerDialog = this.owner;
        switch (i) {
            case 0:
                trailerDialog.listener.onClose();
                return unit;
            case 1:
                WebView webView = trailerDialog.webView;
                if (webView != null) {
                    webView.evaluateJavascript("playTrailer();", null);
                    return unit;
                }
                return unit;
            default:
                trailerDialog.loadTrailer();
                return unit;
        }
    }
}
