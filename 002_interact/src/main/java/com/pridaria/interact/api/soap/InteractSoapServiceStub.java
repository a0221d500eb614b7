package com.pridaria.interact.api.soap;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.rmi.RemoteException;
import java.util.Iterator;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.kernel.http.HTTPConstants;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * The SOAP client of the visitor API. The request, response and data classes are those of the
 * stub generated from InteractService.wsdl; this class adds what the callers need on top: every
 * operation also hands back the raw request and response XML, sends the authentication header
 * elements, and keeps the token the server returns in the reply header.
 */
public class InteractSoapServiceStub extends InteractServiceStub
{
	/**
	 * Namespace of the header elements sent. Reply tokens are matched by local name only, whatever
	 * their namespace.
	 */
	private static final String HEADER_NAMESPACE = "http://soap.api.interact.pridaria.com";
	private static final String TOKEN_HEADER = "m_tokenId";
	private static final String USER_NAME_HEADER = "m_user_name";
	private static final String USER_PASSWORD_HEADER = "m_user_password";
	/**
	 * Charset for URL-encoding the user name and password.
	 */
	private static final String ENCODING = "UTF-8";

	/** Shared by every stub once initialize has run; until then each call uses Axis2's own client. */
	private static volatile HttpClient httpClient = null;

	/**
	 * Token sent with each call; set by the caller or taken from the last reply.
	 */
	private String rtToken = null;
	/**
	 * Held already URL-encoded. Both must be non-null for either to be sent.
	 */
	private String rtUsername = null;
	private String rtPassword = null;

	/**
	 * Sets up the HTTP client all stubs share, retrying a request that could not be sent up to
	 * retries times. The first call wins; later calls change nothing.
	 */
	public static void initialize(int retries)
	{
		// Fast path without the lock; volatile makes a client built on another thread visible
		// here.
		if (httpClient != null)
		{
			return;
		}
		synchronized (InteractSoapServiceStub.class)
		{
			// Checked again under the lock, so two racing first calls build only one client.
			if (httpClient == null)
			{
				// With false, requests that were already sent are not retried, so only failures to
				// send are repeated.
				httpClient = HttpClientBuilder.create()
						.setRetryHandler(new DefaultHttpRequestRetryHandler(retries, false))
						.build();
			}
		}
	}

	public InteractSoapServiceStub(String targetEndpoint) throws AxisFault
	{
		super(targetEndpoint);
	}

	/**
	 * Sends the user name and password as header elements, URL-encoded as UTF-8. Ignored when the
	 * user name is blank or the password is null.
	 */
	public void setAuthenticationParameter(String username, String password) throws UnsupportedEncodingException
	{
		// Earlier credentials are kept, not cleared.
		if (StringUtils.isBlank(username) || null == password)
		{
			return;
		}
		// URLEncoder also turns a space into '+', e.g. "a b" is sent as "a+b".
		rtUsername = URLEncoder.encode(username, ENCODING);
		rtPassword = URLEncoder.encode(password, ENCODING);
	}

	/**
	 * Sends the token as a header element. A blank token is ignored and keeps the one held.
	 */
	public void setAuthenticationParameter(String rtToken)
	{
		if (StringUtils.isBlank(rtToken))
		{
			return;
		}
		// Replaced by the token of the next reply, or dropped if that reply has none.
		this.rtToken = rtToken;
	}

	/**
	 * The token of the last reply, which later calls of this stub send; null when the reply had
	 * none.
	 */
	public String getHeaderToken()
	{
		return rtToken;
	}

	public StartSessionResponse startSession(final StartSession request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		// Every wrapper goes through exchange, so headers, raw XML and the token are handled
		// alike.
		return exchange(() -> startSession(request), rawRequest, rawResponse);
	}

