/*
 * Starts one main window for the whole class, answers its first folder chooser with a storage
 * parent, and then runs each Tools or Help job from its menu item or button. Because the window
 * and the temp folder are shared across tests, each test closes the dialogs it opened, so later
 * tests can find windows just by type. Buttons are pressed through invokeLater because many of
 * them open modal windows, and every later step waits on a visible state such as a found component
 * or a hidden window. The class helpers click, dismiss and approve each wait until their target
 * appears before acting.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.bouncycastle.util.io.pem.PemReader;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.ui.CharsetConverterDialog;

import com.torlatro.ServerFixture;
import com.torlatro.client.license.LicenseVerificationDialog;

/**
 * The Tools and Help jobs of the main window, each started from its menu item or button.
 */
public class ToolsAndHelpMenuTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The storage folder the main window creates under the chosen parent. Tests that need a path
	 * inside the storage tree use it.
	 */
	private static File storage;

	@BeforeClass
	public static void startMainWindow() throws Exception {
		// Cleared before the window starts, so startup finds no earlier storage location.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		File parent = tmp.newFolder("parent");
		LocalSyncFrame.main(new String[0]);
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		onEdt(() -> {
			chooser.setSelectedFile(parent);
			chooser.approveSelection();
			return null;
		});
		// The first menu is enabled once startup has finished, and tests that open menu items rely
		// on that.
		waitFor(() -> LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled());
		storage = new File(parent, "TorlaTro Sync Storage");
	}

	@AfterClass
	public static void closeMainWindow() throws Exception {
		closeAllWindows();
	}

	@Test
	public void keyPairIsWrittenIntoTheChosenFolderAndLoadsAsRsa() throws Exception {
		File keys = tmp.newFolder("keys");
		KeyGenerationDialog dialog = openFromMenu("Create a public/private key pair...", KeyGenerationDialog.class);
		// The name mixes an underscore and a hyphen, which the dialog accepts, unlike the space in
		// "my key" in the next test.
		setName(dialog, "Site_key-1");
		chooseInChooser(dialog, "Browse...", keys);
		click(dialog, "Generate");
		dismiss("created successfully");

		// The private key file is read as PKCS#8 and the public key file as X.509, the encodings
		// these key specs expect.
		KeyFactory rsa = KeyFactory.getInstance("RSA");
		RSAPrivateCrtKey priv = (RSAPrivateCrtKey) rsa.generatePrivate(
				new PKCS8EncodedKeySpec(pem(new File(keys, "Site_key-1_PRIVATEDONOTSHARE.pem"))));
		RSAPublicKey pub = (RSAPublicKey) rsa.generatePublic(new X509EncodedKeySpec(pem(new File(keys, "Site_key-1_public.pem"))));
		// A 2048-bit modulus, shared by both keys, shows the two files form one pair.
		assertEquals(2048, pub.getModulus().bitLength());
		assertEquals(pub.getModulus(), priv.getModulus());
	}

	@Test
	public void keyDialogRefusesAnInvalidNameAndAFolderInsideTheStorage() throws Exception {
		KeyGenerationDialog dialog = openFromMenu("Create a public/private key pair...", KeyGenerationDialog.class);
		// The space makes the name invalid, so Generate only shows the message.
		setName(dialog, "my key");
		click(dialog, "Generate");
		dismiss("can only contain alphanumeric characters");

		click(dialog, "Browse...");
		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		// The storage folder itself is refused as an output folder.
		approve(chooser, storage);
		dismiss("outside the TorlaTro Sync Storage tree");
		// the chooser comes back until an accepted folder is chosen or it is cancelled
		JFileChooser again = waitFor(() -> find(JFileChooser.class, c -> true));
		onEdt(() -> {
			again.cancelSelection();
			return null;
		});
		// After cancelling, the read-only folder field is still empty, so no folder was taken.
		assertEquals("", onEdt(() -> find(dialog, JTextField.class, f -> !f.isEditable()).getText()));
		click(dialog, "Cancel");
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void utf8CsvIsReEncodedAndReadsBackTheSame() throws Exception {
		// Every non-ASCII character here lies inside ISO-8859-1, so re-encoding can keep all of
		// them.
		String text = "name,city\nJosé,Zürich\nFrançoise,Málaga\n";
		File csv = tmp.newFile("people.csv");
		// with the byte order mark that spreadsheet programs write
		Files.write(csv.toPath(), ("\uFEFF" + text).getBytes(StandardCharsets.UTF_8));
		CharsetConverterDialog dialog = openFromMenu("Re-encode .csv file...", CharsetConverterDialog.class);
		chooseInChooser(dialog, "Browse...", csv);
		onEdt(() -> {
			// The charset box is found by its default selection, windows-1252, and switched to
			// ISO-8859-1.
			find(dialog, JComboBox.class, c -> "windows-1252".equals(c.getSelectedItem())).setSelectedItem("ISO-8859-1");
			return null;
		});
		click(dialog, "Re-encode");
		// The message names the output, which is written beside the input with the charset added
		// to the file name.
		dismiss("people-ISO-8859-1.csv");

		byte[] written = Files.readAllBytes(new File(csv.getParentFile(), "people-ISO-8859-1.csv").toPath());
		assertEquals(text, new String(written, StandardCharsets.ISO_8859_1));
		// Equal lengths show the byte order mark was dropped and each character took one byte,
		// since the mark and the accented letters take several bytes in UTF-8.
		assertEquals(text.length(), written.length);
		click(dialog, "Close");
		waitFor(() -> !dialog.isShowing());
	}

	@Test
	public void aboutOpensWithItsLogoAndTheLicenceList() throws Exception {
		AboutDialog about = openFromMenu("About...", AboutDialog.class);
		// At least one label in the About dialog carries an icon.
		assertTrue(onEdt(() -> find(about, javax.swing.JLabel.class, l -> l.getIcon() != null) != null));
		click(about, "Details...");
		LicenseDialog licenses = waitFor(() -> find(LicenseDialog.class, d -> true));
		JTable table = onEdt(() -> find(licenses, JTable.class, t -> true));
		// The first licence row and a count above 20 show the list was loaded, not just that the
		// table exists.
		assertEquals("Apache Commons Codec", onEdt(() -> table.getValueAt(0, 0).toString()));
		assertTrue(onEdt(() -> table.getRowCount()) > 20);
		click(licenses, "Close");
		onEdt(() -> {
			// Calls the dialog's own Escape handler directly instead of sending a key event.
			about.onEscPressed();
			return null;
		});
		waitFor(() -> !about.isShowing() && !licenses.isShowing());
	}

	@Test
	public void licenceDialogReportsTheStandInsRefusal() throws Exception {
		// A local server fixture backed by its own folder and a set of credentials, which the form
		// below fills in.
		ServerFixture server = new ServerFixture(tmp.newFolder("server"), "user@demo.example:secret");
		try {
			onEdt(() -> {
				// Selects the server-as-destination choice by its id before the licence job is
				// started.
				find(UserInputRadioButton.class, b -> "SERVER_AS_DESTINATION".equals(b.getId())).doClick();
				return null;
			});
			click(LocalSyncFrame.get(), "Client on local wi-fi");
			// A null container makes click search every showing window.
			click(null, "Update local license...");
			LicenseVerificationDialog dialog = waitFor(() -> find(LicenseVerificationDialog.class, d -> true));
			onEdt(() -> {
				ServerConnectionDetailsPanel panel = find(dialog, ServerConnectionDetailsPanel.class, p -> true);
				panel.getServerNameField().setText("demo");
				panel.getUsernameField().setText("user@demo.example");
				panel.getPasswordField().setText("secret");
				return null;
			});
			click(dialog, "OK");

			JOptionPane refusal = waitFor(() -> find(JOptionPane.class, p -> p.getMessage().toString().contains("could not verify")));
			assertTrue(refusal.getMessage().toString().contains("doesn't have permission to download a new license file"));
			// Answering No closes the dialog, and no client.lic may appear in the storage.
			click(refusal, "No");
			waitFor(() -> !dialog.isShowing());
			assertFalse(new File(storage, "client.lic").exists());
		} finally {
			// Stopped even if an assertion fails, so the fixture does not outlive the test.
			server.stop();
		}
	}

	/**
	 * Looks only at items directly in the top-level menus, not inside submenus. getMenu can return
	 * null for a bar component that is not a menu, and getItem returns null for a separator, hence
	 * the null checks.
	 */
	private static <T extends Component> T openFromMenu(String item, Class<T> type) throws Exception {
		JMenuItem menuItem = onEdt(() -> {
			JMenuBar bar = LocalSyncFrame.get().getJMenuBar();
			for (int m = 0; m < bar.getMenuCount(); m++) {
				for (int i = 0; bar.getMenu(m) != null && i < bar.getMenu(m).getItemCount(); i++) {
					JMenuItem candidate = bar.getMenu(m).getItem(i);
					if (candidate != null && item.equals(candidate.getText())) {
						return candidate;
					}
				}
			}
			return null;
		});
		// A missing item leaves menuItem null, and the method reference then throws
		// NullPointerException here. invokeLater is used because the window that opens may be
		// modal.
		SwingUtilities.invokeLater(menuItem::doClick);
		// Returns the first showing component of the type, which is why each test closes its
		// dialogs.
		return waitFor(() -> find(type, w -> true));
	}

	/** Clicks the button later, as it may open a modal window. */
	private static void click(Container in, String text) throws Exception {
		// Waits until the button exists, since it may belong to a window that is still opening.
		AbstractButton button = waitFor(() -> in == null ? find(AbstractButton.class, b -> text.equals(b.getText()))
				: find(in, AbstractButton.class, b -> text.equals(b.getText())));
		SwingUtilities.invokeLater(button::doClick);
	}

	private static void dismiss(String messagePart) throws Exception {
		// String.valueOf copes with a pane whose message is null.
		JOptionPane pane = waitFor(() -> find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(messagePart)));
		click(pane, "OK");
		// Waiting until the pane hides keeps a later find from matching the same pane again.
		waitFor(() -> !pane.isShowing());
	}

	private static void chooseInChooser(Container dialog, String button, File choice) throws Exception {
		click(dialog, button);
		approve(waitFor(() -> find(JFileChooser.class, c -> true)), choice);
	}

	private static void approve(JFileChooser chooser, File choice) throws Exception {
		onEdt(() -> {
			chooser.setSelectedFile(choice);
			chooser.approveSelection();
			return null;
		});
		// The chooser must be gone before the caller goes on, or a later find for a chooser could
		// match this one.
		waitFor(() -> !chooser.isShowing());
	}

	private static void setName(KeyGenerationDialog dialog, String name) throws Exception {
		onEdt(() -> {
			// The key dialog's first editable text field is the name field; the folder field is
			// read-only.
			find(dialog, JTextField.class, JTextField::isEditable).setText(name);
			return null;
		});
	}

	private static byte[] pem(File file) throws Exception {
		try (PemReader reader = new PemReader(new FileReader(file))) {
			// readPemObject returns the decoded bytes between the PEM markers. A file with no PEM
			// block makes it return null, and getContent then throws.
			return reader.readPemObject().getContent();
		}
	}
}
