package com.pridaria.interact.flowchart;

import com.pridaria.Campaign.interact.common.InteractErrorCode;
import com.pridaria.interact.exceptions.FlowchartValidationException;
import com.pridaria.interact.flowchart.macrolang.EvalContext;
import com.pridaria.interact.flowchart.macrolang.IGlobalEvalContext;
import com.pridaria.interact.flowchart.macrolang.ProcessBoxAttributeGroup;
import com.pridaria.interact.flowchart.macrolang.storedobjs.DerivedField;
import com.pridaria.interact.flowchart.processbox.AbstractProcessBox;
import com.pridaria.interact.flowchart.processbox.InteractionProcessBox;
import com.pridaria.interact.flowchart.processbox.ProcessBoxLink;
import com.pridaria.interact.logging.InteractLogger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * Stores and validates a session's flowchart. Validation is performed with the
 * {@link Flowchart#validate()} method.
 */
public class Flowchart {

	private long flowchartId;

	private String flowchartName;

	private AbstractProcessBox rootProcessBox;

	/**
	 * Filled only by finalizeConnections and stays empty until that is called.
	 */
	private Set<String> leafProcessBoxes;
	/**
	 * Both maps are keyed by process box name, so boxes sharing a name share entries. Each
	 * LinkedHashSet keeps links in the order connections were added, which sets the order
	 * successors are queued during traversal.
	 */
	private final Map<String, Set<ProcessBoxLink>> predecessors = new Hashtable<String, Set<ProcessBoxLink>>();
	private final Map<String, Set<ProcessBoxLink>> successors = new Hashtable<String, Set<ProcessBoxLink>>();

	// Global variables
	private IGlobalEvalContext globalEvalContext = new EvalContext();

	/**
	 * The logger instance
	 */
	private final static InteractLogger logger = InteractLogger .getLogger(Flowchart.class);

	private String audienceLevel;
	
	public Flowchart() {
		leafProcessBoxes = new HashSet<String>();
	}

	public long getFlowchartId() {
		return flowchartId;
	}

	public void setFlowchartId(long flowchartId) {
		this.flowchartId = flowchartId;
	}

	public String getFlowchartName() {
		return flowchartName;
	}

	public void setFlowchartName(String flowchartName) {
		this.flowchartName = flowchartName;
	}

	public void setInteractiveChannelId(long icId) {
		globalEvalContext.setInteractiveChannelId(icId);
	}

	public IGlobalEvalContext getGlobalEvalContext() {
		return globalEvalContext;
	}

	void setGlobalEvalContext(IGlobalEvalContext globalEvalContext) {
		this.globalEvalContext = globalEvalContext;
	}

	public AbstractProcessBox getRootProcessBox() {
		return rootProcessBox;
	}

	public void setRootProcessBox(AbstractProcessBox rootProcessBox) {
		this.rootProcessBox = rootProcessBox;
	}

	public Map<String, Set<ProcessBoxLink>> getPredecessors() {
		return predecessors;
	}

	public Map<String, Set<ProcessBoxLink>> getSuccessors() {
		return successors;
	}

	/**
	 * Records the link in both directions and registers every cell id as an output of the
	 * predecessor and an input of the successor. cellIds must not be null, because the loops below
	 * iterate it. An empty array still records the link but adds no cell ids.
	 */
	public void addConnection(AbstractProcessBox predecessor,
			AbstractProcessBox successor, String cellIds[]) {
		if (logger.isTraceEnabled()) {
			logger.trace("Adding Connection from ["
					+ predecessor.basicInfoToString() + "] to ["
					+ successor.basicInfoToString() + "] with Cell ["
					+ Arrays.toString(cellIds) + "]");
		}

		ProcessBoxLink outputLink = new ProcessBoxLink(cellIds, successor);
		Set<ProcessBoxLink> successorsForPB = successors.get(predecessor.getName());
		if (successorsForPB == null) {
			successorsForPB = new LinkedHashSet<ProcessBoxLink>();
			successors.put(predecessor.getName(), successorsForPB);
		}
		successorsForPB.add(outputLink);
		for (String cell : cellIds) {
			predecessor.addOutputCellId(cell);
		}

		ProcessBoxLink inputLink = new ProcessBoxLink(cellIds, predecessor);
		Set<ProcessBoxLink> predecessorsForPB = predecessors.get(successor.getName());
		if (predecessorsForPB == null) {
			predecessorsForPB = new LinkedHashSet<ProcessBoxLink>();
			predecessors.put(successor.getName(), predecessorsForPB);
		}
		predecessorsForPB.add(inputLink);
		for (String cell : cellIds) {
			successor.addInputCellId(cell);
		}
	}

	public void addConnection(AbstractProcessBox predecessor,
			AbstractProcessBox successor, String cellId) {
		addConnection(predecessor, successor, new String[] { cellId });
	}

	/**
	 * Call after all connections are added. A leaf is a box that has predecessors but no
	 * successors, so a root with no successors is never a leaf. Repeat calls only add names and
	 * never remove them.
	 */
	public void finalizeConnections() {
		for (String predPB : predecessors.keySet()) {
			if (successors.get(predPB) == null) {
				leafProcessBoxes.add(predPB);
			}
		}
	}

	/**
	 * Returns the live set, not a copy.
	 */
	public Set<String> getLeafProcessBoxNames() {
		return leafProcessBoxes;
	}

	/**
	 * Validate flowchart
	 * 
	 * @throws FlowchartValidationException
	 */
	public void validate() throws FlowchartValidationException {
		logger.debug("Validate Flowchart: " + getFlowchartId());

		// Traversal starts at the root, so these checks run before it.
		if (rootProcessBox == null) {
			throw new FlowchartValidationException(
				InteractErrorCode.FLOWCHART_XML_INVALID_NO_ROOT_PROCESS_BOX,
					new Serializable[]{getFlowchartId(), getFlowchartName()});
		}
		if (!(rootProcessBox instanceof InteractionProcessBox)) {
			throw new FlowchartValidationException(
				InteractErrorCode.ROOT_BOX_NOT_INTERACTION,
					new Serializable[]{getFlowchartId(), getFlowchartName()});
		}

		// Only the first collected error is thrown and the rest are dropped.
		List<FlowchartValidationException> exceptions = validateProcessBoxes(false);
		// Throw the first exception found
		if (exceptions.size() > 0) {
			throw exceptions.get(0);
		}
	}

	/**
	 * Validate all the references to columns inside flowchart.
	 * 
	 * This operation validates the expressions inside each process box
	 * after the box itself has been validated.
	 * 
	 * @return a list of FlowchartValidationException
	 * @throws FlowchartValidationException
	 */
	public List<FlowchartValidationException> validateColumnReferences()
			throws FlowchartValidationException {
		// Errors from the expression checks are returned, not thrown.
		return validateProcessBoxes(true);
	}

	
    /**
     * Get all of the persistent derived fields created by the process boxes of this flowchart.
    *
     * @return the persistent derived fields in breadth-first order
     */
	public List<DerivedField> getOutputPDFs()
	{
	    // Breadth-first from the root. A box is skipped until all its predecessors are visited,
	    // then queued again when its last predecessor adds its successors. A box on a cycle, or
	    // one fed by a box that is never reached, is never visited, so its fields are not
	    // returned.
	    Queue<AbstractProcessBox> processBoxesToVisit = new LinkedList<AbstractProcessBox>();
	    Set<String> visitedProcessBoxNames = new HashSet<String>();
	    processBoxesToVisit.add(rootProcessBox);
	    List<DerivedField>  outputPDFs = new LinkedList<DerivedField>();
	    while (processBoxesToVisit.peek() != null) {
		AbstractProcessBox processBoxToVisit = processBoxesToVisit.remove();
		String processBoxName = processBoxToVisit.getName();
		
		// Skip process boxes that have predecessors which have not yet been visited.
		if (!isAllPredecessorsValidated(processBoxName, visitedProcessBoxNames)) {
		    continue;
		}
		//
		// At this point all predecessors have been validated.
		
		ProcessBoxAttributeGroup pdfsCreatedInPB = getPdfsInProcessBox(processBoxToVisit);
		addToOutputPdfs(outputPDFs, pdfsCreatedInPB);
	
		// mark this process box as processed
		visitedProcessBoxNames.add(processBoxName);
		
		// Add successors to the processing queue
		Set<ProcessBoxLink> successorLinks = successors.get(processBoxName);
		if (successorLinks != null) {
		    for (ProcessBoxLink successorLink : successorLinks) {
			AbstractProcessBox successorBox = successorLink
				.getProcessBox();
			// Keeps a box queued at most once at a time and never queues a visited one again.
			if (!processBoxesToVisit.contains(successorBox)
				&& !visitedProcessBoxNames.contains(successorBox
					.getName())) {
			    processBoxesToVisit.add(successorBox);
			}
		    }
		}
	    }
	
	    return outputPDFs;
	}

    /**
     * Add a list of output pdfs to the current list.
     * 
     * @param outputPDFs
     * @param pdfsCreatedInPB
     */
    private void addToOutputPdfs(List<DerivedField> outputPDFs,
	    ProcessBoxAttributeGroup pdfsCreatedInPB) {
	// Every field the box creates is appended, so the list follows the visiting order.
	for (DerivedField pdfToAdd : pdfsCreatedInPB.getAttributes()
		.values()) {
	    String pdfNameToAdd = pdfToAdd.getName();

	    FlowchartUtil.getSessionVarName(pdfNameToAdd);
	    
	    outputPDFs.add(pdfToAdd);
	}
    }

	/**
     * Validate the flowchart either for references to columns in the
     * flowchart or all boxes and links.
     * 
     * @param validateReferencesOnly
     *                Whether to validate for references only
     * @return List of exceptions produced by the second validation step of
     *         each process box.
     * @throws FlowchartValidationException
     *                 If the first validation of a process box fails.
     */
    private List<FlowchartValidationException> validateProcessBoxes(
            boolean validateReferencesOnly)
            throws FlowchartValidationException {
        List<FlowchartValidationException> exceptions = new LinkedList<FlowchartValidationException>();
        	     // Breadth-first. First, set up a queue containing the root
        	     // processbox alone, then go deeper.
            Queue<AbstractProcessBox> processBoxesToValidate =
                    new LinkedList<AbstractProcessBox>();
            Set<String> validatedProcessBoxNames =
                    new HashSet<String>();
            // Same ordering rule as getOutputPDFs: a box is handled only after all its
            // predecessors. A box that waits on an unreached predecessor is never validated.
            processBoxesToValidate.add(rootProcessBox);
            Map<String, ProcessBoxAttributeGroup> pdfsToPassDown = new Hashtable<String, ProcessBoxAttributeGroup>();
            ProcessBoxAttributeGroup profileAttributes = null;

            // Loop until we run out of process boxes
            while (processBoxesToValidate.peek() != null) {
                AbstractProcessBox processBoxToValidate =
                        processBoxesToValidate.remove();

                String processBoxName = processBoxToValidate.getName();
                
                // Skip process boxes that have predecessors which have not yet been validated.
                if (!isAllPredecessorsValidated(processBoxName, validatedProcessBoxNames)) {
                    continue;
                }
                //
                // At this point all predecessors have been validated.
                
                // Build the interaction profile attributes
                if (processBoxToValidate instanceof InteractionProcessBox) {
            		// Rebuilt each time an InteractionProcessBox is reached and reused for every
            		// later box. A box reached before any such box gets null.
            		profileAttributes = convertInputAttributeToPdfs();
                }
    				
                // Get inherited PDFs from predecessors
                ProcessBoxAttributeGroup inheritedPdfs = getInheritedPdfs(
                        processBoxName, pdfsToPassDown);
                	processBoxToValidate.validate(this, globalEvalContext, profileAttributes, inheritedPdfs);
                	// Validate
                try {
	                	// A failure in this step is collected rather than thrown, so the remaining
	                	// boxes are still checked.
	                	if (validateReferencesOnly) {
	                	    // Validate expressions
	                	    processBoxToValidate.validateExpressions(this, globalEvalContext, profileAttributes, inheritedPdfs);
	                	} else {
	                	    // Validate box
	                	    processBoxToValidate.validate(this, globalEvalContext, profileAttributes, inheritedPdfs);
	                	}
                } catch (FlowchartValidationException fve) {
                        // Producing a list of exceptions
                	    exceptions.add(fve);
                }
                
                // Update PDFs to pass down
                pdfsToPassDown.put(processBoxName, getPdfsToPassDown(
                        processBoxToValidate, inheritedPdfs));

                // A successor checks this set when it is dequeued, so this box must be marked
                // before any successor can pass the check.
                validatedProcessBoxNames.add(processBoxName);
        
                // Add successors to the processing queue
                Set<ProcessBoxLink> successorLinks = successors
                        .get(processBoxName);
                if (successorLinks != null) {
                    for (ProcessBoxLink successorLink : successorLinks) {
                        AbstractProcessBox successorBox = successorLink
                                .getProcessBox();
                        if (!processBoxesToValidate.contains(successorBox)
                                && !validatedProcessBoxNames
                                        .contains(successorBox.getName())) {
                            processBoxesToValidate.add(successorBox);
                        }
                    }
                }
            }

        return exceptions;
    }

    /**
     * Determine whether all the predecessors of a process box are already validated.
     *
     * @param processBoxName
     * @param validatedProcessBoxNames
     * @return true if every predecessor is in <code>validatedProcessBoxNames</code>
     */
	private boolean isAllPredecessorsValidated(String processBoxName,
                                               Set<String> validatedProcessBoxNames)
    {
        // A box with no recorded predecessors, such as the root, counts as ready.
        Set<ProcessBoxLink> predecessorLinks = predecessors
                .get(processBoxName);
        if (predecessorLinks != null) {
            for (ProcessBoxLink predecessorLink : predecessorLinks) {
                String predecessorName = predecessorLink.getProcessBox().getName();
                if (!validatedProcessBoxNames.contains(predecessorName)) {
                    return false;
                }
            }
        }
        return true;
    }

	/**
     * Get the inherited PDF Attribute Group from predecessor process boxes for
     * this process box.
     * 
     * @param processBoxName
     *                Process Box for which to get inherited PDFs
     * @param pdfNamesToPassDown
     *                A map of process box names to their corresponding PDF
     *                attribute groups.
     * @return The inherited PDF attribute group
     */
    private ProcessBoxAttributeGroup getInheritedPdfs(String processBoxName,
            Map<String, ProcessBoxAttributeGroup> pdfNamesToPassDown) {
        ProcessBoxAttributeGroup inheritedPdfs = new ProcessBoxAttributeGroup();

        Set<ProcessBoxLink> predecessorLinks = predecessors.get(processBoxName);
        if (predecessorLinks != null) {
            for (ProcessBoxLink predecessorLink : predecessorLinks) {
                ProcessBoxAttributeGroup pdfsFromPredecessor = pdfNamesToPassDown
                        .get(predecessorLink.getProcessBox().getName());
                // The fields of every predecessor are merged, so a box below a join inherits from
                // all its branches.
                inheritedPdfs.addAll(pdfsFromPredecessor);
            }
        }
        return inheritedPdfs;
    }

    /**
     * Get PDFs to pass down to further successor process boxes starting from
     * the current <code>processBox</code>.
     * 
     * @param processBox
     *                ProcessBox
     * @param inheritedPdfs
     *                Previously inherited PDFs
     * @return A list of PDFs to pass down.
     */
    private ProcessBoxAttributeGroup getPdfsToPassDown(
            AbstractProcessBox processBox,
            ProcessBoxAttributeGroup inheritedPdfs) {
        ProcessBoxAttributeGroup pdfsFromProcessBox = new ProcessBoxAttributeGroup();

        // Passing down inherited PDF names
        for (DerivedField inheritedPdf : inheritedPdfs.getAttributes()
                .values()) {
        	// Fields passed through this box are marked inherited for the boxes below.
        	DerivedField pdf = (DerivedField) inheritedPdf.clone();
        	pdf.setInherited(true);
        	pdfsFromProcessBox.addAttribute(pdf);
        }

        // If this process box added something to session, add the variables
        pdfsFromProcessBox.addAll(getPdfsInProcessBox(processBox));

        return pdfsFromProcessBox;
    }

    /**
     * Get derived fields in a process box.
     * 
     * @param processBox The process box whose derived fields are to be returned.
     * @return A set of derived fields found in <code>processBox</code>.
     */
    private ProcessBoxAttributeGroup getPdfsInProcessBox(
            AbstractProcessBox processBox) {
        	// If this process box added something to session, add the variables
        ProcessBoxAttributeGroup pdfsInProcessBox = new ProcessBoxAttributeGroup();
        List<DerivedField> localPdfs = processBox.getLocalEvalContext().getPersistentDerivedFields();
        for (DerivedField pdf : localPdfs) {
            // The box's own persistent fields are also marked inherited, since they are seen from
            // successors and in getOutputPDFs.
            DerivedField clonedPdf = (DerivedField)pdf.clone();
            clonedPdf.setInherited(true);
            pdfsInProcessBox.addAttribute(clonedPdf);
        }
		
		return pdfsInProcessBox;
    }

    /**
     * Create pdfs based on profile attributes.
     * 
     * Get the column names of the interaction table from the root process box
     * and convert them to pdfs.
     */
	private ProcessBoxAttributeGroup convertInputAttributeToPdfs()
    {
        ProcessBoxAttributeGroup profileAttributes = new ProcessBoxAttributeGroup();
        // Assumes the root is an InteractionProcessBox, which validate() checks. Any other root
        // makes this cast throw ClassCastException.
        InteractionProcessBox rootProcessBox = (InteractionProcessBox)getRootProcessBox();
		Set<String> columnsInInteractionTable = rootProcessBox.getColumnsInInteractionTable();
		
		String interactionTableName = getGlobalEvalContext().getInteractionTableName();
		
		for (String columnName : columnsInInteractionTable) {
		    // Each column becomes a field named table.column. For example, table "T" and column
		    // "age" give "T.age".
		    DerivedField derivedField = new DerivedField(
			    createDerivedFieldNameFromAttribute(columnName, interactionTableName),
			    "", true);
		    derivedField.setInherited(true);
		    profileAttributes.addAttribute(derivedField);
		}
        return profileAttributes;
    }
	
	/**
	 * Create derived field name from column name
	 * 
	 * We need to add the interaction table name to the attribute names
	 * to produce derived field names.
	 * 
	 * @param attributeName
	 * @param interactionTableName
	 * @return the derived field name
	 */
	public static String createDerivedFieldNameFromAttribute(String attributeName, String interactionTableName) {
		// Plain concatenation, so a null table name gives "null.age" for column "age".
		return interactionTableName + "." + attributeName;
	}

	/**
	 * Create attribute name from derived field name
	 * 
	 * We need to remove the interaction table name to get the original column name
	 * 
	 * @param derivedFieldName
	 * @param interactionTableName
	 * @return the column name, or null if the field is not prefixed with the table name
	 */
	public static String createAttributeNameFromDerivedField(String derivedFieldName, String interactionTableName) {
		// The dot is part of the prefix. With table "T", "T.age" gives "age", while "TX.age" and
		// "U.age" give null.
		interactionTableName = interactionTableName + ".";
		if (derivedFieldName.startsWith(interactionTableName)) {
			return derivedFieldName.substring(interactionTableName.length());
		} else {
			return null;
		}
	}
	
    @Override
    public String toString()
    {
        return "Flowchart{" + "flowchartId=" + flowchartId +
                ",\n rootProcessBox=" + rootProcessBox.basicInfoToString() +
                ", \nglobalEvalContext=\n" + globalEvalContext + '}';
    }

	public void setAudienceLevel(String audienceLevel) {
		this.audienceLevel = audienceLevel;
	}
	
	public String getAudienceLevel() {
	    return audienceLevel;
	}

    
}
