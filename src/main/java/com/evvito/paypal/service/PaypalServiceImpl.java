/*
 * Runs the two payment steps on the caller's connection. getUrl records the order in
 * PAYPAL_INTERFACE, then asks paypal for a checkout token and builds the redirect URL.
 * updateTransaction reads paypal's result from the request, writes it to the same row, then reads
 * the row back to set validity. Any exception is logged and thrown again, and neither method
 * commits.
 */
package com.evvito.paypal.service;

import com.evvito.paypal.common.CommonConstant;
import com.evvito.paypal.dao.PaypalInterface;
import com.evvito.paypal.model.PaymentPaypal;
import com.evvito.paypal.model.ResponsePaypal;
import com.evvito.paypal.util.PaymentUtils;
import com.evvito.paypal.util.ResponseUtils;

import java.sql.Connection;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class PaypalServiceImpl implements PaypalService {
	private static Logger log = Logger.getLogger("PaypalServiceImpl.class");
	
	@Override
	public String[] getUrl(Connection pConnection, PaymentPaypal bean) throws Exception {
		String[] result = new String[2];
		PaypalInterface dao = new PaypalInterface();
		try {
			result[0] = CommonConstant.PAYPAL_ACK_ERROR;
			
			// Built before the insert, so an incomplete properties entry for the company fails
			// before any row is written.
			PaymentUtils utils = new PaymentUtils(bean.getCompany());
			
			//insert the transaction into PAYPAL_INTERFACE
			dao.insertTransaction(pConnection, bean);
			
			Map<String,String> nvp = utils.callShortcutExpressCheckout(bean);
	    	// Upper-cased so that, for example, SuccessWithWarning becomes SUCCESSWITHWARNING and
	    	// is reported below as SUCCESS.
	    	result[0] = nvp.get("ACK").toString().toUpperCase();
	    	if (result[0].equalsIgnoreCase(CommonConstant.PAYPAL_ACK_SUCCESS) || 
	    		result[0].equalsIgnoreCase(CommonConstant.PAYPAL_ACK_SUCCESS_WITH_WARNING)) {
	    		result[0] = CommonConstant.PAYPAL_ACK_SUCCESS;
	        // The token is appended directly to the configured checkout URL with nothing in
	        // between.
	        result[1] = utils.getPaypalUrl()+nvp.get("TOKEN").toString();
	    	} else {
	    		result[1] = utils.getErrorMessage(nvp);
	    	}
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		log.info("result["+result[0]+"]. Token["+result[1]+"]");
		return result;
	}

	@Override
	public ResponsePaypal updateTransaction(Connection pConnection, HttpServletRequest pRequest,
			String company) throws Exception {
		ResponsePaypal res = null;
		ResponseUtils utils = null;
		PaypalInterface dao = new PaypalInterface();
		try {
			utils = new ResponseUtils(company);
			// The update has to run before isTrxValid, because isTrxValid reads the IS_VALID value
			// the update writes.
			res = utils.getResult(pRequest);
			
			//update PAYPAL_INTERFACE by update result
			dao.updateTransaction(pConnection, res);
			
			//validate the order on PAYPAL_INTERFACE, if the IS_VALID is valid mean you can update your order
			res = dao.isTrxValid(pConnection, res);
		} catch (Exception e) {
			log.error(e);
			throw e;
		}
		
		return res;
	}

}
