/*
 * Maps three response type code actions to integer codes 0, 1 and 2 and back.
 */
package com.pridaria.interact.services.response;

public enum ResponseTypeCodeAction {
	None					(0),
	LogAccept				(1),
	LogReject				(2);
	
	private final int actionCode;
	
	ResponseTypeCodeAction(int actionCode){
		this.actionCode = actionCode;
	}
	
	public int getActionCode(){
		return this.actionCode;
	}
	
	/**
	 * Codes outside 0 to 2 fall through the switch and return null, e.g. getAction(5) gives null
	 * while getAction(1) gives LogAccept.
	 */
	public static ResponseTypeCodeAction getAction(int actionCode){
		ResponseTypeCodeAction action = null;
		
		switch(actionCode){
			case 0:
				action = ResponseTypeCodeAction.None;
				break;
				
			case 1:
				action = ResponseTypeCodeAction.LogAccept;
				break;
		
			case 2:
				action = ResponseTypeCodeAction.LogReject;
				break;
		}
		
		return action;	
	}
}
