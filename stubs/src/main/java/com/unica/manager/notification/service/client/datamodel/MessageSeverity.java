// Stand-in for the platform's notice severities (not in this tree).
package com.unica.manager.notification.service.client.datamodel;

public enum MessageSeverity {
    INFO, WARNING, ERROR
}
