/*
 * Plain holder for one order line, with a getter and setter for each field and no checks on the
 * values; the price is per unit, and callers such as PaypalExample add price times quantity to the
 * order amount themselves.
 */
package com.evvito.paypal.model;

/**
 * One line of an order; sent to paypal as the L_PAYMENTREQUEST_0_ fields.
 */
public class ItemPaypal {

	private String itemName;
	private String itemCode;
	private String description;
	private double itemPrice;
	private int quantity;

	public String getItemName() {
		return itemName;
	}

	public void setItemName(String itemName) {
		this.itemName = itemName;
	}

	public String getItemCode() {
		return itemCode;
	}

	public void setItemCode(String itemCode) {
		this.itemCode = itemCode;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(double itemPrice) {
		this.itemPrice = itemPrice;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

}
