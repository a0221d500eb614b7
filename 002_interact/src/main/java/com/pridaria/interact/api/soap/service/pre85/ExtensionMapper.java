/*
 * Turns an XML schema type into a parsed Java object. The type is named by a namespace URI and a
 * local type name, and the matching generated class's Factory.parse reads it from the supplied
 * XMLStreamReader. Eight types are recognised, all under the same namespace. The checks run one
 * after another and the first match returns at once. Because every name is distinct, their order
 * does not change the result. The return type is Object, so callers must cast to the class they
 * expect.
 */
package com.pridaria.interact.api.soap.service.pre85;

import com.pridaria.interact.api.soap.service.pre85.xsd.AdvisoryMessage;
import com.pridaria.interact.api.soap.service.pre85.xsd.BatchResponse;
import com.pridaria.interact.api.soap.service.pre85.xsd.CommandImpl;
import com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePair;
import com.pridaria.interact.api.soap.service.pre85.xsd.NameValuePairImpl;
import com.pridaria.interact.api.soap.service.pre85.xsd.Offer;
import com.pridaria.interact.api.soap.service.pre85.xsd.OfferList;
import com.pridaria.interact.api.soap.service.pre85.xsd.Response;

import javax.xml.stream.XMLStreamReader;

import org.apache.axis2.databinding.ADBException;

/**
 * ExtensionMapper class
 */
public class ExtensionMapper {

  /**
   * Each test calls equals on the string literal, so a null namespaceURI or typeName fails every
   * match instead of throwing NullPointerException, and ends at the final throw. Any exception
   * raised inside a Factory.parse call propagates unchanged through the declared throws Exception.
   */
  public static java.lang.Object getTypeObject(java.lang.String namespaceURI,
                                   java.lang.String typeName,
                                   XMLStreamReader reader)
                            throws java.lang.Exception{

      
        if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "Offer".equals(typeName)){
                   
                            return  Offer.Factory.parse(reader);
                        

                  }

              if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "NameValuePair".equals(typeName)){
                   
                            return  NameValuePair.Factory.parse(reader);
                        

                  }

              if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "AdvisoryMessage".equals(typeName)){
                   
                            return  AdvisoryMessage.Factory.parse(reader);
                        

                  }

              if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "Response".equals(typeName)){
                   
                            return  Response.Factory.parse(reader);
                        

                  }

              if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "CommandImpl".equals(typeName)){
                   
                            return  CommandImpl.Factory.parse(reader);
                        

                  }

              if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "BatchResponse".equals(typeName)){
                   
                            return  BatchResponse.Factory.parse(reader);
                        

                  }

              // Whole-string equality keeps NameValuePairImpl apart from the NameValuePair check
              // above. Neither name matches the other, even though one is a prefix of the other.
              if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "NameValuePairImpl".equals(typeName)){
                   
                            return  NameValuePairImpl.Factory.parse(reader);
                        

                  }

              if (
                "http://api.interact.pridaria.com/xsd".equals(namespaceURI) &&
                  "OfferList".equals(typeName)){
                   
                            return  OfferList.Factory.parse(reader);
                        

                  }

             // This is reached only when no check matched. The message joins both inputs with a
             // space, and a null value prints as "null".
             throw new ADBException("Unsupported type " + namespaceURI + " " + typeName);
        }

    }
