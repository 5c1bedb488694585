/*
 * Logs each response it is given, with its status line and body.
 */
package com.dassault_systemes.i3dx.requester.example;

import com.dassault_systemes.i3dx.requester.core.HTTPResponseWithBody;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the responses it is handed.
 */
public class HTTPResponseObserver {

    private static final Logger logger = LoggerFactory.getLogger(HTTPResponseObserver.class);

    public void update(HTTPResponseWithBody response) {
        // Logged at debug level only, so the output depends on the logger configuration.
        logger.debug("Response {}: {}", response.getStatusline(), response.getBody());
    }
}
