/*
 * Builds the SetExpressCheckout name-value request from a payment and its items, then sends it
 * through the inherited httpcall. The constructor loads the company's settings through the
 * superclass, so it throws if they are incomplete.
 */
package com.evvito.paypal.util;

import com.evvito.paypal.common.CommonConstant;
import com.evvito.paypal.model.ItemPaypal;
import com.evvito.paypal.model.PaymentPaypal;

import java.util.HashMap;

public class PaymentUtils extends PaypalUtils {

	public PaymentUtils(String company) throws Exception {
		super(company);
	}

	public HashMap<String, String> callShortcutExpressCheckout(PaymentPaypal pPayment) throws Exception
    {
		// Each field starts with an ampersand because httpcall appends this string directly after
		// the SIGNATURE field.
		String nvpstr = "";
    	// Set request-specific fields.
    	nvpstr += "&PAYMENTREQUEST_0_PAYMENTACTION=" + CommonConstant.PAYPAL_PAYMENT_TYPE_SALES;
    	nvpstr += "&SOLUTIONTYPE=" + encode(String.valueOf(this.getSolutionType()));
        
        // Add request-specific fields to the request string.
    	if (isSet(pPayment.getReturnUrl())) {
    		// Return URL, cancel URL and currency are sent only when non-null and non-empty;
    		// amount, invoice number and item fields are always sent.
    		nvpstr += "&RETURNURL=" + encode(String.valueOf(pPayment.getReturnUrl()));
        }
        
        if (isSet(pPayment.getCancelUrl())) {
        	nvpstr += "&CANCELURL=" + encode(String.valueOf(pPayment.getCancelUrl()));
        }
        
        if (isSet(pPayment.getCurrencyCode())) {
    		nvpstr += "&PAYMENTREQUEST_0_CURRENCYCODE=" + encode(String.valueOf(pPayment.getCurrencyCode()));
        }

    	nvpstr += "&PAYMENTREQUEST_0_AMT=" + encode(String.valueOf(pPayment.getAmount()));
    	nvpstr += "&PAYMENTREQUEST_0_INVNUM=" + encode(String.valueOf(pPayment.getOrderID()));
    	
    	// Item fields carry a zero-based index suffix, e.g. the second item gives
    	// L_PAYMENTREQUEST_0_NAME1 and L_PAYMENTREQUEST_0_QTY1; an empty list adds no item fields.
    	for (int i=0;i<pPayment.getItemPaypalList().size(); i++) {
    		ItemPaypal item = pPayment.getItemPaypalList().get(i);
    		// String.valueOf gives encode the String it casts to, so a null field is sent as the
    		// text null.
    		nvpstr += "&L_PAYMENTREQUEST_0_NAME"+i+"=" + encode(String.valueOf(item.getItemName()));
    		nvpstr += "&L_PAYMENTREQUEST_0_NUMBER"+i+"=" + encode(String.valueOf(item.getItemCode()));
    		nvpstr += "&L_PAYMENTREQUEST_0_DESC"+i+"=" + encode(String.valueOf(item.getDescription()));
    		nvpstr += "&L_PAYMENTREQUEST_0_AMT"+i+"=" + encode(String.valueOf(item.getItemPrice()));
    		nvpstr += "&L_PAYMENTREQUEST_0_QTY"+i+"=" + encode(String.valueOf(item.getQuantity()));
    	}
    	
    	//add the logo image for the page
    	nvpstr += "&LOGOIMG="+encode(String.valueOf(getLogoImg()));
    	// Returns the parsed reply, or null when httpcall gets no valid HTTP response code.
    	return httpcall("SetExpressCheckout", nvpstr);
    }
   
}
