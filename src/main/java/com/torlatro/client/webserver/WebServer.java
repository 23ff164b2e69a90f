/*
 * Holds two independent embedded HttpServer instances in static fields, each changed only under
 * the class lock. One is the sync server, started by startOfflineSyncServer and stopped by
 * stopServer; the other is the sign-in callback server. Sync requests go through one catch-all
 * handler into handleOfflineSync, which routes by method and decoded path to the form-list,
 * form-file, submission and form-upload code. Each of these reads local storage afresh on every
 * request through localForms. Multipart bodies are split by hand in readMultipart. Calls to the
 * WiFiListener always go through the event dispatch thread, and ask blocks the request thread
 * until a prompt answers.
 */
package com.torlatro.client.webserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.network.NetInfo;
import com.torlatro.client.ui.WiFiListener;
import com.torlatro.client.userinput.ServerAbstractUserInput;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.file.FormMetaDataVisitor;
import com.torlatro.commons.utils.FormInfo;
import com.torlatro.commons.utils.FormMeta;
import com.torlatro.commons.utils.SharedUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.SwingUtilities;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The local web server: the offline sync server for clients and devices on the local wi-fi
 * network, and the callback server of the browser sign-in.
 * <p>
 * The offline sync server listens on port {@value #OFFLINE_SYNC_PORT} (on the address that the
 * system property {@code localNetwork} of {@link NetInfo} names, else on every address) and works
 * on local storage. It answers with the same documents as a sync server:
 * <ul>
 * <li>{@code HEAD /submission}: 204 with {@code X-OpenRosa-Version}; clients look for it when
 * they scan the network.</li>
 * <li>{@code GET /<form list path>}: {@code <formList><form id name version downloadUrl
 * manifestUrl/>...</formList>} of the local forms; {@code GET /forms/<id>/form.xml} (each counts
 * as a form definition sent), {@code GET /forms/<id>/manifest} ({@code <manifest><mediaFile name
 * url/>...</manifest>}), {@code GET /forms/<id>/media/<file>}.</li>
 * <li>{@code POST /submission}, multipart/form-data: the part {@code xml_submission_file} is the
 * submission (its root's {@code id} attribute names the form, its {@code instanceID} element the
 * submission), every other part with a file name an attachment. It is stored in the form's
 * {@code instances/<instanceID with characters outside [A-Za-z0-9._-] as _>/}. Answers: 201
 * stored; 200 the submission was there already (missing attachments are added); 404 the form is
 * not in local storage; 400 no submission part, form id or instanceID.</li>
 * <li>{@code POST /formUpload}, multipart/form-data: the part {@code form_def_file} is the form
 * definition, every other part with a file name a media file. A new form, a newer version, or
 * media that differ from the local ones are taken only if the listener's prompt agrees. Answers:
 * 201 stored; 200 nothing to store (same or older version, no other media, or the media were
 * declined); 403 the form or its new version was declined.</li>
 * </ul>
 * Any other request gets 404 (405 for another method); an error gets 500 and is handed to the
 * listener.
 */
public final class WebServer {

	private static final int EXTERNAL_AUTH_PORT = 7967;
	private static final String EXTERNAL_AUTH_PATH = "/sync/ext-auth";
	private static final String SESSION_COOKIE_NAME = "session";

	public static final int OFFLINE_SYNC_PORT = 7968;

	private static final String SUBMISSION_PART = "xml_submission_file";
	private static final String FORM_DEFINITION_PART = "form_def_file";
	private static final String SUBMISSION_FILE_NAME = "submission.xml";

	/**
	 * Set and cleared only inside synchronized static methods.
	 */
	private static HttpServer externalAuthServer;
	private static HttpServer offlineSyncServer;
	/**
	 * Kept so stopServer can shut its thread down; HttpServer.stop does not end an executor that
	 * was supplied to it.
	 */
	private static ExecutorService offlineSyncExecutor;

	private WebServer() {
	}

