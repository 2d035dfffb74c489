package unnamed;

import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cymevia.player.InAppTrailerKt;

/**
 * Keeps the trailer WebView on the player: navigations are checked by blockTrailerNavigation, and
 * a failed main-frame load of the current load shows the connection failure.
 */
public final class TrailerWebViewClient extends WebViewClient {
    public final int token;
    public final TrailerDialog owner;

    public TrailerWebViewClient(int token, TrailerDialog owner) {
        this.token = token;
        this.owner = owner;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        return InAppTrailerKt.blockTrailerNavigation(request.getUrl(), request.isForMainFrame());
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (request.isForMainFrame() && this.owner.loadToken == this.token) {
            this.owner.applyPlayerEvent(CommonUtils.playerStatus("error", 0));
        }
    }
}
