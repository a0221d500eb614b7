/*
 * Supplies the JMS receiver base class with a JndiJMSUtils that initInternal creates and
 * configures from the receiver parameters, ready for getUtils to return during initialize.
 */
package com.pridaria.interact.api.activityorchestrator;

import com.pridaria.interact.exceptions.InteractException;
import com.pridaria.interact.util.jms.JMSUtils;
import com.pridaria.interact.util.jms.JndiJMSUtils;

import java.util.Map;

public class JndiJMSActivityReceiver extends JMSActivityReceiver {
    private JndiJMSUtils utils;

    @Override
    protected void initInternal(final Map<String, String> parameters) throws InteractException {
        utils = new JndiJMSUtils();
        utils.init(parameters);
    }

    @Override
    protected JMSUtils getUtils() {
        return utils;
    }

}
