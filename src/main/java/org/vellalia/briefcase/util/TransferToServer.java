/*
 * Uploads stored submissions synchronously. doAction walks the forms, and uploadForm sends
 * everything for one form through post. When serverInfo reports a client server, uploadForm sends
 * the definition and media first, then each submission folder. post builds the URL and puts the
 * user's credentials into the shared HttpContext. It turns any answer other than 200 or 201 into
 * an IOException, which uploadForm catches so that only that form is marked failed. Every progress
 * step and outcome goes through setStatus. Cancels are checked before each form and each
 * submission, never during a request.
 */
package org.vellalia.briefcase.util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.FormStatusEvent;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.ui.MessageStrings;

/**
 * Uploads the stored submissions of the given local forms to a server, synchronously.
 * <p>
 * Each submission folder of a form goes as one multipart POST to {@code <url>/submission}: the
 * part {@code xml_submission_file} holds submission.xml, one part per other file holds an
 * attachment. When the server is another client on the local wi-fi network, the form definition
 * and its media go first, as a multipart POST to {@code <url>/formUpload} (part
 * {@code form_def_file} plus one part per media file); a form it does not take sends no
 * submissions. The protocol is described in WebServer and in the stand-in server
 * (stubs/java/standin/SyncServer.java). Progress and the outcome of each form are set on its
 * status and published as FormStatusEvents; a cancel stops before the next upload.
 */
public class TransferToServer {

	private static final String SUBMISSION_FILE_NAME = "submission.xml";

	private final ServerConnectionInfo serverInfo;
	private final TerminationFuture terminationFuture;
	private final List<FormStatus> formsToTransfer;
	private final boolean flag;

	public TransferToServer(ServerConnectionInfo serverInfo, TerminationFuture terminationFuture,
			List<FormStatus> formsToTransfer, boolean flag) {
		this.serverInfo = serverInfo;
		this.terminationFuture = terminationFuture;
		this.formsToTransfer = formsToTransfer;
		this.flag = flag;
	}

	/**
	 * @return true if every form was uploaded
	 */
	public boolean doAction() {
		boolean allSuccessful = true;
		terminationFuture.setExitAllowed(false);
		for (FormStatus formStatus : formsToTransfer) {
			// Once cancelled, each remaining form is still visited so that every one gets its own
			// cancelled status, and the result becomes false.
			if (terminationFuture.isCancelled()) {
				setStatus(formStatus, "Cancelled before the upload", false, false);
				allSuccessful = false;
				continue;
			}
			// &= keeps going after a failed form, so one failure does not stop the others.
			allSuccessful &= uploadForm(formStatus);
		}
		return allSuccessful;
	}

	private boolean uploadForm(FormStatus formStatus) {
		// This cast is outside the try, so an item that is not a local form definition throws out
		// of doAction instead of failing only this form.
		BriefcaseFormDefinition form = (BriefcaseFormDefinition) formStatus.getItemDefinition();
		try {
			if (serverInfo.isTorlaTroClient()) {
				setStatus(formStatus, "Sending form definition...", true, true);
				MultipartEntityBuilder definition = MultipartEntityBuilder.create()
						.addBinaryBody("form_def_file", form.getFormDefinitionFile(), ContentType.TEXT_XML, "form.xml");
				File mediaDirectory = FileSystemUtils.getMediaDirectoryIfExists(form.getFormDirectory());
				for (File file : files(mediaDirectory)) {
					definition.addBinaryBody(file.getName(), file, ContentType.DEFAULT_BINARY, file.getName());
				}
				// A refused form definition makes post throw, which skips every submission of that
				// form.
				post("formUpload", definition);
			}
			File[] instances = FileSystemUtils.getFormInstancesDirectory(form.getFormDirectory())
					.listFiles(new FormInstancesFileFilter());
			int uploaded = 0;
			int known = 0;
			for (File instance : instances == null ? new File[0] : instances) {
				File submission = new File(instance, SUBMISSION_FILE_NAME);
				// Folders without submission.xml are skipped and not counted.
				if (!submission.isFile()) {
					continue;
				}
				// Checked before each request, so a cancel takes effect after the submission in
				// flight finishes; submissions already sent stay on the server.
				if (terminationFuture.isCancelled()) {
					setStatus(formStatus, "Cancelled after " + uploaded + " new submission(s)", false, false);
					return false;
				}
				MultipartEntityBuilder parts = MultipartEntityBuilder.create()
						.addBinaryBody("xml_submission_file", submission, ContentType.TEXT_XML, SUBMISSION_FILE_NAME);
				// Every other plain file in the folder becomes one attachment part named by its
				// file name; files() leaves out subfolders.
				for (File file : files(instance)) {
					if (!file.equals(submission)) {
						parts.addBinaryBody(file.getName(), file, ContentType.DEFAULT_BINARY, file.getName());
					}
				}
				// post returns only 200 or 201. 201 counts as a newly stored submission and 200 as
				// one the server already had. For example, answers 201, 200, 201 end with
				// "Uploaded 2 new submission(s), 1 already on the server".
				if (post("submission", parts) == 201) {
					uploaded++;
				} else {
					known++;
				}
				// minor is true for progress lines and false for each form's final outcome.
				setStatus(formStatus, "Uploaded submission " + (uploaded + known) + " of " + instances.length, true, true);
			}
			setStatus(formStatus, "Uploaded " + uploaded + " new submission(s), " + known + " already on the server",
					true, false);
			return true;
		} catch (Exception e) {
			setStatus(formStatus, "Failed: " + e.getMessage(), false, false);
			return false;
		}
	}

