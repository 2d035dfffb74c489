/*
 * Receives a stream's format, sample data, per-sample metadata, end-of-stream state and flush
 * requests.
 */
package unnamed;

public interface SampleSink {
    void sendFormat(BitReader reader) throws ExceptionBuilder;
    void writeData(InputSource source, WriteOptions options);
    void sampleMetadata(long timestamp, int flags);
    void setEndOfStream(boolean endOfStream);
    void flush();
}
