// Stand-in for the platform's notice content builder (not in this tree).
package com.unica.manager.notification.service.client;

import com.unica.manager.notification.exception.NotificationException;

import java.text.MessageFormat;

public class NotificationHelper {

    /**
     * Builds the notice text: the subject, a line break, then the body; each is formatted with its
     * arguments when it has any.
     */
    public String createMessage(String subject, Object[] subjectArgs, String body, Object[] bodyArgs)
            throws NotificationException {
        if (subject == null || subject.trim().isEmpty()) {
            throw new NotificationException("A notice needs a subject");
        }
        String text = fill(subject, subjectArgs);
        return body == null ? text : text + "\n" + fill(body, bodyArgs);
    }

    private static String fill(String pattern, Object[] args) {
        return (args == null || args.length == 0) ? pattern : MessageFormat.format(pattern, args);
    }
}
