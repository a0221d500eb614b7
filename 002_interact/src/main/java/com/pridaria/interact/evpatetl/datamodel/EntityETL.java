package com.pridaria.interact.evpatetl.datamodel;

/**
 * A base type for Entities (including patterns and events) read from Interact data model i.e. Deployment model
 */
public interface EntityETL {

}
