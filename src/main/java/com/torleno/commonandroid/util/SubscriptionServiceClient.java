/*
 * Sends account and subscription requests to a remote service and keeps the parsed reply for the
 * caller. Each public request method builds an XML body with escaped values and passes it, with a
 * command name, to processRequest. processRequest rebuilds a certificate-pinned OkHttp client and
 * posts the body synchronously to the stored base URL plus "/android/" plus the command. It then
 * pulls Code, Cause and Email out of the reply by plain string search. The results land in
 * instance fields that every call overwrites, so callers read the getters right after the request
 * they care about returns.
 */
package com.torleno.commonandroid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client for subscription services.
 */
public class SubscriptionServiceClient {
	/** success */
	public final static int CODE_SUCCESS = 0;
	/** connection or network error */ 
	public final static int CODE_SERVER_COMMUNICATION_ERROR = - 1;
	/** validation error (check paramaters) */
	public final static int CODE_VALIDATION_ERROR = 1;
	/** data access error (check paramaters) */
	public final static int CODE_DATA_ACCESS_ERROR = 2;
	/** account already exists error */
	public final static int CODE_ACCOUNT_ALREADY_EXISTS = 3;
	/** unknown application ID error */
	public final static int CODE_UNKNOWN_APPLICATION_ID = 4;
	/** wrong accounts credentials */
	public final static int CODE_WRONG_CREDENTIALS = 5;
	/** email transport error */
	public final static int CODE_MAIL_TRANSPORT_ERROR = 6;
	/** invalid receipt error */
	public final static int CODE_INVALID_RECEIPT = 7;
	/** receipt already used error */
	public final static int CODE_RECEIPT_ALREADY_USED = 8;
	/** maximum device allowed */
	public final static int CODE_MAX_DEVICES_COUNT_REACHED = 9;
	/** product code is wrong or does not exist */
	public final static int CODE_PROMO_CODE_WRONG = 10;
	/** maximum accounts for device reached error */
	public final static int CODE_ACCOUNT_LIMIT_FOR_DEVICE_REACHED = 11;
	/** can't connect to apple error */
	public final static int CODE_CAN_NOT_CONNECT_APPLE = 12;
	/** account is deactivated */
	public final static int CODE_ACCOUNT_DEACTIVATED = 13;
	/** invalid android product id */
	public final static int CODE_INVALID_ANDROID_PRODUCT_ID = 14;
	/** invalid activation time */
	public final static int CODE_INVALID_ACTIVATION_TIME = 15;
	/** email address already exist for a different user */
	public final static int CODE_EMAIL_ALREADY_EXISTS = 16;
	/** SPS service not available */
	public final static int CODE_SERVER_SERVICE_NOT_AVAILABLE = 18;
	/** email existing user */
	public final static int CODE_SERVER_SERVICE_EMAIL_EXISTING_USER = 19;

	/**
	 * Media type given to each request body built in httpPost.
	 */
	public static final MediaType XML
			= MediaType.parse("text/xml");
	/**
	 * Preference key the constructor uses to look up the base server URL; changing it after
	 * construction has no effect because serverUrl has already been read.
	 */
	public String URL = "Url";

	/**
	 * Text for known response codes; codes with no entry (1, 8 and 12 to 19) give null from get,
	 * and processRequest then falls back to the server's Cause text.
	 */
	Map<Integer, String> codeMessages = new HashMap<Integer, String>();
	final static String MESSAGE_INTERNAL_SERVER_ERROR = "Subscription service error";
	SharedPreferences prefs;
	SharedPreferences.Editor editor;
	/**
	 * Results of the latest request; email keeps its earlier value when a request ends in
	 * IOException, because that path never reaches the Email lookup.
	 */
	String response, responseMessage, email;
	int responseCode;
	String responseCodeMessage, serverUrl;
	Context context;
	DeviceUtil deviceUtil;

	/**
	 * Both are rebuilt by configureSSL before every request, and httpPost uses okHttpClient, so
	 * httpPost is only reached after configureSSL has run.
	 */
	CertificatePinner certPinner;
	OkHttpClient okHttpClient;

	public String getEmail() {
		return email;
	}

