// Stand-in for the configuration framework's handle on the other beans, passed to each bean while it reads.
package com.unica.campaign.core.configuration;

public interface ConfigBeanSource {
}
