/*
 * Picks one delivery channel for an offer: selectChannels reads the offer's "supportedChannels"
 * string attribute through getOfferSupportedChannels and returns the first available channel named
 * in it. The class is a single shared instance reached through getInstance. initialize and
 * shutdown only set or clear a volatile flag under the instance lock, so repeated initialize calls
 * do nothing until shutdown clears it.
 */
package com.pridaria.interact.samples.triggeredmessage;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.channels.IChannelSelector;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

public class SampleChannelSelector implements IChannelSelector {

    private static SampleChannelSelector _instance = new SampleChannelSelector();

    public static SampleChannelSelector getInstance(){
        return _instance;
    }

    private volatile boolean initialized = false;

    private SampleChannelSelector(){
    }

    @Override
    public synchronized void initialize(Map<String, String> configurationData) throws CalloutException {

        if(initialized){
            return;
        }


        initialized = true;
    }

    @Override
    public synchronized void shutdown(Map<String, String> configurationData) throws CalloutException {
        initialized = false;
    }
    @Override
    public String getName() {
        return name;
    }



    @Override
    public void setName(String name) {
        this.name = name;

    }

    private String name;

    @Override
    public List<String> selectChannels(Map<String, Map<String, Object>> availableChannels, Offer offer, IInteractSessionData sessionData) {


        List<String> channelsForOffer = new ArrayList<String>();
        // The returned set is never null, so an offer without a usable supportedChannels attribute
        // gives an empty set and the result list stays empty.
        Set<String> supportedChannels = getOfferSupportedChannels(offer);


        for(Map.Entry<String, Map<String, Object>> eCh: availableChannels.entrySet()){

            String chName = eCh.getKey();
            // Matching ignores case because the set uses String.CASE_INSENSITIVE_ORDER, so an
            // offer listing "Email" matches a channel named "email". Which match counts as first
            // follows the iteration order of the caller's map.
            if(supportedChannels == null || supportedChannels.contains(chName)){
                //channel agent is available and supported by the offer, use it
                channelsForOffer.add(chName);
                //we only take the first channel found, you may decide to add multiple ones if you want
                break;
            }


        }

        return channelsForOffer;
    }

    private Set<String> getOfferSupportedChannels(Offer offer){
        String offerSupportedChannelAttributeName = "supportedChannels";
        Set<String> candidateChannels = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);

//        get from offer attributes
        NameValuePair[] offerAttrs = offer.getAdditionalAttributes();
        for (NameValuePair nvp : offerAttrs){
            if(nvp == null) continue;
            // Only an attribute whose data type is exactly "string" is read; one with the right
            // name but another type is skipped and the search goes on.
            if(offerSupportedChannelAttributeName.equalsIgnoreCase(nvp.getName()) && "string".equals(nvp.getValueDataType())){

                String preferedChannelStr = nvp.getValueAsString();

                if(!StringUtils.isBlank(preferedChannelStr)){
                    // Example: "SMS, Email,,push " splits into "sms", " email", "" and "push ",
                    // and after trimming and dropping the empty piece the set holds email, push
                    // and sms.
                    List<String> channelList = Arrays.asList(preferedChannelStr.toLowerCase().split(","));

                    for(String ch : channelList){
                        if((ch = ch.trim()).length() > 0){
                            candidateChannels.add(ch);
                        }
                    }
                }
                // The search stops at the first string attribute with this name even when its
                // value is blank, so later attributes with the same name are never read.
                break;
            }
        }

        return candidateChannels;
    }
}
