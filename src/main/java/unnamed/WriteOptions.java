/*
 * The options passed to a SampleSink's writeData.
 */
package unnamed;

public class WriteOptions {
}
