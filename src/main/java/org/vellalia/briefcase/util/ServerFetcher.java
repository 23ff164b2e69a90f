/*
 * Talks to a server over HTTP GET and turns its XML answers into definitions or local files. Every
 * request goes through execute, which builds the GET with the WebUtils headers, puts the user's
 * credentials into the connection's shared HttpContext, and turns any answer other than 200 into
 * an XmlDocumentFetchException carrying a user message. fetchXml parses the body into a DOM
 * Document and download streams it into a file, and both release the entity afterwards. getForms,
 * getDatasets and getGroups read the form list, and downloadForm and downloadDataset follow the
 * listed URLs to fill local storage laid out by FileSystemUtils.
 */
package org.vellalia.briefcase.util;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.RemoteDatasetDefinition;
import com.torlatro.client.event.DatasetStatusEvent;
import com.torlatro.client.groups.GroupDefinition;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.FormUtils;
import com.torlatro.commons.datasets.xml.DatasetTypeDef;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.FormStatusEvent;
import org.vellalia.briefcase.model.RemoteFormDefinition;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.XmlDocumentFetchException;
import org.vellalia.briefcase.ui.MessageStrings;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Fetches documents from a server: the form list with its forms, datasets and groups, and the
 * definitions, media, submissions and dataset files that are pulled into local storage. Every
 * request is an OpenRosa GET with the client header and the user's credentials. The documents
 * are described in the stand-in server, stubs/java/standin/SyncServer.java.
 */
public final class ServerFetcher {

	private static final String SUBMISSION_FILE_NAME = "submission.xml";

	private ServerFetcher() {
	}

	/**
	 * @return the forms the server offers
	 * @throws XmlDocumentFetchException
	 *             with a message for the user if the server cannot be read
	 */
	public static List<RemoteFormDefinition> retrieveAvailableFormsFromServer(ServerConnectionInfo serverInfo,
			TerminationFuture terminationFuture) throws XmlDocumentFetchException {
		return getForms(retrieveFormList(serverInfo, terminationFuture));
	}

	/**
	 * @return the form list, fetched from the form list path (ClientUtils.getFormListPath) of the
	 *         server
	 */
	public static Document retrieveFormList(ServerConnectionInfo serverInfo, TerminationFuture terminationFuture)
			throws XmlDocumentFetchException {
		// A trailing slash is removed first, so a server URL ending in "/" and one without it both
		// get exactly one slash before the list path.
		return fetchXml(serverInfo, StringUtils.removeEnd(serverInfo.getUrl(), "/") + "/" + ClientUtils.getFormListPath());
	}

	/**
	 * @return the forms of a form list
	 */
	public static List<RemoteFormDefinition> getForms(Document formList) {
		List<RemoteFormDefinition> forms = new ArrayList<RemoteFormDefinition>();
		// Only direct children of the root named form are read. A missing attribute becomes null,
		// a blank groupId or ordinal becomes null, and a non-numeric one throws
		// NumberFormatException, which ends the whole list.
		for (Element form : children(formList.getDocumentElement(), "form")) {
			forms.add(new RemoteFormDefinition(attribute(form, "id"), attribute(form, "name"),
					attribute(form, "version"), integerAttribute(form, "groupId"), floatAttribute(form, "ordinal"),
					attribute(form, "downloadUrl"), attribute(form, "manifestUrl"),
					attribute(form, "submissionListUrl")));
		}
		return forms;
	}

	/**
	 * @return the datasets of a form list
	 */
	public static List<RemoteDatasetDefinition> getDatasets(Document formList) {
		List<RemoteDatasetDefinition> datasets = new ArrayList<RemoteDatasetDefinition>();
		for (Element dataset : children(formList.getDocumentElement(), "dataset")) {
			List<String> contributingFormIDs = new ArrayList<String>();
			for (Element form : children(dataset, "contributingForm")) {
				contributingFormIDs.add(attribute(form, "id"));
			}
			// valueOf needs the type attribute to match a constant name exactly. A missing type
			// passes null and throws NullPointerException, and an unknown one throws
			// IllegalArgumentException.
			datasets.add(new RemoteDatasetDefinition(attribute(dataset, "id"), attribute(dataset, "name"),
					attribute(dataset, "version"), DatasetTypeDef.valueOf(attribute(dataset, "type")),
					integerAttribute(dataset, "groupId"), floatAttribute(dataset, "ordinal"), contributingFormIDs,
					attribute(dataset, "definitionUrl"), attribute(dataset, "dataUrl")));
		}
		return datasets;
	}

