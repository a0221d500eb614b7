/*
 * Identifies a treatment group by segment ID and an optional zone ID, and defines equals and
 * hashCode so it can serve as a key in hash-based collections.
 */
package com.pridaria.interact.treatment;

/**
 * Key of a treatment group: a segment and an optional zone.
 */
public class 
TreatmentGroupKey
{
    public long	_segmentID;
	public Long	_zoneID;
	
    public TreatmentGroupKey(long segmentID, Long zoneID)
	{
		this._segmentID = segmentID;
		this._zoneID = zoneID;
	}
	
	public long getSegmentID()
	{
		return this._segmentID;
	}
	
	public Long getZoneID()
	{
		return this._zoneID;
	}
	
    @Override
    public boolean equals(Object treatmentGroupKey)
    {
    	if (!(treatmentGroupKey instanceof TreatmentGroupKey))
    		return false;
    	
    	TreatmentGroupKey t = (TreatmentGroupKey)treatmentGroupKey;

    	// A null zone equals only another null zone; these two checks settle the mixed cases.
    	if (t.getZoneID() == null && this.getZoneID() != null)
    		return false;
    	
    	if (t.getZoneID() != null && this.getZoneID() == null)
    		return false;
    		

    	// handle the case where there is no zoneID
    	if (t.getZoneID() != null)
    	{
    		if (!(t.getSegmentID() == this.getSegmentID() && t.getZoneID().equals(this.getZoneID())))
    			return false;
    	}
   		else
   		{
   			if (t.getSegmentID() != this.getSegmentID())
   				return false;
   		}
    	
    	return true;
    }
    
    @Override
    public int hashCode() 
	{
	    final int prime = 31;
	    int result = 1;
	    result = prime * result + ((_zoneID == null) ? 0 : _zoneID.hashCode());
	    // The cast to int drops the upper bits of the segment ID, which is allowed because equal
	    // keys still produce equal hashes; for example, segment 5 with no zone gives 31*31 + 5 =
	    // 966.
	    result = prime * result + (int) _segmentID;
	    return result;
	}
}
