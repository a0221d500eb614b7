/*
 * Wraps an action that returns a fixed marker in a ConditionalEventAction whose condition requires
 * UACIResponseTypeCode to equal ACC. It then invokes the wrapper with a context holding one posted
 * string parameter, and the returned value shows whether the wrapped action ran.
 */
package com.pridaria.interact.eventhandler.eventactions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.pridaria.interact.api.NameValuePair;
import com.pridaria.interact.api.NameValuePairImpl;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.eventhandler.SimpleCondition;

import java.util.Collections;

import org.junit.Test;

/**
 * postEvent: a deployed action runs only when its condition matches the posted event parameters,
 * whose names the client may send in any case.
 */
public class ConditionalEventActionTest {

	/**
	 * Returns a marker so the test can tell a run of the action apart from the null returned when
	 * the condition fails.
	 */
	private static final IEventAction LOG_RESPONSE = new IEventAction() {
		@Override
		public String getName() {
			return "LogAccept";
		}

		@Override
		public Object invoke(EventHandlingContext context) {
			return "invoked";
		}
	};

	/**
	 * Builds a fresh action and context on each call, so the two checks do not share state.
	 */
	private static Object postEvent(String paramName, String value) throws Exception {
		ConditionalEventAction action = new ConditionalEventAction(
				new SimpleCondition(Collections.<String, Object>singletonMap("UACIResponseTypeCode", "ACC")),
				LOG_RESPONSE, true);
		EventHandlingContext context = new EventHandlingContext(null,
				new NameValuePair[] { new NameValuePairImpl(paramName, NameValuePair.DATA_TYPE_STRING, value) });
		return action.invoke(context);
	}

	@Test
	public void conditionMatchesEventParameterNamesIgnoringCase() throws Exception {
		// The same name in mixed case with value ACC runs the action. The exact name with value
		// REJ does not, so the value must still match.
		assertEquals("invoked", postEvent("uaciRESPONSEtypecode", "ACC"));
		assertNull(postEvent("UACIResponseTypeCode", "REJ"));
	}
}
