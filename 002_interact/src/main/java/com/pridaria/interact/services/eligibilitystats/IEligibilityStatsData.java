/*
 * Read-only getters that add offer, cell, campaign, time, date, interaction point and channel
 * identifiers, plus several names, to a consumable message.
 */
package com.pridaria.interact.services.eligibilitystats;

import com.pridaria.interact.services.IConsumableMessageData;

public interface IEligibilityStatsData extends IConsumableMessageData {
    public long getOfferId();
    public String getOfferName();
    public long getTimeId();
    public long getDateId();
    public long getCellId();
    /**
     * Only cells expose a code besides their id and name.
     */
    public String getCellCode();
    public String getCellName();
    public long getCampaignId();
    public long getInteractionPointId();
    public String getInteractionPointName();
    public String getInteractiveChannelName();
    public long getInteractiveChannelId();
}
