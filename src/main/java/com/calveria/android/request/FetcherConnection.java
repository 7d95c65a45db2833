/*
 * Turns closing an HTTP connection into finishing the exchange. On close it records the issuer of
 * the server's first certificate in the shared static Fetcher.issuer, checks the response code,
 * and either hands the body to the request's parseResponse or throws a ShieldException. A
 * RemoteSettingsRequest sets the recorded issuer. A LogRequest compares against it, and when a
 * differing issuer appears it updates the value and asks Shield to send a device signature. For a
 * non-null connection, the parent and the stream are closed in the finally block on every outcome.
 */
package com.calveria.android.request;

import com.calveria.android.Shield;
import com.calveria.android.ShieldException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

final class FetcherConnection extends ConnectionStream {

    /**
     * Reads response streams and describes the request when an HTTP error is built.
     */
    private Fetcher fetcher;

    private BaseRequest request;

    FetcherConnection(
            Fetcher fetcher,
            HttpURLConnection connection,
            InputStream stream,
            OutputStream outputStream,
            BaseRequest request
    ) throws IOException {
        super(connection, stream, outputStream);
        this.fetcher = fetcher;
        this.request = request;
    }

    @Override
    public void close() throws IOException {
        // A null connection makes close a no-op, so nothing is parsed or closed.
        if (connection == null) {
            return;
        }

        if (request instanceof LogRequest) {
            // The try discards any exception from the certificate lookup, so the response below is
            // still handled.
            try {
                // Comparison only starts once an issuer has been recorded, non-null and non-empty;
                // before that, a LogRequest records nothing.
                if (Fetcher.issuer != null && Fetcher.issuer.length() > 0) {
                    Certificate[] certificates;
                    // The cast requires an HTTPS connection, and the server's own certificate is
                    // first in the array.
                    if ((certificates = ((HttpsURLConnection) connection).getServerCertificates()) != null) {
                        if (certificates.length > 0) {
                            X509Certificate x509Certificate = (X509Certificate) certificates[0];
                            if (x509Certificate.getIssuerX500Principal() != null) {
                                String issuer;
                                // Example: recorded "CN=A", seen "CN=B", so the issuer is replaced
                                // and a signature is sent; seeing "CN=A" again does nothing.
                                if ((issuer = x509Certificate.getIssuerX500Principal().toString()).length() > 0 && !Objects.equals(Fetcher.issuer, issuer)) {
                                    Fetcher.issuer = issuer;
                                    Shield.getInstance().sendDeviceSignature(decryptString(""));
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {}
        } else if (request instanceof RemoteSettingsRequest) {
            Certificate[] certificates;
            if ((certificates = ((HttpsURLConnection) connection).getServerCertificates()) != null) {
                if (certificates.length > 0) {
                    X509Certificate x509Certificate = (X509Certificate) certificates[0];
                    if (x509Certificate.getIssuerX500Principal() != null) {
                        String issuer = x509Certificate.getIssuerX500Principal().toString();
                        if (issuer.length() > 0) {
                            // Overwrites the recorded issuer whenever it is non-empty, seeding the
                            // value that later LogRequest closes compare against.
                            Fetcher.issuer = issuer;
                        }
                    }
                }
            }
        }

        try {
            int code = this.connection.getResponseCode();
            // Any code of 300 or above is a failure, for example 404 gives an httpError carrying
            // the code, the response message and whatever body could be read.
            if (code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                String errorBody;
                try {
                    // HttpURLConnection throws on getInputStream for error codes, so the error
                    // stream is read as a fallback.
                    errorBody = this.fetcher.readStream(this.connection.getInputStream());
                } catch (IOException ex) {
                    errorBody = this.fetcher.readStream(this.connection.getErrorStream());
                }
                throw ShieldException.httpError(
                        fetcher.describe(request),
                        code,
                        code + decryptString("") + connection.getResponseMessage(),
                        errorBody);
            }
            // This try sits after the status check, so the httpError thrown above is not
            // rewrapped. Read failures become networkError, and any other exception from parsing
            // becomes unexpectedError.
            try {
                String body = this.fetcher.readStream(this.connection.getInputStream());
                this.request.parseResponse(body);
            } catch (IOException ex) {
                throw ShieldException.networkError(ex);
            } catch (Exception ex) {
                throw ShieldException.unexpectedError(ex);
            }
        } finally {
            super.close();
            this.stream.close();
        }
    }

    private static long keys[] = new long[4];

    static {
        keys[0] = 1293308103L;
        keys[1] = 2063802265L;
        keys[2] = 1560746007L;
        keys[3] = 127675710L;
    }

    // Decodes an obfuscated string literal.
    public static String decryptString(String encrypted) {
        char[] chars = encrypted.toCharArray();
        for (int i = (int) keys[0] ^ 0x4d1650c7; i < chars.length; i++) {
            // Each character from the start index onward is XORed with a key-derived constant and
            // with its index modulo another key-derived value, so applying the method twice
            // restores the input.
            chars[i] = (char) ((i % (0x79cd2c1 ^ (int) keys[3])) ^ (chars[i] ^ ((int) keys[1] ^ 0x7b030c98)));
        }
        return new String(chars);
    }

}
