/*
 * Completes a PayPal Express Checkout return by saving the request's PayerID and token in the HTTP
 * session, fetching the checkout details, confirming the payment and turning both name/value
 * responses into one ResponsePaypal. The session is the shared state: getResult stores TOKEN and
 * payer_id there, confirmPayment reads them back along with PaymentType to build its request, and
 * a confirmed payment clears both. Both PayPal calls go through the inherited httpcall, and their
 * results are read by response key.
 */
package com.evvito.paypal.util;

import com.evvito.paypal.model.ResponsePaypal;

import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class ResponseUtils extends PaypalUtils {

    public ResponseUtils(String company) throws Exception {
        super(company);
    }
    
    /**
     * If neither the request nor the session holds a token, no call is made and a fresh
     * ResponsePaypal is returned with no fields set by this method. Otherwise the details call and
     * the confirm call must each ACK SUCCESS or SUCCESSWITHWARNING for the payment fields to be
     * filled.
     */
    public ResponsePaypal getResult(HttpServletRequest request) throws Exception {
        ResponsePaypal res = new ResponsePaypal();

        HttpSession session = request.getSession(true);

        /**
         * Set PayerID in session
         **/  
        if(isSet(request.getParameter("PayerID"))) {           
            session.setAttribute("payer_id", request.getParameter("PayerID"));
        }

        /**
         * Set TOKEN in session
         **/  
        String token="";
        if(isSet(request.getParameter("token"))){
            session.setAttribute("TOKEN",request.getParameter("token"));
            token=request.getParameter("token");
        } else {
            // The session fallback lets a request without a token parameter still finish a
            // checkout started earlier in the same session.
            token=(String)session.getAttribute("TOKEN");
        }

        /**
         * Only continue when a token is available
         **/    
        if(isSet(token))  {  
   
            /**
             * Get the checkout details from Paypal
             * with help of token.
             **/
            HashMap<String,String> getec = getShippingDetails(session,token);
            res.setResponseCode(getec.get("ACK").toString().toUpperCase());
            // On success the amount from the details call is passed with ".00" removed. "25.00"
            // becomes "25", while "25.50" is left unchanged. The invoice number and the server
            // name are passed as well.
            if (res.getResponseCode() != null && (res.getResponseCode().equalsIgnoreCase("SUCCESS") || res.getResponseCode().equalsIgnoreCase("SUCCESSWITHWARNING"))) {
             
                /**
                 * Confirm Payment
                 **/
                HashMap<String,String> doEC = confirmPayment(session,getec.get("PAYMENTREQUEST_0_CURRENCYCODE"), getec.get("PAYMENTREQUEST_0_AMT").toString().replace(".00",""),request.getServerName(),getec.get("PAYMENTREQUEST_0_INVNUM").toString());
                // Until the confirm result is known, the message holds the details call's ACK and
                // the code is then replaced by the confirm call's ACK.
                res.setResponseMessage(res.getResponseCode()); 
                res.setResponseCode(doEC.get("ACK").toString().toUpperCase());
                res.setOrderID(getec.get("PAYMENTREQUEST_0_INVNUM"));
                if (res.getResponseCode() != null && (res.getResponseCode().equalsIgnoreCase("SUCCESS") || res.getResponseCode().equalsIgnoreCase("SUCCESSWITHWARNING"))) {
                    System.out.println("doEC. orderid[" + res.getOrderID()+ "]");
                    res.setAmount(Double.parseDouble(doEC.get("PAYMENTINFO_0_AMT")));
                    res.setCurrencyCode(doEC.get("PAYMENTINFO_0_CURRENCYCODE"));
                    res.setStatus(doEC.get("PAYMENTINFO_0_PAYMENTSTATUS"));
                    res.setResponseMessage(res.getResponseCode());
                    // The code is set to SUCCESS even when the ACK was SUCCESSWITHWARNING. The
                    // real ACK survives only in the response message.
                    res.setResponseCode("SUCCESS");
                    // also accept pending status when configured
                    if (getAllowStatusPending() != null && getAllowStatusPending().equalsIgnoreCase("Y")) {
                        // With pending allowed, "Pending" or "Completed" makes the payment valid.
                        // Otherwise only "Completed" does, compared without regard to case.
                        res.setValid("Completed".equalsIgnoreCase(res.getStatus()) || "Pending".equalsIgnoreCase(res.getStatus()));
                        System.out.println("WITH condition AllowStatusPending[" + getAllowStatusPending() + "]");
                    } else {
                        res.setValid(res.getStatus().equalsIgnoreCase("Completed"));
                        System.out.println("WITHOUT condition AllowStatusPending[" + getAllowStatusPending() + "]");
                    }
                    // The order time is parsed with its zone marker (paypal sends UTC, e.g. "Z"); a
                    // value in another layout makes parse throw and getResult fails after the
                    // payment was already confirmed.
                    res.setPayDate(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(doEC.get("PAYMENTINFO_0_ORDERTIME")));

                    //Unset session variables 
                    session.setAttribute("TOKEN",null);
                    // With both keys cleared, a later request that carries no token parameter
                    // skips both calls.
                    session.setAttribute("payer_id",null);
                    
                } else {
                    // Only the first error entry, index 0, is copied into the result. The combined
                    // text from getErrorMessage is only printed.
                    res.setStatus(doEC.get("L_SEVERITYCODE0"));
                    res.setResponseCode(doEC.get("L_ERRORCODE0"));
                    res.setResponseMessage(doEC.get("L_LONGMESSAGE0"));
                    String errorMsg = getErrorMessage(doEC);
                    System.out.println("errorMsg[" + errorMsg + "]");
                }

            } else {              
                res.setStatus(getec.get("L_SEVERITYCODE0"));
                res.setResponseCode(getec.get("L_ERRORCODE0"));
                res.setResponseMessage(getec.get("L_LONGMESSAGE0"));
                String errorMsg = getErrorMessage(getec);
                System.out.println("errorMsg[" + errorMsg + "]");
            }                        
       } // token not empty
        
       return res;
    }

    /**
     * Sends just the encoded token as the request body of GetExpressCheckoutDetails, and returns
     * httpcall's key/value map.
     */
    private HashMap<String, String> getShippingDetails(HttpSession session, String token) throws Exception {

        /**
         * Calling the GetExpressCheckoutDetails API call with the token.
         * **/
        String nvpstr="&TOKEN=" + encode(token);

        /**
         * Make the EC call to PayPal
         * **/
        return httpcall("GetExpressCheckoutDetails",nvpstr);
    }

    /**
     * Each optional field is appended only when isSet accepts it. For example, token T, payer P,
     * currency EUR, host h and amount 25 give
     * "&TOKEN=T&PAYERID=P&PAYMENTREQUEST_0_CURRENCYCODE=EUR&IPADDRESS=h&PAYMENTREQUEST_0_AMT=25".
     * The server name is sent as IPADDRESS.
     */
    private HashMap<String, String> confirmPayment(HttpSession session, String currencyCode, String finalPaymentAmount, String serverName, String orderId) throws Exception {

        String nvpstr="";

        /**
         * Build the parameters for the DoExpressCheckoutPayment API call
         * from the session values and the given payment details.
         **/
        if(isSet(session.getAttribute("TOKEN"))) {
            nvpstr = "&TOKEN=" + encode(session.getAttribute("TOKEN")); 
        }
        if(isSet(session.getAttribute("payer_id"))){
            nvpstr = nvpstr + "&PAYERID=" + encode(session.getAttribute("payer_id"));
        }
        if(isSet(session.getAttribute("PaymentType"))){
            nvpstr = nvpstr + "&PAYMENTREQUEST_0_PAYMENTACTION=" + encode(session.getAttribute("PaymentType"));
        }
        if(isSet(currencyCode)){
            nvpstr = nvpstr + "&PAYMENTREQUEST_0_CURRENCYCODE=" + encode(currencyCode);
        }
        if(isSet(serverName)){
            nvpstr = nvpstr + "&IPADDRESS=" + encode(serverName);
        }
        // The amount is always appended and is not passed through encode, unlike the other fields.
        nvpstr = nvpstr + "&PAYMENTREQUEST_0_AMT=" + finalPaymentAmount;

        /**
         * Make the call to PayPal to finalize payment
         * **/
        return httpcall("DoExpressCheckoutPayment", nvpstr); 
    }
    
}
