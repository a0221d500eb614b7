// Stand-in for the design-time server's deployment sender (not in this tree): deploys one sample interactive channel to a runtime.
package com.pridaria.Campaign.interact.deployment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import com.pridaria.Campaign.interact.deployment.model.DepAttributeDef;
import com.pridaria.Campaign.interact.deployment.model.DepAttributeEntity;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceField;
import com.pridaria.Campaign.interact.deployment.model.DepAudienceLevel;
import com.pridaria.Campaign.interact.deployment.model.DepCHRHTables;
import com.pridaria.Campaign.interact.deployment.model.DepCampaign;
import com.pridaria.Campaign.interact.deployment.model.DepCategory;
import com.pridaria.Campaign.interact.deployment.model.DepConstraint;
import com.pridaria.Campaign.interact.deployment.model.DepEvent;
import com.pridaria.Campaign.interact.deployment.model.DepEventAction;
import com.pridaria.Campaign.interact.deployment.model.DepEventPattern;
import com.pridaria.Campaign.interact.deployment.model.DepEventPatternItem;
import com.pridaria.Campaign.interact.deployment.model.DepGlobalData;
import com.pridaria.Campaign.interact.deployment.model.DepIntFlowchart;
import com.pridaria.Campaign.interact.deployment.model.DepIntPoint;
import com.pridaria.Campaign.interact.deployment.model.DepInteractChannel;
import com.pridaria.Campaign.interact.deployment.model.DepOffer;
import com.pridaria.Campaign.interact.deployment.model.DepOfferAttribute;
import com.pridaria.Campaign.interact.deployment.model.DepProfileMap;
import com.pridaria.Campaign.interact.deployment.model.DepRule;
import com.pridaria.Campaign.interact.deployment.model.DepRuleGroup;
import com.pridaria.Campaign.interact.deployment.model.DepStrategy;
import com.pridaria.Campaign.interact.deployment.model.DepTargetCell;
import com.pridaria.Campaign.interact.deployment.model.DepZone;
import com.pridaria.Campaign.interact.deployment.model.DeploymentPackage;
import com.unica.manager.utils.PasswordManager;

/**
 * Builds the deployment package of the sample interactive channel {@value #IC_NAME} and sends it to
 * a runtime's DeploymentServlet: authenticate, deployData (the gzipped, serialized package in
 * chunks), getStatus, then notify so the runtime loads it.
 *
 * <p>The channel: audience level Customer (one numeric ID field, CustomerID) on the profile table
 * UACI_CustomerProfile; zones Home (interaction points HomeBanner, HomeSidebar) and Checkout
 * (CheckoutUpsell); a flowchart that puts customers whose Tier is Gold into segment GoldCustomers
 * and all others into OtherCustomers; a strategy giving Gold customers PlatinumCard (Home) and
 * TravelInsurance (any zone), the others SilverCard (Home) and SavingsAccount (Checkout); events
 * ContactOffer, AcceptOffer and RejectOffer logging contact, accept and reject; SendOffer triggering a message;
 * the event pattern TwoContacts (two ContactOffer events) resegmenting the visitor; zone Promo (PromoBanner) giving the
 * others GiftCard, limited by constraint GiftCardLimit to 3 offers in all; Customer's contact history and treatment
 * tables in the design-time database (DT_ContactHist, DT_DtlContactHist, DT_Treatment), read by cross-session
 * response matching.
 *
 * <pre>
 * java -cp stubs/target/classes com.pridaria.Campaign.interact.deployment.SampleDeploymentSender [url [user [password]]]
 * </pre>
 *
 * The URL (default http://localhost:8080/interact, or -Dinteract.url) is the runtime's web
 * application; the user and password (asm_admin / password, or -Dinteract.user, -Dinteract.password)
 * are checked against the runtime's users.
 */
public final class SampleDeploymentSender {

	public static final String IC_NAME = "SampleWebSite";
	public static final long IC_ID = 1L;
	public static final String AUDIENCE_LEVEL = "Customer";

	private static final int CHUNK_SIZE = 1024;
	private static final int USER_ID = 1;
	private static final Pattern STATUS = Pattern.compile("<DeploymentStatus status=\"(\\d+)\">");

