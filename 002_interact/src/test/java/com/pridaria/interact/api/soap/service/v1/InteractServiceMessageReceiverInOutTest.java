package com.pridaria.interact.api.soap.service.v1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pridaria.interact.api.soap.InteractSoapServiceStub;
import com.pridaria.interact.configuration.ConfigurationManager;
import com.pridaria.interact.configuration.bean.RuntimeBean;
import com.pridaria.interact.runtime.InteractServletContext;

import javax.xml.namespace.QName;

import org.apache.axis2.Constants;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.InOutAxisOperation;
import org.apache.axis2.transport.local.LocalTransportReceiver;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sends SOAP calls with the product's client stub over Axis2's local transport to an InteractService
 * endpoint served by InteractServiceMessageReceiverInOut and InteractServiceSkeleton, and reads the
 * replies. The runtime itself is not booted: the server context stands in as started, so getVersion
 * answers fully, while calls that need a session are rejected before they reach one.
 */
public class InteractServiceMessageReceiverInOutTest {

    private static final String ENDPOINT = "local://axis2/services/InteractService";
    /**
     * Each name becomes one operation, qualified in the service namespace and mapped to the SOAP
     * action "urn:" plus the name.
     */
    private static final String[] OPERATIONS = {"startSession", "getOffers", "getOffersForMultipleInteractionPoints",
        "postEvent", "getProfile", "setAudience", "setDebug", "endSession", "executeBatch", "getVersion"};

    /**
     * Static, because the anonymous RuntimeBean reads it for every call, not once at setup.
     */
    private static boolean tokenAuthentication;

    @BeforeClass
    public static void deployService() throws Exception {
        ConfigurationManager.initializeUnitTestMode(new ConfigurationManager() {
            @Override
            public RuntimeBean getRuntimeBean() {
                return new RuntimeBean() {
                    @Override
                    public boolean getTokenAuthenticationAPI() {
                        return tokenAuthentication;
                    }
                };
            }
        });
        // Reporting a successful init lets the skeleton answer without booting the runtime.
        InteractServletContext.initializeUnitTestMode(new InteractServletContext() {
            @Override
            public boolean isInteractInitSuccessful() {
                return true;
            }
        });

        // With no repository path and no axis2.xml, Axis2 falls back to its built-in default
        // configuration.
        ConfigurationContext server = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null, null);
        AxisService service = new AxisService("InteractService");
        // Names the skeleton class that the message receiver calls for each operation.
        service.addParameter(Constants.SERVICE_CLASS, InteractServiceSkeleton.class.getName());
        for (String name : OPERATIONS) {
            AxisOperation operation = new InOutAxisOperation(new QName("http://soap.api.interact.pridaria.com", name));
            operation.setMessageReceiver(new InteractServiceMessageReceiverInOut());
            service.addOperation(operation);
            service.mapActionToOperation("urn:" + name, operation);
        }
        server.getAxisConfiguration().addService(service);
        // A static field, so every stub in this JVM that uses a local endpoint reaches this
        // service until undeployService clears it.
        LocalTransportReceiver.CONFIG_CONTEXT = server;
    }

    @After
    public void tokenAuthenticationOff() {
        tokenAuthentication = false;
    }

    @AfterClass
    public static void undeployService() {
        LocalTransportReceiver.CONFIG_CONTEXT = null;
        InteractServletContext.initializeUnitTestMode(null);
        ConfigurationManager.initializeUnitTestMode(null);
    }

    @Test
    public void getVersionAndStartSessionAreAnswered() throws Exception {
        InteractSoapServiceStub stub = new InteractSoapServiceStub(ENDPOINT);
        // The stub writes the raw SOAP request and response text into these builders, which lets
        // the test look at the envelopes themselves.
        StringBuilder rawRequest = new StringBuilder();
        StringBuilder rawResponse = new StringBuilder();

        InteractSoapServiceStub.Response version = stub.getVersion(rawRequest, rawResponse).get_return();
        assertEquals(0, version.getStatusCode());
        // getVersion is answered in full even though the runtime is not booted.
        assertEquals("1.0.0", version.getApiVersion());
        assertTrue(rawResponse.toString(), rawResponse.toString().contains("getVersionResponse"));
        assertTrue(rawRequest.toString(), rawRequest.toString().contains("Envelope"));

        // A parameter of an unknown data type is refused before any session is looked up.
        InteractSoapServiceStub.NameValuePairImpl parameter = new InteractSoapServiceStub.NameValuePairImpl();
        parameter.setName("channel");
        parameter.setValueDataType("colour");
        parameter.setValueAsString("blue");
        InteractSoapServiceStub.StartSession request = new InteractSoapServiceStub.StartSession();
        request.setSessionID("session-1");
        request.setInteractiveChannel("web");
        request.setAudienceLevel("Customer");
        request.setParameters(new InteractSoapServiceStub.NameValuePairImpl[] {parameter});
        // Cleared so the checks below see only the startSession exchange.
        rawRequest.setLength(0);
        rawResponse.setLength(0);

        InteractSoapServiceStub.Response started = stub.startSession(request, rawRequest, rawResponse).get_return();
        // The unknown data type gives status 2 with message code 11, and the raw request shows the
        // type did reach the server.
        assertEquals(2, started.getStatusCode());
        assertEquals(11, started.getAdvisoryMessages()[0].getMessageCode());
        assertTrue(rawRequest.toString(), rawRequest.toString().contains("colour"));
        assertTrue(rawResponse.toString(), rawResponse.toString().contains("startSessionResponse"));
    }

    @Test
    public void missingTokenIsAnsweredAsAnErrorResponseExceptForGetVersion() throws Exception {
        // Token checking is on, and the request carries no token.
        tokenAuthentication = true;
        InteractSoapServiceStub stub = new InteractSoapServiceStub(ENDPOINT);

        InteractSoapServiceStub.StartSession request = new InteractSoapServiceStub.StartSession();
        request.setSessionID("session-2");
        // Null builders are passed because this test does not look at the raw text.
        InteractSoapServiceStub.Response refused = stub.startSession(request, null, null).get_return();
        assertEquals(2, refused.getStatusCode());
        // The refusal comes back as an ordinary response whose first message has status level 2,
        // not as a SOAP fault.
        assertEquals(2, refused.getAdvisoryMessages()[0].getStatusLevel());

        // getVersion is exempt from the token check and still answers with status 0.
        assertEquals(0, stub.getVersion(null, null).get_return().getStatusCode());
    }
}
