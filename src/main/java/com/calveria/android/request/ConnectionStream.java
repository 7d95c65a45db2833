package com.calveria.android.request;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * A request on its way: the body in stream is written to the connection at once (when there is an
 * output), and close() ends the connection.
 */
abstract class ConnectionStream implements Closeable {

    protected final HttpURLConnection connection;

    protected final InputStream stream;

    protected final OutputStream outputStream;

    ConnectionStream(HttpURLConnection connection, InputStream stream, OutputStream outputStream)
            throws IOException {
        this.connection = connection;
        this.stream = stream;
        this.outputStream = outputStream;
        if (outputStream != null) {
            stream.transferTo(outputStream);
            outputStream.close();
        }
    }

    @Override
    public void close() throws IOException {
        connection.disconnect();
    }
}
