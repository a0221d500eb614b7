// Stand-in for the platform's property chosen from a few options (on/off and the like).
package com.unica.manager.configuration.datamodel;

public class RadioProperty extends StringProperty {
}
