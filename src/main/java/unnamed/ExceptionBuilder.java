/*
 * Thrown when stream data cannot be parsed.
 */
package unnamed;

public class ExceptionBuilder extends Exception {
}
