package unnamed;

/** One trailer player event: the new state and the text for the status line. */
public final class PlayerEvent {
    public final PlayerState state;
    public final String message;

    public PlayerEvent(PlayerState state, String message) {
        this.state = state;
        this.message = message;
    }
}
