/*
 * Checks the first start of the main window. With no storage directory in preferences, the window
 * shows a folder chooser and keeps the Tools menu disabled. Approving a folder enables Tools,
 * saves the folder as the storage directory, creates the storage folder under it and records a
 * first launch date.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

import com.Init;

public class LocalSyncFrameStartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void closeFrame() throws Exception {
		closeAllWindows();
	}

	@Test
	public void firstStartAsksForTheStorageFolderThenEnablesTheWindow() throws Exception {
		// Clearing the node removes any saved storage directory, which is what makes the chooser
		// appear.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		File parent = tmp.newFolder();

		LocalSyncFrame.main(new String[0]);

		JFileChooser chooser = waitFor(() -> find(JFileChooser.class, c -> true));
		JMenuBar menuBar = onEdt(() -> LocalSyncFrame.get().getJMenuBar());
		assertFalse(onEdt(() -> menuBar.getMenu(0).isEnabled()));
		onEdt(() -> {
			chooser.setSelectedFile(parent);
			chooser.approveSelection();
			return null;
		});

		waitFor(() -> menuBar.getMenu(0).isEnabled());
		assertEquals("Tools", menuBar.getMenu(0).getText());
		assertEquals("Help", menuBar.getMenu(menuBar.getMenuCount() - 1).getText());
		assertNotNull(onEdt(() -> formToolsMenu(menuBar.getMenu(0))));
		assertEquals(parent.getAbsolutePath(), BriefcasePreferences.getBriefcaseDirectoryIfSet());
		assertTrue(new File(parent, "TorlaTro Sync Storage").isDirectory());
		assertNotNull(Init.getFirstLaunchDate());
	}

	private static JMenu formToolsMenu(JMenu tools) {
		// Returns the Form tools submenu of Tools, or null when there is none.
		for (int i = 0; i < tools.getItemCount(); i++) {
			if (tools.getItem(i) instanceof JMenu && "Form tools".equals(tools.getItem(i).getText())) {
				return (JMenu) tools.getItem(i);
			}
		}
		return null;
	}
}
