/*
 * Writes offers as readable text, either to a file or to standard output. initialize merges the
 * configuration into initParameters and opens the writer, deliver appends offer details and
 * flushes, and shutdown flushes the writer and closes it when it wraps a file. deliver and
 * shutdown rely on initialize having set the writer first. validate copies session values into the
 * caller's parameter map and passes the offers through unchanged.
 */
package com.pridaria.interact.samples.triggeredmessage;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.eventhandler.triggeredmessage.outboundgateways.IGateway;
import com.pridaria.interact.flowchart.macrolang.storedobjs.CalloutException;
import com.pridaria.interact.treatment.optimization.IInteractSessionData;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SampleOutboundGateway implements IGateway {
    private String name;
    /**
     * Collects configuration across initialize calls: a later call overrides entries with the same
     * key, and older keys remain.
     */
    private final Map<String, String> initParameters = new HashMap<String, String>();

    private BufferedWriter writer = null;

    /**
     * True only when writer wraps a file this gateway opened; shutdown uses it to decide whether
     * to close the stream.
     */
    private boolean closeWriter = false;

    public SampleOutboundGateway(){

    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final void setName(String name) {

        this.name = name;
    }

    @Override
    public void initialize(Map<String, String> configurationData)
            throws CalloutException {

        System.out.println("Initializing SampleOutboundGateway");
        if(configurationData != null && !configurationData.isEmpty()){
            initParameters.putAll(configurationData);
        }


        //set-up the output channel
        String fileName = initParameters.get("outputFileName");
        // Without an "outputFileName" entry, output goes to standard output. A FileWriter built
        // from a name alone replaces any existing file contents instead of appending.
        if(fileName != null){
            try {
                this.writer = new BufferedWriter(new FileWriter(fileName));
                this.closeWriter = true;
            } catch (IOException e) {
                //print out the stack trace, but continue to initialize the instance
                System.out.println("Error opening file for write: " + fileName + " - use system stdout instead");
                // The open failure is not rethrown, so initialize still completes and the writer
                // falls back to standard output below.
                e.printStackTrace();
            }
        }

        if(this.writer == null){
            //fall back to the standard output
            writer = new BufferedWriter(new OutputStreamWriter(System.out));
        }

        System.out.println("SampleOutboundGateway initialize complete");


    }

    @Override
    public void shutdown(Map<String, String> configurationData) throws CalloutException {
        System.out.println("Shutting down SampleOutboundGateway");

        // Only a writer on a file is closed; the stdout fallback is flushed and left open.
        if(writer != null){
            try {
                writer.flush();
                if(closeWriter){
                    writer.close();
                }
            } catch (IOException e) {

                throw new CalloutException("Error closing the output", e);
            }
        }
    }

    @Override
    public Collection<Offer> validate(IInteractSessionData sessionData, Collection<Offer> offersForDelivery,
            Map<String, Object> parameterMap, String channel) {
        //copy all session parameters into the parameter map

        Set<String> paramNames = sessionData.getParameterNames();

        // Every session parameter is copied by name and overwrites any entry of the same name
        // already in parameterMap.
        for(String param : paramNames){
            parameterMap.put(param, sessionData.getValue(param));
        }


        // The same collection is returned, so no offer is filtered out.
        return offersForDelivery;
    }

    @Override
    public void deliver(Collection<Offer> offers, NameValuePair[] profileData, String channel) {

        // A null or empty collection writes nothing to the writer and only prints a notice on
        // standard output.
        if (offers != null && offers.size() > 0) {

            try {
                     this.writer .write("SampleConsoleGateway try to deliver following offers to channel '" + channel + "'");

                     for(Offer o: offers){
                       this.writer.write("offer name : " + o.getOfferName() + "\n");
                       // Arrays.asList gives the offer code a bracketed, readable form in the
                       // output.
                       this.writer.write("offer code : " +   Arrays.asList(o.getOfferCode()) + "\n");
                       this.writer.write("treatment code : "+ o.getTreatmentCode() + "\n");
                       this.writer.write("offer additional attributes : " + "\n");
                       this.writer.write(Arrays.asList(o.getAdditionalAttributes()).toString() + "\n");
                     }

                     if(profileData != null && profileData.length > 0){

                         this.writer.write("Offer deliver parameters : " + Arrays.asList(profileData) + "\n");
                     }

                     // Flushing after each delivery makes the text visible at once instead of at
                     // shutdown.
                     this.writer.flush();

            } catch (IOException e) {

                // Write failures are printed and swallowed, so the caller still sees deliver
                // return normally.
                e.printStackTrace();
            }

        } else {

            System.out.println("No offer is delivered via SampleOutboundGateway to channel '" + channel + "'");
        }
    }
}
