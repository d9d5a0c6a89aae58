/*
 * Describes one HTTP request as a mutable object whose setters return this for chaining.
 */
package com.to.auralismdm.security.http;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The defaults are GET, no body, redirects followed and an empty header map. Only the URL is fixed
 * at construction.
 */
public class HttpRequest {
    private byte[] data = null;
    private boolean followRedirects = true;
    private Map<String, List<String>> headers = new HashMap<String, List<String>>();
    private String method = "GET";
    private final URL url;

    public HttpRequest(URL url) {
        this.url = url;
    }

    /**
     * Throws MalformedURLException when the string cannot be parsed as a URL.
     */
    public HttpRequest(String url) throws MalformedURLException {
        this(new URL(url));
    }

    public byte[] getData() {
        return data;
    }

    public HttpRequest setData(final byte[] data) {
        this.data = data;
        return this;
    }

    public Map<String, List<String>> getHeaders() {
        return headers;
    }

    /**
     * Replaces the whole header map with the given one, which is stored by reference rather than
     * copied.
     */
    public HttpRequest setHeaders(final Map<String, List<String>> headers) {
        this.headers = headers;
        return this;
    }

    public String getMethod() {
        return method;
    }

    public HttpRequest setMethod(final String method) {
        this.method = method;
        return this;
    }

    public URL getUrl() {
        return url;
    }

    public boolean isFollowRedirects() {
        return followRedirects;
    }

    public HttpRequest setFollowRedirects(boolean followRedirects) {
        this.followRedirects = followRedirects;
        return this;
    }

    /**
     * Wraps the value in an immutable single-element list.
     */
    public HttpRequest setHeader(String header, String value){
        return this.setHeader(header, Collections.singletonList(value));
    }
    /**
     * Replaces any earlier values for the same name. The map is a HashMap, so "Authorization" and
     * "authorization" are separate keys.
     */
    public HttpRequest setHeader(String header, List<String> value){
        this.headers.put(header, value);
        return this;
    }
}
