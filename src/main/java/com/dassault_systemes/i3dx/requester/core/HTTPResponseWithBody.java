/*
 * Holds the status line and the fully read body, so both stay usable after the connection is
 * released.
 */
package com.dassault_systemes.i3dx.requester.core;

import org.apache.http.StatusLine;

/**
 * A response's status line with its body read.
 */
public class HTTPResponseWithBody {

    private final StatusLine statusline;
    private final String body;

    public HTTPResponseWithBody(StatusLine statusline, String body) {
        this.statusline = statusline;
        this.body = body;
    }

    public StatusLine getStatusline() {
        return statusline;
    }

    public String getBody() {
        return body;
    }
}
