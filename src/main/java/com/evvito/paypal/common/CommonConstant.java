/*
 * Holds shared string constants: company codes that become the suffix of per-company keys in the
 * properties file, the path of that file, the ACK values compared with paypal's reply, the payment
 * action and Y/N flag values.
 */
package com.evvito.paypal.common;

public class CommonConstant {
	
	//Company Name 
	public static final String COMPANY_SANDBOX_DEFAULT = "SANDBOX";
    public static final String COMPANY_BEST_RANKED_PRODUCT = "BEST";
    public static final String COMPANY_EC_GLOBAL_STORE = "EC";
    public static final String COMPANY_HONG_KONG_MALL = "HK";
    public static final String COMPANY_BONUS_VOUCHER_MALL = "BV";
	
	//PAYPAL PROPERY FILE FULL PATH
	public static final String PAYPAL_PROPERTIES_FILE_FULL_PATH = "/data/paypal/paypal.properties";
	
	/**
	 * ACK values are compared case-insensitively after upper-casing, so a reply of Success
	 * matches.
	 */
	public static final String PAYPAL_ACK_SUCCESS = "SUCCESS";
	public static final String PAYPAL_ACK_SUCCESS_WITH_WARNING = "SUCCESSWITHWARNING";
    public static final String PAYPAL_ACK_ERROR = "ERROR";
    
    public static final String PAYPAL_PAYMENT_TYPE_SALES = "sale";
    
    public static final String ALLOW_STATUS_PENDING_YES = "Y";
	public static final String ALLOW_STATUS_PENDING_NO = "N";
	

}
