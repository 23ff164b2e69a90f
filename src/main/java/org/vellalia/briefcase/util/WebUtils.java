/*
 * Builds and configures the Apache HttpClient objects that the server code shares.
 * createHttpClient sets timeouts and an optional proxy from BriefcasePreferences.
 * createHttpContext makes the context whose credentials provider the credential helpers later read
 * and change. Those helpers need a context that carries a credentials provider, as the contexts
 * made by createHttpContext do. The header helpers add the OpenRosa version and the client name to
 * requests.
 */
package org.vellalia.briefcase.util;

import com.torlatro.client.util.Config;

import java.net.URI;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.protocol.HttpContext;
import org.vellalia.briefcase.model.BriefcasePreferences;

/**
 * Static helpers for talking to a server with Apache HttpClient: clients, contexts, credentials
 * and request headers.
 */
public final class WebUtils {

	private static final String OPEN_ROSA_VERSION_HEADER = "X-OpenRosa-Version";
	private static final String OPEN_ROSA_VERSION = "1.0";

	private static final String CLIENT_HEADER = "X-TorlaTro-Client";

	private WebUtils() {
	}

	/**
	 * @param timeout
	 *            the connect and read timeout, in milliseconds
	 */
	public static HttpClient createHttpClient(int timeout) {
		// A multiplier of 1 makes the read timeout equal to the connect timeout.
		return createHttpClient(timeout, 1);
	}

	/**
	 * Creates a client that goes through the proxy set in the preferences, if any.
	 *
	 * @param timeout
	 *            the connect timeout, in milliseconds
	 * @param multiplier
	 *            the read (socket) timeout is timeout times this
	 */
	public static HttpClient createHttpClient(int timeout, int multiplier) {
		// For example, timeout 5000 and multiplier 3 allow 5 s to connect, 5 s to get a pooled
		// connection and 15 s of silence while reading.
		RequestConfig requestConfig = RequestConfig.custom()
				.setConnectTimeout(timeout)
				.setConnectionRequestTimeout(timeout)
				.setSocketTimeout(timeout * multiplier)
				.build();

		HttpClientBuilder builder = HttpClientBuilder.create().setDefaultRequestConfig(requestConfig);

		// Preferences are read on each call, so a changed proxy setting applies only to clients
		// built afterwards.
		if (BriefcasePreferences.getConnectThroughProxy()) {
			String proxyHost = BriefcasePreferences.getProxyHost();
			if (StringUtils.isNotBlank(proxyHost)) {
				int proxyPort;
				try {
					// A blank or non-numeric port throws NumberFormatException here and so becomes
					// -1.
					proxyPort = Integer.parseInt(BriefcasePreferences.getProxyPort().trim());
				} catch (NumberFormatException e) {
					// the scheme's default port
					proxyPort = -1;
				}
				builder.setProxy(new HttpHost(proxyHost.trim(), proxyPort));
			}
		}
		return builder.build();
	}

	/**
	 * @return a context holding an empty cookie store (attribute "http.cookie-store") and an
	 *         empty credentials provider
	 */
	public static HttpContext createHttpContext() {
		// A fresh cookie store and credentials provider for each context keep the sessions and
		// logins of different contexts apart.
		HttpClientContext context = HttpClientContext.create();
		context.setCookieStore(new BasicCookieStore());
		context.setCredentialsProvider(new BasicCredentialsProvider());
		return context;
	}

	/**
	 * @return a GET request carrying the OpenRosa version header
	 */
	public static HttpGet createOpenRosaHttpGet(URI uri) {
		HttpGet req = new HttpGet(uri);
		req.setHeader(OPEN_ROSA_VERSION_HEADER, OPEN_ROSA_VERSION);
		return req;
	}

	/**
	 * @return true if the context holds credentials of this user for this host
	 */
	public static boolean hasCredentials(HttpContext localContext, String username, String host) {
		CredentialsProvider credsProvider = getCredentialsProvider(localContext);
		// Looks up this host on any port, the same scope addCredentials uses; a match is decided
		// on the user name alone.
		Credentials credentials = credsProvider.getCredentials(new AuthScope(host, AuthScope.ANY_PORT));
		return credentials != null && credentials.getUserPrincipal() != null
				&& credentials.getUserPrincipal().getName().equals(username);
	}

	/**
	 * Removes all credentials from the context.
	 */
	public static void clearAllCredentials(HttpContext localContext) {
		// Drops the credentials for every host, not just one.
		getCredentialsProvider(localContext).clear();
	}

	/**
	 * Adds the user's credentials for this host (any port) to the context; they are used for Basic
	 * and Digest authentication.
	 */
	public static void addCredentials(HttpContext localContext, String username, char[] password, String host) {
		getCredentialsProvider(localContext).setCredentials(new AuthScope(host, AuthScope.ANY_PORT),
				new UsernamePasswordCredentials(username, new String(password)));
	}

	/**
	 * Adds the header that names this client to the request.
	 */
	public static void setSctoHeaders(HttpRequest req) {
		req.setHeader(CLIENT_HEADER, Config.APP_NAME_FULL);
	}

	/**
	 * @return the credentials provider that createHttpContext put into the context
	 */
	private static CredentialsProvider getCredentialsProvider(HttpContext localContext) {
		// The provider is the object stored in the context, so adding or clearing through it
		// changes the context's credentials; a context without one gives null.
		return HttpClientContext.adapt(localContext).getCredentialsProvider();
	}
}
