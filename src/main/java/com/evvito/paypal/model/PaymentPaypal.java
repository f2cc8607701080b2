/*
 * Plain holder for an order, with a getter and setter for each field and no checks on the values.
 */
package com.evvito.paypal.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The order sent to paypal by getUrl and stored in PAYPAL_INTERFACE.
 */
public class PaymentPaypal {

	private String orderID;
	private String transactionType;
	private int shopperRefID;
	/**
	 * Not computed from the item list; callers add each line's total as they add the item, as
	 * PaypalExample and the test's order helper do.
	 */
	private double amount;
	private String currencyCode;
	private String company;
	private String returnUrl;
	private String cancelUrl;
	/**
	 * Starts as an empty list rather than null, and the getter hands out this same list, so
	 * callers fill it through getItemPaypalList().add.
	 */
	private List<ItemPaypal> itemPaypalList = new ArrayList<ItemPaypal>();

	public String getOrderID() {
		return orderID;
	}

	public void setOrderID(String orderID) {
		this.orderID = orderID;
	}

	public String getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(String transactionType) {
		this.transactionType = transactionType;
	}

	public int getShopperRefID() {
		return shopperRefID;
	}

	public void setShopperRefID(int shopperRefID) {
		this.shopperRefID = shopperRefID;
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

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getReturnUrl() {
		return returnUrl;
	}

	public void setReturnUrl(String returnUrl) {
		this.returnUrl = returnUrl;
	}

	public String getCancelUrl() {
		return cancelUrl;
	}

	public void setCancelUrl(String cancelUrl) {
		this.cancelUrl = cancelUrl;
	}

	public List<ItemPaypal> getItemPaypalList() {
		return itemPaypalList;
	}

	public void setItemPaypalList(List<ItemPaypal> itemPaypalList) {
		this.itemPaypalList = itemPaypalList;
	}

}
