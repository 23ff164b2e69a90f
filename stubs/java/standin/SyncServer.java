/*
 * Every request goes through one handler on the root context, which passes the browser sign-in
 * page through before any credentials check, authenticates everything else, routes by method and
 * decoded path segments, reports an exception as a 500 and always closes the exchange. Nothing is
 * cached: forms() and datasets() rescan and parse the folder on each call, so changes on disk show
 * at once and a pushed submission lands where the next listing finds it. The only state shared
 * between requests is the session map, which signIn fills, authenticate reads and nothing empties.
 * start must run before getPort or stop.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * STAND-IN for the sync server, which cannot be had here. A small working HTTP server (the JDK's
 * com.sun.net.httpserver, no other library) on a loopback port. It serves a folder laid out like
 * local storage ({@code forms by id/FORMID - <id>/} and legacy {@code forms/<name>/}, each form
 * folder holding {@code form.xml}, {@code media/} and {@code instances/<instance>/submission.xml}
 * with attachments; {@code datasets/DATASET - <id>/definition.xml} and {@code data.csv}) and
 * stores pushed submissions into it. Its licence download always refuses.
 *
 * <pre>
 * java stubs/java/standin/SyncServer.java --folder DIR [--port N] [--form-list-path PATH]
 *      [--user EMAIL:PASSWORD[:expired|:no-sync]]... [--ext-auth-user EMAIL]...
 * </pre>
 * Port 0 (the default) takes a free port; the address is printed. The client reaches it with
 * {@code -DserverUrlPattern=http://127.0.0.1:N}. The optional {@code DIR/groups.xml} puts the
 * listed items into groups:
 * <pre>
 * &lt;groups&gt;
 *   &lt;group id="1" title="Baseline" ordinal="1"&gt;
 *     &lt;form id="household" ordinal="1"/&gt; &lt;dataset id="villages" ordinal="2"/&gt;
 *     &lt;group id="2" title="Follow-up" ordinal="3"&gt;...&lt;/group&gt;
 *   &lt;/group&gt;
 * &lt;/groups&gt;
 * </pre>
 * Without groups.xml the form list has no groups, no groupId and no ordinal; with it, every item
 * has an ordinal (items in no group follow from 1000 on).
 *
 * <h2>Protocol</h2>
 * Every request but the sign-in page needs the user: HTTP Basic credentials (a request without
 * them gets 401 with {@code WWW-Authenticate: Basic}), or the cookie {@code session=<value>} that
 * the sign-in page handed out. Users answer as follows: unknown user or wrong password: 401 with
 * the Basic challenge; a user marked {@code expired}: 401 with
 * {@code X-SCTO-EXPIRED_CREDENTIALS: <message>}; a user marked {@code no-sync}: 403; an
 * {@code --ext-auth-user} without a session: 401 with {@code X-SCTO-EXT-AUTH: <message>}.
 * URLs in answers are absolute, built from the request's Host header; ids are URL-encoded.
 * <ul>
 * <li>{@code GET /<form list path>} (default {@code TorlaTro_formlist}), 200 text/xml:
 * <pre>
 * &lt;formList&gt;
 *   &lt;form id name version groupId ordinal downloadUrl manifestUrl submissionListUrl/&gt;
 *   &lt;dataset id name version type groupId ordinal definitionUrl dataUrl&gt;
 *     &lt;contributingForm id/&gt;...
 *   &lt;/dataset&gt;
 *   &lt;group id title parentGroupId ordinal/&gt;
 * &lt;/formList&gt;
 * </pre>
 * manifestUrl only for a form with a media folder; dataUrl only for a SERVER or REPORT dataset
 * with a data.csv; absent attributes mean no value.</li>
 * <li>{@code GET /forms/<id>/form.xml}: the form definition.</li>
 * <li>{@code GET /forms/<id>/manifest}: {@code <manifest><mediaFile name url/>...</manifest>};
 * {@code GET /forms/<id>/media/<file>}: a media file.</li>
 * <li>{@code GET /forms/<id>/submissions}: {@code <submissions><submission instanceID url>
 * <attachment name url/>...</submission>...</submissions>} (instanceID from the submission's
 * {@code instanceID} element, else the folder name; url is that of its submission.xml);
 * {@code GET /forms/<id>/instances/<folder>/<file>}: a submission file.</li>
 * <li>{@code GET /datasets/<id>/definition.xml}, {@code GET /datasets/<id>/data.csv}.</li>
 * <li>Push: {@code POST /submission}, multipart/form-data: the part named
 * {@code xml_submission_file} is the submission XML (its root element's {@code id} attribute
 * names the form, its {@code instanceID} element the submission); every other part with a file
 * name is an attachment, stored under that file name. The submission is stored in
 * {@code instances/<instanceID with characters outside [A-Za-z0-9._-] as _>/submission.xml} of
 * the form. Answers: 201 stored; 200 the instance was there already (attachments it lacked are
 * added, the rest is kept); 400 no submission part, no form id or no instanceID; 404 the form is
 * not on the server; 401/403 as above.</li>
 * <li>Licence: {@code GET /goto.html?next=...} always answers 403 to a signed-in user.</li>
 * <li>Browser sign-in: {@code GET /ext-auth.html?u=<email>&next=<url>}, no credentials: for an
 * ext-auth user, 302 to {@code <next>?session=<value>} (or {@code &session=}); 403 otherwise.</li>
 * <li>Anything else: 404.</li>
 * </ul>
 */
