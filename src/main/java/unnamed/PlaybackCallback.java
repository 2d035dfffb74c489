package unnamed;

/** Receives the close request of a trailer dialog (Back button or cancel). */
public interface PlaybackCallback {
    void onClose();
}
