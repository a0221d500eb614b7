package com.pridaria.interact.treatment;

import com.pridaria.interact.runtime.types.OverrideType;

import java.io.Serializable;
import java.util.Map;

public class OffersBySQL extends ScoreOverride implements Serializable{

    public static final long serialVersionUID=1L;

    /**
     * Constructor for OffersBySQL.
     *
     * @param scoreOverrideMap
     */
    public OffersBySQL(Map<String, Object> scoreOverrideMap) {
        super(scoreOverrideMap);

        // If no OVERRIDETYPEID is specified, then add to the map a value of
        // AddOffer.
        Double typeAsDouble = (Double) _scoreOverrideMap.get("OVERRIDETYPEID");
        if (typeAsDouble == null) {
            // The default type is stored as the enum ordinal in double form, to match the Double
            // that other rows carry.
            _scoreOverrideMap.put("OVERRIDETYPEID", (double) OverrideType.AddOffer.ordinal());
        }

        // If no SCORE is specified, then add to the map a value of 1.
        typeAsDouble = (Double) _scoreOverrideMap.get("SCORE");
        if (typeAsDouble == null) {
            // A missing score defaults to 1.0.
            _scoreOverrideMap.put("SCORE", 1D);
        }
    }
}
