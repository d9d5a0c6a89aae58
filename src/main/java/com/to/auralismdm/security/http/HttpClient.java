/*
 * Defines the HTTP client contract used for server communication.
 */
package com.to.auralismdm.security.http;

import com.to.auralismdm.security.http.Exception.HttpResponseException;

import java.io.IOException;
import java.net.URL;

public interface HttpClient {
    /**
     * The core operation, which carries the method, body, headers and redirect setting. The other
     * request methods are shortcuts that AbstractHttpClient routes here. HttpResponseException
     * carries the failed response, which callers read through getResponse.
     */
    HttpResponse execute(HttpRequest httpRequest) throws HttpResponseException, IOException;

    HttpResponse get(URL url) throws HttpResponseException, IOException;

    boolean isVerifyServerCertificate();

    HttpResponse post(URL url, byte[] data) throws HttpResponseException, IOException;

    HttpResponse put(URL url, byte[] data) throws HttpResponseException, IOException;

    HttpResponse request(URL url, String method) throws HttpResponseException, IOException;

    HttpResponse request(URL url, String method, byte[] data) throws HttpResponseException, IOException;

    void setVerifyServerCertificate(boolean verifyServerCertificate);
}
