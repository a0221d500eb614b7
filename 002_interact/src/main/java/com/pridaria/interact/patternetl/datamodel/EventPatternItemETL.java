package com.pridaria.interact.patternetl.datamodel;

/**
 * 
 *
 * This class represents the member Event of a Composite Event pattern.
 *
 */

	 public class EventPatternItemETL {
	        public final EventEntity event;
	        public final int value;
	        
	        /**
	         * Package-private, built only by the data model builder.
	         */
	        EventPatternItemETL(EventEntity event, int value) {
	            this.event = event;
	            this.value = value;
	        }
	    }
