/*
 * Records offers to suppress for the current session from two internal event parameters. For an
 * InteractSession, each name-value pair in the Internal_TargetOfferAttribute map is added as a
 * suppressed offer group, and an Internal_TargetOfferCode is added as a suppressed offer code;
 * either may be absent on its own. Other session types are ignored, and invoke always returns
 * null.
 */
package com.pridaria.interact.eventhandler.eventactions;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.interact.eventhandler.EventHandlingContext;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.session.InteractSession;
import com.pridaria.interact.treatment.optimization.IInteractSession;
import com.pridaria.interact.treatment.optimization.IOfferCode;

import java.util.Map;

public class SuppressOfferEventAction extends BaseEventAction
{

   private static final InteractLogger _logger = InteractLogger.getLogger(SuppressOfferEventAction.class);
   
   public SuppressOfferEventAction(){
      // The simple class name is passed to the base constructor.
      super(SuppressOfferEventAction.class.getSimpleName());
   }
   @Override
   public String getName()
   {
      return null;
   }

   @Override
   public Object invoke(EventHandlingContext context) throws SystemException
   {
      // add target offer attribute name-value and target offer code to session under their name
      // which will be used when suppressing offers
      
	   IInteractSession session = context.getSession();
	   if (session instanceof InteractSession){
         Map<String, Object> eventParameters = context.getParameters();
         // A value that is not a Map fails this cast with a ClassCastException.
         Map<String,Object> offerAttributes = (Map<String,Object>)eventParameters.get("Internal_TargetOfferAttribute");
         if(offerAttributes != null)
         {
            for(Map.Entry<String, Object>e : offerAttributes.entrySet())
            {
               String attributeName = e.getKey();
               Object attributeValue = e.getValue();
               ((InteractSession) session).addSuppressedOfferGroup(attributeName,attributeValue);
               if(_logger.isDebugEnabled())
               {
                  _logger.debug("To suppress offer with attribute " + attributeName + " = " + attributeValue);
               }
            }
         }
         // When present, the value must be an IOfferCode or the cast fails.
         IOfferCode offerCode = (IOfferCode)eventParameters.get("Internal_TargetOfferCode");
         if(offerCode != null)
         {
            ((InteractSession) session).addSuppressedOfferCode(offerCode);
            if(_logger.isDebugEnabled())
            {
               _logger.debug("To suppress offer with code " + offerCode);
            }
         }
	   }
      return null;
   }

}
