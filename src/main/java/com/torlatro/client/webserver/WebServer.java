package com.torlatro.client.webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torlatro.client.ui.WiFiListener;
import com.torlatro.client.userinput.ServerAbstractUserInput;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.vellalia.briefcase.model.ServerConnectionInfo;

/**
 * The local web server: the offline sync server for clients and devices on the local wi-fi
 * network, and the callback server of the browser sign-in.
 */
public final class WebServer {

	private static final int EXTERNAL_AUTH_PORT = 7967;
	private static final String EXTERNAL_AUTH_PATH = "/sync/ext-auth";
	private static final String SESSION_COOKIE_NAME = "session";

	private static HttpServer externalAuthServer;

	private WebServer() {
	}

	public static boolean isRunning() {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * Starts the offline sync server; the listener is told about what it serves and receives.
	 */
	public static void startOfflineSyncServer(WiFiListener listener) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/**
	 * Starts the server that receives the browser sign-in callback for this connection, on
	 * localhost:7967, in place of one started before. The sign-in page sends the browser to
	 * {@code /sync/ext-auth?session=<value>}; the value becomes the session cookie of the server's
	 * host (ServerAbstractUserInput.setExtAuthCookie), which every later connection carries. The
	 * server stops after the first callback that has a session value.
	 */
	public static synchronized void startExternalAuthServer(final ServerConnectionInfo serverConnectionInfo)
			throws Exception {
		stopExternalAuthServer();
		final String host = new URI(serverConnectionInfo.getUrl()).getHost();
		final HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), EXTERNAL_AUTH_PORT), 0);
		server.createContext(EXTERNAL_AUTH_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String session = null;
				for (NameValuePair pair : URLEncodedUtils.parse(exchange.getRequestURI(), StandardCharsets.UTF_8)) {
					if (SESSION_COOKIE_NAME.equals(pair.getName())) {
						session = pair.getValue();
					}
				}
				String page;
				if (StringUtils.isBlank(session)) {
					page = "The sign-in did not give a session. Please try again from TorlaTro Sync.";
				} else {
					BasicClientCookie cookie = new BasicClientCookie(SESSION_COOKIE_NAME, session);
					cookie.setDomain(host);
					cookie.setPath("/");
					ServerAbstractUserInput.setExtAuthCookie(cookie);
					page = "You are signed in. Please return to TorlaTro Sync and press GO! again.";
				}
				byte[] body = ("<html><body><p>" + page + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				exchange.sendResponseHeaders(StringUtils.isBlank(session) ? 400 : 200, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
				if (StringUtils.isNotBlank(session)) {
					// stop from another thread, after this exchange has ended
					new Thread(new Runnable() {
						@Override
						public void run() {
							stopExternalAuthServer(server);
						}
					}).start();
				}
			}
		});
		server.start();
		externalAuthServer = server;
	}

	private static synchronized void stopExternalAuthServer() {
		if (externalAuthServer != null) {
			externalAuthServer.stop(0);
			externalAuthServer = null;
		}
	}

	private static synchronized void stopExternalAuthServer(HttpServer server) {
		if (externalAuthServer == server) {
			stopExternalAuthServer();
		}
	}

	public static void stopServer() throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
