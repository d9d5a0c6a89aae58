/*
 * Holds the result of one HTTP exchange: status code, reason phrase, headers, body and the
 * server's certificate chain. Instances are created only through the Builder, and their fields are
 * final once built.
 */
package com.to.auralismdm.security.http;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

public class HttpResponse {
    /**
     * The setters can be chained, and each call overwrites the previous value. Unset fields stay
     * null, except statusCode, which stays 0, and serverCertificates.
     */
    public static final class Builder {
        private byte[] content;
        private Map<String, List<String>> headers;
        private String reasonPhrase;
        /**
         * Defaults to an empty array, so a response built without certificates returns an empty
         * array from getServerCertificates.
         */
        private X509Certificate[] serverCertificates = new X509Certificate[0];
        private int statusCode;

        private Builder() {
        }

        public Builder content(final byte[] content) {
            this.content = content;
            return this;
        }

        public Builder headers(final Map<String, List<String>> headers) {
            this.headers = headers;
            return this;
        }

        public Builder reasonPhrase(final String reasonPhrase) {
            this.reasonPhrase = reasonPhrase;
            return this;
        }

        public Builder serverCertificates(final X509Certificate[] serverCertificates) {
            this.serverCertificates = serverCertificates;
            return this;
        }

        public Builder statusCode(final int statusCode) {
            this.statusCode = statusCode;
            return this;
        }

        public HttpResponse build() {
            return new HttpResponse(this);
        }
    }

    /**
     * The only way to create a Builder, because its constructor is private.
     */
    public static Builder newBuilder() {
        return new Builder();
    }

    private final byte[] content;
    private final Map<String, List<String>> headers;
    private final String reasonPhrase;
    private final X509Certificate[] serverCertificates;
    private final int statusCode;

    /**
     * Copies the builder's field references and not the arrays or map themselves. Reusing the
     * builder therefore does not change responses that are already built.
     */
    private HttpResponse(final Builder builder) {
        this.content = builder.content;
        this.headers = builder.headers;
        this.reasonPhrase = builder.reasonPhrase;
        this.serverCertificates = builder.serverCertificates;
        this.statusCode = builder.statusCode;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * Decodes the body with the platform default charset.
     */
    public String getContentString() {
        return new String(content);
    }

    public List<String> getHeader(final String name) {
        // Returns null when the name is absent. The lookup uses the exact key, so it is
        // case-sensitive for map types such as HashMap.
        return headers.containsKey(name) ? headers.get(name) : null;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public X509Certificate[] getServerCertificates() {
        return serverCertificates;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isEmpty() {
        // True only for a zero-length body.
        return content.length == 0;
    }

    public boolean isSuccessful() {
        // Both ends are inclusive, so 200 and 299 count as success while 199 and 300 do not. A
        // builder that never set a status leaves 0, which counts as unsuccessful.
        return statusCode >= 200 && statusCode <= 299;
    }
}