	/**
	 * @return the groups of a form list, or null if it has none
	 */
	public static List<GroupDefinition> getGroups(Document formList) {
		List<GroupDefinition> groups = new ArrayList<GroupDefinition>();
		for (Element group : children(formList.getDocumentElement(), "group")) {
			groups.add(new GroupDefinition(integerAttribute(group, "id"), attribute(group, "title"),
					integerAttribute(group, "parentGroupId"), floatAttribute(group, "ordinal")));
		}
		// Both an empty list and a list without group elements give null.
		return groups.isEmpty() ? null : groups;
	}

	/**
	 * Pulls a listed form into the new place of local storage: its definition (after which the
	 * status holds the local definition and reports isDefinitionOk), its media, and those of its
	 * submissions that local storage does not hold yet. Progress and the outcome are set on the
	 * status and published as FormStatusEvents.
	 *
	 * @return true if the whole form was pulled
	 */
	public static boolean downloadForm(ServerConnectionInfo serverInfo, TerminationFuture terminationFuture,
			FormStatus formStatus) {
		// The cast is outside the try, so a status that does not hold a RemoteFormDefinition is
		// thrown to the caller rather than recorded as a failure.
		RemoteFormDefinition form = (RemoteFormDefinition) formStatus.getItemDefinition();
		try {
			setStatus(formStatus, "Fetching form definition...", true, true);
			File formsFolder = FileSystemUtils.determineFormsFolder(FileSystemUtils.getBriefcaseFolder(), true);
			// The form folder is always in the new place, named from the form ID, and created if
			// missing. A form without a usable ID fails here before any request is made.
			File formDirectory = FileSystemUtils.getFormDirectory(formsFolder, form.getName(), form.getId(), true, true);
			File formDefinitionFile = FileSystemUtils.getFormDefinitionFile(formDirectory);
			// copyInputStreamToFile overwrites any earlier form.xml.
			download(serverInfo, form.getDownloadUrl(), formDefinitionFile);
			formStatus.setItemDefinition(new BriefcaseFormDefinition(formDirectory, formDefinitionFile));
			formStatus.setDefinitionOk(true);

			// Media are fetched only when the list gave a manifest URL. Each name is cut to its
			// last path segment, so "../x.png" is saved as media/x.png.
			if (form.getManifestUrl() != null) {
				List<Element> mediaFiles = children(fetchXml(serverInfo, form.getManifestUrl()).getDocumentElement(),
						"mediaFile");
				File mediaDirectory = FileSystemUtils.getMediaDirectory(formDirectory);
				for (Element mediaFile : mediaFiles) {
					download(serverInfo, attribute(mediaFile, "url"),
							new File(mediaDirectory, FilenameUtils.getName(attribute(mediaFile, "name"))));
				}
				setStatus(formStatus, "Fetched " + mediaFiles.size() + " media file(s)", true, true);
			}

			// The submission list is fetched even for forms without media.
			List<Element> submissions = children(fetchXml(serverInfo, form.getSubmissionListUrl())
					.getDocumentElement(), "submission");
			int fetched = 0;
			for (Element submission : submissions) {
				// Cancellation is checked once per submission, before any of its files, so a
				// submission already started is finished first. The outcome is then reported as
				// unsuccessful.
				if (terminationFuture.isCancelled()) {
					setStatus(formStatus, "Canceled after " + fetched + " new submission(s)", false, false);
					return false;
				}
				File instanceDirectory = FileSystemUtils.getFormInstanceDirectory(formDirectory,
						attribute(submission, "instanceID"));
				File submissionFile = new File(instanceDirectory, SUBMISSION_FILE_NAME);
				// A saved submission.xml marks the submission as complete. Skipped ones make up
				// the "already in local storage" count below.
				if (submissionFile.exists()) {
					continue;
				}
				// The submission file comes last, so a submission cut short is fetched again.
				for (Element attachment : children(submission, "attachment")) {
					download(serverInfo, attribute(attachment, "url"),
							new File(instanceDirectory, FilenameUtils.getName(attribute(attachment, "name"))));
				}
				download(serverInfo, attribute(submission, "url"), submissionFile);
				fetched++;
			}
			// Example: with 5 submissions listed and 3 fetched, the message reads 3 new and 2
			// already in local storage.
			setStatus(formStatus, "Downloaded " + fetched + " new submission(s), "
					+ (submissions.size() - fetched) + " already in local storage", true, false);
			return true;
		} catch (Exception e) {
			// Any exception ends the pull with a "Failed:" message. Files saved before the failure
			// stay on disk.
			setStatus(formStatus, "Failed: " + e.getMessage(), false, false);
			return false;
		}
	}

