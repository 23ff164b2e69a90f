/*
 * Pushes the selected forms either to a server or, in act-as-client mode, to another client found
 * on the local network. sink builds a fresh connection. For a client it sends every form directly.
 * For a server it first fetches the server's form list, marks forms the server lacks, asks the
 * user before pushing to a server that holds a newer version, then sends the rest. Before
 * validation, if syncing to a client was chosen with no client set, it scans each network
 * interface's address range with DefaultDiscovery and shows a progress dialog. The callbacks
 * addHost, cancelDiscovery and onException share the cancelled flag, clientHost and the dialog
 * with that scan loop.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.event.InvalidInputEvent;
import com.torlatro.client.export.SyncSession;
import com.torlatro.client.network.DefaultDiscovery;
import com.torlatro.client.network.DiscoveryListener;
import com.torlatro.client.network.HostBean;
import com.torlatro.client.network.NetInfo;
import com.torlatro.client.ui.LocalSyncFrame;
import com.torlatro.client.ui.NetworkScanProgressDialog;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.utils.FormInfo;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.ExportProgressEvent;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.FormStatusEvent;
import org.vellalia.briefcase.model.RemoteFormDefinition;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.util.ServerFetcher;
import org.vellalia.briefcase.util.TransferToServer;

public class ServerDestination extends ServerAbstractUserInput implements Destination, DiscoveryListener {
	private NetInfo net;
	private DefaultDiscovery defaultDiscovery;
	private HostBean clientHost;
	private NetworkScanProgressDialog progressDialog;
	/**
	 * Set by cancelDiscovery(false), which runs both when the scan is cancelled and when addHost
	 * finds a host; reset at the start of each discovery run.
	 */
	private boolean cancelled = false;

	public ServerDestination() {
		// Allows acting as a client and does not require a password.
		super(true, false);
	}

	public static final String NO_FORM_ON_SERVER_MESSAGE_FORMAT = "I'm sorry, but form %s is not installed on the server. Please upload the form to the console first, then push data to that form.";
	public static final String OLDER_FORM_ON_SERVER_MESSAGE_FORMAT = "For form %s, you are trying to push data for version %s while the server is still on version %s.<br>This is okay if you have not made changes that alter the database structure, but you might want to update the form on the server first, just in case.<br><br>You can cancel now or continue.";

	/**
	 * Returns null on every path, so the outcome reaches callers only through published events and
	 * the forms' status strings; selectedDatasets is not used.
	 */
	public SyncSession sink(List<FormStatus> selectedForms, List<DatasetStatus> selectedDatasets, TerminationFuture terminationFuture) {
		// initialize selectedForms
		for (FormStatus fs : selectedForms) {
			fs.clearStatusHistory();
		}
		// A reset gives each push a fresh HTTP client and context.
		ServerConnectionInfo sci = createServerConnectionInfo(true);
		// When the connection targets a client, all selected forms are sent without any
		// server-side form check.
		if (sci.isTorlaTroClient()) {
			try {
				(new TransferToServer(sci, terminationFuture, selectedForms, false)).doAction();
			} finally {
				// Exit is allowed again even if the transfer throws.
				terminationFuture.setExitAllowed(true);
			}
		} else {
			List<RemoteFormDefinition> respData;
			// first get the list of available forms from the server
			// and determine whether your list of forms contains ones
			// that are not present on the server. If so, notify the
			// user about this and allow her to either proceed or cancel
			EventBus.publish(new ExportProgressEvent(null, "Checking server for necessary form definitions..."));
			Map<String, RemoteFormDefinition> serverForms = null;
			try {
				respData = ServerFetcher.retrieveAvailableFormsFromServer(sci, terminationFuture);
				// Server forms are keyed by id, so if two share an id the one listed last wins.
				serverForms = new HashMap<String, RemoteFormDefinition>();
				for (RemoteFormDefinition rfd : respData) {
					serverForms.put(rfd.getId(), rfd);
				}
			} catch (Exception e) {
				e.printStackTrace();
				EventBus.publish(new InvalidInputEvent(e.getMessage(), e));
				return null;
			}
			
			List<FormStatus> selectedServerForms = new ArrayList<FormStatus>();
			for (FormStatus fs : selectedForms) {
				String id = fs.getFormId();
				String name = fs.getFormName();
				RemoteFormDefinition sform = serverForms.get(id);
				// A form missing on the server gets a status message and is left out, but the
				// remaining forms still go.
				if (sform == null) {
					fs.setStatusString(String.format(NO_FORM_ON_SERVER_MESSAGE_FORMAT, name), false);
					EventBus.publish(new FormStatusEvent(fs));
				} else {
					FormInfo localFormInfo = new FormInfo(id, fs.getFormVersion());
					FormInfo serverFormInfo = new FormInfo(id, sform.getVersionString());
					// Only a server version newer than the local one triggers the prompt; an equal
					// or older server version is accepted silently.
					if (FormInfo.isVersionNewer(serverFormInfo, localFormInfo)) {
						String message = String.format(OLDER_FORM_ON_SERVER_MESSAGE_FORMAT, name, fs.getFormVersion(), sform.getVersionString());

						String[] options = new String[] { "Cancel", "Continue" };
						JEditorPane htmlLabel = ComponentUtils.createHtmlLabel(message);
						int result = JOptionPane.showOptionDialog(LocalSyncFrame.get(), ComponentUtils.createMessage(new JComponent[] { htmlLabel }),
								"Warning...", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[1]);

						// Any result other than index 1 ("Continue"), including closing the
						// dialog, abandons the whole push, and nothing is sent, not even forms
						// already accepted.
						if (result != 1) {
							fs.setStatusString("Cancelled by the user.", false);
							EventBus.publish(new FormStatusEvent(fs));
							return null;
						} else {
							selectedServerForms.add(fs);
						}
					} else {
						selectedServerForms.add(fs);
					}
				}
			}
			try {
				(new TransferToServer(sci, terminationFuture, selectedServerForms, false)).doAction();
			} finally {
				terminationFuture.setExitAllowed(true);
			}
		}
		return null;
	}

	/**
	 * No follow-up work is done after sinking.
	 */
	public void performAfterSinkTasks(List<FormStatus> selectedForms) {
	}

	@Override
	public boolean supportsSinkingDatasets() {
		// Datasets are never pushed by this destination.
		return false;
	}

	@Override
	public String getWaitingMessage() {
		return "Select which forms to push to the server, then press GO!";
	}

	@Override
	public void preValidate() throws InvalidInputException {
		// Discovery runs only for sync-to-client with no client connection set yet; if discovery
		// throws, the panel's own checks below are skipped.
		if (inputComponent.isSyncToClient() && !inputComponent.hasClientConnectionSet()) {
			startClientDiscovery();
		} 
		super.preValidate();
	}
	
	// the scan dialog is bound to the currently active window
	private void startClientDiscovery() throws InvalidInputException {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		startClientDiscovery(w);
	}

	/**
	 * Scans interfaces in the order NetInfo yields them and stops at the first interface where the
	 * scan ends cancelled. Afterwards it throws when no interface exists, or when no client
	 * connection was set after the scan ended.
	 */
	private void startClientDiscovery(Window w) throws InvalidInputException {
		net = new NetInfo();
		boolean connectedToAtleastOneInterface = false;

		// Clears any earlier result so a host from a previous run can't be reported again.
		inputComponent.setClientHostName("");
		clientHost = null;
		cancelled = false;

		// scan each network interface in turn until a client is found or the user cancels
		while (net.nextIp() && !cancelled) {
			// Stays false only when NetInfo yields no address at all, in which case the loop body
			// never runs.
			connectedToAtleastOneInterface = true;

			// the discovery routine expects the range in host order
			long hostOrder = NetInfo.getUnsignedLongFromIp(net.ip);
			long startHostOrder;
			long endHostOrder;
			int hostShift = 32 - net.cidr;
			if (net.cidr < 31) {
				// skip the network and broadcast addresses
				startHostOrder = ((hostOrder >> hostShift) << hostShift) + 1;
				endHostOrder = (startHostOrder | ((1 << hostShift) - 1)) - 1;
			} else {
				// /31 and /32 subnets use the entire range
				startHostOrder = (hostOrder >> hostShift) << hostShift;
				endHostOrder = startHostOrder | ((1 << hostShift) - 1);
			}

			// A new discovery is created per interface, with this object as its listener.
			defaultDiscovery = new DefaultDiscovery(this);
			defaultDiscovery.setNetwork(hostOrder, startHostOrder, endHostOrder);
			// The discovery's size sets the total for the dialog's progress bar.
			int size = defaultDiscovery.getSize();

			// replace earlier progress dialog if any
			dismissProgressDialog();
			progressDialog = new NetworkScanProgressDialog(w, net.intf, size, ServerDestination.this);
			ComponentUtils.centerWindowInScreen(progressDialog);

			// do after the progress dialog has been displayed
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					defaultDiscovery.execute();
				}
			});
			// When the loop comes back here, a cancelled flag stops it before the next interface
			// is tried.
			progressDialog.setVisible(true);
		}

		if (!connectedToAtleastOneInterface) {
			inputComponent.revertToServerMode();
			throw new InvalidInputException("You are not connected to any networks.");
		}

		// Falls back to an empty host name when no client was found.
		inputComponent.setClientHostName((clientHost != null ? clientHost.hostname : ""));

		// cancelled is also true after a host was found, because addHost calls
		// cancelDiscovery(false); whether a client connection is now set then decides whether to
		// throw.
		if (cancelled) {
			// abort the prevalidation without a message
			if (!inputComponent.hasClientConnectionSet()) {
				throw new InvalidInputException(null);
			}
		} else {
			// the network is exhausted
			if (!inputComponent.hasClientConnectionSet()) {
				inputComponent.revertToServerMode();
				throw new InvalidInputException("Could not find client acting as local server on same local wi-fi network.");
			}
		}
	}

	// Callbacks implementation
	public NetInfo getNet() {
		// Returns the interface info of the most recent discovery run, or null before any run.
		return net;
	}

	/**
	 * With found true it only dismisses the dialog; with found false it also sets the cancelled
	 * flag and cancels the running discovery.
	 */
	public void cancelDiscovery(boolean found) {
		if (!found) {
			cancelled = true;
			// could be null if not ever successful in getting even one netInfo
			if (defaultDiscovery != null) {
				defaultDiscovery.cancel(true);
			}
		}
		dismissProgressDialog();
	}

	/**
	 * Every report, including a null host, advances the progress bar by one; the first non-null
	 * host becomes the client and stops the scan.
	 */
	public void addHost(HostBean host) {
		if(progressDialog != null) {
			progressDialog.incrementProgressBy(1);
		}
		if (host == null) {
			return;
		}
		clientHost = host;
		cancelDiscovery(false);
	}

	public void onException(Exception ex) {
		// cancellations can be ignored...
		if (!(ex instanceof CancellationException)) {
			ex.printStackTrace();
			Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
			JOptionPane.showMessageDialog(w, "Error while searching for Clients." + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR + "Reason: "
					+ ex.getMessage(), "Error.", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Does nothing when no dialog is held, so it can be called repeatedly.
	 */
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.setVisible(false);
			progressDialog = null;
		}
	}
}
