package unnamed;

/** States of the trailer page's player, as reported through the JavaScript bridge. */
public enum PlayerState {
    Loading,
    Ready,
    Playing,
    Paused,
    Buffering,
    Ended,
    Failed
}
