// Stand-in for the platform's notification service lookup (not in this tree).
package com.unica.manager.notification.service.client;

public final class NotificationServiceLocator {

    private static final NotificationServiceLocator INSTANCE = new NotificationServiceLocator();

    private final NoticeService noticeService = new NoticeService();

    private NotificationServiceLocator() {
    }

    public static NotificationServiceLocator getInstance() {
        return INSTANCE;
    }

    public NoticeService getNoticeService() {
        return noticeService;
    }
}
