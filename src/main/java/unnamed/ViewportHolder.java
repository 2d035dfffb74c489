package unnamed;

/** Whether the trailer page has been loaded into its WebView (once it has a size). */
public final class ViewportHolder {
    public boolean loaded;
}
