/*
 * Response handler that reads the body into a string, notifies the callback, then returns the same
 * object to the requester.
 */
package com.dassault_systemes.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Reads a response's body and hands the response to the callback.
 */
public class HTTPResponseHandlerReader implements ResponseHandler<HTTPResponseWithBody> {

    private final HTTPResponseCallback callback;

    public HTTPResponseHandlerReader(HTTPResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public HTTPResponseWithBody handleResponse(HttpResponse response) throws IOException {
        // A response with no entity gets an empty body; otherwise the stream is read in full,
        // using the content type's charset or ISO-8859-1.
        HTTPResponseWithBody read = new HTTPResponseWithBody(response.getStatusLine(),
                response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity()));
        // Observers run before the result is returned, so an exception in one propagates out of
        // the request.
        callback.onResponse(read);
        return read;
    }
}
