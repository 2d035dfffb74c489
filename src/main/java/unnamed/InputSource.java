/*
 * Where a SampleSink's writeData gets its output tracks from.
 */
package unnamed;

public interface InputSource {
}
