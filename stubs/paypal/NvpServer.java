/*
 * Stand-in for PayPal's NVP API and the buyer's approval page, for tests and trial runs on this
 * machine; JDK only. Start it with: java stubs/paypal/NvpServer.java PORT
 * POST /nvp answers SetExpressCheckout, GetExpressCheckoutDetails and DoExpressCheckoutPayment;
 * GET /checkout?token= approves the checkout and sends the buyer back to its RETURNURL.
 * Each checkout is kept in memory under its token.
 */
package paypal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class NvpServer {

	/** One checkout, kept under its token. */
	private static class Checkout {
		String amount;
		String currencyCode;
		String invoiceNumber;
		String paymentAction;
		String returnUrl;
		String payerId;
		boolean paid;
	}

	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();
	/**
	 * Checkouts stay here until the process ends and never expire, while PayPal's tokens do
	 * expire.
	 */
	private static final Map<String, Checkout> CHECKOUTS = new HashMap<String, Checkout>();

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]));
		System.out.println("NVP stand-in on port " + server.getAddress().getPort());
	}

	/** Starts the stand-in on the port (0 takes a free one) and returns it running. */
	public static HttpServer start(int pPort) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(pPort), 0);
		server.createContext("/nvp", new HttpHandler() {
			public void handle(HttpExchange pExchange) throws IOException {
				Map<String, String> answer = answer(parse(read(pExchange.getRequestBody())));
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> e : answer.entrySet()) {
					sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
				}
				send(pExchange, 200, sb.toString());
			}
		});
		server.createContext("/checkout", new HttpHandler() {
			// Any request with a known token is approved at once and redirected back, with no
			// buyer sign-in or confirmation as on PayPal's page.
			public void handle(HttpExchange pExchange) throws IOException {
				String query = pExchange.getRequestURI().getRawQuery();
				String token = parse(query == null ? "" : query).get("token");
				String location;
				synchronized (CHECKOUTS) {
					Checkout checkout = token == null ? null : CHECKOUTS.get(token);
					if (checkout == null) {
						send(pExchange, 404, "Unknown token");
						return;
					}
					if (checkout.payerId == null) {
						checkout.payerId = random(13);
					}
					location = checkout.returnUrl + (checkout.returnUrl.indexOf('?') < 0 ? "?" : "&")
							+ "token=" + encode(token) + "&PayerID=" + encode(checkout.payerId);
				}
				pExchange.getResponseHeaders().set("Location", location);
				send(pExchange, 302, "");
			}
		});
		server.start();
		return server;
	}

	/** Computes the answer to one NVP call from what it was sent. */
	static Map<String, String> answer(Map<String, String> pRequest) {
		// USER, PWD, SIGNATURE and VERSION are ignored here; PayPal rejects calls whose
		// credentials are not valid.
		String method = String.valueOf(pRequest.get("METHOD"));
		String token = pRequest.get("TOKEN");
		synchronized (CHECKOUTS) {
			if (method.equals("SetExpressCheckout")) {
				if (isEmpty(pRequest.get("RETURNURL"))) {
					return failure("10471", "Transaction refused because of an invalid argument.", "ReturnURL is missing.");
				} else if (isEmpty(pRequest.get("CANCELURL"))) {
					return failure("10472", "Transaction refused because of an invalid argument.", "CancelURL is missing.");
				} else if (amount(pRequest.get("PAYMENTREQUEST_0_AMT")) <= 0) {
					return failure("10525", "Invalid Data", "The amount to be charged must be above zero.");
				}
				Checkout checkout = new Checkout();
				checkout.amount = pRequest.get("PAYMENTREQUEST_0_AMT");
				checkout.currencyCode = pRequest.get("PAYMENTREQUEST_0_CURRENCYCODE");
				checkout.invoiceNumber = pRequest.get("PAYMENTREQUEST_0_INVNUM");
				checkout.paymentAction = pRequest.get("PAYMENTREQUEST_0_PAYMENTACTION");
				checkout.returnUrl = pRequest.get("RETURNURL");
				token = "EC-" + random(17);
				CHECKOUTS.put(token, checkout);
				Map<String, String> result = success();
				result.put("TOKEN", token);
				return result;
			}
			Checkout checkout = token == null ? null : CHECKOUTS.get(token);
			boolean known = method.equals("GetExpressCheckoutDetails") || method.equals("DoExpressCheckoutPayment");
			if (!known) {
				return failure("81002", "Unspecified Method", "Method " + method + " is not supported.");
			} else if (checkout == null) {
				return failure("10410", "Invalid token", "Invalid token.");
			} else if (method.equals("GetExpressCheckoutDetails")) {
				Map<String, String> result = success();
				result.put("TOKEN", token);
				if (checkout.payerId != null) {
					result.put("PAYERID", checkout.payerId);
				}
				// GetExpressCheckoutDetails gives only these fields here; PayPal also returns a
				// checkout status and the payer's details.
				result.put("PAYMENTREQUEST_0_AMT", format(amount(checkout.amount)));
				result.put("PAYMENTREQUEST_0_CURRENCYCODE", checkout.currencyCode);
				result.put("PAYMENTREQUEST_0_INVNUM", checkout.invoiceNumber);
				return result;
			}
			String payerId = pRequest.get("PAYERID");
			if (isEmpty(payerId)) {
				return failure("10419", "Express Checkout PayerID is missing.", "PayerID is missing.");
			} else if (!payerId.equals(checkout.payerId)) {
				return failure("10406", "Transaction refused because of an invalid argument.", "The PayerID is not the one that approved this checkout.");
			} else if (checkout.paid) {
				return failure("10415", "Transaction refused because of an invalid argument.", "A payment for this token was already completed.");
			}
			checkout.paid = true;
			String action = isEmpty(pRequest.get("PAYMENTREQUEST_0_PAYMENTACTION"))
					? checkout.paymentAction : pRequest.get("PAYMENTREQUEST_0_PAYMENTACTION");
			SimpleDateFormat orderTime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			orderTime.setTimeZone(TimeZone.getTimeZone("UTC"));
			Map<String, String> result = success();
			result.put("TOKEN", token);
			result.put("PAYMENTINFO_0_TRANSACTIONID", random(17));
			result.put("PAYMENTINFO_0_AMT", format(amount(pRequest.get("PAYMENTREQUEST_0_AMT"))));
			result.put("PAYMENTINFO_0_CURRENCYCODE", pRequest.get("PAYMENTREQUEST_0_CURRENCYCODE"));
			result.put("PAYMENTINFO_0_ORDERTIME", orderTime.format(new Date()));
			// Only the payment action decides the status here; on PayPal a sale can also come back
			// Pending, for example while a payment is under review.
			result.put("PAYMENTINFO_0_PAYMENTSTATUS", "sale".equalsIgnoreCase(action) ? "Completed" : "Pending");
			return result;
		}
	}

	private static Map<String, String> success() {
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("ACK", "Success");
		return result;
	}

	private static Map<String, String> failure(String pCode, String pShortMessage, String pLongMessage) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		result.put("ACK", "Failure");
		result.put("L_ERRORCODE0", pCode);
		result.put("L_SHORTMESSAGE0", pShortMessage);
		result.put("L_LONGMESSAGE0", pLongMessage);
		result.put("L_SEVERITYCODE0", "Error");
		return result;
	}

	/** Reads a URL-encoded body or query into its names and values. */
	private static Map<String, String> parse(String pText) throws IOException {
		Map<String, String> result = new HashMap<String, String>();
		for (String pair : pText.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) {
				result.put(URLDecoder.decode(pair.substring(0, i), "UTF-8"), URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static String read(InputStream pInput) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = pInput.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange pExchange, int pStatus, String pBody) throws IOException {
		byte[] bytes = pBody.getBytes("UTF-8");
		pExchange.sendResponseHeaders(pStatus, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = pExchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	/** The amount as a number; a missing or malformed amount counts as zero. */
	private static double amount(String pAmount) {
		try {
			return Double.parseDouble(pAmount);
		} catch (RuntimeException e) {
			return 0;
		}
	}

	private static String format(double pAmount) {
		return String.format(Locale.US, "%.2f", pAmount);
	}

	private static String encode(String pValue) {
		try {
			return URLEncoder.encode(String.valueOf(pValue), "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static boolean isEmpty(String pValue) {
		return pValue == null || pValue.length() == 0;
	}

	private static String random(int pLength) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pLength; i++) {
			sb.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		return sb.toString();
	}
}
