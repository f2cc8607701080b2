package com.evvito.paypal.service;

import com.evvito.paypal.model.PaymentPaypal;
import com.evvito.paypal.model.ResponsePaypal;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;

/**
 * Entry points for starting a paypal checkout and for handling the result paypal sends back.
 */
public interface PaypalService {
	
	/**
	 * to retrieve the paypal page url<br>
	 * the second element is the error message when <b>ACK</b> != <code>SUCCESS</code><br>
	 * when <b>ACK</b> = <code>SUCCESS</code> it is the paypal url followed by the token
	 * 
	 * @param pConnection
	 * @param bean
	 * @return
	 * @throws Exception
	 */
	public String[] getUrl(Connection pConnection, PaymentPaypal bean) throws Exception;
	
	/**
	 * process the update result paypal sent to your system<br>
	 * The <b>company</b> is nullable<br>
	 * when it is null or empty, the SANDBOX settings are used.
	 * 
	 * @param pConnection
	 * @param request
	 * @param company
	 * @return
	 * @throws Exception
	 */
	public ResponsePaypal updateTransaction(Connection pConnection, HttpServletRequest request, String company) throws Exception;
}
