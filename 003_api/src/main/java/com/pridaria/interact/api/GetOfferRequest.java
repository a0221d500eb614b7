package com.pridaria.interact.api;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * One request of a getOffersForMultipleInteractionPoints call: the interaction point, how many
 * offers, the duplication policy and optional attribute requirements on the offers.
 */
public class GetOfferRequest implements Externalizable
{
    /**
     * Still checked when a stream is read, so changing it breaks reading objects written with the
     * old value.
     */
    public static final long serialVersionUID = 0x02L;

    /**
     * Duplication policies, sorted ascending since callers binary-search them. With 2 an offer
     * already returned for an earlier request of the same call may be returned again; with 0 (the
     * default) or 1 it is left out.
     */
    private static final int[] VALID_DUPLICATION_POLICIES = {0, 1, 2};

    private String ipName;
    private int numberRequested;
    private int duplicationPolicy;
    private OfferAttributeRequirements offerAttributes;

    /**
     * Externalizable needs a public no-argument constructor, since readExternal fills an instance
     * built by it.
     */
    public GetOfferRequest()
    {
    }

    /**
     * ipName and offerAttributes stay null until set.
     */
    public GetOfferRequest(int numberRequested, int duplicationPolicy)
    {
        this.numberRequested = numberRequested;
        this.duplicationPolicy = duplicationPolicy;
    }

    /**
     * @return the duplication policies a request may carry, sorted ascending
     */
    public static int[] getValidDuplicationPolicies()
    {
        // A copy, so callers cannot reorder or change the shared array their binary searches rely
        // on.
        return VALID_DUPLICATION_POLICIES.clone();
    }

    public String getIpName()
    {
        return ipName;
    }

    public void setIpName(String ipName)
    {
        this.ipName = ipName;
    }

    public int getNumberRequested()
    {
        return numberRequested;
    }

    public void setNumberRequested(int numberRequested)
    {
        this.numberRequested = numberRequested;
    }

    public int getDuplicationPolicy()
    {
        return duplicationPolicy;
    }

    public void setDuplicationPolicy(int duplicationPolicy)
    {
        this.duplicationPolicy = duplicationPolicy;
    }

    /**
     * @return the attribute requirements on the offers, or null when there are none
     */
    public OfferAttributeRequirements getOfferAttributes()
    {
        return offerAttributes;
    }

    public void setOfferAttributes(OfferAttributeRequirements offerAttributes)
    {
        this.offerAttributes = offerAttributes;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        // Same order as writeExternal.
        ipName = (String) in.readObject();
        numberRequested = in.readInt();
        duplicationPolicy = in.readInt();
        offerAttributes = (OfferAttributeRequirements) in.readObject();
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The field order is the wire format: adding, removing or reordering a field makes older
        // streams unreadable. Null ipName and offerAttributes are written as null.
        out.writeObject(ipName);
        out.writeInt(numberRequested);
        out.writeInt(duplicationPolicy);
        out.writeObject(offerAttributes);
    }
}
