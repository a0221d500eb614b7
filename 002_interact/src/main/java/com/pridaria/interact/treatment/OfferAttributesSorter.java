/*
 * Comparator for sorting DepOfferAttribute lists by ascending attribute id, putting null elements
 * after all others.
 */
package com.pridaria.interact.treatment;

import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders DepOfferAttributes by attribute id, with null entries last.
 */
public class OfferAttributesSorter implements Comparator<DepOfferAttribute>, Serializable
{
	private static final long serialVersionUID = 1L;

	@Override
    public int compare(DepOfferAttribute id1, DepOfferAttribute id2)
    {
          if (id1 == null)
          {
                return 1;
          }
          if (id2 == null)
          {
                return -1;
          }
          // The id difference is cast to int: ids 5 and 9 give -4, so 5 sorts first.
          return (int)(id1.getAttributeId() - id2.getAttributeId());
    }
}