	public GetOffersResponse getOffers(final GetOffers request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> getOffers(request), rawRequest, rawResponse);
	}

	public GetOffersForMultipleInteractionPointsResponse getOffersForMultipleInteractionPoints(
			final GetOffersForMultipleInteractionPoints request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> getOffersForMultipleInteractionPoints(request), rawRequest, rawResponse);
	}

	public PostEventResponse postEvent(final PostEvent request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> postEvent(request), rawRequest, rawResponse);
	}

	public GetProfileResponse getProfile(final GetProfile request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> getProfile(request), rawRequest, rawResponse);
	}

	public SetAudienceResponse setAudience(final SetAudience request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> setAudience(request), rawRequest, rawResponse);
	}

	public SetDebugResponse setDebug(final SetDebug request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> setDebug(request), rawRequest, rawResponse);
	}

	public EndSessionResponse endSession(final EndSession request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> endSession(request), rawRequest, rawResponse);
	}

	public ExecuteBatchResponse executeBatch(final ExecuteBatch request, StringBuilder rawRequest, StringBuilder rawResponse)
			throws RemoteException
	{
		return exchange(() -> executeBatch(request), rawRequest, rawResponse);
	}

	public GetVersionResponse getVersion(StringBuilder rawRequest, StringBuilder rawResponse) throws RemoteException
	{
		return exchange(() -> getVersion(), rawRequest, rawResponse);
	}

	/**
	 * Lets exchange run any generated operation and pass its RemoteException through.
	 */
	private interface Call<T>
	{
		T run() throws RemoteException;
	}

	/**
	 * Runs one generated operation with the authentication headers set, then copies the envelopes
	 * sent and received into the builders (either may be null) and takes the token from the reply.
	 * The request text is filled in even when the call fails.
	 */
	private <T> T exchange(Call<T> call, StringBuilder rawRequest, StringBuilder rawResponse) throws RemoteException
	{
		ServiceClient client = _getServiceClient();
		if (httpClient != null)
		{
			// Checked on every call, so stubs built before initialize still use the shared client
			// once it exists.
			client.getOptions().setProperty(HTTPConstants.CACHED_HTTP_CLIENT, httpClient);
		}
		// Clears the previous call's headers, so a token dropped since then is not sent again.
		client.removeHeaders();
		if (null != rtToken)
		{
			client.addStringHeader(new QName(HEADER_NAMESPACE, TOKEN_HEADER), rtToken);
		}
		// Credentials go only as a pair.
		if (null != rtUsername && null != rtPassword)
		{
			client.addStringHeader(new QName(HEADER_NAMESPACE, USER_NAME_HEADER), rtUsername);
			client.addStringHeader(new QName(HEADER_NAMESPACE, USER_PASSWORD_HEADER), rtPassword);
		}

		try
		{
			T result = call.run();
			// Read after the call, when the last operation context holds this call's messages.
			SOAPEnvelope reply = getEnvelope(client, WSDLConstants.MESSAGE_LABEL_IN_VALUE);
			if (reply != null)
			{
				if (rawResponse != null)
				{
					rawResponse.append(reply.toString());
				}
				// Only a received reply updates the token; a call that throws keeps the token
				// held.
				setResponseToken(reply);
			}
			return result;
		}
		finally
		{
			// In finally, so the sent request is captured even when the call throws.
			SOAPEnvelope sent = getEnvelope(client, WSDLConstants.MESSAGE_LABEL_OUT_VALUE);
			if (rawRequest != null && sent != null)
			{
				rawRequest.append(sent.toString());
			}
		}
	}

	private static SOAPEnvelope getEnvelope(ServiceClient client, String messageLabel) throws AxisFault
	{
		// Null before any operation has run on this client.
		OperationContext context = client.getLastOperationContext();
		if (context == null)
		{
			return null;
		}
		MessageContext message = context.getMessageContext(messageLabel);
		return message == null ? null : message.getEnvelope();
	}

	/**
	 * Keeps the m_tokenId of the reply header; a reply without one drops the token held.
	 */
	private void setResponseToken(SOAPEnvelope reply)
	{
		// Stays null when the header is missing or has no m_tokenId element.
		String token = null;
		if (reply.getHeader() != null)
		{
			Iterator<OMElement> elements = reply.getHeader().getChildElements();
			while (elements.hasNext())
			{
				OMElement element = elements.next();
				// The first element with this local name wins.
				if (TOKEN_HEADER.equals(element.getLocalName()))
				{
					token = element.getText();
					break;
				}
			}
		}
		// A blank or whitespace-only token counts as none, so the held token is cleared.
		rtToken = StringUtils.isBlank(token) ? null : token;
	}
}
