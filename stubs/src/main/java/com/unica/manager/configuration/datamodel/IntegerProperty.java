// Stand-in for the platform's whole-number property.
package com.unica.manager.configuration.datamodel;

public class IntegerProperty extends NumericProperty {
}