	private final String url;
	private final String user;
	private final String password;

	public SampleDeploymentSender(String url, String user, String password) {
		this.url = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
		this.user = user;
		this.password = password;
	}

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : System.getProperty("interact.url", "http://localhost:8080/interact");
		String user = args.length > 1 ? args[1] : System.getProperty("interact.user", "asm_admin");
		String password = args.length > 2 ? args[2] : System.getProperty("interact.password", "password");
		long deploymentId = new SampleDeploymentSender(url, user, password).deploy(createPackage(System.currentTimeMillis()));
		System.out.println("Deployed " + IC_NAME + " (icid " + IC_ID + ", deployment " + deploymentId + ") to " + url);
	}

	/**
	 * Sends the package and has the runtime load it; returns its deployment id.
	 *
	 * @throws IOException when the runtime cannot be reached or refuses a step (the reply is in the message)
	 */
	public long deploy(DeploymentPackage pkg) throws IOException {
		long deploymentId = pkg.getDeploymentId();
		String icid = String.valueOf(pkg.getInteractChannel().getId());
		PasswordManager encoder = PasswordManager.getInstance();
		expect(DeploymentConstants.DEPLOY_STATUS_AUTH_SUCCESSFUL, post("action=authenticate&ext_username_encrypted=" + encode(encoder.encrypt(user))
				+ "&ext_password_encrypted=" + encode(encoder.encrypt(password)), null));

		byte[] data = toDeploymentData(pkg);
		for (int seq = 0, pos = 0; pos < data.length; seq++, pos += CHUNK_SIZE) {
			byte[] chunk = Arrays.copyOfRange(data, pos, Math.min(data.length, pos + CHUNK_SIZE));
			expect(DeploymentConstants.DEPLOY_STATUS_UNKNOWN, post("action=deployData&subaction=" + DeploymentConstants.DeploymentPurpose.FULL_DEPLOYMENT
					+ "&chunkSeqNumber=" + seq + "&deploymentId=" + deploymentId + "&totalDataSize=" + data.length + "&chunkSize=" + CHUNK_SIZE
					+ "&icid=" + icid + "&userID=" + USER_ID, chunk));
		}
		expect(DeploymentConstants.DEPLOY_STATUS_SUCCESSFUL, post("action=getStatus&deploymentId=" + deploymentId, null));
		expect(DeploymentConstants.DEPLOY_STATUS_UNKNOWN, post("action=notify&icid=" + icid, null));
		return deploymentId;
	}

	/** What the runtime stores and reads back: gzip around the Java serialization of the package. */
	public static byte[] toDeploymentData(DeploymentPackage pkg) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(new GZIPOutputStream(bytes));
		out.writeObject(pkg);
		out.close();
		return bytes.toByteArray();
	}

	/** One request; the reply is the runtime's status XML. */
	private String post(String query, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url + "/servlet/DeploymentServlet?" + query).openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/octet-stream");
		byte[] content = body == null ? new byte[0] : body;
		connection.setFixedLengthStreamingMode(content.length);
		OutputStream out = connection.getOutputStream();
		out.write(content);
		out.close();
		int code = connection.getResponseCode();
		InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
		ByteArrayOutputStream reply = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			reply.write(buffer, 0, n);
		}
		String text = reply.toString("UTF-8");
		if (code != HttpURLConnection.HTTP_OK) {
			throw new IOException("HTTP " + code + " for " + query + ": " + text);
		}
		return text;
	}

	/** A reply with another status, or with errors, stops the deployment. */
	private static void expect(int status, String reply) throws IOException {
		Matcher matcher = STATUS.matcher(reply);
		if (!matcher.find() || Integer.parseInt(matcher.group(1)) != status || reply.contains("<Error ")) {
			throw new IOException("expected status " + status + " (" + DeploymentConstants.getDeploymentStatusString(status) + "), got: " + reply);
		}
	}

	private static String encode(String value) throws IOException {
		return URLEncoder.encode(value, "UTF-8");
	}

	/** The sample channel with the global settings, under the given deployment id. */
	public static DeploymentPackage createPackage(long deploymentId) {
		DepAttributeDef creative = attributeDef(101L, "CreativeURL", 1);
		DepAttributeDef discount = attributeDef(102L, "Discount", 2);
		DepAudienceLevel customer = new DepAudienceLevel(AUDIENCE_LEVEL);
		customer.addField(new DepAudienceField("CustomerID", "numeric"));
		DepGlobalData global = new DepGlobalData();
		global.getAudienceLevels().add(customer);
		DepCHRHTables history = new DepCHRHTables();
		history.setCHTable("DT_ContactHist");
		history.setDetailCHTable("DT_DtlContactHist");
		history.setTreatmentTable("DT_Treatment");
		global.getCHRHTablesMap().put(AUDIENCE_LEVEL, history);
		global.getOfferAttributeDefMap().put(creative.getId(), creative);
		global.getOfferAttributeDefMap().put(discount.getId(), discount);

		DepInteractChannel ic = new DepInteractChannel();
		ic.setId(IC_ID);
		ic.setName(IC_NAME);
		ic.setDescription("Sample web site");
		ic.setUpdatedBy(USER_ID);
		ic.setPercentRandom(0f);
		ic.setRuleGroupResolutionType(1);
		DepZone home = zone(ic, 1L, "Home", intPoint(11L, "HomeBanner", "Welcome"), intPoint(12L, "HomeSidebar", "See our offers"));
		DepZone checkout = zone(ic, 2L, "Checkout", intPoint(21L, "CheckoutUpsell", "Thank you"));
		DepZone promo = zone(ic, 3L, "Promo", intPoint(31L, "PromoBanner", "No promotion today"));

		DepCategory category = new DepCategory(ic);
		category.setId(1L);
		category.setName("Web");
		DepEvent contactOffer = event(category, 501L, "ContactOffer", 2);
		category.getEvents().add(contactOffer);
		category.getEvents().add(event(category, 502L, "AcceptOffer", 3));
		category.getEvents().add(event(category, 503L, "RejectOffer", 4));
		DepEvent sendOffer = event(category, 504L, "SendOffer", 7);
		sendOffer.getEventActions().iterator().next().setDetails(SEND_OFFER_MESSAGE);
		category.getEvents().add(sendOffer);
		category.getEvents().add(counterPattern(category, 601L, "TwoContacts", contactOffer, 2));
		ic.getCategories().add(category);

		DepIntFlowchart flowchart = new DepIntFlowchart();
		flowchart.setId(401L);
		flowchart.setName("CustomerSegments");
		flowchart.setAudienceLevel(AUDIENCE_LEVEL);
		flowchart.setFlowchartXML(flowchartXML());
		ic.getIntFlowchart().add(flowchart);
		DepProfileMap profileMap = new DepProfileMap();
		profileMap.setAudienceLevel(AUDIENCE_LEVEL);
		profileMap.setProfileMapXML(TABLE_MANAGER);
		ic.getProfileMaps().put(AUDIENCE_LEVEL, profileMap);

		DeploymentPackage pkg = new DeploymentPackage();
		pkg.setDeploymentId(deploymentId);
		pkg.setVersionNumber(1);
		pkg.setInteractChannel(ic);
		pkg.setGlobalData(global);
		DepCampaign campaign = new DepCampaign();
		campaign.setId(1L);
		campaign.setStartDate(new GregorianCalendar(2020, Calendar.JANUARY, 1).getTime());
		campaign.setEndDate(new GregorianCalendar(2099, Calendar.DECEMBER, 31).getTime());
		pkg.getCampaigns().put(campaign.getId(), campaign);

		DepOffer platinum = offer(pkg, 1001L, "PlatinumCard", "PLAT1", "/img/platinum.png", 0f, creative, discount);
		DepOffer travel = offer(pkg, 1002L, "TravelInsurance", "TRAV1", "/img/travel.png", 10f, creative, discount);
		DepOffer silver = offer(pkg, 1003L, "SilverCard", "SILV1", "/img/silver.png", 5f, creative, discount);
		DepOffer savings = offer(pkg, 1004L, "SavingsAccount", "SAVE1", "/img/savings.png", 2.5f, creative, discount);
		DepOffer gift = offer(pkg, 1005L, "GiftCard", "GIFT1", "/img/gift.png", 0f, creative, discount);
		DepConstraint giftLimit = new DepConstraint();
		giftLimit.setId(701L);
		giftLimit.setName("GiftCardLimit");
		giftLimit.setInteractChannel(ic);
		giftLimit.setMaxOffers(3);
		giftLimit.setUpdateDate(new Date());
		ic.getConstraints().add(giftLimit);
		gift.getConstraintIDs().add(giftLimit.getId());

		DepStrategy strategy = new DepStrategy();
		strategy.setName("WebOffers");
		strategy.setCampaignID(campaign.getId());
		strategy.getRuleGroups().add(ruleGroup(pkg, 11L, cell(pkg, 301L, "GoldCells", "GOLD01"),
				rule(1L, platinum, home, 90d), rule(2L, travel, null, 60d)));
		strategy.getRuleGroups().add(ruleGroup(pkg, 12L, cell(pkg, 302L, "OtherCells", "OTHER01"),
				rule(3L, silver, home, 80d), rule(4L, savings, checkout, 50d), rule(5L, gift, promo, 70d)));
		ic.getStrategies().add(strategy);
		return pkg;
	}

	private static DepAttributeDef attributeDef(long id, String name, int type) {
		DepAttributeDef def = new DepAttributeDef();
		def.setId(id);
		def.setName(name);
		def.setDisplayName(name);
		def.setAttributeType(type);
		return def;
	}

	private static DepZone zone(DepInteractChannel ic, long id, String name, DepIntPoint... points) {
		DepZone zone = new DepZone();
		zone.setId(id);
		zone.setName(name);
		zone.setInteractChannel(ic);
		for (DepIntPoint point : points) {
			point.setZone(zone);
			zone.getIntPoints().add(point);
		}
		ic.getZones().add(zone);
		return zone;
	}

	private static DepIntPoint intPoint(long id, String name, String defaultString) {
		DepIntPoint point = new DepIntPoint();
		point.setId(id);
		point.setName(name);
		point.setDefaultString(defaultString);
		return point;
	}

	/** The message SendOffer triggers (TriggeredMessageJSONParser layout): the best offer of zone Home, on channel Email. */
	private static final String SEND_OFFER_MESSAGE = "{\"branches\":[{\"rule\":{\"audienceLevel\":\"" + AUDIENCE_LEVEL + "\"},"
			+ "\"offerSelection\":{\"method\":\"NextBestOffer\",\"zones\":[1]},\"channels\":{\"channels\":[{\"name\":\"Email\"}]}}]}";

	/** An event of type Other (1) running one action: 2 log contact, 3 log accept, 4 log reject, 7 trigger a message. */
	private static DepEvent event(DepCategory category, long id, String name, int actionId) {
		DepEvent event = new DepEvent(category);
		event.setId(id);
		event.setName(name);
		event.setEventTypeId(1);
		DepEventAction action = new DepEventAction();
		action.setEventActionId(id * 10);
		action.setEventId(id);
		action.setActionId(actionId);
		action.setActionValue(1);
		event.getEventActions().add(action);
		return event;
	}

	/** An enabled counter pattern (type 2) that fires at the given count of the event, never resets, and resegments (action 1). */
	private static DepEventPattern counterPattern(DepCategory category, long id, String name, DepEvent counted, int count) {
		DepEventPattern pattern = new DepEventPattern(category);
		pattern.setId(id);
		pattern.setName(name);
		pattern.setPatternType(2);
		pattern.setEnabled(true);
		pattern.setMatchTotal(count);
		pattern.setResetDuration(-1);
		DepEventPatternItem item = new DepEventPatternItem();
		item.setItemEvent(counted);
		item.setItemValue(1);
		pattern.addPatternItem(item);
		DepEventAction action = new DepEventAction();
		action.setEventActionId(id * 10);
		action.setEventId(id);
		action.setActionId(1);
		action.setActionValue(1);
		pattern.getEventActions().add(action);
		return pattern;
	}

	/** An offer effective from the run date, expiring a duration after contact, with two attribute values. */
	private static DepOffer offer(DeploymentPackage pkg, long id, String name, String code, String creativeURL, float discountValue,
			DepAttributeDef creative, DepAttributeDef discount) {
		DepOffer offer = new DepOffer();
		offer.setId(id);
		offer.setName(name);
		offer.setDescription(name + " offer");
		offer.getOfferCodes().add(code);
		offer.setEffectiveDateFlag(1);
		offer.setExpirationDateFlag(1);
		offer.setCreateDate(new Date());
		offer.setUpdateDate(new Date());
		DepOfferAttribute creativeValue = offerAttribute(creative);
		creativeValue.setStringValue(creativeURL);
		DepOfferAttribute discountAttr = offerAttribute(discount);
		discountAttr.setNumberValue(discountValue);
		offer.getAttributeList().add(creativeValue);
		offer.getAttributeList().add(discountAttr);
		pkg.getOffers().add(offer);
		return offer;
	}

	/** A static (not parameterized) value of the attribute. */
	private static DepOfferAttribute offerAttribute(DepAttributeDef def) {
		DepAttributeEntity template = new DepAttributeEntity();
		template.setName(def.getName());
		DepOfferAttribute value = new DepOfferAttribute();
		value.setAttributeId(def.getId());
		value.setTemplateAttribute(template);
		return value;
	}

	private static DepTargetCell cell(DeploymentPackage pkg, long id, String name, String code) {
		DepTargetCell cell = new DepTargetCell();
		cell.setId(id);
		cell.setName(name);
		cell.setCellCode(code);
		cell.setCampaignId(1L);
		pkg.getTargetCells().add(cell);
		return cell;
	}

	private static DepRuleGroup ruleGroup(DeploymentPackage pkg, long segmentId, DepTargetCell cell, DepRule... rules) {
		DepRuleGroup group = new DepRuleGroup();
		group.setAudienceLevel(AUDIENCE_LEVEL);
		group.setSegmentID(segmentId);
		group.setTargetCell(cell);
		group.getRules().addAll(Arrays.asList(rules));
		return group;
	}

	/** A rule offering the offer in the zone (null: every zone) with the marketer's score. */
	private static DepRule rule(long id, DepOffer offer, DepZone zone, double score) {
		DepRule rule = new DepRule();
		rule.setId(id);
		rule.setOffer(offer);
		rule.setZone(zone);
		rule.setMarketWeight(score);
		return rule;
	}

	/** The profile table mapping of Customer (flowchart.xsd TableManagerType): UACI_CustomerProfile keyed by CustomerID. */
	public static final String TABLE_MANAGER = "<TableManager><Tables><TableManager><UserTables>"
			+ "<RecordTables><RecordTable><RelationsTable><Table>"
			+ "<TableID>T1</TableID><TableName>CustomerProfile</TableName><InternalName>UACI_CustomerProfile</InternalName>"
			+ "<BaseKeyName>Customer</BaseKeyName><Flags></Flags>"
			+ "<KeyList><Key><KeyName>Customer</KeyName><KeyFieldName>CustomerID</KeyFieldName></Key></KeyList>"
			+ "<DBBaseTable><FieldInfoList>"
			+ field("CustomerID", "BigInt", 0, 1) + field("FirstName", "VarChar", 0, 2) + field("LastName", "VarChar", 0, 3)
			+ field("Tier", "VarChar", 0, 4) + field("Age", "Integer", 0, 5) + field("Balance", "Decimal", 0, 6)
			+ field("MemberSince", "DateTime", 1, 7)
			+ "</FieldInfoList></DBBaseTable></Table><TableRelations/></RelationsTable></RecordTable></RecordTables>"
			+ "<FactTables/><GeneralTables/></UserTables></TableManager></Tables></TableManager>";

	private static String field(String name, String type, int isDate, int index) {
		return "<FieldInfo><FieldName>" + name + "</FieldName><InternalFieldName>" + name + "</InternalFieldName><FieldType>" + type
				+ "</FieldType><Isdate>" + isDate + "</Isdate><SelIndex>F" + index + "</SelIndex></FieldInfo>";
	}

	/** Interaction (every visitor) -> Decision on Tier (Gold / others) -> segments GoldCustomers (11) and OtherCustomers (12). */
	private static String flowchartXML() {
		String profileTable = "<aTables><item order=\"0\"><sTableInfo><iTableID>1</iTableID><rwName>CustomerProfile</rwName></sTableInfo></item></aTables>";
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><flowchartDefinition><SchemaVersion>7000</SchemaVersion><InternalID>401</InternalID>"
				+ "<CampaignContextConfig><rwCampName>CustomerSegments</rwCampName><rwAudienceLevel>" + AUDIENCE_LEVEL + "</rwAudienceLevel></CampaignContextConfig>"
				+ TABLE_MANAGER
				+ "<CampGraph><Processes>"
				+ "<item order=\"0\"><Process><ID>1</ID><Name>Visitors</Name><ProcessType>Interaction</ProcessType>"
				+ "<OutputInfo><item order=\"0\"><OutputInfo><iOutputID>101</iOutputID><rwName>Visitors</rwName><rwCellCode>C101</rwCellCode></OutputInfo></item></OutputInfo>"
				+ "<InteractionConfig><aSelectedTableInfo>" + profileTable + "</aSelectedTableInfo><bSelectAllRecords>1</bSelectAllRecords><iMaxSize>0</iMaxSize></InteractionConfig>"
				+ "</Process></item>"
				+ "<item order=\"1\"><Process><ID>2</ID><Name>ByTier</Name><ProcessType>Decision</ProcessType><OutputInfo>"
				+ "<item order=\"0\"><OutputInfo><iOutputID>201</iOutputID><rwName>Gold</rwName><rwCellCode>C201</rwCellCode></OutputInfo></item>"
				+ "<item order=\"1\"><OutputInfo><iOutputID>202</iOutputID><rwName>Others</rwName><rwCellCode>C202</rwCellCode></OutputInfo></item>"
				+ "</OutputInfo><DerivedVariables><DerivedVariableInfo><aDerivedVariableInfo/></DerivedVariableInfo></DerivedVariables>"
				+ "<SegmentConfig><listSelectedSourceCellInfo><aCells><item order=\"0\"><sCellInfo><iCellID>101</iCellID></sCellInfo></item></aCells></listSelectedSourceCellInfo>"
				+ "<bExclusive>1</bExclusive><listOutputConfig><aOutputConfig>"
				+ "<item order=\"0\"><sPSegmentOutputConfig><bSelectAllRecords>0</bSelectAllRecords><rwQueryPredicate>CustomerProfile.Tier = 'Gold'</rwQueryPredicate>"
				+ "<listSelectedTable>" + profileTable + "</listSelectedTable></sPSegmentOutputConfig></item>"
				+ "<item order=\"1\"><sPSegmentOutputConfig><bSelectAllRecords>1</bSelectAllRecords></sPSegmentOutputConfig></item>"
				+ "</aOutputConfig></listOutputConfig></SegmentConfig></Process></item>"
				+ "<item order=\"2\"><Process><ID>3</ID><Name>Segments</Name><ProcessType>PopulateSeg</ProcessType><OutputInfo/>"
				+ "<PopulateSegConfig><listSelectedSegmentInfo><aSegInfo>"
				+ "<item order=\"0\"><sPSegmentSpecificInfo><CellInfo><iCellID>201</iCellID></CellInfo><SegmentInfo><iSegmentID>11</iSegmentID><sName>GoldCustomers</sName></SegmentInfo></sPSegmentSpecificInfo></item>"
				+ "<item order=\"1\"><sPSegmentSpecificInfo><CellInfo><iCellID>202</iCellID></CellInfo><SegmentInfo><iSegmentID>12</iSegmentID><sName>OtherCustomers</sName></SegmentInfo></sPSegmentSpecificInfo></item>"
				+ "</aSegInfo></listSelectedSegmentInfo></PopulateSegConfig></Process></item>"
				+ "</Processes><Connections>"
				+ "<item order=\"0\"><Connection><FromProcess>1</FromProcess><ToProcess>2</ToProcess></Connection></item>"
				+ "<item order=\"1\"><Connection><FromProcess>2</FromProcess><ToProcess>3</ToProcess></Connection></item>"
				+ "</Connections></CampGraph><UserVars><aParams/></UserVars></flowchartDefinition>";
	}
}