	/**
	 * Replaces the context that getDeviceId uses; serverUrl is not read again.
	 */
	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * The base URL is read from preferences once here, so later changes to that preference need a
	 * new client instance.
	 */
	public SubscriptionServiceClient(Context context) {
		// response code messages
		codeMessages.put(CODE_SUCCESS, "Request completed");
		codeMessages.put(CODE_SERVER_COMMUNICATION_ERROR, "Network error communicating with server");
		codeMessages.put(CODE_DATA_ACCESS_ERROR, MESSAGE_INTERNAL_SERVER_ERROR);
		codeMessages.put(CODE_ACCOUNT_ALREADY_EXISTS, "Account already exists");
		codeMessages.put(CODE_UNKNOWN_APPLICATION_ID, MESSAGE_INTERNAL_SERVER_ERROR);
		codeMessages.put(CODE_WRONG_CREDENTIALS, "Account not found or account credentials are incorrect");
		codeMessages.put(CODE_MAIL_TRANSPORT_ERROR, "Error attempting to send email");
		codeMessages.put(CODE_INVALID_RECEIPT, "Error validating purchase");
		codeMessages.put(CODE_MAX_DEVICES_COUNT_REACHED, "Maximum number of devices");
		codeMessages.put(CODE_PROMO_CODE_WRONG, "Invalid promotional code");
		codeMessages.put(CODE_ACCOUNT_LIMIT_FOR_DEVICE_REACHED, "Maximum number of accounts for device");

		deviceUtil = new DeviceUtil();
		serverUrl = PrefUtil.getStringValue(context, URL);
		this.context = context;



	}

	/**
	 * Value holder filled by fetchActiveSubscription; expiration is the epoch (time 0) when the
	 * server's expiration value is missing or not a number.
	 */
	public static class SubscriptionInfo {
		String name;
		Date expiration;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Date getExpiration() {
			return expiration;
		}

		public void setExpiration(Date expiration) {
			this.expiration = expiration;
		}
	}

	/**
	 * These getters report the last processRequest call; before any request responseCode is the
	 * int default 0, which equals CODE_SUCCESS, and the strings are null.
	 */
	public String getResponse() {
		return response;
	}
	public int getResponseCode() {
		return responseCode;
	}
	public String getResponseCodeMessage() {
		return responseCodeMessage;
	}
	public String getResponseMessage() {
		return responseMessage;
	}

	// registration
	public void registerAccount(String userName, String password, String appName, String email) {
		// The Email element is added only for a non-null email, so an empty string still sends an
		// empty Email element.
		StringBuilder soap = new StringBuilder();
		soap.append(String.format(
				  "<Registration>\n"
				+ "  <Credentials>\n"
				+ "    <UserName>%s</UserName>\n"
				+ "    <Password>%s</Password>\n"
				+ "    <AppName>%s</AppName>\n"
				+ "  </Credentials>\n"
				+ "  <UserInfo></UserInfo>\n",
				escapeXml(userName), escapeXml(password), escapeXml(appName)));

		if(email != null) {
			soap.append(String.format("  <Email>%s</Email>\n", escapeXml(email)));
		}

		// DeviceId is formatted with an empty string, so the element is always sent empty.
		soap.append(String.format(
				  "  <DeviceId>%s</DeviceId>\n"
				+ "</Registration>\n",
				""));

		Log.e(getClass().getSimpleName(), "register");
		String command = "register";
		processRequest(command, soap.toString());
	}
	
	// account update
	public void updateAccount(String userName, String password,  String appName, String emailAddress){
		// Email is always included; escapeXml returns null for a null address, and %s then writes
		// the text "null".
		StringBuilder body = new StringBuilder();
				body.append(String.format("<UpdateAccount>\n"
						+ "  <Credentials>\n"
						+ "    <UserName>%s</UserName>\n"
						+ "    <Password>%s</Password>\n"
						+ "    <AppName>%s</AppName>\n"
						+ "  </Credentials>\n"
						+ "  <Email>%s</Email>\n"
						+ "</UpdateAccount>\n", escapeXml(userName), escapeXml(password), escapeXml(appName), escapeXml(emailAddress)));
		Log.e(getClass().getSimpleName(), "UpdateAccount");
		String command = "updateaccount";
		processRequest(command, body.toString());
	}

	public void activateSubscription(String userName, String password, String appName, Date purchaseDate) {
		StringBuilder soap = new StringBuilder();
		// The purchase date is sent as whole seconds since the epoch by integer division, so 1500
		// ms becomes 1; a null date throws NullPointerException before any request is made.
		soap.append(String.format(
				    "<ActivateFeature>\n"
				  + "  <Credentials>\n"
				  + "    <UserName>%s</UserName>\n" 
				  + "    <Password>%s</Password>\n"
				  + "    <AppName>%s</AppName>\n"
				  + "  </Credentials>\n"
				  + "  <UserInfo></UserInfo>\n"
				  + "  <PurchaseDate>%s</PurchaseDate>\n"
				  + "</ActivateFeature>\n", 
				escapeXml(userName), escapeXml(password), escapeXml(appName), (purchaseDate.getTime()/1000))); 
		
		Log.e(getClass().getSimpleName(), "activatefeature");
		String command = "activatefeature";
		processRequest(command, soap.toString()); 
	}

