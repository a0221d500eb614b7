// Stand-in for the platform's contract of a stored object that can change (no member is called on it here).
package com.unica.campaign.core.datamodel;

public interface UpdatableEntity {
}
