package com.jalrorel.game.artofwar2ol;

import android.os.Bundle;
import android.os.RemoteException;

 /**
    * A billing request that asks the billing service whether billing is
    * supported.
    */
    
final class CheckBillingRequest extends BillingRequest {

    /**
     * Constructs a CHECK_BILLING_SUPPORTED request.
     *
     * @param service  The service through which the request will be issued.
     */
    public CheckBillingRequest(BillingService service) {
        // The request id -1 means this request has no id assigned.
        super(service, -1);
    }
	
    @Override
    protected final long sendRequest() throws RemoteException 
	{
        Bundle request = createRequestBundle("CHECK_BILLING_SUPPORTED");
        Bundle response = BillingService.marketService.sendBillingRequest(request);
        
		// Any code other than RESULT_OK, including unknown ones, counts as unsupported.
		boolean supported = (response.getInt("RESPONSE_CODE") == ResponseCode.RESULT_OK.ordinal());
		if (supported) 
		{
			responseCode = ResponseCode.RESULT_OK;
		} 
		else 
		{
			responseCode = ResponseCode.RESULT_ERROR;
		}

        // The returned value is the shared last timestamp, not an id taken from the response.
        return ClockState.lastTimestamp;
    } 

    @Override
    protected final boolean waitsForResponse() {
        return true;
    }
}
