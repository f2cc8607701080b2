/*
 * Base class for paypal NVP calls. The constructor reads one company's credentials, endpoint,
 * checkout URL and timeouts from the properties file. httpcall posts a method and its request
 * fields to that endpoint and parses the reply into a map. Subclasses build their fields with
 * encode and isSet, and callers use getPaypalUrl and getErrorMessage on the result. All settings
 * are instance fields, so each instance serves one company.
 */
package com.evvito.paypal.util;

import com.evvito.paypal.common.CommonConstant;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public abstract class PaypalUtils {
	private static Logger log = Logger.getLogger("PaypalUtils.class");
	
	/**
	 * These four come from PP_USER_, PP_PASSWORD_, PP_SIGNATURE_ and PP_NVP_ENDPOINT_ keys
	 * suffixed with the company, and the constructor throws if any of them is empty.
	 */
	private String gvAPIUserName;
    private String gvAPIPassword;
	private String gvAPISignature;
	/**
	 * Read from API_VERSION without a check, so a missing key is sent as the text null.
	 */
	private String gvVersion;
	private String gvAPIEndpoint;
	/**
	 * Read from SBN_CODE, shared by all companies and not checked; it is sent last, as
	 * BUTTONSOURCE.
	 */
	private String gvBNCode;
	
	//paypal checkout url
	private String paypalUrl;
	private String allowStatusPending;
	private String logoImg;
	
	//solution type
	private String solutionType;
	
	//remote ip
	private String remoteIp;
	private String remotePort;
	
	//connection time out
	private int connectionTimeout;
	
	//read time out
	private int readTimeout;
	
	/**
	 * function used to connect with paypal<br>
	 * posts the NVP request and returns the parsed response
	 * 
	 * @param methodName
	 * @param nvpStr
	 * @throws IOException
	 */
	public HashMap<String, String> httpcall( String methodName, String nvpStr ) throws IOException {
		String respText = "";
		HashMap<String, String> nvp = null;
   	 
		// Method, version and credentials are added as read, without encode; only the subclass's
		// fields in nvpStr are encoded.
		String encodedData = "METHOD=" + methodName + "&VERSION=" + gvVersion + "&PWD=" + gvAPIPassword + "&USER=" + gvAPIUserName + "&SIGNATURE=" + gvAPISignature + nvpStr + "&BUTTONSOURCE=" + gvBNCode;
		
		try {
			URL postURL = new URL(gvAPIEndpoint); 
			HttpURLConnection conn = (HttpURLConnection)postURL.openConnection();
			conn.setDoInput (true);
			conn.setDoOutput (true);
			conn.setRequestProperty ("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty ("User-Agent", "Mozilla/4.0");
			// The length is a character count, and it equals the bytes sent because writeBytes
			// writes one byte per char.
			conn.setRequestProperty ("Content-Length", String.valueOf(encodedData.length()));
			conn.setRequestMethod ("POST");
			// Both timeouts are in milliseconds, and under HttpURLConnection rules zero means wait
			// without limit.
			conn.setConnectTimeout(connectionTimeout);
			conn.setReadTimeout(readTimeout);
			
			
			// Send POST output.
			DataOutputStream output = new DataOutputStream (conn.getOutputStream());
			output.writeBytes(encodedData);
			output.flush();
			output.close (); 
			
			// -1 means the reply was not valid HTTP, in which case nvp stays null and null is
			// returned. For status 400 or above, getInputStream throws, and the catch below
			// rethrows it.
			int rc = conn.getResponseCode();
			if (rc != -1) {
			    BufferedReader is = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			    String _line = null;
			    while (((_line = is.readLine()) != null)) {
			    	// Lines are joined with no separator because the reply is a single
			    	// ampersand-separated string.
			    	respText += _line;
			    }
			    is.close();
			    
			    // Parse the NVP and get the values 
				nvp = deformatNVP(respText);
				System.out.println("############# TEST : respText["+respText+"]");
			}
			
		} catch(IOException pIOe) {
			pIOe.printStackTrace();
			// Thrown again so the service layer logs the failure and stops.
			throw pIOe;
		}

		return nvp;
	}
	
	public PaypalUtils(String pCompany) throws Exception {
		Properties prop = new Properties();
    	FileInputStream input = null;
    	
    	try {
    	
    		// The file is read on every construction, so a changed file takes effect on the next
    		// call.
    		input = new FileInputStream(CommonConstant.PAYPAL_PROPERTIES_FILE_FULL_PATH);
    		prop.load(input);
    		
    		System.out.println("company["+pCompany+"]");
    		
    		// Null or empty company falls back to SANDBOX, so keys such as PP_USER_SANDBOX are
    		// read.
    		if (pCompany == null || pCompany.length() == 0) {
    			pCompany = CommonConstant.COMPANY_SANDBOX_DEFAULT;
    		}
    		
    		// API Credentials, read per company from paypal.properties
    		
    		gvBNCode = prop.getProperty("SBN_CODE");
    		gvAPIUserName = prop.getProperty("PP_USER_"+pCompany);
    		gvAPIPassword = prop.getProperty("PP_PASSWORD_"+pCompany);
    		gvAPISignature = prop.getProperty("PP_SIGNATURE_"+pCompany);
    		gvAPIEndpoint = prop.getProperty("PP_NVP_ENDPOINT_"+pCompany);
    		
    		paypalUrl = prop.getProperty("PP_CHECKOUT_URL_"+pCompany);
    		allowStatusPending = prop.getProperty("PP_ALLOW_STATUS_PENDING_"+pCompany);
    		
    		remoteIp = prop.getProperty("REMOTE_IP");
    		remotePort = prop.getProperty("REMOTE_PORT");
    		
    		// Non-digits are stripped before parsing, so 30000ms becomes 30000 and -5 becomes 5. A
    		// missing key makes replaceAll throw a NullPointerException, and a value with no
    		// digits makes parseInt throw.
    		connectionTimeout = Integer.parseInt(prop.getProperty("CONNECTION_TIMEOUT").replaceAll("\\D+", ""));
    		readTimeout = Integer.parseInt(prop.getProperty("READ_TIMEOUT").replaceAll("\\D+", ""));
    		
    		// Checked in this order, so only the first empty setting is reported.
    		if (isEmpty(gvAPIUserName)) {
    			throw new Exception("PP_USER_"+pCompany+" cannot be empty");
    		} else if (isEmpty(gvAPIPassword)) {
    			throw new Exception("PP_PASSWORD_"+pCompany+" cannot be empty");
    		} else if (isEmpty(gvAPISignature)) {
    			throw new Exception("PP_SIGNATURE_"+pCompany+" cannot be empty");
    		} else if (isEmpty(gvAPIEndpoint)) {
    			throw new Exception("PP_NVP_ENDPOINT_"+pCompany+" cannot be empty");
    		} else if (isEmpty(paypalUrl)) {
    			throw new Exception("PP_CHECKOUT_URL_"+pCompany+" cannot be empty");
    		} else if (isEmpty(remoteIp)) {
    			throw new Exception("REMOTE_IP cannot be empty");
    		} else if (isEmpty(remotePort)) {
    			throw new Exception("REMOTE_PORT cannot be empty");
    		} 

    		// API Version
    		gvVersion = prop.getProperty("API_VERSION");
        	logoImg = prop.getProperty("LOGO_IMG");
        	
        	//solution type
        	solutionType = isEmpty(prop.getProperty("SOLUTIONTYPE")) ? "Sole" : prop.getProperty("SOLUTIONTYPE");
        	
    	} catch (IOException e) {
    		throw e;
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		// Runs whether or not loading succeeded; a failed close is logged, not thrown.
    		if (input != null) {
    			try {
    				input.close();
    			} catch (IOException e) {
    				log.error(e);
				}
    		}
    	}
    }
	
	/**
	 * Reports only the first error, index 0. All four keys must be present, because calling
	 * toString on a missing one throws a NullPointerException.
	 */
	public String getErrorMessage(Map<String,String> nvp) {
    	return 
    	"Error Code["+nvp.get("L_ERRORCODE0").toString()+"]" +
    	". Error Severity Code["+nvp.get("L_SEVERITYCODE0").toString()+"]" +
		". Short Error Message["+nvp.get("L_SHORTMESSAGE0").toString()+"]" +
		". Detailed Error Message["+nvp.get("L_LONGMESSAGE0").toString()+"]";
    }
	
	/** This deformates the NVP string to the Nvp hashmap object.
	 * Keys are upper-cased; a null payload gives ACK=ERROR and TOKEN=NPE.
	 * 
	 * @param pPayload  
	 * @return
	 * 
	 */
	private HashMap<String, String> deformatNVP( String pPayload ) throws UnsupportedEncodingException{
		HashMap<String, String> nvp = new HashMap<String, String>();
		
		if (pPayload != null) {
			StringTokenizer stTok = new StringTokenizer(pPayload, "&");
			while (stTok.hasMoreTokens()) {
				StringTokenizer stInternalTokenizer = new StringTokenizer(stTok.nextToken(), "=");
				// A pair is kept only if it splits into exactly two tokens, so FOO= (empty value)
				// and A=b=c are dropped.
				if (stInternalTokenizer.countTokens() == 2) {
					try {
						String key = URLDecoder.decode(stInternalTokenizer.nextToken(), "UTF-8");
						String value = URLDecoder.decode(stInternalTokenizer.nextToken(), "UTF-8");
						// Keys are upper-cased so lookups such as ACK and TOKEN match any case;
						// for a repeated key the last value is kept.
						nvp.put(key.toUpperCase(), value);
					} catch (UnsupportedEncodingException e) {
						throw e;
					}
					
				}
			}
		} else {
			nvp.put("ACK", "ERROR");
			nvp.put("TOKEN", "NPE");
		}
    
		return nvp;
	}
	
	protected boolean isSet(Object pValue) {
		// The value's toString is tested, so an empty string counts as unset but whitespace counts
		// as set.
		return ((pValue != null) && (pValue.toString().length() != 0)) ? true : false;
    }
	
	protected String encode(Object pObj) {
    	// Casts to String, which is why callers wrap values in String.valueOf first; if encoding
    	// fails, the unencoded text is returned.
    	String str = (String)pObj;
    	try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
    	return str;
    }
    
    protected String decode(Object pObj) {
    	String str = (String)pObj;
    	try {
			str = URLDecoder.decode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			log.error(e);
		}
    	return str;
    }
    
    private boolean isEmpty(String pStr) {
    	return (((pStr == null) || (pStr.length() == 0)) ? true : false);
    }

	/**
	 * These accessors act on this instance only, and a setter skips the constructor's empty
	 * checks, so httpcall uses whatever value was last set.
	 */
	public String getGvAPIUserName() {
		return gvAPIUserName;
	}

	public void setGvAPIUserName(String gvAPIUserName) {
		this.gvAPIUserName = gvAPIUserName;
	}

	public String getGvAPIPassword() {
		return gvAPIPassword;
	}

	public void setGvAPIPassword(String gvAPIPassword) {
		this.gvAPIPassword = gvAPIPassword;
	}

	public String getGvAPISignature() {
		return gvAPISignature;
	}

	public void setGvAPISignature(String gvAPISignature) {
		this.gvAPISignature = gvAPISignature;
	}

	public String getGvAPIEndpoint() {
		return gvAPIEndpoint;
	}

	public void setGvAPIEndpoint(String gvAPIEndpoint) {
		this.gvAPIEndpoint = gvAPIEndpoint;
	}

	public String getGvBNCode() {
		return gvBNCode;
	}

	public void setGvBNCode(String gvBNCode) {
		this.gvBNCode = gvBNCode;
	}

	public String getGvVersion() {
		return gvVersion;
	}

	public void setGvVersion(String gvVersion) {
		this.gvVersion = gvVersion;
	}
	
	public String getPaypalUrl() {
		return paypalUrl;
	}

	public void setPaypalUrl(String paypalUrl) {
		this.paypalUrl = paypalUrl;
	}

	public String getAllowStatusPending() {
		return allowStatusPending;
	}

	public void setAllowStatusPending(String allowStatusPending) {
		this.allowStatusPending = allowStatusPending;
	}

	public String getLogoImg() {
		return logoImg;
	}

	public void setLogoImg(String logoImg) {
		this.logoImg = logoImg;
	}

	public String getSolutionType() {
		return solutionType;
	}

	public void setSolutionType(String solutionType) {
		this.solutionType = solutionType;
	}
	
	public String getRemoteIp() {
		return remoteIp;
	}

	public void setRemoteIp(String remoteIp) {
		this.remoteIp = remoteIp;
	}
	
	public String getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(String remotePort) {
		this.remotePort = remotePort;
	}
	
	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public int getReadTimeout() {
		return readTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

}
