/*
 * Declares how a SOAP response wrapper receives its Response value and turns itself into an Axiom
 * OMElement for Axis2 databinding.
 */
package com.pridaria.interact.api.soap.service.v1;

import com.pridaria.interact.api.soap.service.v1.xsd.Response;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.databinding.ADBException;

/**
 *  SOAPResponse Interface to set the response xsd type
 *
 */

public interface SOAPResponse {
    /**
     * Builds the element under the given qualified name with the caller's factory; an ADBException
     * signals that databinding failed.
     */
    public OMElement getOMElement(QName qName, OMFactory omFactory) throws ADBException;

    public void set_return(Response v1response);
}
