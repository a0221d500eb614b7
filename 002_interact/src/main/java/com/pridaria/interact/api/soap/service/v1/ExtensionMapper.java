/*
 * Resolves an XML schema type, given as a namespace URI and local type name, to the data-binding
 * class that can read it, and hands the stream reader to that class's parse factory. Nine type
 * names are recognised, all in one shared namespace; any other pair fails with a data-binding
 * exception that names it.
 */
package com.pridaria.interact.api.soap.service.v1;

import com.pridaria.interact.api.soap.service.v1.xsd.AdvisoryMessage;
import com.pridaria.interact.api.soap.service.v1.xsd.BatchResponse;
import com.pridaria.interact.api.soap.service.v1.xsd.CommandImpl;
import com.pridaria.interact.api.soap.service.v1.xsd.GetOfferRequest;
import com.pridaria.interact.api.soap.service.v1.xsd.NameValuePairImpl;
import com.pridaria.interact.api.soap.service.v1.xsd.Offer;
import com.pridaria.interact.api.soap.service.v1.xsd.OfferAttributeRequirements;
import com.pridaria.interact.api.soap.service.v1.xsd.OfferList;
import com.pridaria.interact.api.soap.service.v1.xsd.Response;

public class ExtensionMapper {

  /**
   * Returns whatever the matched factory parses, starting from the reader's current position, so
   * the caller chooses where parsing begins; exceptions raised while parsing propagate unchanged.
   */
  public static Object getTypeObject(
    java.lang.String namespaceURI,
    java.lang.String typeName,
    javax.xml.stream.XMLStreamReader reader
  ) throws java.lang.Exception {
    // Each test puts the literal first, so a null namespace or type name fails every match instead
    // of throwing NullPointerException; the nine names are distinct, so the order of the checks
    // never changes the result.
    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "Offer".equals(typeName)
    ) {
      return Offer.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "AdvisoryMessage".equals(typeName)
    ) {
      return AdvisoryMessage.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "Response".equals(typeName)
    ) {
      return Response.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "OfferAttributeRequirements".equals(typeName)
    ) {
      return OfferAttributeRequirements.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "GetOfferRequest".equals(typeName)
    ) {
      return GetOfferRequest.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "CommandImpl".equals(typeName)
    ) {
      return CommandImpl.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "BatchResponse".equals(typeName)
    ) {
      return BatchResponse.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "NameValuePairImpl".equals(typeName)
    ) {
      return NameValuePairImpl.Factory.parse(reader);
    }

    if (
      "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
      "OfferList".equals(typeName)
    ) {
      return OfferList.Factory.parse(reader);
    }

    // Reached for any other pair, such as a known type name under a different namespace; nulls
    // appear as "null" in the message.
    throw new org.apache.axis2.databinding.ADBException(
      "Unsupported type " + namespaceURI + " " + typeName
    );
  }
}
