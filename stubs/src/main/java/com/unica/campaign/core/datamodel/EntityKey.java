// Stand-in for the platform's identity of a stored object (no member is called on it here).
package com.unica.campaign.core.datamodel;

public interface EntityKey {
}
