// Stand-in for the platform's notice delivery service (not in this tree): notices go to the log.
package com.unica.manager.notification.service.client;

import com.unica.manager.notification.exception.NotificationException;
import com.unica.manager.notification.service.client.datamodel.MessageSeverity;
import com.unica.manager.notification.service.client.datamodel.Notice;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoticeService {

    private static final Logger LOG = LogManager.getLogger(NoticeService.class);

    /** Sends the notice to the users holding any of the permissions; a disabled notice is dropped. */
    public void multicastByPermission(Notice notice, List<Long> permissionIds) throws NotificationException {
        if (notice == null) {
            throw new NotificationException("No notice to send");
        }
        if (!notice.isEnabled()) {
            return;
        }
        String text = "Notice to holders of permissions " + permissionIds + ": " + notice;
        if (notice.getSeverity() == MessageSeverity.ERROR) {
            LOG.error(text);
        } else if (notice.getSeverity() == MessageSeverity.WARNING) {
            LOG.warn(text);
        } else {
            LOG.info(text);
        }
    }
}
