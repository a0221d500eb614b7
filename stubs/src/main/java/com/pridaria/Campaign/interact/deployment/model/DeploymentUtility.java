// Stand-in for the design-time product's deployment model helpers (not in this tree): readable dumps for logs.
package com.pridaria.Campaign.interact.deployment.model;

/** Readable summaries of deployment objects for trace and debug logs. */
public final class DeploymentUtility {

	private DeploymentUtility() {
	}

	/** A multi-line summary of a package: its channel, zones, interaction points, events, offers and cells. */
	public static String logDeploymentObj(DeploymentPackage pkg) {
		StringBuilder sb = new StringBuilder();
		if (pkg == null) {
			return sb.append("null").toString();
		}
		sb.append("Deployment ").append(pkg.getDeploymentId()).append(" (version ").append(pkg.getVersionNumber()).append(")\n");
		DepInteractChannel ic = pkg.getInteractChannel();
		if (ic != null) {
			sb.append("  ").append(ic).append('\n');
			for (DepZone zone : ic.getZones()) {
				sb.append("    ").append(zone).append(' ').append(zone.getIntPoints()).append('\n');
			}
			for (DepCategory category : ic.getCategories()) {
				sb.append("    category ").append(category.getName()).append(' ').append(category.getEvents()).append('\n');
			}
			sb.append("    flowcharts ").append(ic.getIntFlowchart()).append('\n');
			sb.append("    strategies ").append(ic.getStrategies().size()).append(", constraints ").append(ic.getConstraints()).append('\n');
		}
		sb.append("  offers ").append(pkg.getOffers()).append('\n');
		sb.append("  cells ").append(pkg.getTargetCells().size()).append('\n');
		logGlobalData(pkg.getGlobalData(), sb);
		return sb.toString();
	}

	/** Appends a summary of the global data (or "no global data") to the builder. */
	public static void logGlobalData(IGlobalData globalData, StringBuilder sb) {
		if (globalData == null) {
			sb.append("  no global data\n");
			return;
		}
		sb.append("  global data: ").append(globalData).append('\n');
		sb.append("    real-time attributes ").append(globalData.getRealTimeAttributes() == null ? 0 : globalData.getRealTimeAttributes().size()).append('\n');
	}
}
