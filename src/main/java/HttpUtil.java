import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpUtil {
	/**
	 * Starts true and is cleared on every return from openFollowingRedirects, so only the first
	 * open that completes checks for a WML content type.
	 */
	private static boolean checkWml = true;
	
	private HttpUtil() {
	}

	/**
	 * Opens a connection.
	 * @param path the path to the resource requested
	 * @param host the host that provides the resource
	 * @param method the method for the request
	 * @param postData data to post to the path
	 * @param contentType the content type for the postData
	 * @param contentLength the content length for the postData
	 * @return the connection opened
	 */
	public static HttpConnection openConnection(String path, String host, String method, String postData, String contentType, String contentLength) throws IOException {
		return openFollowingRedirects(path, host, method, null, postData, contentType, contentLength);
	}

	/**
	 * Opens a connection.
	 * @param path the path to the resource requested
	 * @param host the host that provides the resource
	 * @param predefinedEncoding ignored
	 * @param range the value for the range HTTP header
	 * @return the connection opened
	 */
	public static HttpConnection openConnection(String path, String host, String predefinedEncoding, String range) throws IOException {
		// The encoding argument is not passed on; with no method set, the connection uses its
		// default, GET.
		return openFollowingRedirects(path, host, null, range, null, null, null);
	}

	/**
	 * Opens a connection.
	 * Note: HTTP redirects are automatically followed if they are detected.
	 * @param path the path to the resource requested
	 * @param host the host that provides the resource
	 * @return the connection opened
	 */
	public static HttpConnection openConnection(String path, String host) throws IOException {
		return openFollowingRedirects(path, host, null, null, null, null, null);
	}

	/**
	 * Opens a connection.
	 * Note: HTTP redirects are automatically followed if they are detected.
	 * @param path the path to the resource requested
	 * @param host the host that provides the resource
	 * @param method the method for the request
	 * @param range the value for the Range HTTP header
	 * @param postData data to post to the path
	 * @param contentType the content type for the postData
	 * @param contentLength the content length for the postData
	 * @return the connection opened, or null on an error response
	 */
	private static HttpConnection openFollowingRedirects(String path, String host, String method, String range, String postData, String contentType, String contentLength) throws IOException {
		String contentTypeFromHeader = null;
		// This mode may flip after a failure. It is written back to Settings only when the setting
		// is non-positive and the mode changed, so a positive setting is never overwritten.
		int currentRetryMode = Settings.retryMode;
		
		// a non-positive retry mode allows switching modes on failure
		HttpConnection connection = null;
		if(Settings.retryMode <= 0) {
			try {
				// open the connection using the current retry mode
				connection = connect(path, host, currentRetryMode, method, range, postData, contentType, contentLength);

				if(checkWml) {
					// check the content type
					contentTypeFromHeader = connection.getHeaderField("Content-Type");
				}
			} catch(Exception se) {
				// log the error
				Logger.log("getHttpConnection1:" + se.getMessage(), false);
				
				// close the connection
				if(connection != null) {
					connection.close();
				}
				
				// change the retry mode
				if(currentRetryMode == -2) {
					currentRetryMode = -1;
				} else {
					currentRetryMode = -2;
				}

				// retry the connection with the new retry mode
				connection = connect(path, host, currentRetryMode, method, range, postData, contentType, contentLength);
				
				if(checkWml) {
					// get content type from the header
					contentTypeFromHeader = connection.getHeaderField("Content-Type");
				}
			}
		} else {
			// connect using retry mode set in the settings
			connection = connect(path, host, currentRetryMode, method, range, postData, contentType, contentLength);
			
			if(checkWml) {
				// get the content type
				contentTypeFromHeader = connection.getHeaderField("Content-Type");
			}
		}
		
		// check the content type
		if(checkWml && contentTypeFromHeader != null && contentTypeFromHeader.indexOf("text/vnd.wap.wml") != -1) {
			checkWml = false;
			connection.close();
			connection = connect(path, host, currentRetryMode, method, range, postData, contentType, contentLength);
		}
		
		// detect an HTTP redirect
		int responseCode;
		// Only one redirect hop is followed; an error reply from the new URL gives null, as one
		// from the first does. A redirect with no Location header ends in a null return.
		if((responseCode = connection.getResponseCode()) == 307 || 
				responseCode == 302 || 
				responseCode == 301) {
			String redirectURL = connection.getHeaderField("Location");
			connection.close();
			connection = null;
			if(redirectURL != null) {
				// An https address keeps its scheme before the host, so that connect opens it over
				// https; an address of a host alone asks for its root.
				String scheme = redirectURL.toLowerCase().startsWith("https://") ? "https://" : "";
				if(redirectURL.toLowerCase().startsWith("http://") || scheme.length() > 0) {
					redirectURL = redirectURL.substring(redirectURL.indexOf("//") + 2);
					host = scheme + redirectURL;
					path = "";
					int posSlash = redirectURL.indexOf('/');
					if(posSlash >= 0) {
						host = scheme + redirectURL.substring(0, posSlash);
						path = redirectURL.substring(posSlash + 1);
					}
				} else {
					// A relative location replaces the last path segment, so path "a/b.html" with
					// "c.html" becomes "a/c.html".
					int posSlash = path.lastIndexOf('/');
					if(posSlash >= 0) {
						path = path.substring(0, posSlash + 1);
					}
					path = path + redirectURL;
				}
				
				// fetch the content from the new URL
				HttpConnection newConnection = connect(path, host, currentRetryMode, method, range, postData, contentType, contentLength);
				if(newConnection.getResponseCode() >= 400) {
					newConnection.close();
					newConnection = null;
				}
				
				// Keeps the mode that worked, so later calls start with it.
				if(Settings.retryMode <= 0 && Settings.retryMode != currentRetryMode) {
					Settings.retryMode = currentRetryMode;
				}
				
				checkWml = false;
				return newConnection;
			}
		} else if(responseCode >= 400) {
			if(Settings.retryMode <= 0 && Settings.retryMode != currentRetryMode) {
				Settings.retryMode = currentRetryMode;
			}

			checkWml = false;
			connection.close();
			return null;
		}
		
		if(Settings.retryMode <= 0 && Settings.retryMode != currentRetryMode) {
			Settings.retryMode = currentRetryMode;
		}

		checkWml = false;
		return connection;
	}

	/**
	 * Connects to the host and retrieves the data.
	 * @param path the path to the resource requested
	 * @param host the host that provides the resource, led by its scheme when that is https
	 * @param retrieveType the connection mode: an absolute value of 2 goes through the gateway proxy, up to 1 connects directly
	 * @param method the method for the request
	 * @param range the value for the Range HTTP header
	 * @param postData data to post to the path
	 * @param contentType the content type for the postData
	 * @param contentLength the content length for the postData
	 * @return an HttpConnection that contains the requested resource
	 */
	private static HttpConnection connect(String path, String host, int retrieveType, String method, String range, String postData, String contentType, String contentLength) throws IOException {
		HttpConnection connection = null;
		
		if(Math.abs(retrieveType) <= 1) {
			String url = Codec.encode((host.startsWith("https://") ? "" : "http://") + host + "/" + path);
			if(method != null && method.equals("POST")) {
				// POST needs READ_WRITE to open the output stream; the true flag asks for timeout
				// exceptions.
				connection = (HttpConnection)(Connector.open(url, Connector.READ_WRITE, true));
			} else {
				connection = (HttpConnection)(Connector.open(url, Connector.READ, true));
			}
		} else if(Math.abs(retrieveType) == 2) {
			if(method != null && method.equals("POST")) {
				connection = (HttpConnection)(Connector.open(Codec.encode("http://10.0.0.172:80/" + path), Connector.READ_WRITE, true));
			} else {
				connection = (HttpConnection)(Connector.open(Codec.encode("http://10.0.0.172:80/" + path), Connector.READ, true));
			}

			// The proxy URL carries no host, so the real host travels in this header.
			connection.setRequestProperty("X-Online-Host", host);
			connection.setRequestProperty("Accept", "*/*");
		}
		
		// Method and headers are set before any body is written, since the connection accepts them
		// only before the request is sent.
		if(method != null) {
			connection.setRequestMethod(method);
		}

		if(range != null) {
			connection.setRequestProperty("Range", range);
		}
		
		if(contentType != null) {
			connection.setRequestProperty("Content-Type", contentType);
		}
		
		if(contentLength != null) {
			connection.setRequestProperty("Content-Length", contentLength);
		}
		
		Codec.configure(connection);
		
		if(postData != null) {
			DataOutputStream dataOutputStream = connection.openDataOutputStream();
			// The body is the text's UTF-8 bytes alone, so "ab" sends 2 bytes.
			dataOutputStream.write(postData.getBytes("UTF-8"));
			dataOutputStream.close();
		}
		
		return connection;
	}

}
