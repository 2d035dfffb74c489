package unnamed;

import android.view.View;
import android.webkit.WebView;

/**
 * Loads the trailer page once the WebView of the current load has a size, so the embedded player
 * starts at its full size. The page reports its player events to the World4KTrailer bridge and
 * offers playTrailer() and pauseTrailer() to the dialog.
 */
public final class ViewportLayoutListener implements View.OnLayoutChangeListener {
    public final ViewportHolder holder;
    public final int token;
    public final TrailerDialog owner;
    public final WebView webView;

    public ViewportLayoutListener(ViewportHolder holder, int token, TrailerDialog owner, WebView webView) {
        this.holder = holder;
        this.token = token;
        this.owner = owner;
        this.webView = webView;
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (this.holder.loaded || this.owner.closed || this.owner.loadToken != this.token
                || right - left <= 0 || bottom - top <= 0) {
            return;
        }
        this.holder.loaded = true;
        this.webView.loadDataWithBaseURL("https://www.youtube.com", trailerPage(this.owner.videoKey),
                "text/html", "utf-8", null);
    }

    /** The video id is 11 URL-safe characters (youtubeTrailerId checks it), so it is placed as is. */
    public static String trailerPage(String videoId) {
        return "<!DOCTYPE html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">"
                + "<style>html,body,#player{margin:0;width:100%;height:100%;background:#000;overflow:hidden}</style>"
                + "</head><body><div id=\"player\"></div><script>"
                + "var player=null;"
                + "function send(name,code){World4KTrailer.event(name,code);}"
                + "function onYouTubeIframeAPIReady(){player=new YT.Player('player',{width:'100%',height:'100%',"
                + "videoId:'" + videoId + "',playerVars:{autoplay:1,playsinline:1,rel:0,fs:0},"
                + "events:{onReady:function(){send('ready',0);},"
                + "onStateChange:function(e){send('state',e.data);},"
                + "onError:function(e){send('error',e.data);},"
                + "onAutoplayBlocked:function(){send('blocked',0);}}});}"
                + "function playTrailer(){if(player&&player.playVideo)player.playVideo();}"
                + "function pauseTrailer(){if(player&&player.pauseVideo)player.pauseVideo();}"
                + "</script><script src=\"https://www.youtube.com/iframe_api\"></script></body></html>";
    }
}
