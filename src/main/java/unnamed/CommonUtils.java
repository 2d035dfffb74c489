package unnamed;

/**
 * Static helpers of the trailer window; the other helpers of this class stand in
 * CommonUtilsInternals, which is not compiled.
 */
public abstract class CommonUtils {
    /**
     * Maps a player message type and numeric code to a PlayerEvent, or null for an unknown type.
     * "ready" and "blocked" ignore the code, and "error" always yields Failed, with a generic
     * message for any unlisted code.
     */
    public static final PlayerEvent playerStatus(String type, int code) {
        String message;

        switch (type) {
            case "ready":
                return new PlayerEvent(PlayerState.Ready, "Press Play to start the trailer");
            case "state":
                // State codes -1 and 5 both go back to the Ready prompt, 0 is Ended, 1 Playing
                // with an empty message, 2 Paused and 3 Buffering; 4 and any other code give null.
                switch (code) {
                    case -1:
                        return new PlayerEvent(PlayerState.Ready, "Press Play to start the trailer");
                    case 0:
                        return new PlayerEvent(PlayerState.Ended, "Trailer finished");
                    case 1:
                        return new PlayerEvent(PlayerState.Playing, "");
                    case 2:
                        return new PlayerEvent(PlayerState.Paused, "Paused");
                    case 3:
                        return new PlayerEvent(PlayerState.Buffering, "Buffering\u2026");
                    case 5:
                        return new PlayerEvent(PlayerState.Ready, "Press Play to start the trailer");
                    default:
                        return null;
                }
            case "error":
                // Codes 101 and 150 share one message; any unlisted code, 0 included, gets the
                // connection message.
                switch (code) {
                    case 2:
                        message = "The trailer link is invalid.";
                        break;
                    case 5:
                        message = "This trailer could not play. Update Android System WebView and retry.";
                        break;
                    case 100:
                        message = "This trailer is unavailable or private.";
                        break;
                    case 101:
                    case 150:
                        message = "The video owner does not allow this trailer to play inside apps.";
                        break;
                    case 153:
                        message = "YouTube could not verify the player. Please retry.";
                        break;
                    default:
                        message = "Could not load the trailer. Check your connection and retry.";
                        break;
                }
                return new PlayerEvent(PlayerState.Failed, message);
            case "blocked":
                return new PlayerEvent(PlayerState.Ready, "Press Play to start the trailer");
            default:
                return null;
        }
    }
}
