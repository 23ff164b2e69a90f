package com.torlatro.client.webserver;

import com.torlatro.client.ui.WiFiListener;

import java.io.IOException;

import org.vellalia.briefcase.model.ServerConnectionInfo;

/**
 * The local web server: the offline sync server for clients and devices on the local wi-fi
 * network, and the callback server of the browser sign-in.
 */
public final class WebServer {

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
	 * Starts the server that receives the browser sign-in callback for this connection.
	 */
	public static void startExternalAuthServer(ServerConnectionInfo serverConnectionInfo) throws Exception {
		throw new UnsupportedOperationException("not implemented yet");
	}

	public static void stopServer() throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
