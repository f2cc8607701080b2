/*
 * Starts Jetty on port 8080 in front of an in-memory Derby database built from
 * conf/paypal_interface.sql, and sends every request to one PaypalExample that holds the
 * Connection opened in main. On /pay, query parameters become a PaymentPaypal whose amount is
 * summed from its items and is passed to getUrl. The buyer is redirected only when the first
 * result element equals PAYPAL_ACK_SUCCESS. The company travels inside the return URL so that
 * /return can hand it back to updateTransaction, whose result is printed as plain text lines.
 */
package com.evvito.paypal.example;

import com.evvito.paypal.common.CommonConstant;
import com.evvito.paypal.model.ItemPaypal;
import com.evvito.paypal.model.PaymentPaypal;
import com.evvito.paypal.model.ResponsePaypal;
import com.evvito.paypal.service.PaypalServiceImpl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * A web shop in one servlet: /pay starts a checkout with getUrl, /return finishes it with
 * updateTransaction when paypal sends the buyer back.
 */
public class PaypalExample extends HttpServlet {

	/**
	 * Must match the port given to Server in main, since the return and cancel URLs sent to paypal
	 * are built from it.
	 */
	private static final String SHOP_URL = "http://localhost:8080";

	private final Connection connection;

	public PaypalExample(Connection pConnection) {
		connection = pConnection;
	}

	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		Connection connection = DriverManager.getConnection("jdbc:derby:memory:paypal;create=true");
		String schema = new String(Files.readAllBytes(new File("conf/paypal_interface.sql").toPath()), StandardCharsets.UTF_8);
		// Removes each SQL line comment, from "--" to the end of its line, then runs what remains
		// in one execute call; for example "CREATE TABLE T (A INT) -- key" becomes "CREATE TABLE T
		// (A INT) ".
		connection.createStatement().execute(schema.replaceAll("--[^\n]*", ""));

		Server server = new Server(8080);
		// Sessions are on, since ResponseUtils keeps the token and payer id in the session.
		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.addServlet(new ServletHolder(new PaypalExample(connection)), "/*");
		server.setHandler(context);
		server.start();
		server.join();
	}

	@Override
	protected void doGet(HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException {
		pResponse.setContentType("text/plain");
		PrintWriter out = pResponse.getWriter();
		String company = pRequest.getParameter("company");
		try {
			if ("/pay".equals(pRequest.getPathInfo())) {
				PaymentPaypal payment = new PaymentPaypal();
				payment.setOrderID(pRequest.getParameter("orderId"));
				payment.setTransactionType(CommonConstant.PAYPAL_PAYMENT_TYPE_SALES);
				payment.setCurrencyCode(pRequest.getParameter("currency"));
				payment.setCompany(company);
				// A missing company is sent as an empty value, so /return then reads "" rather
				// than null; "A&B" is encoded as "A%26B" so it stays one parameter.
				payment.setReturnUrl(SHOP_URL + "/return?company=" + URLEncoder.encode(company == null ? "" : company, "UTF-8"));
				payment.setCancelUrl(SHOP_URL + "/cancel");
				String[] items = pRequest.getParameterValues("item");
				// With no item parameters, items is null and the guard skips the loop, so the
				// payment keeps an empty list and an amount of 0.
				for (int i = 0; items != null && i < items.length; i++) {
					// NAME,PRICE,QTY
					String[] fields = items[i].split(",");
					ItemPaypal item = new ItemPaypal();
					// Each item needs at least three comma-separated fields; fewer throw
					// ArrayIndexOutOfBoundsException, and a malformed number throws
					// NumberFormatException, both printed by the catch below.
					item.setItemName(fields[0]);
					item.setItemCode(String.valueOf(i + 1));
					item.setDescription(fields[0]);
					item.setItemPrice(Double.parseDouble(fields[1]));
					item.setQuantity(Integer.parseInt(fields[2]));
					payment.getItemPaypalList().add(item);
					// The amount grows by price times quantity for each item: "Pen,1.5,2" and
					// "Ink,3,1" give 1.5 × 2 + 3 × 1 = 6.0.
					payment.setAmount(payment.getAmount() + item.getItemPrice() * item.getQuantity());
				}
				String[] result = new PaypalServiceImpl().getUrl(connection, payment);
				if (CommonConstant.PAYPAL_ACK_SUCCESS.equals(result[0])) {
					pResponse.sendRedirect(result[1]);
				} else {
					out.println(result[0] + " " + result[1]);
				}
			} else if ("/return".equals(pRequest.getPathInfo())) {
				ResponsePaypal res = new PaypalServiceImpl().updateTransaction(connection, pRequest, company);
				out.println("responseCode=" + res.getResponseCode());
				out.println("responseMessage=" + res.getResponseMessage());
				out.println("orderID=" + res.getOrderID());
				out.println("amount=" + res.getAmount());
				out.println("currencyCode=" + res.getCurrencyCode());
				out.println("status=" + res.getStatus());
				out.println("valid=" + res.isValid());
				out.println("payDate=" + res.getPayDate());
				out.println("transactionType=" + res.getTransactionType());
			} else {
				out.println("Checkout cancelled; no payment was taken.");
			}
		} catch (Exception e) {
			// Any exception from the parameters or the service becomes one ERROR line in the text
			// response instead of an error status.
			out.println("ERROR " + e.getMessage());
		}
	}
}
