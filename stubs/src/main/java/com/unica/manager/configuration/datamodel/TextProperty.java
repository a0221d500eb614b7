// Stand-in for the platform's multi-line text property.
package com.unica.manager.configuration.datamodel;

public class TextProperty extends StringProperty {
}