	public SubscriptionInfo fetchActiveSubscription(String userName, String password, String appName) {
		StringBuilder soap = new StringBuilder();
		soap.append(String.format(
				    "<GetActiveFeatures>\n"
				  + "  <Credentials>\n"
				  + "    <UserName>%s</UserName>\n" 
				  + "    <Password>%s</Password>\n"
				  + "    <AppName>%s</AppName>\n"
				  + "  </Credentials>\n"
				  + "  <DeviceId>0</DeviceId>\n"
				  + "</GetActiveFeatures>\n", 
				escapeXml(userName), escapeXml(password), escapeXml(appName)));

		Log.e(getClass().getSimpleName(), "getactivefeatures");		
		String command = "getactivefeatures";

		 
		processRequest(command, soap.toString()); 
		// A network failure leaves responseCode at CODE_SERVER_COMMUNICATION_ERROR, so success
		// here also means a reply body was received and parsed.
		if (responseCode != CODE_SUCCESS)
			return null;
		SubscriptionInfo subscriptionInfo = new SubscriptionInfo();
		subscriptionInfo.setName(getElementContent(response, "FeatureName"));
		Calendar calendar = Calendar.getInstance();
		try{
			// The server value is in seconds, so 1000 becomes 1,000,000 ms; a missing element
			// gives null, and Long.parseLong(null) throws the same NumberFormatException caught
			// below.
			calendar.setTimeInMillis(Long.parseLong(getElementContent(response, "ExpirationDate"))*1000);
		}
		catch(NumberFormatException e){
			Log.i(getClass().getSimpleName(), "expired subscription");
			calendar.setTimeInMillis(0);
			
		}
		
		
		
		subscriptionInfo.setExpiration(calendar.getTime());
		return subscriptionInfo;
	}
	// reset password
	public void resetPassword(String username, String emailID, String appName){

		StringBuilder soap = new StringBuilder();
		soap.append("<RestorePassword>\n");
		// A non-empty user name wins over the email address; when both are null or empty only
		// AppName is sent.
		if (username != null && !username.equals(""))
			soap.append(String.format(
				"  <UserName>%s</UserName>\n",
				escapeXml(username)));
		else if (emailID != null && !emailID.equals(""))
			soap.append(String.format("  <EmailAddress>%s</EmailAddress>\n", escapeXml(emailID)));

		soap.append(String.format(
				  "  <AppName>%s</AppName>\n"
				+ "</RestorePassword>\n", 
				escapeXml(appName)));
		        
		String command = "restorepassword"; 		
		processRequest(command, soap.toString()); 		
	}

	/**
	 * Log an App Activity
	 * @param userName User name
	 * @param appName Application name
	 * @param appVersion Application version string
	 */
	public void logAppActivity(String userName, String appName, String appVersion) {
		StringBuilder soap = new StringBuilder();
		// Date is the current time in seconds, and the device id, device type and OS name come
		// from the helper methods at the end of this class.
		soap.append(String.format(
				    "<AppActivity>\n"
				  + "  <Date>%d</Date>\n"
				  + "  <UniqueId>%s</UniqueId>\n"
				  + "  <UserName>%s</UserName>\n" 
				  + "  <DeviceType>%s</DeviceType>\n"
				  + "  <OsName>%s</OsName>\n"
				  + "  <AppName>%s</AppName>\n" 
				  + "  <AppVersion>%s</AppVersion>\n" 
				  + "</AppActivity>\n", 
				(Calendar.getInstance().getTime().getTime()/1000), 
				escapeXml(getDeviceId()), escapeXml(userName),  escapeXml(getDeviceType()), escapeXml(getOsName()), escapeXml(appName), escapeXml(appVersion)));
		
		// The whole request body, user name included, is written to the log.
		Log.e(getClass().getSimpleName(), "appactivity"  + soap.toString());
		String command = "appactivity";
		processRequest(command, soap.toString()); 
	}		

	/**
	 * Common request processing method
	 * @param command command to execute
	 * @param soap XML data to send
	 */
	void processRequest(String command, String soap) {
		if (!configureSSL()) {
			try {
				throw new IOException();
			}catch(IOException e){

			}
		}
		// State is reset before sending, so any failure below leaves code -1 with its network
		// error text and null response fields.
		responseCode = CODE_SERVER_COMMUNICATION_ERROR;
		responseCodeMessage = codeMessages.get(responseCode);
		responseMessage = null;
		response = null;
		try {
			// For a base value B and command "register" the request goes to B +
			// "/android/register".
			String url = serverUrl + "/android";

			url += "/" + command;
			response = httpPost(url, soap);
			// A reply without a Code element, or with a non-numeric one, keeps responseCode at -1.
			String codeText = getElementContent(response, "Code");
			
			if(codeText != null)
				try {
					
					responseCode = Integer.parseInt(getElementContent(response, "Code"));
				}
				catch (NumberFormatException e) {
					Log.i(getClass().getSimpleName(), "invalid response code: " + codeText);
				}
			 
			// Codes with no entry in codeMessages give null here, which the check below replaces
			// with the Cause text.
			responseCodeMessage = codeMessages.get(responseCode);			

			responseMessage = getElementContent(response,"Cause");
			try{
				// Email becomes null when the reply has no Email element.
				email =  getElementContent(response, "Email");
			}
			catch(Exception ex){
			}
			if (responseCodeMessage == null) {
				responseCodeMessage = responseMessage;
			}

		} catch (IOException e) {
			Log.e(getClass().getSimpleName(), "subscription server request error", e);
			Log.e(getClass().getSimpleName(), "exception: " + Log.getStackTraceString(e));
			Log.e(getClass().getSimpleName(), "command= "+ command);
		}
	}