	/**
	 * Pulls a listed dataset into local storage: its definition.xml and, when the server has it,
	 * its data file. The outcome is set on the status and published as a DatasetStatusEvent.
	 *
	 * @return true if the dataset was pulled
	 */
	public static boolean downloadDataset(ServerConnectionInfo serverInfo, DatasetStatus datasetStatus) {
		RemoteDatasetDefinition dataset = (RemoteDatasetDefinition) datasetStatus.getItemDefinition();
		try {
			// The definition is fetched first and definitionOk is set before the data file. So a
			// failed data download leaves the definition marked ok while the outcome is failed.
			download(serverInfo, dataset.getDefinitionUrl(), FormUtils.getDatasetDefinitionFile(dataset.getId()));
			datasetStatus.setDefinitionOk(true);
			if (dataset.getDataUrl() != null) {
				download(serverInfo, dataset.getDataUrl(), FormUtils.getDatasetDataFile(dataset));
			}
			datasetStatus.setStatusString("Downloaded successfully", true);
		} catch (Exception e) {
			datasetStatus.setStatusString("Failed: " + e.getMessage(), false);
		}
		// Unlike downloadForm, one event is published, after the outcome is set, and the return
		// value is read back from the status.
		EventBus.publish(new DatasetStatusEvent(datasetStatus));
		return datasetStatus.isSuccessful();
	}

	private static void setStatus(FormStatus formStatus, String status, boolean successful, boolean minor) {
		// minor marks intermediate progress. Every final outcome of downloadForm is published with
		// minor false.
		formStatus.setStatusString(status, successful);
		EventBus.publish(new FormStatusEvent(formStatus, minor));
	}

