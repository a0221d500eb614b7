// Stand-in for the design-time product's deployment constants (not in this tree): deployment sub-actions and status values.
package com.pridaria.Campaign.interact.deployment;

/**
 * Status values the deployment servlet reports (the stored ones match the status column of the
 * deployment tables: 2 started, 3 successful, 4 failed) and the purposes a deployment request can have.
 */
public final class DeploymentConstants {

	public static final int DEPLOY_STATUS_INITIALIZED = 1;
	public static final int DEPLOY_STATUS_STARTED = 2;
	public static final int DEPLOY_STATUS_SUCCESSFUL = 3;
	public static final int DEPLOY_STATUS_FAILED = 4;
	public static final int DEPLOY_STATUS_AUTH_SUCCESSFUL = 5;
	public static final int DEPLOY_STATUS_AUTH_FAILED = 6;
	/** Also what the status lookups return when no deployment row exists. */
	public static final int DEPLOY_STATUS_UNKNOWN = 100;

	/** What a deployData request asks for (its "subaction" parameter). */
	public enum DeploymentPurpose {
		FULL_DEPLOYMENT, UNDEPLOYMENT, PROFILE_VALIDATION_ONLY, OFFER_RULE_VALIDATION_ONLY
	}

	private DeploymentConstants() {
	}

	/**
	 * The purpose named by a subaction, ignoring case. A missing subaction means a full deployment;
	 * an unknown one only validates the offer rules, so it never changes what is deployed.
	 */
	public static DeploymentPurpose convertToEnum(String subaction) {
		if (subaction == null || subaction.trim().length() == 0) {
			return DeploymentPurpose.FULL_DEPLOYMENT;
		}
		for (DeploymentPurpose purpose : DeploymentPurpose.values()) {
			if (purpose.name().equalsIgnoreCase(subaction.trim())) {
				return purpose;
			}
		}
		return DeploymentPurpose.OFFER_RULE_VALIDATION_ONLY;
	}

	/** A readable name for a status value, or null for a value that is none of the above. */
	public static String getDeploymentStatusString(int status) {
		switch (status) {
		case DEPLOY_STATUS_INITIALIZED:
			return "initialized";
		case DEPLOY_STATUS_STARTED:
			return "started";
		case DEPLOY_STATUS_SUCCESSFUL:
			return "successful";
		case DEPLOY_STATUS_FAILED:
			return "failed";
		case DEPLOY_STATUS_AUTH_SUCCESSFUL:
			return "authentication successful";
		case DEPLOY_STATUS_AUTH_FAILED:
			return "authentication failed";
		case DEPLOY_STATUS_UNKNOWN:
			return "unknown";
		default:
			return null;
		}
	}
}
