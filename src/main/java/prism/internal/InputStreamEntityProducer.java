/*
 * Streams a caller-supplied InputStream as an HTTP entity body: the classic producer base class
 * calls produceData with an output stream, and each chunk read from the input is written to it
 * until the input ends.
 */
package prism.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Objects;
import java.util.concurrent.Executor;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.nio.support.classic.AbstractClassicEntityProducer;

public class InputStreamEntityProducer extends AbstractClassicEntityProducer {

    private final InputStream inputStream;
    /**
     * Size of the chunk buffer used for copying, also passed to the base class.
     */
    private final int bufferSize;

    public InputStreamEntityProducer(InputStream inputStream, int bufferSize, ContentType contentType, Executor executor) {
        super(bufferSize, contentType, executor);
        this.bufferSize = bufferSize;
        this.inputStream = inputStream;
    }

    private void transferInputStream(final InputStream in, final OutputStream out) throws IOException {
        Objects.requireNonNull(out, "out");
        final int bufferSize = this.bufferSize;
        long total = 0;
        final byte[] buffer = new byte[bufferSize];
        // Reads up to bufferSize bytes per pass; a negative count means end of input and stops the
        // loop.
        for (int l; (l = in.read(buffer, 0, bufferSize)) >= 0;) {
            out.write(buffer, 0, l);
            if (total < Long.MAX_VALUE) {
                try {
                    total = Math.addExact(total, l);
                } catch (ArithmeticException e) {
                    total = Long.MAX_VALUE;
                }
            }
        }
    }

    @Override
    protected void produceData(final ContentType contentType, final OutputStream outputStream) throws IOException {
        // Both streams are closed when copying ends or fails, which also ends the body.
        try (final InputStream in = inputStream; final OutputStream out = outputStream) {
            transferInputStream(in, out);
        }
    }

}
