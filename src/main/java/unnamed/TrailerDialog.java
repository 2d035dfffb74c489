/*
 * Shows a full-screen dialog that plays a trailer inside a WebView, with a Back button and title
 * in a header and a status line, Play and Retry in a footer. The constructor builds the view tree
 * once. loadTrailer tears down any earlier WebView and builds a fresh one whose bridge and client
 * callbacks carry a new loadToken. Player events reach applyPlayerEvent, which updates the status
 * text, the Play button's visibility and a 20-second timeout. close is one-way: once closed is
 * set, loads and events are ignored.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import com.cymevia.player.TrailerBridge;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class TrailerDialog {
   public WebView webView;
   public TrailerBridge bridge;
   /**
    * Incremented on every load and on close; each WebView's callbacks are built with the value
    * current at their load, so older ones hold a stale number.
    */
   public int loadToken;
   /**
    * Set only by close and never cleared, so a closed dialog can't be reloaded.
    */
   public boolean closed;
   public final Context context;
   public final String videoKey;
   public final PlaybackCallback listener;
   public final Dialog dialog;
   public final LinearLayout rootLayout;
   public final FrameLayout webContainer;
   public final TextView statusText;
   public final Button playButton;
   public final Handler handler;
   /**
    * One shared instance, so removeCallbacks before every post keeps at most one timeout pending.
    */
   public final TimeoutTask timeoutTask;

   /**
    * Builds the header, the web container and the footer, then sets the content view; nothing
    * loads until loadTrailer is called.
    */
   public TrailerDialog(Context context, String videoKey, String title, PlaybackCallback listener) {
      super();
      // Fails early with NullPointerException when context is null.
      context.getClass();
      this.context = context;
      this.videoKey = videoKey;
      this.listener = listener;
      this.dialog = new Dialog(context, android.R.style.Theme_Material_NoActionBar_Fullscreen);
      LinearLayout layout = new LinearLayout(context);
      layout.setOrientation(1);
      layout.setBackgroundColor(-16777216);
      this.rootLayout = layout;
      Button backButton = this.createButton("\u2039 Back", new WebViewAction(0, this));
      this.webContainer = new FrameLayout(context);
      TextView status = new TextView(context);
      status.setTextColor(-1);
      status.setTextSize(13.0F);
      status.setMaxLines(2);
      this.statusText = status;
      this.playButton = this.createButton("Play", new WebViewAction(1, this));
      Button retry = this.createButton("Retry", new WebViewAction(2, this));
      // Bound to the main looper so timeout posts run on the UI thread that owns the views.
      this.handler = new Handler(Looper.getMainLooper());
      this.timeoutTask = new TimeoutTask(11, this);
      Window window = this.dialog.getWindow();
      // Same early null check, here for the dialog's window.
      window.getClass();
      window.addFlags(16777344);
      window.clearFlags(2);
      window.setBackgroundDrawableResource(android.R.color.black);
      WindowManager.LayoutParams attributes = window.getAttributes();
      attributes.windowAnimations = 0;
      window.setAttributes(attributes);
      // Outside touches no longer cancel; a cancel, such as from Back, still goes to
      // CancelListener.
      this.dialog.setCanceledOnTouchOutside(false);
      this.dialog.setOnCancelListener(new CancelListener(this));
      this.rootLayout.setPadding(this.dpToPx(12), this.dpToPx(8), this.dpToPx(12), this.dpToPx(8));
      LayoutInsetsListener insetsListener = new LayoutInsetsListener(24, this);
      ViewCompat.setOnApplyWindowInsetsListener(this.rootLayout, insetsListener);
      LinearLayout header = new LinearLayout(context);
      header.setGravity(16);
      header.addView(backButton, new LinearLayout.LayoutParams(this.dpToPx(96), this.dpToPx(48)));
      TextView titleView = new TextView(context);
      titleView.setText(title.concat(" \u00b7 Trailer"));
      titleView.setTextSize(15.0F);
      titleView.setTextColor(-1);
      titleView.setSingleLine(true);
      titleView.setEllipsize(TextUtils.TruncateAt.END);
      titleView.setPadding(this.dpToPx(10), 0, this.dpToPx(10), 0);
      header.addView(titleView, new LinearLayout.LayoutParams(0, -1, 1.0F));
      this.rootLayout.addView(header, new LinearLayout.LayoutParams(-1, this.dpToPx(56)));
      // Height 0 with weight 1 gives the web container whatever the 56dp header and 48dp footer
      // leave.
      this.rootLayout.addView(this.webContainer, new LinearLayout.LayoutParams(-1, 0, 1.0F));
      LinearLayout footer = new LinearLayout(context);
      footer.setGravity(16);
      footer.setBackgroundColor(Color.rgb(21, 21, 21));
      footer.setPadding(this.dpToPx(10), this.dpToPx(4), this.dpToPx(10), this.dpToPx(4));
      footer.addView(this.statusText, new LinearLayout.LayoutParams(0, -1, 1.0F));
      footer.addView(this.playButton, new LinearLayout.LayoutParams(this.dpToPx(75), this.dpToPx(40)));
      footer.addView(retry, new LinearLayout.LayoutParams(this.dpToPx(75), this.dpToPx(40)));
      this.rootLayout.addView(footer, new LinearLayout.LayoutParams(-1, this.dpToPx(48)));
      this.dialog.setContentView(this.rootLayout);
      // Starts focus on Back so key navigation begins there.
      backButton.requestFocus();
   }

   /**
    * Every dialog button shares this gold-on-dark style; the click is forwarded through
    * ClickDelegate to the given action.
    */
   public final Button createButton(final String text, final ClickAction onClick) {
      Button button = new Button(this.context);
      button.setText(text);
      button.setTextSize(13.0F);
      button.setAllCaps(false);
      button.setTextColor(Color.rgb(233, 191, 98));
      button.setMinimumHeight(0);
      button.setMinimumWidth(0);
      button.setPadding(this.dpToPx(6), 0, this.dpToPx(6), 0);
      button.setBackground(createBackground(this, false));
      button.setOnFocusChangeListener(new FocusHighlightListener(button, this));
      button.setOnClickListener(new ClickDelegate(onClick));
      return button;
   }

   /**
    * Static but takes the owner to convert dp with its display density; focused buttons get a
    * warmer fill and a 2dp instead of 1dp gold stroke.
    */
   public static final GradientDrawable createBackground(TrailerDialog owner, boolean focused) {
      GradientDrawable drawable = new GradientDrawable();
      drawable.setColor(focused ? Color.rgb(65, 51, 28) : Color.rgb(25, 25, 25));
      drawable.setCornerRadius(owner.dpToPx(8));
      drawable.setStroke(owner.dpToPx(focused ? 2 : 1), Color.rgb(233, 191, 98));
      return drawable;
   }

   public final void close() {
      // Makes repeat calls no-ops, and setting the flag first keeps anything triggered during
      // teardown from acting.
      if (!this.closed) {
         this.closed = true;
         // Invalidates callbacks still pending from the current load.
         ++this.loadToken;
         this.releaseWebView();
         this.dialog.dismiss();
      }
   }

   /**
    * Rounds to the nearest pixel: with density 1.5, 75dp gives 112.5 + 0.5 = 113.0, cast to 113.
    */
   public final int dpToPx(int dp) {
      return (int)(dp * this.context.getResources().getDisplayMetrics().density + 0.5F);
   }

   public final void loadTrailer() {
      if (!this.closed) {
         // Drops any earlier WebView and timeout before the token changes, so a Retry starts
         // clean.
         this.releaseWebView();
         int token = ++this.loadToken;
         if (!this.closed) {
            this.statusText.setText("Loading trailer\u2026");
            Button playButton = this.playButton;
            List readyStates = CollectionsKt.listOf(new PlayerState[]{PlayerState.Ready, PlayerState.Paused, PlayerState.Ended});
            // Loading is not among the ready states, so Play is hidden while loading; INVISIBLE
            // keeps its space in the footer.
            playButton.setVisibility(readyStates.contains(PlayerState.Loading) ? 0 : 4);
            Handler handler = this.handler;
            TimeoutTask timeoutTask = this.timeoutTask;
            handler.removeCallbacks(timeoutTask);
            List waitingStates = CollectionsKt.listOf(new PlayerState[]{PlayerState.Loading, PlayerState.Buffering});
            // Loading is a waiting state, so the 20-second timeout is always armed here, as
            // applyPlayerEvent would do for a Loading event.
            if (waitingStates.contains(PlayerState.Loading)) {
               handler.postDelayed(timeoutTask, 20000L);
            }
         }

         // The bridge's progress callback, the WebView client and the layout listener all capture
         // this same token.
         TrailerBridge bridge = new TrailerBridge(new LoadProgressCallback(token, this));
         this.bridge = bridge;
         WebView webView = new WebView(this.context);
         this.webView = webView;
         webView.setBackgroundColor(-16777216);
         WebSettings settings = webView.getSettings();
         settings.setJavaScriptEnabled(true);
         settings.setDomStorageEnabled(true);
         settings.setAllowFileAccess(false);
         settings.setAllowContentAccess(false);
         settings.setMixedContentMode(1);
         settings.setMediaPlaybackRequiresUserGesture(false);
         CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
         webView.setWebChromeClient(new WebChromeClient());
         // The bridge is exposed to page JavaScript under this name, and releaseWebView removes it
         // by the same name.
         webView.addJavascriptInterface(bridge, "World4KTrailer");
         webView.setWebViewClient(new TrailerWebViewClient(token, this));
         ViewportHolder viewportHolder = new ViewportHolder();
         webView.addOnLayoutChangeListener(new ViewportLayoutListener(viewportHolder, token, this, webView));
         FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
         // MATCH_PARENT both ways fills the container that the constructor sized.
         this.webContainer.addView(webView, params);
      }
   }

   public final void releaseWebView() {
      TrailerBridge bridge = this.bridge;
      if (bridge != null) {
         // Marks the old bridge inactive and clears everything queued on its handler, so it posts
         // no more work to the dialog.
         bridge.close();
      }

      this.bridge = null;
      // Stops a pending timeout from firing against a WebView that is going away.
      this.handler.removeCallbacks(this.timeoutTask);
      WebView webView = this.webView;
      if (webView != null) {
         // The view is detached from the layout before it is stopped, blanked and destroyed.
         this.webContainer.removeView(webView);
         webView.stopLoading();
         webView.removeJavascriptInterface("World4KTrailer");
         webView.loadUrl("about:blank");
         webView.destroy();
      }

      this.webView = null;
   }

   /**
    * Applies one player event: the message goes to the status line, Play shows only in Ready,
    * Paused or Ended, and the timeout is re-armed only in Loading or Buffering.
    */
   public final void applyPlayerEvent(PlayerEvent event) {
      if (!this.closed) {
         String message = event.message;
         PlayerState state = event.state;
         this.statusText.setText(message);
         Button playButton = this.playButton;
         List readyStates = CollectionsKt.listOf(new PlayerState[]{PlayerState.Ready, PlayerState.Paused, PlayerState.Ended});
         playButton.setVisibility(readyStates.contains(state) ? 0 : 4);
         Handler handler = this.handler;
         TimeoutTask timeoutTask = this.timeoutTask;
         // Cancels first, so each waiting event restarts the 20-second window and any other state
         // leaves no timeout pending.
         handler.removeCallbacks(timeoutTask);
         List waitingStates = CollectionsKt.listOf(new PlayerState[]{PlayerState.Loading, PlayerState.Buffering});
         if (waitingStates.contains(state)) {
            handler.postDelayed(timeoutTask, 20000L);
         }
      }

   }
}
