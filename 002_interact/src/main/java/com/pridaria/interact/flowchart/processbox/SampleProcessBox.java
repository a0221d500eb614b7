/*
 * Splits each input cell's audience ids among output cells by a deterministic hash. Each id is
 * hashed to a number from 0 to 99 and placed in the first sample whose percentage range contains
 * that number. The hash key is built from the hash input or the box name, a hash of the id's
 * component values, and the most recent reset time. Ids therefore land in the same sample until
 * the next reset interval starts. validateConfiguration checks the invariants that execute depends
 * on: the percentages sum to at most 100, and each input maps to exactly one output cell per
 * sample.
 */
package com.pridaria.interact.flowchart.processbox;

import com.unica.afc.utils.StringUtil;
import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.Cell;
import com.pridaria.interact.flowchart.Flowchart;
import com.pridaria.interact.flowchart.IExecContextChangeObserver;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class SampleProcessBox extends AbstractProcessBox {

    // sample name -> sample percentage

    private Map<String,Float> samplePercentages = new LinkedHashMap<String,Float>();
    /**
     * Keyed by input cell id. Each list holds output cell ids in the order of samplePercentages'
     * entries, so the nth output cell receives the nth sample.
     */
    private Map<String,List<String>> inputToOutputCellMap = new LinkedHashMap<String, List<String>>();

    /**
     * Milliseconds since the epoch, compared against System.currentTimeMillis in getLastResetTime.
     */
    private long firstResetDate;
    /**
     * Length of a reset period in milliseconds; VALUE_NO_RESET (0) means assignments never
     * reshuffle.
     */
    private long resetInterval;
    /**
     * Prefix of the hash key; when it is blank the box name is used, so boxes with different names
     * split the same ids differently.
     */
    private String hashInput;

    /**
     * Algorithm names are matched case-insensitively in computeHashAndConvertToPercent.
     */
    public static final String MODIFIED_FNV  = "ModifiedFNV";
    public static final String JAVA_STRING_HASH = "JavaStringHashCode";
    public static final String FNV = "FNV";
    public static final String JAVA_RANDOM = "JavaRandom";
   
    static final public long VALUE_NO_RESET = 0L;

    /**
     * When null or not one of the names above, the modified FNV hash is used.
     */
    private String hashAlgorithm;

    public SampleProcessBox() {
        // Default to not reset
        setResetInterval(VALUE_NO_RESET);
    }

    public Map<String, Float> getSamplePercentages() {
        return samplePercentages;
    }

    public void setSamplePercentage(String sampleName, float percentage){
        samplePercentages.put(sampleName, percentage);
    }

    public void addInputToOutputMap(String inputCellId, List<String> outputCellIds) {
        inputToOutputCellMap.put(inputCellId, outputCellIds);
    }

    public void setFirstResetDate(long firstResetDate) {
        this.firstResetDate = firstResetDate;
    }

    public void setResetInterval(long resetInterval) {
        this.resetInterval = resetInterval;
    }

    public void setHashInput(String hashInput) {
        this.hashInput = hashInput;
    }

    public void setHashAlgorithm(String hashAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
    }

    @Override
    public ProcessBoxResult execute(ProcessBoxExecutionContext pbec, IExecContextChangeObserver observer) {
        // Every input cell's output cells are created first, so ids are only ever added to cells
        // that already exist.
        ProcessBoxResult pbResult = new ProcessBoxResult();
        pbResult.setCompletedPB(this);

        Map<String, Cell> inputCells = pbec.getInputCells();
        for (Map.Entry<String, Cell> entry : inputCells.entrySet()) {

            String inputCellId = entry.getKey();

            Cell inputCell = entry.getValue();
            List<IAudienceID> audienceIds = inputCell.getAudienceIds();
            // Taken as non-null and of sample-count size; validateConfiguration checks this for
            // every id in inputCellIds.
            List<String> outputCellIds = inputToOutputCellMap.get(inputCellId);

            // Add output cells to result even if they don't have audience IDs
            for (String outputCellId : outputCellIds) {
                Cell outputCell = new Cell();
                pbResult.setOutputCell(outputCellId, outputCell);
            }

            for (IAudienceID audienceId : audienceIds) {
                int hashedPercent = computeHashAndConvertToPercent(audienceId);
                if (logger.isDebugEnabled()){
                    logger.debug(getName() + ": Hash value for " + audienceId + " is " + hashedPercent);
                }
                float cumulativePercent = 0;
                // The output ids are paired with samples by position: the iterator moves forward
                // once per sample and stays in step with samplePercentages.
                Iterator <String> outputCellIterator = outputCellIds.iterator();
                
                for (String sampleName : samplePercentages.keySet()) {
                    float cellPercent = samplePercentages.get(sampleName);
                    String outputCellId = outputCellIterator.next();
                    // Ranges are half-open. With percentages 30 and 50, a hashed value of 42
                    // misses [0,30), falls in [30,80) and goes to the second output cell. A value
                    // of 85 matches no range when the total is under 100, so that id is put in no
                    // output cell.
                    if (cumulativePercent <= hashedPercent && cumulativePercent + cellPercent > hashedPercent) {
                        // This is our audienceID cell: place audience ID in the output cell of this sample
                        Cell cellOfBranch = pbResult.getOutputCells().get(outputCellId);
                        cellOfBranch.addAudienceId(audienceId);
                        if (logger.isTraceEnabled()){
                            logger.trace(getName() + ": Adding " + audienceId + " to cell " + outputCellId);
                        }
                        break;
                        // else not in this range, setup for next
                    }
                    cumulativePercent+= cellPercent;
                }
            }
        }
        return pbResult;
    }

    /*
     * Determine and return last reset date using the first reset date and the reset interval
     */
    private long getLastResetTime() {
        // With no reset, firstResetDate is returned unchanged, so the key never changes over time.
        if (resetInterval == VALUE_NO_RESET) return firstResetDate;
        long currentTime = System.currentTimeMillis();
        // Integer division truncates, giving the start of the current period. For example,
        // first=1000, interval=300 and now=1950 give factor 3, and the result is 1900.
        long factor = (currentTime - firstResetDate) / resetInterval;
        long lastResetDate = firstResetDate + (resetInterval * factor);
        return lastResetDate;
    }

    @Override
    protected void validateConfiguration(Flowchart flowchart,
            IGlobalEvalContext globalEvalContext, ProcessBoxAttributeGroup profileAttributes,
                                         ProcessBoxAttributeGroup inheritedAttributes) throws FlowchartValidationException {

        // Check that sample percentages equal or less than 100
        float cumulativePercent = 0;
        for (String sampleName : samplePercentages.keySet()) {
            float samplePercent = samplePercentages.get(sampleName);
            cumulativePercent+= samplePercent;
        }

        // Exactly 100 is allowed; totals under 100 leave the top part of the range unassigned.
        if (cumulativePercent > 100){
            throw new FlowchartValidationException(
                   InteractErrorCode.SAMPLE_PERCENT_GREATER_THAN_100,
                   new Serializable[]{name, flowchart.getFlowchartId(), flowchart.getFlowchartName()});
        }

        int numSamples = samplePercentages.keySet().size();

        // Check each input has correct number of associated output cells
        for (String inputCellId : inputCellIds) {
            List<String> outputCellsForInput = inputToOutputCellMap.get(inputCellId);
            if (outputCellsForInput == null || outputCellsForInput.size() != numSamples)
            {
               throw new FlowchartValidationException(
                     InteractErrorCode.SAMPLE_MISSING_CELL_MAPPING,
                     new Serializable[] { inputCellId, name, flowchart.getFlowchartId(), flowchart.getFlowchartName() });
            }
        }

    }

    @Override
    public void validateExpressions(Flowchart flowchart,
            IGlobalEvalContext globalEvalContext,  ProcessBoxAttributeGroup profileAttributes,
            ProcessBoxAttributeGroup inheritedAttributes) throws FlowchartValidationException
   {

   }
    
    /*
     * Compute a hash of the audience ID and map it to a percent (0-99)
     */
    public int computeHashAndConvertToPercent(IAudienceID audienceId) {
        String hashKey = computeHashKey(audienceId);
        long hash;
        // A null name, ModifiedFNV or any unrecognized name all end up in computeModifiedFNVHash.
        if (!MODIFIED_FNV.equalsIgnoreCase(hashAlgorithm) && hashAlgorithm != null) {
            if (JAVA_STRING_HASH.equalsIgnoreCase(hashAlgorithm)){
                hash = computeStringHash(hashKey.getBytes());
            }
            else if (FNV.equalsIgnoreCase(hashAlgorithm)) {
                hash = computeFNVHash(hashKey.getBytes());
            }
            else if (JAVA_RANDOM.equalsIgnoreCase(hashAlgorithm)) {
                hash = computeRandomHash(hashKey);
            }
            else {
                hash = computeModifiedFNVHash(hashKey.getBytes());
            }
        }else {
            hash = computeModifiedFNVHash(hashKey.getBytes());
        }
        // The cast keeps the low 32 bits of the long hash.
        int modifiedHashCode = (int) hash;
        // compute the positive modulus
        if (modifiedHashCode < 0) {
               // Clearing the sign bit, rather than negating, keeps the result non-negative. For
               // example, -5 (0xFFFFFFFB) becomes 2147483643, and its remainder by 100 is 43.
               modifiedHashCode = modifiedHashCode & 0x7FFFFFFF;
           }
        int mod = modifiedHashCode % 100;

        return mod;
    }

    private long computeFNVHash(byte[] bytes){
        // The starting value and multiplier are the 32-bit FNV offset basis and prime. The hash is
        // kept in a long, so the product does not wrap at 32 bits. Multiplying before the XOR is
        // the FNV-1 order.
        long hash = 0x811c9dc5L;
        for(byte b : bytes)
        {
            // Each byte is signed, so values above 0x7F are sign-extended before the XOR.
            hash = ((hash * 0x01000193) ^ b);
        }
        return hash;
    }

    private long computeStringHash(byte[] bytes)
    {
        String str = new String(bytes);
        // The int hashCode is widened to long, so computeHashAndConvertToPercent gets back the
        // same 32 bits.
        return str.hashCode();
    }

    /*
     * FNV-1a hash followed by an extra bit-mixing step
     */
    private long computeModifiedFNVHash(byte[] bytes) {
        long hash = 0x811c9dc5L;
        for(byte b : bytes) {
            // XOR before the multiply is the FNV-1a order, the reverse of computeFNVHash.
            hash = (hash ^ b) * 0x01000193;
        }

        // Now mix the bits
        hash += hash << 13;
        hash ^= hash >> 7;
        hash += hash << 3;
        hash ^= hash >> 17;
        hash += hash << 5;

        return hash;
    }

    private long computeRandomHash(String hash) {
        // Seeding with the key's hashCode makes the first nextInt the same for the same key.
        Random random = new Random(hash.hashCode());
        return random.nextInt();
    }

    private String computeHashKey(IAudienceID audienceId)
    {
       // hash input (or box name) + audience ID hash + last reset time
       long lastResetTime = getLastResetTime();
       String audienceIdString = Integer.toString(computeAudienceIdHash(audienceId));
       String thirdHashInput = (StringUtil.isBlank(hashInput) ? getName() : hashInput);
       // Concatenates the three parts. For example, box "S1", id hash -12345 and no reset with
       // firstResetDate 0 give "S1-123450".
       return thirdHashInput + audienceIdString + lastResetTime;
    }

    private int computeAudienceIdHash(IAudienceID audienceId)
    {
       // Collect the component values (strings lower-cased) in a list and hash the list
       ArrayList<Object> idValues = new ArrayList<Object>();
       // List.hashCode depends on element order, so the result follows the order in which this set
       // yields names.
       Set<String> names = audienceId.getComponentNames();
       for (String name : names) {
           Object value = audienceId.getComponentValue(name);
           if (value instanceof String) {
               // Lower-casing string components makes ids that differ only in letter case hash the
               // same.
               value = ((String)value).toLowerCase();
           }
           idValues.add(value);
       }
       return idValues.hashCode();

    }

    @Override
    public String toString() {
        return "SampleProcessBox{" +
                super.toString() +
                ", \nsamplePercentages=" + samplePercentages +
                ", inputToOutputCellMap=" + inputToOutputCellMap +
                ", firstResetDate=" + firstResetDate +
                ", resetInterval=" + resetInterval +
                '}';
    }
}
