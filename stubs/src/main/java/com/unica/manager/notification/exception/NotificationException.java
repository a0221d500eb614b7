// Stand-in for the platform's notification failure (not in this tree).
package com.unica.manager.notification.exception;

public class NotificationException extends Exception {

    private static final long serialVersionUID = 1L;

    public NotificationException(String message) {
        super(message);
    }
}
