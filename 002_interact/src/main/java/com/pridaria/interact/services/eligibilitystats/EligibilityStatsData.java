/*
 * Carries one eligibility-stats record as mutable fields: campaign, cell, offer, interaction
 * point, interactive channel, date and time ids, plus the cell code and the cell, offer, point and
 * channel names. Setters fill it and getters expose it through IEligibilityStatsData.
 * EligibilityStatsMessage builds its grouping key from the offer, cell, point, date and time ids
 * alone.
 */
package com.pridaria.interact.services.eligibilitystats;

import com.pridaria.interact.services.BaseConsumableMessageData;

public class EligibilityStatsData extends BaseConsumableMessageData
    implements IEligibilityStatsData {

  /**
   * Only this id and the offer, interaction point, date and time ids feed the message key;
   * campaign, channel and all text fields do not, so two records differing only in those share one
   * key.
   */
  private long _cellId;

  private long _campaignId;

  private String _cellCode;

  private String _cellName;

  /**
   * Date and time are kept as numeric ids rather than Date values; together with the point id they
   * give records of the same offer and cell distinct keys.
   */
  private long _dateId;

  private long _interactionPointId;

  private String _interactionPointName;

  private long _offerId;

  private String _offerName;

  private long _timeId;

  private long _interactiveChannelId;

  private String _interactiveChannelName;

  public String getCellCode() {
    return _cellCode;
  }

  public long getCellId() {
    return _cellId;
  }

  public long getCampaignId() {
    return _campaignId;
  }

  public String getCellName() {
    return _cellName;
  }

  public long getDateId() {
    return _dateId;
  }

  public long getInteractionPointId() {
    return _interactionPointId;
  }

  public String getInteractionPointName() {
    return _interactionPointName;
  }

  public long getInteractiveChannelId() {
    return _interactiveChannelId;
  }

  public String getInteractiveChannelName() {
    return _interactiveChannelName;
  }

  public long getOfferId() {
    return _offerId;
  }

  public String getOfferName() {
    return _offerName;
  }

  public long getTimeId() {
    return _timeId;
  }

  public void setCellId(long cellId) {
    this._cellId = cellId;
  }

  public void setCellCode(String cellCode) {
    this._cellCode = cellCode;
  }

  public void setCampaignId(long campaignId) {
    this._campaignId = campaignId;
  }

  public void setCellName(String cellName) {
    this._cellName = cellName;
  }

  public void setDateId(long dateId) {
    this._dateId = dateId;
  }

  public void setInteractionPointId(long interactionPointId) {
    this._interactionPointId = interactionPointId;
  }

  public void setInteractionPointName(String interactionPointName) {
    this._interactionPointName = interactionPointName;
  }

  public void setInteractiveChannelId(long icId) {
    this._interactiveChannelId = icId;
  }

  public void setInteractiveChannelName(String icName) {
    this._interactiveChannelName = icName;
  }

  public void setOfferId(long offerId) {
    this._offerId = offerId;
  }

  public void setOfferName(String offerName) {
    this._offerName = offerName;
  }

  public void setTimeId(long timeId) {
    this._timeId = timeId;
  }

  /**
   * Lists the campaign id first, then the remaining fields in declaration order, between marker
   * strings; unset text fields print as null and unset ids as 0.
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();

    sb.append("***EligibilityStatsData***:");
    sb.append(" _campaignId:");
    sb.append(_campaignId);
    sb.append(" _cellId:");
    sb.append(_cellId);
    sb.append(" _cellCode:");
    sb.append(_cellCode);
    sb.append(" _cellName:");
    sb.append(_cellName);
    sb.append(" _dateId:");
    sb.append(_dateId);
    sb.append(" _interactionPointId:");
    sb.append(_interactionPointId);
    sb.append(" _interactionPointName:");
    sb.append(_interactionPointName);
    sb.append(" _interactiveChannelId:");
    sb.append(_interactiveChannelId);
    sb.append(" _interactiveChannelName:");
    sb.append(_interactiveChannelName);
    sb.append(" _offerId:");
    sb.append(_offerId);
    sb.append(" _offerName:");
    sb.append(_offerName);
    sb.append(" _timeId:");
    sb.append(_timeId);
    sb.append("******");

    return (sb.toString());
  }
}