	/**
	 * Specifically will be used to pin available server domain name and associated
	 * certificates
	 * @return true if the pinned HTTP client was created
	 */
	public boolean configureSSL(){
		// The pinner lists five host names, each with one or two SHA-256 pins; with OkHttp,
		// connections to those hosts fail unless a certificate in the server chain matches a
		// listed pin, while other hosts are not pinned. Any exception while building gives false.
		boolean returnValue = true;
		try{
			certPinner = new CertificatePinner.Builder()
					.add("www.service-host.example",
							"sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=",
							"sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=")
					.add("sps.service-host.example",
							"sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=",
							"sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=")
					.add("maint.service-host.example",
							"sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=")
					.add("cdt.service-host.example",
							"sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=",
							"sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=").
					add("pre.service-host.example",
							"sha256/QvVdBtw4zkdnmIjOj2jODfqTLpHdHF38/81BQo2p3go=",
							"sha256/C6dZuS7l8mF7LWsJ20mTsxbZNzI+HnkHtatPlz5Lglw=")
					.	build();
			okHttpClient = new OkHttpClient.Builder()
					.certificatePinner(certPinner).build();
		}catch(Exception e){
			returnValue = false;
		}
		return returnValue;
	}

	String httpPost(String paramUrl, String soap) throws IOException {

		// execute() runs the call on the calling thread, so every request method blocks until the
		// reply arrives or fails.
		RequestBody body = RequestBody.create(XML, soap);
		Request request = new Request.Builder()
				.url(paramUrl)
				.post(body)
				.addHeader("content-type", "application/xml")
				.addHeader("accept","application/xml")
				.build();

		// Try-with-resources closes the response, and so its connection, after the body is read or
		// the error is thrown.
		try (Response response = okHttpClient.newCall(request).execute()) {
			// Any non-2xx status becomes an IOException, which processRequest handles as a
			// communication error.
			if (!response.isSuccessful()){
				throw new IOException("Failed to download file: " );

			}

			// The whole body is read into memory as one string.
			return response.body().string();
		}
	}
	
	/**
	 * Extract text content of an XML element.
	 * @param xml XML string
	 * @param name element name
	 * @return text content or null if no such element exist
	 */
	String getElementContent(String xml, String name) {
		// For "<Code>7</Code>" and name "Code", begin is 0, the tag length is 6 and end is 7, so
		// substring(6, 7) returns "7". Only exact tags match, so an opening tag with attributes is
		// not found.
		String beginName = "<" + name + ">";
		int begin = xml.indexOf(beginName);
		if (begin < 0)
			return null;
		// The first closing tag anywhere in the text is used, not the first one after begin, so a
		// closing tag that comes earlier makes end not greater than begin and the method returns
		// null.
		int end = xml.indexOf("</" + name + ">");
		if (end <= begin)
			return null;
		// Content is returned raw, so entities such as &amp; are not decoded and nested markup is
		// kept as text. An empty element gives "".
		return xml.substring(begin + beginName.length(), end );
	}
	
	/**
	 * Encode a value for use as XML element text.
	 * @param value text value
	 * @return encoded text or null if value is null
	 */
	private static String escapeXml(String value) {
		if (value == null)
			return null;
		// The buffer starts at the input length because each character adds at least one character
		// to the output.
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				// The ampersand is escaped like the other markup characters, so existing entities
				// in the input are escaped again. For example, "&lt;" becomes "&amp;lt;".
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				// All other characters, including control characters, are copied unchanged.
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** device ID */
	String getDeviceId() {
		// Uses the context field, so a context passed to setContext also applies here.
		return DeviceUtil.getDeviceId(context);
	}

	/** device type description */
	String getDeviceType() {
		// A manufacturer "X" and model "Y" give "X, Y".
		return Build.MANUFACTURER + ", " + Build.MODEL;
	}
	
	/** OS name */
	String getOsName() {
		// The platform release string follows the fixed prefix "android ".
		return "android " + Build.VERSION.RELEASE;
	}
}
