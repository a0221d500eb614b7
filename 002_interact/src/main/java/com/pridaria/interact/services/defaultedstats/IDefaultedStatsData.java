/*
 * Read-only getters that add time, date, segment, interaction point and channel identifiers, plus
 * segment and point names, to a consumable message.
 */
package com.pridaria.interact.services.defaultedstats;

import com.pridaria.interact.services.IConsumableMessageData;

public interface IDefaultedStatsData extends IConsumableMessageData {

    public long getTimeId();

    public long getDateId();

    public long getSegmentId();

    public String getSegmentName();

    public long getInteractionPointId();

    public String getInteractionPointName();

    public long getInteractiveChannelID();
}
