/*
 * One end of a range held by RangeState.
 */
package unnamed;

public class RangeNode {
}
