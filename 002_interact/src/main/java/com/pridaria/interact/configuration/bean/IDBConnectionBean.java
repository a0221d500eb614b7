/*
 * Declares an empty interface; implementing it adds no methods.
 */
package com.pridaria.interact.configuration.bean;

public interface IDBConnectionBean {
}
