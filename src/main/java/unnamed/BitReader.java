/*
 * The stream data handed to a SampleSink's sendFormat.
 */
package unnamed;

public class BitReader {
}
