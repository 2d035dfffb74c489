package unnamed;

/** An action run by a click; the result is ignored by the caller. */
public interface ClickAction {
    Object run();
}