	/**
	 * @return true while the offline sync server runs
	 */
	public static synchronized boolean isRunning() {
		return offlineSyncServer != null;
	}

	/**
	 * Starts the offline sync server, in place of one started before; the listener is told about
	 * what it serves and receives, on the event dispatch thread. Requests are handled one at a
	 * time.
	 */
	public static synchronized void startOfflineSyncServer(final WiFiListener listener) throws IOException {
		// Stopping first frees the port, so a restart does not fail with the address in use.
		stopServer();
		InetAddress address = NetInfo.getLocalNetworkAddress();
		// A backlog of 0 lets the system choose its default.
		HttpServer server = HttpServer.create(address == null ? new InetSocketAddress(OFFLINE_SYNC_PORT)
				: new InetSocketAddress(address, OFFLINE_SYNC_PORT), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					// The header is set before routing, so every answer carries it, including 404s
					// and errors.
					exchange.getResponseHeaders().set("X-OpenRosa-Version", "1.0");
					handleOfflineSync(exchange, listener);
				} catch (final Exception e) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							// The listener hears of the exception later on the event dispatch
							// thread; the 500 goes out without waiting for it.
							listener.onException(e);
						}
					});
					// If the headers were already sent for this exchange, this second send throws
					// an IOException out of handle, and close still runs.
					send(exchange, 500, "text/plain", String.valueOf(e.getMessage()));
				} finally {
					// Closing in finally ends every exchange, whether it succeeded or failed, so
					// the single worker moves on to the next request.
					exchange.close();
				}
			}
		});
		// With one worker thread, requests run strictly one after another, so two uploads for the
		// same form never interleave their file writes.
		offlineSyncExecutor = Executors.newSingleThreadExecutor();
		server.setExecutor(offlineSyncExecutor);
		server.start();
		// The field is set only after start succeeds, so isRunning stays false if startup threw.
		offlineSyncServer = server;
	}

	private static void handleOfflineSync(HttpExchange exchange, WiFiListener listener) throws Exception {
		String method = exchange.getRequestMethod();
		List<String> path = new ArrayList<String>();
		// StringUtils.split drops empty segments, so "/forms//x/" gives [forms, x]. Each segment
		// is decoded separately, and URLDecoder also turns "+" into a space.
		for (String segment : StringUtils.split(exchange.getRequestURI().getRawPath(), '/')) {
			path.add(URLDecoder.decode(segment, "UTF-8"));
		}
		// Rejoining drops the leading and trailing slashes, so "/submission" and "/submission/"
		// both give "submission".
		String joined = StringUtils.join(path, '/');
		if ("submission".equals(joined) && "HEAD".equals(method)) {
			exchange.sendResponseHeaders(204, -1);
		} else if ("submission".equals(joined) && "POST".equals(method)) {
			receiveSubmission(exchange, listener);
		} else if ("formUpload".equals(joined) && "POST".equals(method)) {
			receiveForm(exchange, listener);
		} else if (!"GET".equals(method)) {
			// HEAD and POST on other paths, and every other method, are refused here before GET
			// routing.
			send(exchange, 405, "text/plain", "Method not allowed");
		} else if (joined.equals(ClientUtils.getFormListPath())) {
			sendFormList(exchange);
		} else if (path.size() >= 3 && "forms".equals(path.get(0)) && localForms().containsKey(path.get(1))) {
			sendForm(exchange, path, localForms().get(path.get(1)), listener);
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	/**
	 * @return the forms in local storage by ID; a form in the new place wins over a legacy one
	 */
	private static Map<String, File> localForms() {
		Map<String, File> forms = new HashMap<String, File>();
		for (BriefcaseFormDefinition form : FileSystemUtils.getBriefcaseFormList()) {
			// This uses the same rule as LocalStorageMerger: a new-place form replaces a legacy
			// one with the same ID, and among new-place forms the later one wins.
			if (!forms.containsKey(form.getId()) || form.isInTheNewPlace()) {
				forms.put(form.getId(), form.getFormDirectory());
			}
		}
		return forms;
	}

	private static void sendFormList(HttpExchange exchange) throws Exception {
		// Links use the request's Host header, so a client gets URLs under the address it used to
		// reach the server.
		String baseUrl = "http://" + exchange.getRequestHeaders().getFirst("Host");
		StringBuilder xml = new StringBuilder("<formList>\n");
		for (Map.Entry<String, File> form : localForms().entrySet()) {
			// Every form definition is parsed on each list request. An exception here sends the
			// whole request down the 500 path.
			FormMeta meta = SharedUtils.parseXML(FileSystemUtils.getFormDefinitionFile(form.getValue()));
			// Example: the ID "a b&c" becomes /forms/a+b%26c. handleOfflineSync decodes that back
			// to "a b&c" when the link is followed.
			String formUrl = baseUrl + "/forms/" + URLEncoder.encode(form.getKey(), "UTF-8");
			xml.append("<form id=\"").append(escape(form.getKey())).append("\" name=\"").append(escape(meta.getTitle()));
			// The version attribute is left out when the version is blank.
			if (StringUtils.isNotBlank(meta.getVersion())) {
				xml.append("\" version=\"").append(escape(meta.getVersion()));
			}
			xml.append("\" downloadUrl=\"").append(escape(formUrl + "/form.xml"));
			// manifestUrl is given only for forms that have a media folder.
			if (FileSystemUtils.getMediaDirectoryIfExists(form.getValue()) != null) {
				xml.append("\" manifestUrl=\"").append(escape(formUrl + "/manifest"));
			}
			xml.append("\"/>\n");
		}
		send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</formList>\n").toString());
	}

	private static void sendForm(HttpExchange exchange, List<String> path, File formDirectory, final WiFiListener listener)
			throws Exception {
		File mediaDirectory = FileSystemUtils.getMediaDirectoryIfExists(formDirectory);
		if (path.size() == 3 && "form.xml".equals(path.get(2))) {
			sendFile(exchange, FileSystemUtils.getFormDefinitionFile(formDirectory));
			// The listener is told only after the file was sent without an exception.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					listener.onOutgoingForm();
				}
			});
		} else if (path.size() == 3 && "manifest".equals(path.get(2))) {
			String formUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/forms/"
					+ URLEncoder.encode(path.get(1), "UTF-8");
			StringBuilder xml = new StringBuilder("<manifest>\n");
			// A form without a media folder gets an empty manifest element.
			File[] files = mediaDirectory == null ? new File[0] : mediaDirectory.listFiles();
			for (File file : files) {
				// Subfolders of the media folder are not listed.
				if (file.isFile()) {
					xml.append("<mediaFile name=\"").append(escape(file.getName())).append("\" url=\"")
							.append(escape(formUrl + "/media/" + URLEncoder.encode(file.getName(), "UTF-8"))).append("\"/>\n");
				}
			}
			send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</manifest>\n").toString());
		} else if (path.size() == 4 && "media".equals(path.get(2)) && mediaDirectory != null
				&& new File(mediaDirectory, new File(path.get(3)).getName()).isFile()) {
			// Only the last name part of the decoded segment is used; for example, "sub/pic.png"
			// becomes "pic.png", which is looked up directly inside the media folder.
			sendFile(exchange, new File(mediaDirectory, new File(path.get(3)).getName()));
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private static void receiveSubmission(HttpExchange exchange, final WiFiListener listener) throws Exception {
		Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
		// Attachments are keyed by their file name, and the submission part is returned
		// separately.
		byte[] submission = readMultipart(exchange, SUBMISSION_PART, attachments);
		if (submission == null) {
			send(exchange, 400, "text/plain", "No " + SUBMISSION_PART + " part");
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Namespace awareness lets getElementsByTagNameNS("*", "instanceID") find the element
		// whatever its namespace. A parse failure ends the request with 500.
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(submission)).getDocumentElement();
		NodeList instanceIds = root.getElementsByTagNameNS("*", "instanceID");
		// getAttribute returns an empty string, not null, when id is absent, hence the isEmpty
		// test.
		String formId = root.getAttribute("id");
		// Only the first instanceID in document order is used.
		String instanceId = instanceIds.getLength() == 0 ? "" : instanceIds.item(0).getTextContent().trim();
		if (formId.isEmpty() || instanceId.isEmpty()) {
			send(exchange, 400, "text/plain", "The submission has no form id or no instanceID");
			return;
		}
		File formDirectory = localForms().get(formId);
		if (formDirectory == null) {
			send(exchange, 404, "text/plain", "Form " + formId + " is not in local storage");
			return;
		}
		File instance = FileSystemUtils.getFormInstanceDirectory(formDirectory, instanceId);
		File submissionFile = new File(instance, SUBMISSION_FILE_NAME);
		boolean known = submissionFile.isFile();
		// Attachments are written before the known check, so resending a stored submission can
		// still add files it lacked. Existing files are never overwritten.
		for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
			File file = new File(instance, attachment.getKey());
			if (!file.exists()) {
				FileUtils.writeByteArrayToFile(file, attachment.getValue());
			}
		}
		if (known) {
			send(exchange, 200, "text/plain", "Already stored: " + instanceId);
			return;
		}
		// the submission file comes last, so a submission cut short is taken again
		FileUtils.writeByteArrayToFile(submissionFile, submission);
		// The 201 is sent before the listener is notified.
		send(exchange, 201, "text/plain", "Stored: " + instanceId);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				listener.onNewSubmission();
			}
		});
	}

	private static void receiveForm(HttpExchange exchange, final WiFiListener listener) throws Exception {
		Map<String, byte[]> media = new LinkedHashMap<String, byte[]>();
		byte[] definition = readMultipart(exchange, FORM_DEFINITION_PART, media);
		if (definition == null) {
			send(exchange, 400, "text/plain", "No " + FORM_DEFINITION_PART + " part");
			return;
		}
		// The definition goes through a temporary file, which is deleted even when parsing fails.
		File incomingFile = File.createTempFile("incoming", ".xml");
		FormMeta incoming;
		try {
			FileUtils.writeByteArrayToFile(incomingFile, definition);
			incoming = SharedUtils.parseXML(incomingFile);
		} finally {
			incomingFile.delete();
		}
		// The FormInfo is final so the prompt callbacks below can capture it.
		final FormInfo formInfo = new FormInfo(incoming.getId(), incoming.getVersion());
		File formDirectory = localForms().get(incoming.getId());
		boolean storeDefinition = false;
		boolean storeMedia = false;
		if (formDirectory == null) {
			if (!ask(new Callable<Boolean>() {
				@Override
				public Boolean call() {
					return listener.promptForNewForm(formInfo);
				}
			})) {
				send(exchange, 403, "text/plain", "The new form " + incoming.getId() + " was declined.");
				return;
			}
			// A new form gets a new folder under the forms folder, named from the incoming title
			// and ID.
			formDirectory = FileSystemUtils.getFormDirectory(FileSystemUtils.determineFormsFolder(
					FileSystemUtils.getBriefcaseFolder(), true), incoming.getTitle(), incoming.getId(), true, true);
			storeDefinition = true;
		} else {
			File definitionFile = FileSystemUtils.getFormDefinitionFile(formDirectory);
			// When FormInfo.isVersionNewer accepts the incoming version against the local one, the
			// update prompt is shown; otherwise only the media are compared.
			if (FormInfo.isVersionNewer(new FormInfo(incoming.getId(), SharedUtils.parseXML(definitionFile).getVersion()),
					formInfo)) {
				final FormMetaData localForm = new FormMetaDataVisitor().createDefinition(definitionFile);
				if (!ask(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return listener.promptForUpdatedForm(formInfo, localForm);
					}
				})) {
					send(exchange, 403, "text/plain", "The new version of form " + incoming.getId() + " was declined.");
					return;
				}
				storeDefinition = true;
			} else if (mediaDiffer(formDirectory, media)) {
				storeMedia = ask(new Callable<Boolean>() {
					@Override
					public Boolean call() {
						return listener.promptForUpdatedFormAttachments(formInfo);
					}
				});
			}
		}
		// Declined media, or nothing new at all, answers 200 without writing anything.
		if (!storeDefinition && !storeMedia) {
			send(exchange, 200, "text/plain", "Form " + incoming.getId() + " is already in local storage");
			return;
		}
		if (storeDefinition) {
			FileUtils.writeByteArrayToFile(FileSystemUtils.getFormDefinitionFile(formDirectory), definition);
		}
		// Every uploaded media file is written, overwriting any same-named local file. Media of a
		// new or updated form get no separate prompt.
		for (Map.Entry<String, byte[]> file : media.entrySet()) {
			FileUtils.writeByteArrayToFile(new File(FileSystemUtils.getMediaDirectory(formDirectory), file.getKey()),
					file.getValue());
		}
		send(exchange, 201, "text/plain", "Stored form " + incoming.getId());
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				listener.onNewFormDefinition();
			}
		});
	}

	/**
	 * @return true if one of the media is missing from the form's media folder or differs there
	 */
	private static boolean mediaDiffer(File formDirectory, Map<String, byte[]> media) throws IOException {
		File mediaDirectory = FileSystemUtils.getMediaDirectoryIfExists(formDirectory);
		for (Map.Entry<String, byte[]> file : media.entrySet()) {
			File local = mediaDirectory == null ? null : new File(mediaDirectory, file.getKey());
			// Each local file is read whole for the byte comparison. Local files missing from the
			// upload do not count as a difference.
			if (local == null || !local.isFile() || !Arrays.equals(FileUtils.readFileToByteArray(local), file.getValue())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Asks the listener on the event dispatch thread and waits for the answer.
	 */
	private static boolean ask(final Callable<Boolean> prompt) throws InterruptedException, InvocationTargetException {
		// The value set on the event dispatch thread is visible here, because invokeAndWait
		// returns only after the Runnable has run.
		final AtomicReference<Boolean> answer = new AtomicReference<Boolean>(false);
		// This must not be called on the event dispatch thread, where invokeAndWait throws an
		// Error; request handlers run on the executor thread.
		SwingUtilities.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					answer.set(prompt.call());
				} catch (Exception e) {
					// A prompt exception reaches the caller as InvocationTargetException, which
					// ends the request with 500.
					throw new RuntimeException(e);
				}
			}
		});
		return answer.get();
	}

	/**
	 * Reads a multipart/form-data body.
	 *
	 * @param files
	 *            receives every other part that has a file name, by file name
	 * @return the content of the part with the given name, or null if there is none
	 */
	private static byte[] readMultipart(HttpExchange exchange, String partName, Map<String, byte[]> files)
			throws IOException {
		// String.valueOf turns a missing header into "null", which then fails the multipart test.
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int boundaryAt = contentType.indexOf("boundary=");
		if (!contentType.startsWith("multipart/form-data") || boundaryAt < 0) {
			return null;
		}
		// Example: "multipart/form-data; boundary=\"abc\"; charset=x" gives abc. The text after
		// "boundary=" (9 characters) is cut at the next ";" and its quotes are removed.
		String boundary = contentType.substring(boundaryAt + 9).split(";")[0].trim().replace("\"", "");
		// The whole body is held in memory.
		byte[] body = exchange.getRequestBody().readAllBytes();
		// Prepending CRLF lets the first boundary, which has no CRLF before it, match the same
		// "\r\n--boundary" delimiter as the rest.
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		byte[] wanted = null;
		int at = indexOf(data, delimiter, 0);
		// At least two bytes must follow the delimiter, room for the CRLF or the "--" that comes
		// after it.
		while (at >= 0 && at + delimiter.length + 2 <= data.length) {
			int start = at + delimiter.length;
			int next = indexOf(data, delimiter, start);
			int contentStart = indexOf(data, headerEnd, start);
			// A "-" right after a delimiter marks the closing "--boundary--". A missing next
			// delimiter, or a part without a blank line before its end, stops parsing and drops
			// the rest.
			if (data[start] == '-' || next < 0 || contentStart < 0 || contentStart > next) {
				break;
			}
			// Headers are decoded as UTF-8, so non-ASCII file names survive.
			String headers = new String(data, start, contentStart - start, StandardCharsets.UTF_8);
			// Adding 4 skips the blank line. The content ends just before the CRLF that opens the
			// next delimiter, so that CRLF is not part of it.
			byte[] content = Arrays.copyOfRange(data, contentStart + 4, next);
			String fileName = headerParameter(headers, "filename");
			// The wanted part is matched by name, and if it appears twice the last one wins. Other
			// parts are kept only when they carry a filename; plain fields are dropped.
			if (partName.equals(headerParameter(headers, "name"))) {
				wanted = content;
			} else if (StringUtils.isNotEmpty(fileName)) {
				// Only the last path part of the client's file name is kept, for example
				// "photos/a.jpg" becomes "a.jpg". A later part with the same name replaces an
				// earlier one in the map.
				files.put(new File(fileName).getName(), content);
			}
			at = next;
		}
		return wanted;
	}

	private static String headerParameter(String headers, String name) {
		// The value must be quoted and preceded by ";" or whitespace, so "name=" does not match
		// inside "filename=". An unquoted value gives null.
		Matcher matcher = Pattern.compile("[;\\s]" + name + "=\"([^\"]*)\"").matcher(headers);
		return matcher.find() ? matcher.group(1) : null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		// A plain scan that tries every start position in turn.
		outer: for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static String escape(String text) {
		// null becomes an empty string before XML escaping.
		return StringEscapeUtils.escapeXml(StringUtils.defaultString(text));
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		byte[] body = FileUtils.readFileToByteArray(file);
		// A zero-length file makes sendResponseHeaders use chunked encoding, and closing the
		// exchange then ends the body empty.
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		exchange.getResponseBody().write(body);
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
		// Only the host of the connection URL is kept, as the cookie domain; a URL without a host
		// gives null.
		final String host = new URI(serverConnectionInfo.getUrl()).getHost();
		final HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), EXTERNAL_AUTH_PORT), 0);
		server.createContext(EXTERNAL_AUTH_PATH, new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String session = null;
				// If session appears more than once, the last value wins.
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
				// A blank or missing session answers 400 and leaves the server running for another
				// try.
				exchange.sendResponseHeaders(StringUtils.isBlank(session) ? 400 : 200, body.length);
				exchange.getResponseBody().write(body);
				// The exchange is closed before any stop is requested.
				exchange.close();
				if (StringUtils.isNotBlank(session)) {
					// stop from another thread, after this exchange has ended
					new Thread(new Runnable() {
						@Override
						public void run() {
							// The server stops only if it is still the current one, so a newer
							// server started in the meantime keeps running.
							stopExternalAuthServer(server);
						}
					}).start();
				}
			}
		});
		// No executor is set, so requests run on the server's own dispatcher thread.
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
		// The comparison is by identity, to tell this server apart from a replacement.
		if (externalAuthServer == server) {
			stopExternalAuthServer();
		}
	}

	/**
	 * Stops the offline sync server, if it runs.
	 */
	public static synchronized void stopServer() throws IOException {
		if (offlineSyncServer != null) {
			offlineSyncServer.stop(0);
			// stop(0) closes the listener without waiting, and shutdown then ends the worker
			// thread once its current task is done.
			offlineSyncExecutor.shutdown();
			offlineSyncServer = null;
		}
	}
}
