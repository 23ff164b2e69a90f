/*
 * Runs ServerFetcher and the transfer classes against a ServerFixture with four accounts. Results
 * are checked both where they are returned and where they are published on the event bus. setUp
 * clears preferences, points local storage at a temporary folder, and subscribes one collector to
 * success and failure events. tearDown removes that collector before stopping the fixture. Listing
 * errors arrive as XmlDocumentFetchException carrying the message shown to the user.
 */
package org.vellalia.briefcase.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torlatro.ServerFixture;
import com.torlatro.client.util.ClientUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.EventSubscriber;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.RemoteFormDefinition;
import org.vellalia.briefcase.model.RetrieveAvailableFormsSucceededEvent;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferFailedEvent;
import org.vellalia.briefcase.model.XmlDocumentFetchException;
import org.vellalia.briefcase.ui.MessageStrings;

/**
 * Listing and pulling through ServerFetcher against the stand-in sync server: the server's
 * refusals, the test-form preference, and a second pull.
 */
public class ServerFetcherTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private ServerFixture fixture;
	/**
	 * Collects bus events in arrival order from whatever thread publishes them; tests take them
	 * with poll and a 20 second limit.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	private final EventSubscriber<Object> subscriber = new EventSubscriber<Object>() {
		@Override
		public void onEvent(Object event) {
			events.add(event);
		}
	};

	@Before
	public void setUp() throws Exception {
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		BriefcasePreferences.setBriefcaseDirectoryProperty(tmp.newFolder().getAbsolutePath());
		// Besides the ordinary account, two accounts carry a state after the password, and the
		// last has no password at all; each is refused differently.
		fixture = new ServerFixture(tmp.newFolder(), "alice@example.org:secret", "old@example.org:pw:expired",
				"view@example.org:pw:no-sync", "sso@example.org");
		// Strong subscriptions keep the anonymous subscriber reachable from the bus, so tearDown
		// must unsubscribe it.
		EventBus.subscribeStrongly(RetrieveAvailableFormsSucceededEvent.class, subscriber);
		EventBus.subscribeStrongly(TransferFailedEvent.class, subscriber);
	}

	@After
	public void tearDown() {
		EventBus.unsubscribe(RetrieveAvailableFormsSucceededEvent.class, subscriber);
		EventBus.unsubscribe(TransferFailedEvent.class, subscriber);
		fixture.stop();
	}

	@Test
	public void refusalsGiveTheMessagesTheUserIsShown() throws Exception {
		// Each refusal carries its own message and an external-auth flag; only the account without
		// a password sets that flag.
		assertRefused("old@example.org", "pw",
				"Your password has expired. Please sign in to the server's web page to choose a new one.", false);
		assertRefused("sso@example.org", "", "This account signs in through its identity provider.", true);
		assertRefused("view@example.org", "pw", MessageStrings.PERMISSION_ERROR_MESSAGE_403, false);
		// With the server stopped, listing fails with a connection message that starts with the
		// fixture's URL.
		fixture.server.stop();
		try {
			ServerFetcher.retrieveAvailableFormsFromServer(connection("alice@example.org", "secret"), null);
			fail();
		} catch (XmlDocumentFetchException e) {
			assertTrue(e.getMessage().startsWith("Could not connect to " + fixture.url()));
		}
	}

	@Test
	public void testFormsAreListedWhenThePreferencesShowThem() throws Exception {
		// With test forms shown, the form named "TEST - Pilot" is listed alongside the others.
		BriefcasePreferences.setShowTestForms(true);
		// run publishes its result on the bus instead of returning it, so the test waits for the
		// event.
		new RetrieveAvailableFormsFromServer(connection("alice@example.org", "secret"), new TerminationFuture(false)).run();
		RetrieveAvailableFormsSucceededEvent event = (RetrieveAvailableFormsSucceededEvent) events.poll(20, TimeUnit.SECONDS);
		List<String> names = new ArrayList<String>();
		for (FormStatus form : event.getFormsToTransfer()) {
			names.add(form.getName());
		}
		// Names are sorted so the check does not depend on listing order.
		Collections.sort(names);
		assertEquals("[Household survey, Market prices, TEST - Pilot]", names.toString());
	}

	@Test
	public void aSecondPullFetchesOnlyNewSubmissionsAndOneFailedFormLeavesTheOthers() throws Exception {
		ServerConnectionInfo sci = connection("alice@example.org", "secret");
		List<RemoteFormDefinition> listed = ServerFetcher.retrieveAvailableFormsFromServer(sci, null);
		// Relies on the fixture listing household first and market second.
		RemoteFormDefinition household = listed.get(0);
		RemoteFormDefinition market = listed.get(1);
		// The first pull stores household with its submissions, so the later pull can tell new
		// submissions from those already local.
		assertTrue(ServerFetcher.downloadForm(sci, new TerminationFuture(false), status(household)));

		File serverForms = new File(fixture.folder, "forms by id");
		// One new submission with an attachment is added on the server, and market's folder is
		// removed so its pull fails.
		ServerFixture.submission(new File(serverForms, "FORMID - household"), "uuid:h-3", "p3.jpg");
		FileUtils.deleteDirectory(new File(serverForms, "FORMID - market"));
		List<FormStatus> forms = new ArrayList<FormStatus>();
		forms.add(status(household));
		forms.add(status(market));
		// Both forms go in one transfer with no datasets. The single failing form still raises a
		// TransferFailedEvent, which carries both statuses in the order given.
		TransferAction.transferServerToBriefcase(sci, new TerminationFuture(false), forms,
				new ArrayList<com.torlatro.client.datasets.DatasetStatus>(), false);

		TransferFailedEvent event = (TransferFailedEvent) events.poll(20, TimeUnit.SECONDS);
		FormStatus pulled = event.getFormsToTransfer().get(0);
		assertTrue(pulled.isSuccessful() && pulled.isDefinitionOk());
		// 2 submissions are already local from the first pull, and 1 is new.
		assertEquals("Downloaded 1 new submission(s), 2 already in local storage", pulled.getStatusString());
		// The attachment lands in the instance folder named after the uuid with its colon replaced
		// by an underscore.
		assertTrue(new File(FileSystemUtils.getBriefcaseFormList().get(0).getFormDirectory(), "instances/uuid_h-3/p3.jpg").isFile());
		FormStatus failed = event.getFormsToTransfer().get(1);
		// For market, both the definition and the pull count as failed.
		assertFalse(failed.isSuccessful() || failed.isDefinitionOk());
		assertTrue(failed.getStatusString().startsWith("Failed: The server answered 404"));
	}

	/**
	 * Lists forms as the given user and expects the refusal with exactly this message and
	 * external-auth flag.
	 */
	private void assertRefused(String user, String password, String message, boolean externalAuthRequired) {
		try {
			ServerFetcher.retrieveAvailableFormsFromServer(connection(user, password), null);
			fail();
		} catch (XmlDocumentFetchException e) {
			assertEquals(message, e.getMessage());
			assertEquals(externalAuthRequired, e.isExternalAuthRequired());
		}
	}

	private static FormStatus status(RemoteFormDefinition form) {
		return new FormStatus(FormStatus.TransferType.GATHER, form);
	}

	private static ServerConnectionInfo connection(String user, String password) {
		// Builds the server URL from "demo" with createServerUrl, and gives each call its own
		// client and context.
		ServerConnectionInfo sci = new ServerConnectionInfo(ClientUtils.createServerUrl("demo"), user,
				password.toCharArray(), false);
		sci.setHttpClient(WebUtils.createHttpClient(60000));
		sci.setHttpContext(WebUtils.createHttpContext());
		return sci;
	}
}
