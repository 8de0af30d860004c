/*
 * Checks that InputStreamEntityProducer sends a whole input stream as a POST body. A local JDK
 * HTTP server echoes each request body back, and the test compares the echoed bytes with the
 * random bytes sent through an HttpCore async requester.
 */
package prism.internal;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Random;

import com.sun.net.httpserver.HttpServer;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.Method;
import org.apache.hc.core5.http.impl.bootstrap.AsyncRequesterBootstrap;
import org.apache.hc.core5.http.impl.bootstrap.HttpAsyncRequester;
import org.apache.hc.core5.http.nio.entity.BasicAsyncEntityConsumer;
import org.apache.hc.core5.http.nio.support.BasicRequestProducer;
import org.apache.hc.core5.http.nio.support.BasicResponseConsumer;
import org.apache.hc.core5.util.Timeout;
import org.junit.Test;

public class InputStreamEntityProducerTest {

    @Test(timeout = 30000)
    public void postsWholeStream() throws Exception {
        // Port 0 lets the OS pick a free port, which is read back from getAddress to build the
        // URI.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final byte[] body = exchange.getRequestBody().readAllBytes();
            // Passing the exact body length makes the server send a fixed Content-Length response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        final HttpAsyncRequester requester = AsyncRequesterBootstrap.bootstrap().create();
        requester.start();
        final byte[] data = new byte[100000];
        new Random().nextBytes(data);
        final URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The executor lambda runs each task it is given on a new thread. get() blocks until the
        // echoed response arrives, with a five-second timeout on the exchange.
        assertArrayEquals(data, requester.execute(new BasicRequestProducer(Method.POST, uri, new InputStreamEntityProducer(
                new ByteArrayInputStream(data), 1024, ContentType.DEFAULT_BINARY, r -> new Thread(r).start())),
                new BasicResponseConsumer<>(new BasicAsyncEntityConsumer()), Timeout.ofSeconds(5), null).get().getBody());
        requester.close();
        server.stop(0);
    }

}
