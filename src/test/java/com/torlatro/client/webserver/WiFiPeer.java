/*
 * Runs a second sync server in its own JVM. The main thread sets the network, profile and storage,
 * starts the server, and then blocks in the dialog's setVisible. A watcher thread checks every 100
 * ms for the target submissions label until 50 s pass, then clicks Close. Once setVisible returns,
 * the main thread stops the server and exits the JVM.
 */
package com.torlatro.client.webserver;

import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;

import com.torlatro.client.network.NetInfo;
import com.torlatro.client.ui.LocalSyncFrame;
import com.torlatro.client.ui.LocalWiFiDialog;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.vellalia.briefcase.model.BriefcasePreferences;

/**
 * A second instance for the tests, run in its own JVM with com.torlatro.Cli: local storage under
 * args[0] (profile "peer"), the local network args[1], and the Wi-Fi sync server with its dialog as
 * the Tools menu starts them once the licence allows it. The dialog is closed once args[2]
 * submissions have come in (or after 50 s), after its lines and counts have been printed.
 */
public class WiFiPeer {

	public static void main(String[] args) throws Exception {
		System.setProperty(NetInfo.LOCAL_NETWORK_PROPERTY, args[1]);
		LocalSyncFrame.setProfile("peer");
		BriefcasePreferences.setBriefcaseDirectoryProperty(args[0]);
		LocalWiFiDialog dialog = onEdt(() -> new LocalWiFiDialog(null));
		String done = "Submissions received so far: " + args[2];
		new Thread(() -> {
			try {
				long end = System.currentTimeMillis() + 50000;
				while (System.currentTimeMillis() < end && onEdt(() -> find(JLabel.class, l -> done.equals(l.getText()))) == null) {
					Thread.sleep(100);
				}
				onEdt(() -> {
					// The predicate always returns false, so find visits every label of the dialog
					// and prints each text in turn.
					find(dialog, JLabel.class, l -> {
						System.out.println(l.getText());
						return false;
					});
					find(JButton.class, b -> "Close".equals(b.getText())).doClick();
					return null;
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}).start();
		WebServer.startOfflineSyncServer(dialog);
		dialog.setVisible(true);
		WebServer.stopServer();
		System.exit(0);
	}
}
