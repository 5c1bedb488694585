/*
 * Executes one HTTP request with a fresh default client and returns whatever the response handler
 * makes of it.
 */
package com.dassault_systemes.i3dx.requester.core;

import java.io.IOException;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Sends a request and hands its response to a handler.
 */
public class HTTPRequester {

    /**
     * The client is closed after each call; execute with a handler consumes the response, and
     * handler exceptions propagate to the caller.
     */
    public <T> T request(HttpUriRequest request, ResponseHandler<T> handler) throws IOException {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            return client.execute(request, handler);
        }
    }
}
