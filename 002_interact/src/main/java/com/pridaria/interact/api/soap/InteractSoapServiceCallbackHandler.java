package com.pridaria.interact.api.soap;

/**
 *  InteractSoapServiceCallbackHandler Callback class, Users can extend this class and implement
 *  their own receiveResult and receiveError methods.
 */
public abstract class InteractSoapServiceCallbackHandler{



    /**
     * Protected so subclasses can read it directly. It holds whatever the constructor received,
     * possibly null. The same object is seen by every receiveResult and receiveError method of
     * this handler. Those methods do nothing by default, so a result or error for an operation
     * whose method is not overridden is silently dropped. Subclasses must override both methods of
     * every operation they care about.
     */
    protected Object clientData;

    /**
    * User can pass in any object that needs to be accessed once the NonBlocking
    * Web service call is finished and appropriate method of this CallBack is called.
    * @param clientData Object mechanism by which the user can pass in user data
    * that will be avilable at the time this callback is called.
    */
    public InteractSoapServiceCallbackHandler(Object clientData){
        // Only the reference is stored, so later changes the caller makes to that object are
        // visible when a callback runs. Passing null here has the same effect as the no-argument
        // constructor.
        this.clientData = clientData;
    }

    /**
    * Please use this constructor if you don't want to set any clientData
    */
    public InteractSoapServiceCallbackHandler(){
        // Callbacks built this way see null from getClientData, so shared code in a subclass must
        // not assume client data is present.
        this.clientData = null;
    }

    /**
     * Get the client data
     */

     public Object getClientData() {
        // Returns the same reference given at construction, or null, for use inside receiveResult
        // and receiveError overrides.
        return clientData;
     }


    /**
     * call back method for setAudience method
     * override this method for handling normal response from setAudience operation
     */
    public void receiveResultsetAudience(
             InteractSoapServiceStub.SetAudienceResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from setAudience operation
     */
    public void receiveErrorsetAudience(java.lang.Exception e) {
    }

    /**
     * call back method for getOffersForMultipleInteractionPoints method
     * override this method for handling normal response from getOffersForMultipleInteractionPoints operation
     */
    public void receiveResultgetOffersForMultipleInteractionPoints(
             InteractSoapServiceStub.GetOffersForMultipleInteractionPointsResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from getOffersForMultipleInteractionPoints operation
     */
    public void receiveErrorgetOffersForMultipleInteractionPoints(java.lang.Exception e) {
    }

    /**
     * call back method for getVersion method
     * override this method for handling normal response from getVersion operation
     */
    public void receiveResultgetVersion(
             InteractSoapServiceStub.GetVersionResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from getVersion operation
     */
    public void receiveErrorgetVersion(java.lang.Exception e) {
    }

    /**
     * call back method for setDebug method
     * override this method for handling normal response from setDebug operation
     */
    public void receiveResultsetDebug(
             InteractSoapServiceStub.SetDebugResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from setDebug operation
     */
    public void receiveErrorsetDebug(java.lang.Exception e) {
    }

    /**
     * call back method for startSession method
     * override this method for handling normal response from startSession operation
     */
    public void receiveResultstartSession(
             InteractSoapServiceStub.StartSessionResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from startSession operation
     */
    public void receiveErrorstartSession(java.lang.Exception e) {
    }

    /**
     * call back method for executeBatch method
     * override this method for handling normal response from executeBatch operation
     */
    public void receiveResultexecuteBatch(
             InteractSoapServiceStub.ExecuteBatchResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from executeBatch operation
     */
    public void receiveErrorexecuteBatch(java.lang.Exception e) {
    }

    /**
     * call back method for getProfile method
     * override this method for handling normal response from getProfile operation
     */
    public void receiveResultgetProfile(
             InteractSoapServiceStub.GetProfileResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from getProfile operation
     */
    public void receiveErrorgetProfile(java.lang.Exception e) {
    }

    /**
     * call back method for postEvent method
     * override this method for handling normal response from postEvent operation
     */
    public void receiveResultpostEvent(
             InteractSoapServiceStub.PostEventResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from postEvent operation
     */
    public void receiveErrorpostEvent(java.lang.Exception e) {
    }

    /**
     * call back method for endSession method
     * override this method for handling normal response from endSession operation
     */
    public void receiveResultendSession(
             InteractSoapServiceStub.EndSessionResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from endSession operation
     */
    public void receiveErrorendSession(java.lang.Exception e) {
    }

    /**
     * call back method for getOffers method
     * override this method for handling normal response from getOffers operation
     */
    public void receiveResultgetOffers(
             InteractSoapServiceStub.GetOffersResponse result
                ) {
    }

    /**
     * Error handler
     * override this method for handling error response from getOffers operation
     */
    public void receiveErrorgetOffers(java.lang.Exception e) {
    }


}
