/*
 * Interface for handling and releasing views by integer id, and attaching or detaching a bridge.
 */
package unnamed;

public interface AccessibilityDelegate {
    boolean handlesView(int id);

    void releaseView(int id);

    void attachBridge(io.flutter.view.b bridge);

    void detachBridge();
}
