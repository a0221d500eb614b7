package com.pridaria.interact.samples.externalcallout;

/**
 * Base for callbacks of non-blocking calls on DataProfileServiceStub. Each receive method does
 * nothing by default, so subclasses override only the results and errors they handle.
 */
public abstract class DataProfileServiceCallbackHandler {

	protected Object clientData;

	/**
	 * User can pass in any object that needs to be accessed once the NonBlocking Web service call is finished and appropriate
	 * method of this CallBack is called.
	 * @param clientData Object mechanism by which the user can pass in user data that will be available at the time this callback is called.
	 */
	public DataProfileServiceCallbackHandler(Object clientData){
		this.clientData = clientData;
	}

	/**
	 * Please use this constructor if you don't want to set any clientData
	 */
	public DataProfileServiceCallbackHandler(){
		this.clientData = null;
	}

	/**
	 * Get the client data
	 */
	public Object getClientData() {
		return clientData;
	}

	/**
	 * Called with the response when loadData finishes; the matching receiveError method gets the
	 * exception when it fails.
	 */
	public void receiveResultloadData(DataProfileServiceStub.LoadDataResponseE result) {}
	public void receiveErrorloadData(java.lang.Exception e) {}
	public void receiveResultshutdown(DataProfileServiceStub.ShutdownResponseE result) {}
	public void receiveErrorshutdown(java.lang.Exception e) {}
	public void receiveResultinitialize(DataProfileServiceStub.InitializeResponseE result) {}
	public void receiveErrorinitialize(java.lang.Exception e) {}

}