	/**
	 * Posts the parts to the path under the server URL, with the user's credentials for the host.
	 *
	 * @return 200 or 201, the answers of success
	 * @throws IOException
	 *             for any other answer, with the message the user is shown
	 */
	private int post(String path, MultipartEntityBuilder parts) throws IOException {
		String url = StringUtils.removeEnd(serverInfo.getUrl(), "/") + "/" + path;
		HttpPost req = new HttpPost(url);
		req.setHeader("X-OpenRosa-Version", "1.0");
		WebUtils.setSctoHeaders(req);
		req.setEntity(parts.build());
		HttpContext localContext = serverInfo.getHttpContext();
		String host = req.getURI().getHost();
		// Credentials change only when a user name is set and the context lacks that user's
		// credentials for this host. Clearing first leaves credentials for one user and host at a
		// time.
		if (StringUtils.isNotEmpty(serverInfo.getUsername())
				&& !WebUtils.hasCredentials(localContext, serverInfo.getUsername(), host)) {
			WebUtils.clearAllCredentials(localContext);
			WebUtils.addCredentials(localContext, serverInfo.getUsername(), serverInfo.getPassword(), host);
		}
		// The same context from serverInfo is used for every post, so credentials set here stay in
		// place for later requests.
		HttpResponse response = serverInfo.getHttpClient().execute(req, localContext);
		try {
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200 || statusCode == 201) {
				return statusCode;
			}
			String message;
			if (statusCode == 401) {
				message = MessageStrings.INVALID_URL_ERROR_MESSAGE_401;
			} else if (statusCode == 403 && !serverInfo.isTorlaTroClient()) {
				message = MessageStrings.PERMISSION_ERROR_MESSAGE_403;
			} else {
				String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
				message = "The server answered " + statusCode + " " + response.getStatusLine().getReasonPhrase()
						+ " for " + url + (StringUtils.isBlank(body) ? "" : ": " + body.trim());
			}
			throw new IOException(message);
		} finally {
			// Runs on both the return and the throw path, consuming the entity so the client can
			// reuse the connection.
			EntityUtils.consumeQuietly(response.getEntity());
		}
	}

	private static File[] files(File directory) {
		// A null directory and a failed listing both give an empty array, so callers need no
		// checks; only regular files are returned.
		File[] files = directory == null ? null : directory.listFiles();
		if (files == null) {
			return new File[0];
		}
		List<File> list = new ArrayList<File>();
		for (File file : files) {
			if (file.isFile()) {
				list.add(file);
			}
		}
		return list.toArray(new File[list.size()]);
	}

	private static void setStatus(FormStatus formStatus, String status, boolean successful, boolean minor) {
		formStatus.setStatusString(status, successful);
		// Each status change is published at once, so listeners see every step of progress.
		EventBus.publish(new FormStatusEvent(formStatus, minor));
	}
}
