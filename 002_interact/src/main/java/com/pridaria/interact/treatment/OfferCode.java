package com.pridaria.interact.treatment;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * This is an offer code, which is represented as a
 * collection of code parts.
 * Clients may not modify the list returned by getParts().
 */
public class OfferCode implements IOfferCode, Serializable {

	private static final long serialVersionUID = 1L;

	public static final String OFFER_CODE_PREFIX = "OFFERCODE";

	public static final String[] OFFER_CODE_COLUMNS = {
		OFFER_CODE_PREFIX+1,
		OFFER_CODE_PREFIX+2,
		OFFER_CODE_PREFIX+3,
		OFFER_CODE_PREFIX+4,
		OFFER_CODE_PREFIX+5,
		OFFER_CODE_PREFIX+6,
		OFFER_CODE_PREFIX+7,
		OFFER_CODE_PREFIX+8,
		OFFER_CODE_PREFIX+9,
		OFFER_CODE_PREFIX+10};

	/**
	 * Parts are stored trimmed. A part's position matters for equality and for the dotted text
	 * form.
	 */
	private List<String> _offerCodes = new ArrayList<String>();

	/**
	 * Extract offer code parts from the OFFERCODE columns of a map,
	 * stopping at the first missing or blank part.
	 * A <code>null</code> map gives an offer code without parts;
	 * a map without any offer code part throws a <code>SystemException</code>.
	 */
	public OfferCode(Map<String,Object> map) throws SystemException {
		if ( map == null ) {
			return;
		}
		// Reads OFFERCODE1 through OFFERCODE10 in order and stops at the first gap, so OFFERCODE3
		// is ignored when OFFERCODE2 is blank.
		for ( int index = 0; index < OFFER_CODE_COLUMNS.length; index ++ ) {
			Object value = map.get(OFFER_CODE_COLUMNS[index]);
			if ( value == null ) {
				break;
			}		
			String valueAsString = value.toString().trim();
			if ( valueAsString.length() == 0 ) {
				break;
			}
			_offerCodes.add(valueAsString);
		}
        if ( _offerCodes.size() == 0 ) {
            throw new SystemException(InteractErrorCode.OFFER_CODE_NOT_FOUND_IN_OFFER_SUPPRESSION_TABLE);
        }
	}

	/**
	 * A null part throws NullPointerException from trim.
	 */
	public OfferCode( List<String> offerCodes ) {
		for (String offerCodePart : offerCodes ) {
			_offerCodes.add(offerCodePart.trim());
		}
	}

	public OfferCode( String offerCode ) {
		_offerCodes.add(offerCode.trim());
	}

	@Override
	public int getPartCount()
	{
		return _offerCodes.size();
	}

	@Override
	public List<String> getParts()
	{
		return Collections.unmodifiableList(_offerCodes);
	}


	/**
	 * Parts are compared ignoring case.
	 */
	@Override
	public boolean equals(Object o) {
		if ( ! (o instanceof OfferCode ) )
			return false;

		OfferCode oc = (OfferCode)o;
		int size = 0;
		if ( (size = oc.getPartCount()) != this.getPartCount() )
			return false;

		// Compare the parts of the offer code one at a time.
		String s1, s2;
		for ( int x = 0; x < size; x++ ) {
			s1 = this.getParts().get(x);
			s2 = oc.getParts().get(x);
			if ( ( s1 == null && s2 != null ) ||
					( s1 != null && s2 == null ) )
				return false;
			if ( s1 != null || s2 != null ) {
				if ( !s1.equalsIgnoreCase(s2) )
					return false;
			}
		}
		return true;

	}

	@Override
	public int hashCode() {
		// Like equals, this ignores case, so codes that differ only in case hash the same.
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + (_offerCodes == null ? 0 : _offerCodes.size());
		if ( _offerCodes != null ) {
			for ( String part : _offerCodes ) {
				int h = 0;
				if ( part != null ) {
					for ( int i = 0; i < part.length(); i++ ) {
						h = PRIME * h + Character.toLowerCase(Character.toUpperCase(part.charAt(i)));
					}
				}
				result = PRIME * result + h;
			}
		}
		return result;
	}


	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("OfferCode:");
		for ( int x = 0; x < _offerCodes.size(); x++ ) {
			sb.append(_offerCodes.get(x));
			if ( x+1 < _offerCodes.size() ) sb.append(".");
		}
		return sb.toString();
	}

}
