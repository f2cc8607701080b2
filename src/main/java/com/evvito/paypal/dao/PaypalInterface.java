package com.evvito.paypal.dao;

import com.evvito.paypal.common.CommonConstant;
import com.evvito.paypal.model.PaymentPaypal;
import com.evvito.paypal.model.ResponsePaypal;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.apache.log4j.Logger;

/**
 * Reads and writes PAYPAL_INTERFACE on the caller's connection; it never commits or closes the
 * connection. A failed insert or update is logged and thrown again; a failed select is only logged.
 */
public class PaypalInterface {

	private static Logger log = Logger.getLogger("PaypalInterface.class");

	/**
	 * this method will insert transaction information into PAYPAL_INTERFACE for
	 * our record<br>
	 * the record is looked up again by ORDER_ID when the paypal result is
	 * processed.<br>
	 * IS_VALID = <code>N</code>
	 * 
	 * @param pConnection
	 * @param pPayment
	 */
	public void insertTransaction(Connection pConnection,
			PaymentPaypal pPayment) throws SQLException {
		// Parameter index; each set call must follow the order of the placeholders in the SQL.
		int i = 1;
		PreparedStatement ps = null;
		StringBuilder sb = new StringBuilder();
		sb.append(
				"INSERT INTO PAYPAL_INTERFACE (ORDER_ID, TRX_TYPE, SHOPPER_REF_NO, CHARGE_AMT, CURRENCY_CODE, IS_VALID, CREATE_DATETIME ) ")
				.append("VALUES(?,?,?,?,?,?,CURRENT TIMESTAMP)");
		try {
			ps = pConnection.prepareStatement(sb.toString());
			ps.setString(i++, pPayment.getOrderID());
			ps.setString(i++, pPayment.getTransactionType());
			ps.setInt(i++, pPayment.getShopperRefID());
			ps.setDouble(i++, pPayment.getAmount());
			ps.setString(i++, pPayment.getCurrencyCode());
			ps.setString(i++,
					CommonConstant.ALLOW_STATUS_PENDING_NO);
			// A failed insert is thrown again, so getUrl stops before it calls paypal.
			log.info(ps.executeUpdate() + "  transaction record inserted.");
		} catch (SQLException e) {
			log.error("Insert status fail. " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Insert status fail" + e.getMessage(), e);
			throw e;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * this method will update the status, response and IS_VALID of the order<br>
	 * records that are already valid are not updated.
	 * 
	 * @param pConnection
	 * @param pResult
	 */
	public void updateTransaction(Connection pConnection,
			ResponsePaypal pResult) throws SQLException {
		// Six placeholders in total, filled in the order STATUS, RESPONSE_CODE, RESPONSE_MESSAGE,
		// PAY_DATE, IS_VALID, then the two WHERE values.
		int i = 1;
		PreparedStatement ps = null;
		StringBuilder sb = new StringBuilder();
		sb.append("UPDATE PAYPAL_INTERFACE ")
				.append("SET STATUS=?,RESPONSE_CODE=?,RESPONSE_MESSAGE=?,")
				.append("PAY_DATE=?,IS_VALID=?,")
				.append("MODIFY_DATETIME=CURRENT TIMESTAMP ")
				.append("WHERE ORDER_ID=? AND IS_VALID!=?");
		try {
			ps = pConnection.prepareStatement(sb.toString());
			ps.setString(i++, pResult.getStatus());
			ps.setString(i++, pResult.getResponseCode());
			ps.setString(i++, pResult.getResponseMessage());
			// A missing pay date is stored as a SQL NULL; without this branch, getTime on a null
			// date would throw.
			if (pResult.getPayDate() == null) {
				ps.setNull(i++, java.sql.Types.TIMESTAMP);
			} else {
				ps.setTimestamp(i++,
						new Timestamp(pResult.getPayDate().getTime()));
			}
			ps.setString(i++, pResult.isValid() ? "Y" : "N");
			ps.setString(i++, pResult.getOrderID());
			// With IS_VALID!='Y' in the WHERE clause, a record already marked Y is never
			// overwritten, so a repeated result for the same order leaves it unchanged and the
			// update count is 0.
			ps.setString(i++, "Y");
			log.info(ps.executeUpdate() + "  transaction record updated.");
		} catch (SQLException e) {
			log.error("Update status fail. " + e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			log.error("Update status fail" + e.getMessage(), e);
			throw e;
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
		}
	}

	/**
	 * this method will check whether the order_ID exists and its record is valid.
	 * <p>
	 * if <code>isValid</code> = <code>false</code> that means this order is not
	 * valid
	 * 
	 * @param pConnection
	 * @param bean
	 * @return the same bean with transaction type and validity set
	 */
	public ResponsePaypal isTrxValid(Connection pConnection,
			ResponsePaypal bean) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT TRX_TYPE, IS_VALID ")
				.append("FROM PAYPAL_INTERFACE ").append("WHERE ORDER_ID=? ");
		try {
			// Starts as false, so a missing row or a query error both leave the order invalid.
			bean.setValid(false);
			ps = pConnection.prepareStatement(sb.toString());
			ps.setString(1, bean.getOrderID());
			rs = ps.executeQuery();
			// Only the first row with this ORDER_ID is read; any duplicate ORDER_ID rows are
			// ignored.
			if (rs.next()) {
				bean.setTransactionType(rs.getString("TRX_TYPE"));
				// A NULL IS_VALID throws here, is caught below, and leaves the bean invalid.
				if ((rs.getObject("IS_VALID")).equals("Y")) {
					bean.setValid(true);
				}
			}
		} catch (SQLException e) {
			log.error(" select isvalid fail. " + e.getMessage(), e);
		} catch (Exception e) {
			log.error(" select isvalid fail" + e.getMessage(), e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
				}
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
		}
		return bean;
	}
}
