/*
 * Configures the inherited JMS plumbing through JNDI. init builds an initial-context environment
 * from the initialContextFactory and providerUrl parameters plus every "jndi:"-prefixed parameter.
 * It then looks up the connection factory and the queue by their configured JNDI names. Only after
 * that does the parent init load the optional login and password. A failed lookup becomes an
 * InteractException.
 */
package com.pridaria.interact.util.jms;

import com.pridaria.interact.exceptions.InteractException;

import java.util.Hashtable;
import java.util.Map;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Encapsulates JMS utility methods based on JNDI lookups.
 *
 */
public class JndiJMSUtils extends JMSUtils {

    @Override
    public void init(Map<String, String> parameters) throws InteractException
    {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, parameters.get(INITIAL_CONTEXT_FACTORY));
        env.put(Context.PROVIDER_URL, parameters.get(PROVIDER_URL));

        // Advanced: pass additional environment values based on parameters with jndi prefix:value
        final String jndiParamPrefix = "jndi:";
        for(Map.Entry<String, String> e : parameters.entrySet())
        {
            String key = e.getKey();
            if(key.startsWith(jndiParamPrefix))
            {
                // The prefix is stripped, so "jndi:java.naming.security.principal" becomes the key
                // "java.naming.security.principal". These entries are put after the two fixed keys
                // and can replace them.
                env.put(key.substring(jndiParamPrefix.length()), e.getValue());
            }
        }
        try {
            Context ctx = new InitialContext(env);
            connFactory = (ConnectionFactory)ctx.lookup(parameters.get(CONNECTION_FACTORY_JNDI));
            queue = (Queue)ctx.lookup(parameters.get(MESSAGE_QUEUE_JNDI));
        }
        catch(NamingException e) {
            throw new InteractException(e);
        }

        super.init(parameters);
    }
}