	private static Document fetchXml(ServerConnectionInfo serverInfo, String url) throws XmlDocumentFetchException {
		HttpResponse response = execute(serverInfo, url);
		try {
			InputStream in = response.getEntity().getContent();
			// A default DocumentBuilderFactory is not namespace-aware, so children later match by
			// the plain node name as written.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} catch (Exception e) {
			// Any read or parse failure becomes an XmlDocumentFetchException that does not ask for
			// external authentication.
			throw new XmlDocumentFetchException("The server's answer from " + url + " could not be read: "
					+ e.getMessage(), serverInfo, false);
		} finally {
			// The entity is consumed in finally, which releases the connection whether parsing
			// worked or not.
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	private static void download(ServerConnectionInfo serverInfo, String url, File file)
			throws XmlDocumentFetchException, IOException {
		HttpResponse response = execute(serverInfo, url);
		try {
			// copyInputStreamToFile creates missing parent folders, which is why instance folders
			// are never made explicitly, and it overwrites an existing file.
			FileUtils.copyInputStreamToFile(response.getEntity().getContent(), file);
		} finally {
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	/**
	 * Sends the GET, with the user's credentials for the host, and returns a 200 answer.
	 *
	 * @throws XmlDocumentFetchException
	 *             for any other answer, with the message the user is shown: a 401 gives the
	 *             server's expired-credentials message, or its external-authentication message
	 *             (which asks for the browser sign-in), or the invalid-credentials message.
	 */
	private static HttpResponse execute(ServerConnectionInfo serverInfo, String url) throws XmlDocumentFetchException {
		URI uri;
		try {
			// A malformed URL becomes a user message here, before any request is sent.
			uri = new URI(url);
		} catch (URISyntaxException e) {
			throw new XmlDocumentFetchException("Invalid URL: " + url, serverInfo, false);
		}
		HttpGet req = WebUtils.createOpenRosaHttpGet(uri);
		WebUtils.setSctoHeaders(req);
		HttpContext localContext = serverInfo.getHttpContext();
		// Credentials are replaced only when a username is set and the context lacks credentials
		// for that user and host. All stored credentials are cleared before the new ones are
		// added.
		if (StringUtils.isNotEmpty(serverInfo.getUsername())
				&& !WebUtils.hasCredentials(localContext, serverInfo.getUsername(), uri.getHost())) {
			WebUtils.clearAllCredentials(localContext);
			WebUtils.addCredentials(localContext, serverInfo.getUsername(), serverInfo.getPassword(), uri.getHost());
		}

		HttpResponse response;
		try {
			response = serverInfo.getHttpClient().execute(req, localContext);
		} catch (IOException e) {
			throw new XmlDocumentFetchException("Could not connect to " + serverInfo.getUrl() + ": " + e.getMessage(),
					serverInfo, false);
		}
		int statusCode = response.getStatusLine().getStatusCode();
		if (statusCode == 200) {
			return response;
		}
		// Every non-200 answer is consumed here before the exception is thrown. A 200 answer is
		// left open for the caller to read and consume.
		EntityUtils.consumeQuietly(response.getEntity());

		String message;
		boolean externalAuthRequired = false;
		// The expired-credentials header wins. The external-authentication header is used only
		// when the first is blank, and only then is externalAuthRequired set.
		if (statusCode == 401) {
			message = headerValue(response, "X-SCTO-EXPIRED_CREDENTIALS");
			// The header's presence alone sets externalAuthRequired. If its value is blank, the
			// flag stays true but the message falls back to the default for 401.
			if (StringUtils.isBlank(message) && response.getFirstHeader("X-SCTO-EXT-AUTH") != null) {
				message = headerValue(response, "X-SCTO-EXT-AUTH");
				externalAuthRequired = true;
			}
			if (StringUtils.isBlank(message)) {
				message = MessageStrings.INVALID_URL_ERROR_MESSAGE_401;
			}
		} else if (statusCode == 403) {
			message = MessageStrings.PERMISSION_ERROR_MESSAGE_403;
		} else {
			// Example: "The server answered 500 Internal Server Error for" followed by the URL.
			message = "The server answered " + statusCode + " " + response.getStatusLine().getReasonPhrase()
					+ " for " + url;
		}
		throw new XmlDocumentFetchException(message, serverInfo, externalAuthRequired);
	}

	private static String headerValue(HttpResponse response, String name) {
		Header header = response.getFirstHeader(name);
		return header == null ? null : header.getValue();
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Only direct child elements whose node name equals name exactly are returned, in
			// document order. Text nodes and deeper descendants are skipped.
			if (node.getNodeType() == Node.ELEMENT_NODE && name.equals(node.getNodeName())) {
				children.add((Element) node);
			}
		}
		return children;
	}

	/**
	 * @return the attribute's value, or null if the element does not have it
	 */
	private static String attribute(Element element, String name) {
		// hasAttribute is checked because getAttribute alone gives an empty string for a missing
		// attribute.
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static Integer integerAttribute(Element element, String name) {
		String value = attribute(element, name);
		// Missing or blank gives null, and surrounding spaces are trimmed. Example: " 3 " gives 3,
		// while "3.5" throws NumberFormatException.
		return StringUtils.isBlank(value) ? null : Integer.valueOf(value.trim());
	}

	private static Float floatAttribute(Element element, String name) {
		String value = attribute(element, name);
		// Example: " 2.5 " gives 2.5, and a non-numeric value throws NumberFormatException.
		return StringUtils.isBlank(value) ? null : Float.valueOf(value.trim());
	}
}
