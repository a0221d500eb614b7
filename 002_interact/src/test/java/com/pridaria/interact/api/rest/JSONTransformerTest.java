/*
 * Tests JSONTransformer in both directions. A JSON batch request is parsed into Command objects,
 * and the test checks typed parameters, skipped actions and malformed input. A BatchResponseImpl
 * is formatted to JSON and read back through getBatchResponseFromJSON. A command is written with
 * getJsonRepresentationFromCommandArray and parsed again. The shared DATE constant is both the
 * expected result of the request's datetime text and the value of the offer's datetime attribute.
 */
package com.pridaria.interact.api.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pridaria.interact.api.AdvisoryMessage;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageImpl;
import com.pridaria.interact.api.BatchResponse;
import com.pridaria.interact.api.BatchResponseImpl;
import com.pridaria.interact.api.Command;
import com.pridaria.interact.api.CommandImpl;
import com.pridaria.interact.api.GetOfferRequest;
import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.api.Offer;
import com.pridaria.interact.api.OfferImpl;
import com.pridaria.interact.api.OfferListImpl;
import com.pridaria.interact.api.Response;
import com.pridaria.interact.api.ResponseImpl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.commons.json.JSONException;
import org.apache.commons.json.JSONObject;
import org.junit.Test;

/**
 * The JSON batch servlet and the REST client: a JSON batch request becomes commands, and a batch
 * response becomes JSON and back, with typed name/value pairs kept.
 */
public class JSONTransformerTest {

	/**
	 * Built in the default time zone. The request's datetime text, in month/day/year
	 * hours:minutes:seconds form, must parse to this same instant.
	 */
	private static final Date DATE = new GregorianCalendar(2024, Calendar.MARCH, 5, 14, 30, 15).getTime();

	@Test
	public void batchRequestBecomesCommandsWithTypedParameters() throws Exception {
		// Four commands: startSession with a numeric audience id and three typed parameters (the
		// last one holds text that is not a number), getOffers, postEvent with numeric text, and
		// an unknown action.
		String request = "{\"sessionId\":\"s-1\",\"commands\":["
				+ "{\"action\":\"startSession\",\"ic\":\"Web\",\"audienceLevel\":\"Customer\",\"relyOnExistingSession\":\"true\","
				+ "\"audienceID\":[{\"n\":\"CustomerID\",\"t\":\"numeric\",\"v\":42}],"
				+ "\"parameters\":[{\"n\":\"Channel\",\"t\":\"string\",\"v\":\"web\"},"
				+ "{\"n\":\"VisitDate\",\"t\":\"datetime\",\"v\":\"03/05/2024 14:30:15\"},"
				+ "{\"n\":\"Bad\",\"t\":\"numeric\",\"v\":\"abc\"}]},"
				+ "{\"action\":\"getOffers\",\"ip\":\"Home\",\"numberRequested\":3},"
				+ "{\"action\":\"postEvent\",\"event\":\"accept\",\"parameters\":[{\"n\":\"Amount\",\"t\":\"numeric\",\"v\":\"12.5\"}]},"
				+ "{\"action\":\"noSuchAction\"}]}";
		List<Command> commands = new ArrayList<Command>();

		// The return value is the batch's sessionId. The commands are added to the given list.
		assertEquals("s-1", JSONTransformer.getCommandsFromJSON(request, commands));

		// the unknown action is skipped
		assertEquals(3, commands.size());
		Command start = commands.get(0);
		assertEquals("startSession", start.getMethodIdentifier());
		assertEquals("Web", start.getInteractiveChannel());
		// The string "true" is read as a boolean.
		assertTrue(start.getRelyOnExistingSession());
		// The JSON number 42 comes back as the Double 42.0.
		assertEquals(Double.valueOf(42), start.getAudienceID()[0].getValueAsNumeric());
		NameValuePairImpl[] params = start.getEventParameters();
		// a value that does not fit its type leaves no value, so the parameter is dropped
		assertEquals(2, params.length);
		// The two remaining parameters keep their request order, and the datetime value is parsed
		// into a Date.
		assertEquals("web", params[0].getValueAsString());
		assertEquals(DATE, params[1].getValueAsDate());
		assertEquals("datetime", params[1].getValueDataType());

		assertEquals("Home", commands.get(1).getInteractionPoint());
		assertEquals(3, commands.get(1).getNumberRequested());
		// numeric text converts to a number
		assertEquals(Double.valueOf(12.5), commands.get(2).getEventParameters()[0].getValueAsNumeric());

		try {
			// The list still holds the three commands from above, so the isEmpty check shows that
			// a failed parse leaves the list cleared rather than added to.
			JSONTransformer.getCommandsFromJSON("{\"commands\":[{\"action\":", commands);
			fail("malformed JSON must be rejected");
		} catch (JSONException e) {
			assertTrue(commands.isEmpty());
		}
	}

