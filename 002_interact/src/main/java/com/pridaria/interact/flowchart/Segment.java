package com.pridaria.interact.flowchart;

import java.io.Serializable;

/**
 * A segment a flowchart assigned the audience to, as named in the flowchart's segment process box.
 * Segments are equal when both id and name match, so they can key maps and sets.
 */
public class Segment implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final long segmentId;
    private final String segmentName;

    /**
     * An empty segment (id 0, no name), used where a record needs a segment but none applies.
     */
    public Segment()
    {
        this(0L, null);
    }

    public Segment(long segmentId, String segmentName)
    {
        this.segmentId = segmentId;
        this.segmentName = segmentName;
    }

    public long getSegmentId()
    {
        return segmentId;
    }

    public String getSegmentName()
    {
        return segmentName;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (!(obj instanceof Segment))
        {
            return false;
        }
        Segment other = (Segment) obj;
        // Two null names count as equal, so two Segments built with the no-argument constructor
        // are equal.
        return segmentId == other.segmentId
                && (segmentName == null ? other.segmentName == null : segmentName.equals(other.segmentName));
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit id into an int, as Long.hashCode does, and adds the name's hash. This
        // must stay in step with equals.
        return 31 * (int) (segmentId ^ (segmentId >>> 32)) + (segmentName == null ? 0 : segmentName.hashCode());
    }

    @Override
    public String toString()
    {
        return "Segment{id=" + segmentId + ", name=" + segmentName + "}";
    }
}
