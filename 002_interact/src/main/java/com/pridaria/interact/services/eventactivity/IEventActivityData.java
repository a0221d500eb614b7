package com.pridaria.interact.services.eventactivity;

import com.pridaria.interact.services.IConsumableMessageData;

/**
 * Abstract representation of a single Event Activity message Data.
 */
public interface IEventActivityData extends IConsumableMessageData {

    /***************************************************************
     * PUBLIC CLASS METHODS
     ***************************************************************/
    long getInteractChannelId();

    /**
     * Names may be null; implementations store whatever was set.
     */
    String getInteractChannelName();

    /**
     * Together with the date id and event id this forms the identity of an event activity message.
     */
    long getTimeId();

    long getDateId();

    long getEventId();

    String getEventName();

    long getCategoryId();

    String getCategoryName();

}
