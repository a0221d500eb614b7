/*
 * Wraps either one IEligibilityStatsData or a list of such messages, so several records can travel
 * as one consumable message. EligibilityStatsMessageSvc unpacks a list and hands each element on
 * alone. Single messages are keyed by offer, cell, interaction point, date and time ids. Both text
 * conversion methods throw BugException.
 */
package com.pridaria.interact.services.eligibilitystats;

import com.unica.campaign.core.exceptions.BugException;
import com.pridaria.interact.services.BaseConsumableMessage;

import java.util.List;

public class EligibilityStatsMessage extends BaseConsumableMessage {

  /**
   * Null for a single-record message; set only by the list constructor, which passes no data to
   * the base, so a list wrapper has no key of its own.
   */
  private List<EligibilityStatsMessage> _batch;

  public EligibilityStatsMessage(IEligibilityStatsData data) {
    super(data);
  }

  public EligibilityStatsMessage(List<EligibilityStatsMessage> batch) {
    super(null);
    _batch = batch;
  }

  public List<EligibilityStatsMessage> getBatch() {
    return _batch;
  }

  public EligibilityStatsMessage() {
    super(null);
  }

  @Override
  public String marshalMessageData() {
    throw new BugException("Unsupported Function");
  }

  @Override
  public void unmarshalMessageData(String serializedMsgData) {
    throw new BugException("Unsupported Function");
  }

  @Override
  public Object getMessageKey() {
    // Casts the inherited data field, so it is meant for single-record messages; each call returns
    // a new key equal to any other built from the same five ids.
    return (new EligStatsKey((IEligibilityStatsData) data));
  }

  private static class EligStatsKey {
    private long offerID;

    private long cellID;

    private long ipID;

    private long dateID;

    private long timeID;

    public EligStatsKey(IEligibilityStatsData data) {
      this.offerID = data.getOfferId();
      this.cellID = data.getCellId();
      this.ipID = data.getInteractionPointId();
      this.dateID = data.getDateId();
      this.timeID = data.getTimeId();
    }

    /**
     * Uses the same 31-based fold per long field; with cellID 1, dateID 2, ipID 3, offerID 4 and
     * timeID 5 the steps are 32, 994, 30817, 955331 and 29615266.
     */
    public int hashCode() {
      final int prime = 31;
      int result = 1;
      result =
          prime * result
              + (int) (this.cellID ^ (this.cellID >>> 32));
      result =
          prime * result
              + (int) (this.dateID ^ (this.dateID >>> 32));
      result =
          prime * result
              + (int) (this.ipID ^ (this.ipID >>> 32));
      result =
          prime * result
              + (int) (this.offerID ^ (this.offerID >>> 32));
      result =
          prime * result
              + (int) (this.timeID ^ (this.timeID >>> 32));
      return result;
    }

    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (getClass() != obj.getClass())
        return false;
      EligStatsKey other = (EligStatsKey) obj;
      if (this.cellID != other.cellID)
        return false;
      if (this.dateID != other.dateID)
        return false;
      if (this.ipID != other.ipID)
        return false;
      if (this.offerID != other.offerID)
        return false;
      if (this.timeID != other.timeID)
        return false;
      return true;
    }

    public String toString() {
      return "EligStatsKey {offerID: " + this.offerID
          + ", cellID: " + this.cellID + ", ipID: " + this.ipID
          + ", dateID: " + this.dateID + ", timeID: " + this.timeID
          + "}";
    }
  }
}
