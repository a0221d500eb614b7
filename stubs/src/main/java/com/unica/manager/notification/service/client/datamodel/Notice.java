// Stand-in for the platform's notice sent to users (not in this tree).
package com.unica.manager.notification.service.client.datamodel;

import java.io.Serializable;
import java.util.Date;

public class Notice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String defaultLocaleContent;
    private int applicationId;
    private String applicationToken;
    private boolean enabled;
    private MessageSeverity severity;
    private Date expiryDate;

    public void setDefaultLocaleContent(String defaultLocaleContent) {
        this.defaultLocaleContent = defaultLocaleContent;
    }

    public void setApplicationId(int applicationId) {
        this.applicationId = applicationId;
    }

    public void setApplicationToken(String applicationToken) {
        this.applicationToken = applicationToken;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSeverity(MessageSeverity severity) {
        this.severity = severity;
    }

    public void setExpiryDate(Date expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public MessageSeverity getSeverity() {
        return severity;
    }

    @Override
    public String toString() {
        return "[" + severity + "] application " + applicationId + " token " + applicationToken
                + (expiryDate == null ? "" : " expires " + expiryDate) + ": " + defaultLocaleContent;
    }
}
