package unnamed;

/**
 * Runs when the trailer has stayed in Loading or Buffering for the whole timeout: the dialog shows
 * the connection failure, which hides Play and leaves Retry.
 */
public final class TimeoutTask implements Runnable {
    public final int kind;
    public final TrailerDialog owner;

    public TimeoutTask(int kind, TrailerDialog owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        // Code 0 is not a listed error, so it maps to the connection message.
        this.owner.applyPlayerEvent(CommonUtils.playerStatus("error", 0));
    }
}
