/*
 * The window insets that a WindowInsetsImpl reads for.
 */
package unnamed;

public final class WindowInsetsHolder {
}
