// Stand-in for the platform's folder that holds stored objects (no member is called on it here).
package com.unica.campaign.core.datamodel;

public interface FolderInterface {
}
