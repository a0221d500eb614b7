/*
 * Carries the outcome of one flowchart run: its id, segments, collected exceptions and an
 * attribute map, each set once and read through public final fields.
 */
package com.pridaria.interact.session;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.flowchart.Segment;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlowchartExecutionResult implements Serializable {

	private static final long serialVersionUID = 4695988242385380626L;
	public final Set<Segment> _segments;
	public final List<SystemException> _exceptions;
	public final Map<String, Object> _attributes; 
	public final long flowchartId;
	
	/**
	 * Package-private, so only this package builds results; the collections are stored as passed,
	 * so callers can still change their contents.
	 */
	FlowchartExecutionResult(final long flowchartId, final Set<Segment> segments, final List<SystemException> exceptions, final Map<String, Object> attributes) {
		this.flowchartId = flowchartId;
		_segments = segments;
		_exceptions = exceptions;
		_attributes = attributes;
	}
}
