/*
 * Gives HttpClient implementations their convenience methods, so a subclass only has to supply
 * execute. Every shortcut runs get, post, put or request(url, method) into request(url, method,
 * data), which builds an HttpRequest and calls execute.
 */
package com.to.auralismdm.security.http;

import com.to.auralismdm.security.http.Exception.HttpResponseException;

import java.io.IOException;
import java.net.URL;

public abstract class AbstractHttpClient implements HttpClient {
    /**
     * Starts as true. It is only stored here, and subclasses read it through
     * isVerifyServerCertificate.
     */
    private boolean verifyServerCertificate = true;

    @Override
    public HttpResponse get(final URL url) throws HttpResponseException, IOException {
        return request(url, "GET");
    }

    @Override
    public boolean isVerifyServerCertificate() {
        return verifyServerCertificate;
    }

    @Override
    public void setVerifyServerCertificate(final boolean verifyServerCertificate) {
        this.verifyServerCertificate = verifyServerCertificate;
    }

    @Override
    public HttpResponse post(final URL url, final byte[] data) throws HttpResponseException, IOException {
        return request(url, "POST", data);
    }

    @Override
    public HttpResponse put(final URL url, final byte[] data) throws HttpResponseException, IOException {
        return request(url, "PUT", data);
    }

    @Override
    public HttpResponse request(final URL url, final String method) throws HttpResponseException, IOException {
        // A null body, which HttpRequest also uses as its default, stands for a request with no
        // data.
        return request(url, method, null);
    }

    @Override
    public HttpResponse request(final URL url, final String method, final byte[] data) throws HttpResponseException,
            IOException {
        return execute(new HttpRequest(url)
                .setMethod(method)
                .setData(data));
    }
}