	@Test
	public void batchResponseRoundTripsThroughJson() throws Exception {
		OfferImpl offer = new OfferImpl();
		offer.setOfferName("Gold card");
		offer.setOfferCode(new String[] {"GC", "001"});
		offer.setTreatmentCode("T-9");
		offer.setScore(80);
		offer.setAdditionalAttributes(new NameValuePair[] {
				new NameValuePairImpl("ExpirationDate", "datetime", DATE),
				new NameValuePairImpl("Rate", "numeric", 1.75)});
		OfferListImpl offerList = new OfferListImpl();
		offerList.setInteractionPointName("Home");
		offerList.setRecommendedOffers(new Offer[] {offer});

		ResponseImpl resp = new ResponseImpl();
		resp.setSessionID("s-1");
		resp.setApiVersion("1.0");
		resp.setProfileRecord(new NameValuePair[] {
				new NameValuePairImpl("Name", "string", "Ann"),
				new NameValuePairImpl("Age", "numeric", 37)});
		resp.addOfferList(offerList);
		// A warning-level message with the code for a session that will be created, and a null
		// detail.
		resp.setAdvisoryMessages(new AdvisoryMessage[] {new AdvisoryMessageImpl(Response.STATUS_WARNING, AdvisoryMessageCodes.NO_SESSION_EXIST_BUT_WILL_CREATE_NEW_ONE, "new session", null)});
		BatchResponseImpl batch = new BatchResponseImpl();
		batch.setResponses(new Response[] {resp});

		// The formatted text is parsed into a JSONObject before it is read back, just as a client
		// receives it.
		String json = JSONTransformer.formatBatchResponse("s-1", batch);
		BatchResponse back = JSONTransformer.getBatchResponseFromJSON(new JSONObject(json));

		// the warning of the advisory message raises the status codes
		assertEquals(1, back.getBatchStatusCode());
		Response r = back.getResponses()[0];
		assertEquals("s-1", r.getSessionID());
		assertEquals(1, r.getStatusCode());
		// 37 is the code of NO_SESSION_EXIST_BUT_WILL_CREATE_NEW_ONE, kept through the round trip.
		// The null detail stays null rather than turning into text.
		assertEquals(37, r.getAdvisoryMessages()[0].getMessageCode());
		assertNull(r.getAdvisoryMessages()[0].getDetailMessage());
		NameValuePair[] profile = r.getProfileRecord();
		assertEquals("Ann", profile[0].getValueAsString());
		// The integer 37 comes back as a Double and keeps the "numeric" type.
		assertEquals(Double.valueOf(37), profile[1].getValueAsNumeric());
		assertEquals("numeric", profile[1].getValueDataType());

		Offer o = r.getOfferList().getRecommendedOffers()[0];
		assertEquals("Home", r.getOfferList().getInteractionPointName());
		assertEquals("Gold card", o.getOfferName());
		assertArrayEquals(new String[] {"GC", "001"}, o.getOfferCode());
		assertEquals(80, o.getScore());
		// The attribute was stored as "ExpirationDate", yet the lower-case lookup still finds it.
		assertEquals(DATE, ((OfferImpl) o).getAttribute("expirationdate").getValueAsDate());
		assertEquals(Double.valueOf(1.75), ((OfferImpl) o).getAttribute("Rate").getValueAsNumeric());
	}

	@Test
	public void getOfferRequestsWithoutAttributeRequirementsGoThroughJson() throws Exception {
		// the Java client's string form {ip,n,policy} leaves the requirements null
		GetOfferRequest request = new GetOfferRequest(3, 1);
		request.setIpName("CheckoutUpsell");
		CommandImpl command = new CommandImpl();
		command.setMethodIdentifier("getOffersForMultipleInteractionPoints");
		command.setGetOfferRequests(new GetOfferRequest[] {request});
		List<Command> commands = new ArrayList<Command>();

		// Writes the command to JSON and parses it again. A request whose requirements are null
		// must still come back with its point and count.
		JSONTransformer.getCommandsFromJSON(JSONTransformer.getJsonRepresentationFromCommandArray("s-1", command), commands);

		GetOfferRequest read = commands.get(0).getGetOfferRequests()[0];
		assertEquals("CheckoutUpsell", read.getIpName());
		assertEquals(3, read.getNumberRequested());
	}
}
