/*
 * Starts NvpServer on a free port, writes a settings file aimed at it and builds PAYPAL_INTERFACE
 * in an in-memory Derby database, once for the whole class. A test builds an order with a fresh
 * ID, then calls getUrl. It then lets approve play the buyer's visit to the checkout URL and turn
 * the redirect into a return request, calls updateTransaction and reads IS_VALID straight from the
 * table. Server, database and settings file are shared, and one test appends to that file, so what
 * one test leaves stays visible to the rest.
 */
package com.evvito.paypal.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evvito.paypal.common.CommonConstant;
import com.evvito.paypal.model.ItemPaypal;
import com.evvito.paypal.model.PaymentPaypal;
import com.evvito.paypal.model.ResponsePaypal;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import com.sun.net.httpserver.HttpServer;

import paypal.NvpServer;

/**
 * Both jobs through PaypalServiceImpl, against the NVP stand-in and an embedded Derby database.
 */
public class PaypalServiceImplTest {

	private static HttpServer server;
	private static Connection connection;
	/**
	 * Shared by all tests; with the pre-increment the first order is T1 and the next T2, so no two
	 * orders collide in the shared table.
	 */
	private static int orderNo = 0;

	@BeforeClass
	public static void setUp() throws Exception {
		server = NvpServer.start(0);
		String port = String.valueOf(server.getAddress().getPort());
		// Points the copied settings at the free port the server took instead of localhost:9090
		// and cuts the read timeout to 2000 ms, keeping silentEndpointTimesOut within its 20000 ms
		// limit.
		String settings = new String(Files.readAllBytes(new File("conf/paypal.properties").toPath()), StandardCharsets.UTF_8)
				.replace("localhost:9090", "localhost:" + port).replace("READ_TIMEOUT=30000", "READ_TIMEOUT=2000");
		// The company PENDING takes the SANDBOX settings and allows the Pending status.
		settings += "\n" + settings.substring(settings.indexOf("PP_USER_SANDBOX")).replace("_SANDBOX=", "_PENDING=")
				.replace("PP_ALLOW_STATUS_PENDING_PENDING=N", "PP_ALLOW_STATUS_PENDING_PENDING=Y");
		File file = new File(CommonConstant.PAYPAL_PROPERTIES_FILE_FULL_PATH);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), settings.getBytes(StandardCharsets.UTF_8));

		// Every connection to memory:paypal in this JVM sees the same database, which
		// databaseErrorsAreThrown uses to open a second, read-only one.
		connection = DriverManager.getConnection("jdbc:derby:memory:paypal;create=true");
		String schema = new String(Files.readAllBytes(new File("conf/paypal_interface.sql").toPath()), StandardCharsets.UTF_8);
		connection.createStatement().execute(schema.replaceAll("--[^\n]*", ""));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		connection.close();
		server.stop(0);
	}

	private static PaymentPaypal order(String pCompany, double... pPrices) {
		PaymentPaypal payment = new PaymentPaypal();
		payment.setOrderID("T" + (++orderNo));
		payment.setTransactionType(CommonConstant.PAYPAL_PAYMENT_TYPE_SALES);
		payment.setCurrencyCode("USD");
		payment.setCompany(pCompany);
		payment.setReturnUrl("http://localhost/return");
		payment.setCancelUrl("http://localhost/cancel");
		for (double price : pPrices) {
			ItemPaypal item = new ItemPaypal();
			// Each price is one line with quantity 1, so the amount is the sum of the prices:
			// order(null, 12.5, 20) gives 32.5, and order("") gives 0.0.
			item.setItemName("Item " + price);
			item.setItemCode("I" + price);
			item.setItemPrice(price);
			item.setQuantity(1);
			payment.getItemPaypalList().add(item);
			payment.setAmount(payment.getAmount() + price);
		}
		return payment;
	}

	/** Follows the buyer through the stand-in's page and returns the request of the return. */
	private static MockHttpServletRequest approve(String pCheckoutUrl) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(pCheckoutUrl).openConnection();
		conn.setInstanceFollowRedirects(false);
		assertEquals(302, conn.getResponseCode());
		MockHttpServletRequest request = new MockHttpServletRequest("GET", "/return");
		String location = conn.getHeaderField("Location");
		// The Location is the return URL plus "?token=...&PayerID=...", so the loop turns those
		// two pairs into decoded request parameters.
		for (String pair : location.substring(location.indexOf('?') + 1).split("&")) {
			String[] nv = pair.split("=");
			request.addParameter(nv[0], URLDecoder.decode(nv[1], "UTF-8"));
		}
		return request;
	}

	private static String isValid(String pOrderID) throws Exception {
		PreparedStatement ps = connection.prepareStatement("SELECT IS_VALID FROM PAYPAL_INTERFACE WHERE ORDER_ID=?");
		ps.setString(1, pOrderID);
		ResultSet rs = ps.executeQuery();
		String result = rs.next() ? rs.getString(1) : null;
		ps.close();
		return result;
	}

	@Test
	public void getUrlRecordsTheOrderAndGivesTheCheckoutUrl() throws Exception {
		PaymentPaypal payment = order(null, 12.5, 20);
		String[] result = new PaypalServiceImpl().getUrl(connection, payment);
		assertEquals(CommonConstant.PAYPAL_ACK_SUCCESS, result[0]);
		String prefix = "http://localhost:" + server.getAddress().getPort() + "/checkout?token=EC-";
		assertTrue(result[1], result[1].startsWith(prefix) && result[1].length() > prefix.length());
		assertEquals("N", isValid(payment.getOrderID()));
	}

	@Test
	public void updateTransactionCompletesThePayment() throws Exception {
		PaymentPaypal payment = order(null, 12.5, 20);
		MockHttpServletRequest request = approve(new PaypalServiceImpl().getUrl(connection, payment)[1]);
		ResponsePaypal res = new PaypalServiceImpl().updateTransaction(connection, request, null);
		assertEquals("SUCCESS", res.getResponseCode());
		assertEquals("Completed", res.getStatus());
		assertTrue(res.isValid());
		assertEquals(payment.getOrderID(), res.getOrderID());
		assertEquals(32.5, res.getAmount(), 0.001);
		assertEquals("USD", res.getCurrencyCode());
		assertEquals("Y", isValid(payment.getOrderID()));
	}

	@Test
	public void paypalFailureGivesTheErrorCodeAndMessage() throws Exception {
		// An order with no items has amount 0.0, which NvpServer refuses with code 10525, so the
		// failure comes from paypal's answer.
		String[] result = new PaypalServiceImpl().getUrl(connection, order(""));
		assertEquals("FAILURE", result[0]);
		assertTrue(result[1], result[1].startsWith("Error Code[10525]. Error Severity Code[Error]. Short Error Message["));
	}

	@Test
	public void companyWithoutSettingsThrowsBeforeAnyRow() throws Exception {
		// NOSUCH has no PP_ keys in the settings; the test expects an exception naming the missing
		// key and no row for the order, so the settings must be read before anything is stored.
		PaymentPaypal payment = order("NOSUCH", 10);
		try {
			new PaypalServiceImpl().getUrl(connection, payment);
			fail();
		} catch (Exception e) {
			assertEquals("PP_USER_NOSUCH cannot be empty", e.getMessage());
		}
		assertNull(isValid(payment.getOrderID()));
	}

	@Test
	public void returnWithoutTokenGivesAnEmptyResult() throws Exception {
		ResponsePaypal res = new PaypalServiceImpl().updateTransaction(connection, new MockHttpServletRequest(), null);
		assertNull(res.getResponseCode());
		assertNull(res.getOrderID());
		assertFalse(res.isValid());
	}

	@Test
	public void pendingIsValidOnlyWhereTheCompanyAllowsIt() throws Exception {
		// Only PENDING was given PP_ALLOW_STATUS_PENDING_PENDING=Y in setUp, so only the second
		// pass, i == 1, expects a valid payment and a Y row.
		String[] companies = { null, "PENDING" };
		for (int i = 0; i < companies.length; i++) {
			PaymentPaypal payment = order(companies[i], 10);
			MockHttpServletRequest request = approve(new PaypalServiceImpl().getUrl(connection, payment)[1]);
			// The test expects this session value to make the payment come back Pending; NvpServer
			// answers Pending for any payment action other than sale.
			request.getSession().setAttribute("PaymentType", "Authorization");
			ResponsePaypal res = new PaypalServiceImpl().updateTransaction(connection, request, companies[i]);
			assertEquals("Pending", res.getStatus());
			assertEquals(i == 1, res.isValid());
			assertEquals(i == 1 ? "Y" : "N", isValid(payment.getOrderID()));
		}
	}

	@Test
	public void secondReturnLeavesThePaidOrderAsItWas() throws Exception {
		PaymentPaypal payment = order(null, 10);
		// The same checkout URL is approved twice; NvpServer keeps the payer id from the first
		// visit, so the second payment call passes the payer check and fails with 10415 as already
		// paid.
		String url = new PaypalServiceImpl().getUrl(connection, payment)[1];
		new PaypalServiceImpl().updateTransaction(connection, approve(url), null);
		ResponsePaypal res = new PaypalServiceImpl().updateTransaction(connection, approve(url), null);
		// Despite the error code, the response stays valid and the row keeps the Completed status
		// and SUCCESS code from the first return.
		assertEquals("10415", res.getResponseCode());
		assertTrue(res.isValid());
		PreparedStatement ps = connection.prepareStatement("SELECT STATUS, RESPONSE_CODE FROM PAYPAL_INTERFACE WHERE ORDER_ID=?");
		ps.setString(1, payment.getOrderID());
		ResultSet rs = ps.executeQuery();
		assertTrue(rs.next());
		assertEquals("Completed", rs.getString(1));
		assertEquals("SUCCESS", rs.getString(2));
		ps.close();
	}

	@Test(timeout = 20000)
	public void silentEndpointTimesOut() throws Exception {
		// Takes the connection into its backlog and never answers.
		ServerSocket silent = new ServerSocket(0);
		// Settings for company SILENT point the endpoint at that socket, so the call can only end
		// through the 2000 ms READ_TIMEOUT set in setUp.
		String settings = "\nPP_USER_SILENT=u\nPP_PASSWORD_SILENT=p\nPP_SIGNATURE_SILENT=s\nPP_CHECKOUT_URL_SILENT=http://localhost/"
				+ "\nPP_NVP_ENDPOINT_SILENT=http://localhost:" + silent.getLocalPort() + "/nvp\n";
		Files.write(new File(CommonConstant.PAYPAL_PROPERTIES_FILE_FULL_PATH).toPath(), settings.getBytes(StandardCharsets.UTF_8),
				StandardOpenOption.APPEND);
		try {
			new PaypalServiceImpl().getUrl(connection, order("SILENT", 10));
			fail();
		} catch (SocketTimeoutException e) {
		} finally {
			silent.close();
		}
	}

	@Test
	public void databaseErrorsAreThrown() throws Exception {
		// A second connection to the same in-memory database, made read-only so that every write
		// through it is expected to throw SQLException.
		Connection readOnly = DriverManager.getConnection("jdbc:derby:memory:paypal");
		readOnly.setReadOnly(true);
		PaymentPaypal payment = order(null, 10);
		try {
			new PaypalServiceImpl().getUrl(readOnly, payment);
			fail("getUrl went on without a stored record");
		} catch (SQLException e) {
		}
		// The same payment is then stored through the writable connection, so the return below has
		// a stored order and an approved checkout.
		String url = new PaypalServiceImpl().getUrl(connection, payment)[1];
		try {
			new PaypalServiceImpl().updateTransaction(readOnly, approve(url), null);
			fail("updateTransaction hid the lost result");
		} catch (SQLException e) {
		} finally {
			readOnly.close();
		}
	}
}
