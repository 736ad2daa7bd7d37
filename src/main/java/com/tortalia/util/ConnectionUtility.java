/*
 * Sends authenticated HTTP requests to a REST gateway and returns the response body as a string.
 * GET requests carry path parameters, each URL-encoded and joined with slashes onto the sub-URL,
 * while POST requests carry a JSON body. Both attach Basic authentication built from the account's
 * id and password, open a fresh client for each call and shut it down afterwards. Both return null
 * when the request fails with an I/O or protocol error.
 */
package com.tortalia.util;

import com.tortalia.model.Account;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;

public class ConnectionUtility {

	private static final String CHARSET = "UTF-8";

	public static String encodeURL(String input) {
		if (input == null) {
			return null;
		}

		try {
			// URLEncoder uses form encoding, which turns a space into "+" and a literal "+" into
			// "%2B", so swapping the remaining "+" for "%20" makes the result fit a path segment.
			// For "a b+c" the encoder gives "a+b%2Bc", and this returns "a%20b%2Bc".
			return URLEncoder.encode(input, CHARSET).replaceAll("\\+", "%20");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();

			return input;
		}
	}

	/**
	 * Builds the credential part of a Basic Authorization header: id "u" and password "p" are
	 * joined as "u:p", which encodes to "dTpw".
	 */
	public static String encodeAuthenticationInfo(String id, String password) {
		return base64Encode(id + ":" + password);
	}

	/**
	 * The mail, pab and calendar wrappers differ only in the fixed service base path they hand to
	 * sendRequest, which the sub-URL is appended to.
	 */
	public static String sendMailRequest(Account account, String subURL,
			String... params) {
		return sendRequest("https://mail-gateway.example:41443/gateway-web/rest/mail/", account, subURL, params);
	}

	public static String sendPabRequest(Account account, String subURL, String... params) {
		return sendRequest("https://mail-gateway.example:41443/gateway-web/rest/pab/", account, subURL, params);
	}

	public static String sendCalendarRequest(Account account, String subURL, String... params) {
		return sendRequest("https://mail-gateway.example:41443/gateway-web/rest/cal/", account, subURL, params);
	}
	
	/**
	 * Issues a GET on url + subURL, with any params appended as encoded path segments. For subURL
	 * "list/" and params "x y" and "z", the path ends in "list/x%20y/z". The body is returned
	 * whatever the HTTP status, so callers receive error bodies as ordinary results.
	 */
	public static String sendRequest(String url,
			Account account, String subURL, String... params) {
		if (params != null && params.length > 0) {
			String paramPath = "";

			for (String param : params) {
				if (paramPath.length() > 0) {
					paramPath = paramPath + "/";
				}

				paramPath = paramPath + encodeURL(param);
			}

			// Only "removeEvent/" gets a trailing slash after its parameters; any other sub-URL
			// ends at the last parameter.
			if (subURL.equals("removeEvent/")) {
				subURL = subURL + paramPath + "/";
			} else {
				subURL = subURL + paramPath;
			}
		}

		final String requestURL = url + subURL;
		// A new client per call, together with the shutdown in the finally block, means no
		// connection is reused between requests and none is left open, even when execute throws.
		final HttpClient client = new DefaultHttpClient();
		final HttpGet get = new HttpGet(requestURL);

		get.addHeader("Authorization", "Basic"
				+ " "
				+ encodeAuthenticationInfo(account.getId(), account.getPassword()));
		get.addHeader("Charset", "UTF-8");
		get.addHeader("Accept", "*/*");
		get.addHeader("Content-type", "text/plain; charset=utf-8");
		get.addHeader("Connection", "close");

		// Stays null when execute or reading the entity throws, which is how a failure reaches the
		// caller.
		String result = null;

		try {
			HttpResponse response = client.execute(get);
			result = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (client != null && client.getConnectionManager() != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	public static String sendPabRequestWithObject(Account account, String subURL, String body) {
		return sendRequestWithObject("https://mail-gateway.example:41443/gateway-web/rest/pab/", account, subURL, body);
	}
	
	public static String sendCalendarRequestWithObject(Account account, String subURL, String body) {
		return sendRequestWithObject("https://mail-gateway.example:41443/gateway-web/rest/cal/", account, subURL, body);
	}
	
	/**
	 * Follows the same flow as sendRequest, but as a POST with body sent as a UTF-8 JSON entity.
	 * The subURL is used as given, with no parameter encoding, and the status code is printed but
	 * not checked.
	 */
	public static String sendRequestWithObject(String url, Account account,
			String subURL, String body) {
		final String requestURL = url + subURL;

		final HttpClient client = new DefaultHttpClient();
		final HttpPost post = new HttpPost(requestURL);

		post.addHeader("Authorization", "Basic"
				+ " "
				+ encodeAuthenticationInfo(account.getId(), account.getPassword()));
		post.addHeader("Charset", "UTF-8");
		post.addHeader("Accept", "*/*");
		post.addHeader("Content-type", "application/json; charset=utf-8");
		post.addHeader("Connection", "close");

		String result = null;

		try {
			StringEntity entity = new StringEntity(body.toString(), "UTF-8");
			entity.setContentEncoding(new BasicHeader("Content-Type",
					"application/json"));
			entity.setContentType("application/json");
			post.setEntity(entity);
			HttpResponse response = client.execute(post);
			System.out.println("getRequestLine="
					+ response.getStatusLine().getStatusCode());
			result = EntityUtils.toString(response.getEntity());
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (client != null && client.getConnectionManager() != null) {
				client.getConnectionManager().shutdown();
			}
		}

		return result;
	}

	/**
	 * The bytes come from the platform default charset, so only ASCII input encodes the same way
	 * on every platform; base64Decode reverses this with that same charset.
	 */
	public static String base64Encode(String input) {
		if (input == null) {
			return null;
		}

		Base64 encoder = new Base64();

		return new String(encoder.encode(input.getBytes()));
	}

	public static String base64Decode(String input) {
		if (input == null) {
			return null;
		}

		Base64 encoder = new Base64();

		return new String(encoder.decode(input.getBytes()));
	}
}
