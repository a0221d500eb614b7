/*
 * Combines a cell code, an offer code and a zone into one map key. Equality and hashing use all
 * three fields, and null counts as equal to null. The offer code's part of both is decided by its
 * own equals and hashCode.
 */
package com.pridaria.interact.treatment;

import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.io.Serializable;

/**
 * Provides a natural key for creating a Map<> that uniquely describes a
 * recipientsoffer1[1...n] <> cell1[1...n].
 */
public class OfferCodeCellCodeKey implements Serializable {
    public static final long serialVersionUID = 1L;

    private String _cellCode = null;
    private IOfferCode _offerCode = null;
    private String _zone = null;

    public OfferCodeCellCodeKey(String cellCode, IOfferCode offerCode, String zone) {
        this._cellCode = cellCode;
        this._offerCode = offerCode;
        this._zone = zone;
    }

    public String getCellCode() {
        return _cellCode;
    }

    /**
     * Changing any field of a key already stored in a hash map changes its hash, so the entry can
     * no longer be found. Set fields only before the key is inserted.
     */
    public void setCellCode(String cellCode) {
        this._cellCode = cellCode;
    }

    public IOfferCode getOfferCode() {
        return _offerCode;
    }

    public void setOfferCode(IOfferCode code) {
        this._offerCode = code;
    }

    public String getZone() {
        return _zone;
    }

    public void setZone(String zone) {
        this._zone = zone;
    }

    @Override
    public int hashCode() {
        // Hashes the three fields in order, with null counting as 0. If all three are null:
        // 1*31+0=31, then 31*31=961, then 961*31=29791.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((_cellCode == null) ? 0 : _cellCode.hashCode());
        result = prime * result + ((_offerCode == null) ? 0 : _offerCode.hashCode());
        result = prime * result + ((_zone == null) ? 0 : _zone.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof OfferCodeCellCodeKey)) {
            return false;
        }
        final OfferCodeCellCodeKey other = (OfferCodeCellCodeKey)obj;
        // Each field check is null-safe. Two nulls match, while null against a value does not,
        // which mirrors the 0 hash for null.
        if (_cellCode == null) {
            if (other._cellCode != null) {
                return false;
            }
        } else if (!_cellCode.equals(other._cellCode)) {
            return false;
        }
        if (_offerCode == null) {
            if (other._offerCode != null) {
                return false;
            }
        } else if (!_offerCode.equals(other._offerCode)) {
            return false;
        }
        if (_zone == null) {
            if (other._zone != null) {
                return false;
            }
        } else if (!_zone.equals(other._zone)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // Null fields print as "null". The text is for logging only and is not parsed back into a
        // key.
        StringBuilder sb = new StringBuilder();
        sb.append(" OfferCodeCellCodeKey [ ");
        sb.append(" cellCode:");
        sb.append(this._cellCode);
        sb.append(" offerCode:");
        sb.append(this._offerCode);
        sb.append(" zone:");
        sb.append(this._zone);
        sb.append(" ] ");
        return sb.toString();

    }
}
