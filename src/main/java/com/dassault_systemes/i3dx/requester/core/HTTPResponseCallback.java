/*
 * Fans out each read response to registered observers; HTTPResponseHandlerReader calls it once per
 * response.
 */
package com.dassault_systemes.i3dx.requester.core;

import com.dassault_systemes.i3dx.requester.example.HTTPResponseObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands each response read to its observers.
 */
public class HTTPResponseCallback {

    /**
     * Notified in the order added; an observer added twice is notified twice.
     */
    private final List<HTTPResponseObserver> observers = new ArrayList<>();

    public void addObserver(HTTPResponseObserver observer) {
        observers.add(observer);
    }

    /**
     * Package-private so only the reader in this package triggers notifications.
     */
    void onResponse(HTTPResponseWithBody response) {
        observers.forEach(o -> o.update(response));
    }
}
