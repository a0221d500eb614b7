/*
 * Outbound message settings for one dispatcher subkey, plus a JMSTypes value that stays null until
 * setType is called.
 */
package com.pridaria.interact.configuration.bean;

import com.pridaria.interact.util.jms.JMSTypes;

public class DispatcherConfig extends BaseTriggeredMessageOutboundConfig {

    private JMSTypes type;

    /**
     * Constructor for DispatcherConfig
     * @param dispatcherSubKey
     */
    public DispatcherConfig(String dispatcherSubKey) {
        super(dispatcherSubKey);
    }

    public JMSTypes getType() {
        return type;
    }

    public void setType(JMSTypes type) {
        this.type = type;
    }
}
