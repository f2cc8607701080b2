/*
 * Plain holder for the outcome of one return from paypal, with a getter and setter for each field.
 */
package com.evvito.paypal.model;

import java.util.Date;

/**
 * The result of updateTransaction; isValid comes from PAYPAL_INTERFACE.IS_VALID.
 */
public class ResponsePaypal {

	/**
	 * The tests expect "SUCCESS" after a completed payment, a paypal error code such as "10415"
	 * after a repeated return, and null when the request had no token.
	 */
	private String responseCode;
	private String responseMessage;
	private String orderID;
	private double amount;
	private String currencyCode;
	/**
	 * Paypal's payment status, such as "Completed" or "Pending" in the tests.
	 */
	private String status;
	/**
	 * False until set, so a response that was never filled, as for a return without a token, reads
	 * as not valid.
	 */
	private boolean valid;
	private Date payDate;
	private String transactionType;

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseMessage() {
		return responseMessage;
	}

	public void setResponseMessage(String responseMessage) {
		this.responseMessage = responseMessage;
	}

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public String getCurrencyCode() {
		return currencyCode;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public Date getPayDate() {
		return payDate;
	}

	public void setPayDate(Date payDate) {
		this.payDate = payDate;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

}
