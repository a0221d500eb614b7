/*
 * Declares an empty public class with no fields or methods.
 */
package com.pridaria.interact.patternetl.dao;

public class EvPatDAOFactory {

}