public class SyncServer {

	private static final String SUBMISSION_PART = "xml_submission_file";
	private static final String SUBMISSION_FILE = "submission.xml";

	private final File folder;
	private final String formListPath;
	/** email to {password, flag} */
	private final Map<String, String[]> users = new HashMap<String, String[]>();
	private final List<String> extAuthUsers = new ArrayList<String>();
	/** session value to email */
	private final Map<String, String> sessions = new ConcurrentHashMap<String, String>();
	private HttpServer server;

	private SyncServer(File folder, String formListPath) {
		this.folder = folder;
		this.formListPath = formListPath;
	}

	public static void main(String[] args) throws IOException {
		SyncServer syncServer = start(args);
		System.out.println("Stand-in sync server on http://127.0.0.1:" + syncServer.getPort() + " serving "
				+ syncServer.folder.getAbsolutePath());
	}

	/**
	 * Starts the server with the command-line arguments; it runs until stopped.
	 */
	public static SyncServer start(String... args) throws IOException {
		File folder = null;
		String formListPath = "TorlaTro_formlist";
		int port = 0;
		List<String[]> userArgs = new ArrayList<String[]>();
		List<String> extAuth = new ArrayList<String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String value = args[i + 1];
			if ("--folder".equals(args[i])) {
				folder = new File(value);
			} else if ("--port".equals(args[i])) {
				port = Integer.parseInt(value);
			} else if ("--form-list-path".equals(args[i])) {
				formListPath = value;
			} else if ("--user".equals(args[i])) {
				userArgs.add(value.split(":", 3));
			} else if ("--ext-auth-user".equals(args[i])) {
				extAuth.add(value.toLowerCase());
			} else {
				throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (folder == null || !folder.isDirectory()) {
			throw new IllegalArgumentException("--folder must name an existing folder");
		}
		SyncServer syncServer = new SyncServer(folder, formListPath);
		for (String[] user : userArgs) {
			if (user.length < 2) {
				throw new IllegalArgumentException("--user takes EMAIL:PASSWORD[:expired|:no-sync]");
			}
			syncServer.users.put(user[0].toLowerCase(), new String[] { user[1], user.length > 2 ? user[2] : "" });
		}
		syncServer.extAuthUsers.addAll(extAuth);
		syncServer.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		syncServer.server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					syncServer.handle(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", e.toString());
				} finally {
					exchange.close();
				}
			}
		});
		syncServer.server.start();
		return syncServer;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws Exception {
		String[] path = pathSegments(exchange);
		if (path.length == 1 && "ext-auth.html".equals(path[0])) {
			signIn(exchange);
			return;
		}
		if (authenticate(exchange) == null) {
			return;
		}
		String method = exchange.getRequestMethod();
		if ("POST".equals(method) && path.length == 1 && "submission".equals(path[0])) {
			receiveSubmission(exchange);
			return;
		}
		if (!"GET".equals(method)) {
			send(exchange, 405, "text/plain", "Method not allowed");
		} else if (path.length == 1 && "goto.html".equals(path[0])) {
			send(exchange, 403, "text/plain", "This stand-in hands out no licences.");
		} else if (String.join("/", path).equals(formListPath)) {
			send(exchange, 200, "text/xml; charset=UTF-8", formList(baseUrl(exchange)));
		} else if (path.length >= 3 && "forms".equals(path[0]) && forms().containsKey(path[1])) {
			serveForm(exchange, path, forms().get(path[1]));
		} else if (path.length == 3 && "datasets".equals(path[0]) && datasets().containsKey(path[1])
				&& ("definition.xml".equals(path[2]) || "data.csv".equals(path[2]))) {
			sendFile(exchange, new File(datasets().get(path[1]).getParentFile(), path[2]));
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private void serveForm(HttpExchange exchange, String[] path, File formDirectory) throws Exception {
		String formUrl = baseUrl(exchange) + "/forms/" + encode(path[1]);
		if (path.length == 3 && "form.xml".equals(path[2])) {
			sendFile(exchange, new File(formDirectory, "form.xml"));
		} else if (path.length == 3 && "manifest".equals(path[2])) {
			StringBuilder xml = new StringBuilder("<manifest>\n");
			for (File file : files(new File(formDirectory, "media"))) {
				xml.append("<mediaFile name=\"").append(escape(file.getName())).append("\" url=\"")
						.append(escape(formUrl + "/media/" + encode(file.getName()))).append("\"/>\n");
			}
			send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</manifest>\n").toString());
		} else if (path.length == 4 && "media".equals(path[2])) {
			sendFile(exchange, new File(new File(formDirectory, "media"), path[3]));
		} else if (path.length == 3 && "submissions".equals(path[2])) {
			StringBuilder xml = new StringBuilder("<submissions>\n");
			for (File instance : directories(new File(formDirectory, "instances"))) {
				File submission = new File(instance, SUBMISSION_FILE);
				if (!submission.isFile()) {
					continue;
				}
				String instanceUrl = formUrl + "/instances/" + encode(instance.getName()) + "/";
				String instanceId = firstText(parse(submission).getDocumentElement(), "instanceID");
				xml.append("<submission instanceID=\"").append(escape(instanceId == null ? instance.getName() : instanceId))
						.append("\" url=\"").append(escape(instanceUrl + SUBMISSION_FILE)).append("\">\n");
				for (File attachment : files(instance)) {
					if (!attachment.getName().equals(SUBMISSION_FILE)) {
						xml.append("<attachment name=\"").append(escape(attachment.getName())).append("\" url=\"")
								.append(escape(instanceUrl + encode(attachment.getName()))).append("\"/>\n");
					}
				}
				xml.append("</submission>\n");
			}
			send(exchange, 200, "text/xml; charset=UTF-8", xml.append("</submissions>\n").toString());
		} else if (path.length == 5 && "instances".equals(path[2])) {
			sendFile(exchange, new File(new File(new File(formDirectory, "instances"), path[3]), path[4]));
		} else {
			send(exchange, 404, "text/plain", "Not found");
		}
	}

	private String formList(String baseUrl) throws Exception {
		Map<String, String[]> placement = new HashMap<String, String[]>();
		StringBuilder groups = new StringBuilder();
		File groupsFile = new File(folder, "groups.xml");
		boolean hasGroups = groupsFile.isFile();
		if (hasGroups) {
			readGroups(parse(groupsFile).getDocumentElement(), null, placement, groups);
		}
		StringBuilder xml = new StringBuilder("<formList>\n");
		int position = 1000;
		for (Map.Entry<String, File> form : forms().entrySet()) {
			Document definition = parse(new File(form.getValue(), "form.xml"));
			String formUrl = baseUrl + "/forms/" + encode(form.getKey());
			xml.append("<form");
			attribute(xml, "id", form.getKey());
			attribute(xml, "name", firstText(definition.getDocumentElement(), "title"));
			attribute(xml, "version", mainInstance(definition).getAttribute("version"));
			position = placement(xml, placement.get("form:" + form.getKey()), hasGroups, position);
			attribute(xml, "downloadUrl", formUrl + "/form.xml");
			attribute(xml, "manifestUrl", new File(form.getValue(), "media").isDirectory() ? formUrl + "/manifest" : null);
			attribute(xml, "submissionListUrl", formUrl + "/submissions");
			xml.append("/>\n");
		}
		for (Map.Entry<String, File> dataset : datasets().entrySet()) {
			Element definition = firstElement(parse(dataset.getValue()).getDocumentElement(), "definition");
			String datasetUrl = baseUrl + "/datasets/" + encode(dataset.getKey());
			String type = definition.getAttribute("type");
			boolean hasData = !"CLIENT".equals(type) && new File(dataset.getValue().getParentFile(), "data.csv").isFile();
			xml.append("<dataset");
			attribute(xml, "id", dataset.getKey());
			attribute(xml, "name", definition.getAttribute("name"));
			attribute(xml, "version", definition.getAttribute("version"));
			attribute(xml, "type", type);
			position = placement(xml, placement.get("dataset:" + dataset.getKey()), hasGroups, position);
			attribute(xml, "definitionUrl", datasetUrl + "/definition.xml");
			attribute(xml, "dataUrl", hasData ? datasetUrl + "/data.csv" : null);
			xml.append(">\n");
			NodeList links = definition.getElementsByTagNameNS("*", "dataLink");
			for (int i = 0; i < links.getLength(); i++) {
				Element link = (Element) links.item(i);
				if ("FORM".equals(link.getAttribute("class")) && "INCOMING".equals(link.getAttribute("type"))) {
					xml.append("<contributingForm id=\"").append(escape(link.getAttribute("linkObjectId"))).append("\"/>\n");
				}
			}
			xml.append("</dataset>\n");
		}
		return xml.append(groups).append("</formList>\n").toString();
	}

	/**
	 * Writes groupId and ordinal of an item; items in no group get the next free position.
	 */
	private static int placement(StringBuilder xml, String[] placed, boolean hasGroups, int position) {
		if (placed != null) {
			attribute(xml, "groupId", placed[0]);
			attribute(xml, "ordinal", placed[1]);
		} else if (hasGroups) {
			attribute(xml, "ordinal", String.valueOf(position++));
		}
		return position;
	}

	private static void readGroups(Element parent, String parentGroupId, Map<String, String[]> placement,
			StringBuilder groups) {
		for (Element child : children(parent)) {
			if ("group".equals(child.getLocalName())) {
				groups.append("<group");
				attribute(groups, "id", child.getAttribute("id"));
				attribute(groups, "title", child.getAttribute("title"));
				attribute(groups, "parentGroupId", parentGroupId);
				attribute(groups, "ordinal", child.getAttribute("ordinal"));
				groups.append("/>\n");
				readGroups(child, child.getAttribute("id"), placement, groups);
			} else {
				placement.put(child.getLocalName() + ":" + child.getAttribute("id"),
						new String[] { parentGroupId, child.getAttribute("ordinal") });
			}
		}
	}

	private void receiveSubmission(HttpExchange exchange) throws Exception {
		String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int boundaryAt = contentType.indexOf("boundary=");
		if (!contentType.startsWith("multipart/form-data") || boundaryAt < 0) {
			send(exchange, 400, "text/plain", "Expected multipart/form-data");
			return;
		}
		String boundary = contentType.substring(boundaryAt + 9).split(";")[0].trim().replace("\"", "");
		byte[] submission = null;
		Map<String, byte[]> attachments = new LinkedHashMap<String, byte[]>();
		for (Object[] part : multipart(exchange.getRequestBody().readAllBytes(), boundary)) {
			String name = (String) part[0];
			String fileName = (String) part[1];
			if (SUBMISSION_PART.equals(name)) {
				submission = (byte[]) part[2];
			} else if (fileName != null && !fileName.isEmpty()) {
				attachments.put(new File(fileName).getName(), (byte[]) part[2]);
			}
		}
		if (submission == null) {
			send(exchange, 400, "text/plain", "No " + SUBMISSION_PART + " part");
			return;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element root = factory.newDocumentBuilder().parse(new ByteArrayInputStream(submission)).getDocumentElement();
		String formId = root.getAttribute("id");
		String instanceId = firstText(root, "instanceID");
		if (formId.isEmpty() || instanceId == null || instanceId.isEmpty()) {
			send(exchange, 400, "text/plain", "The submission has no form id or no instanceID");
			return;
		}
		File formDirectory = forms().get(formId);
		if (formDirectory == null) {
			send(exchange, 404, "text/plain", "Form " + formId + " is not on the server");
			return;
		}
		File instance = new File(new File(formDirectory, "instances"), instanceId.replaceAll("[^A-Za-z0-9._-]", "_"));
		File submissionFile = new File(instance, SUBMISSION_FILE);
		boolean known = submissionFile.isFile();
		instance.mkdirs();
		for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
			File file = new File(instance, attachment.getKey());
			if (!file.exists()) {
				Files.write(file.toPath(), attachment.getValue());
			}
		}
		if (!known) {
			Files.write(submissionFile.toPath(), submission);
		}
		send(exchange, known ? 200 : 201, "text/plain", known ? "Already stored: " + instanceId : "Stored: " + instanceId);
	}

	/**
	 * The parts of a multipart body: {name, file name or null, content}.
	 */
	private static List<Object[]> multipart(byte[] body, String boundary) {
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		List<Object[]> parts = new ArrayList<Object[]>();
		int at = indexOf(data, delimiter, 0);
		while (at >= 0 && at + delimiter.length + 2 <= data.length) {
			int start = at + delimiter.length;
			if (data[start] == '-' && data[start + 1] == '-') {
				break;
			}
			int next = indexOf(data, delimiter, start);
			int contentStart = indexOf(data, headerEnd, start);
			if (next < 0 || contentStart < 0 || contentStart > next) {
				break;
			}
			String headers = new String(data, start, contentStart - start, StandardCharsets.UTF_8);
			parts.add(new Object[] { headerParameter(headers, "name"), headerParameter(headers, "filename"),
					Arrays.copyOfRange(data, contentStart + 4, next) });
			at = next;
		}
		return parts;
	}

	private static String headerParameter(String headers, String name) {
		for (String line : headers.split("\r\n")) {
			if (line.toLowerCase().startsWith("content-disposition:")) {
				for (String parameter : line.split(";")) {
					String[] pair = parameter.trim().split("=", 2);
					if (pair.length == 2 && pair[0].equals(name)) {
						return pair[1].replace("\"", "");
					}
				}
			}
		}
		return null;
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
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

	private void signIn(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			String[] nameValue = pair.split("=", 2);
			query.put(nameValue[0], nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
		}
		String user = String.valueOf(query.get("u")).toLowerCase();
		String next = query.get("next");
		if (!extAuthUsers.contains(user) || next == null || next.isEmpty()) {
			send(exchange, 403, "text/plain", "This user does not sign in through the browser.");
			return;
		}
		String session = UUID.randomUUID().toString();
		sessions.put(session, user);
		exchange.getResponseHeaders().set("Location", next + (next.contains("?") ? "&" : "?") + "session=" + session);
		send(exchange, 302, "text/plain", "Signed in");
	}

	/**
	 * @return the user, or null once the refusal is sent
	 */
	private String authenticate(HttpExchange exchange) throws IOException {
		String cookies = exchange.getRequestHeaders().getFirst("Cookie");
		if (cookies != null) {
			for (String cookie : cookies.split(";")) {
				String[] pair = cookie.trim().split("=", 2);
				if (pair.length == 2 && "session".equals(pair[0]) && sessions.containsKey(pair[1])) {
					return sessions.get(pair[1]);
				}
			}
		}
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = null;
		if (authorization != null && authorization.regionMatches(true, 0, "Basic ", 0, 6)) {
			credentials = new String(Base64.getDecoder().decode(authorization.substring(6).trim()),
					StandardCharsets.UTF_8).split(":", 2);
		}
		String email = credentials == null ? null : credentials[0].toLowerCase();
		if (email != null && extAuthUsers.contains(email)) {
			exchange.getResponseHeaders().set("X-SCTO-EXT-AUTH", "This account signs in through its identity provider.");
			send(exchange, 401, "text/plain", "Browser sign-in required");
			return null;
		}
		String[] user = email == null ? null : users.get(email);
		if (user == null || credentials.length < 2 || !user[0].equals(credentials[1])) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"TorlaTro stand-in\"");
			send(exchange, 401, "text/plain", "Unauthorized");
			return null;
		}
		if ("expired".equals(user[1])) {
			exchange.getResponseHeaders().set("X-SCTO-EXPIRED_CREDENTIALS",
					"Your password has expired. Please sign in to the server's web page to choose a new one.");
			send(exchange, 401, "text/plain", "Credentials expired");
			return null;
		}
		if ("no-sync".equals(user[1])) {
			send(exchange, 403, "text/plain", "This user may not sync.");
			return null;
		}
		return email;
	}

	/**
	 * Form id to form folder, from both forms folders; the new place wins.
	 */
	private Map<String, File> forms() throws Exception {
		Map<String, File> forms = new TreeMap<String, File>();
		for (String formsFolder : new String[] { "forms", "forms by id" }) {
			for (File formDirectory : directories(new File(folder, formsFolder))) {
				File definition = new File(formDirectory, "form.xml");
				if (definition.isFile()) {
					forms.put(mainInstance(parse(definition)).getAttribute("id"), formDirectory);
				}
			}
		}
		return forms;
	}

	/**
	 * Dataset id to definition.xml.
	 */
	private Map<String, File> datasets() throws Exception {
		Map<String, File> datasets = new TreeMap<String, File>();
		for (File datasetDirectory : directories(new File(folder, "datasets"))) {
			File definition = new File(datasetDirectory, "definition.xml");
			if (definition.isFile()) {
				datasets.put(firstElement(parse(definition).getDocumentElement(), "definition").getAttribute("id"),
						definition);
			}
		}
		return datasets;
	}

	private static Element mainInstance(Document form) {
		NodeList instances = form.getElementsByTagNameNS("*", "instance");
		return firstElement((Element) instances.item(0), null);
	}

	private static Document parse(File file) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		return factory.newDocumentBuilder().parse(file);
	}

	private static List<Element> children(Element parent) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static Element firstElement(Element parent, String localName) {
		for (Element child : children(parent)) {
			if (localName == null || localName.equals(child.getLocalName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The trimmed text of the first descendant with this local name, or null.
	 */
	private static String firstText(Element root, String localName) {
		NodeList nodes = root.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
	}

	private static List<File> directories(File parent) {
		List<File> directories = new ArrayList<File>();
		File[] children = parent.listFiles();
		if (children != null) {
			Arrays.sort(children);
			for (File child : children) {
				if (child.isDirectory() && !child.isHidden()) {
					directories.add(child);
				}
			}
		}
		return directories;
	}

	private static List<File> files(File parent) {
		File[] children = parent.listFiles();
		if (children == null) {
			return Collections.emptyList();
		}
		Arrays.sort(children);
		List<File> files = new ArrayList<File>();
		for (File child : children) {
			if (child.isFile() && !child.isHidden()) {
				files.add(child);
			}
		}
		return files;
	}

	private static String[] pathSegments(HttpExchange exchange) {
		List<String> segments = new ArrayList<String>();
		for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
			if (!segment.isEmpty()) {
				segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
			}
		}
		return segments.toArray(new String[segments.size()]);
	}

	private static String baseUrl(HttpExchange exchange) {
		return "http://" + exchange.getRequestHeaders().getFirst("Host");
	}

	private static String encode(String segment) {
		return URLEncoder.encode(segment, StandardCharsets.UTF_8).replace("+", "%20");
	}

	private static void attribute(StringBuilder xml, String name, String value) {
		if (value != null && !value.isEmpty()) {
			xml.append(' ').append(name).append("=\"").append(escape(value)).append('"');
		}
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void sendFile(HttpExchange exchange, File file) throws IOException {
		if (!file.isFile() || file.isHidden()
				|| !file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
			send(exchange, 404, "text/plain", "Not found");
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, file.length());
		try (InputStream in = Files.newInputStream(file.toPath())) {
			in.transferTo(exchange.getResponseBody());
		}
	}

	private static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.flush();
	}
}
