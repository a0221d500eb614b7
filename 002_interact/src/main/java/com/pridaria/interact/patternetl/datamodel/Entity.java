package com.pridaria.interact.patternetl.datamodel;

/**
*
*
* Marker interface for all entities.
* Entities can be Event patterns or constituent Events.
*/
public interface Entity {

}
