package com.to.auralismdm.security.http.Exception;

import com.to.auralismdm.security.http.HttpResponse;

/**
 * Checked exception for an error status (4xx or 5xx); it carries the server's response.
 */
public class HttpResponseException extends Exception {
    private final HttpResponse response;

    public HttpResponseException(HttpResponse response) {
        super("HTTP " + response.getStatusCode() + " " + response.getReasonPhrase());
        this.response = response;
    }

    public HttpResponse getResponse() {
        return response;
    }
}
