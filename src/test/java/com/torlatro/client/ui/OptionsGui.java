/*
 * Helpers for tests of the Preferences dialog. openPreferences starts a fresh main window on a
 * given storage directory and opens the dialog from Tools. tab, click, press and dismiss then act
 * on the dialog and on the message boxes it opens, and all gathers showing components for checks.
 * click and press return before the click runs, so callers wait for whatever it opens. storeSurvey
 * and storeDataset write the form and dataset under the same parent before the window starts.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.vellalia.briefcase.model.BriefcasePreferences;

import com.torlatro.TestFiles;

/**
 * Drives the main window to Tools › Preferences... and the dialogs opened from it; makes the
 * survey form and the dataset the option tests work on.
 */
final class OptionsGui {

	private OptionsGui() {
	}

	/** Starts the main window on the storage under parent and opens Tools › Preferences.... */
	static PreferencesDialog openPreferences(File parent) throws Exception {
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		// The frame already running, if any, is remembered so the wait accepts only the new one. A
		// frame left from an earlier test would otherwise pass at once.
		LocalSyncFrame old = LocalSyncFrame.get();
		LocalSyncFrame.main(new String[0]);
		LocalSyncFrame frame = waitFor(() -> LocalSyncFrame.get() != old && LocalSyncFrame.get().isShowing()
				&& LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled() ? LocalSyncFrame.get() : null);
		JMenu tools = frame.getJMenuBar().getMenu(0);
		// Every Tools item titled Preferences... is clicked later, as the dialog is modal, and the
		// dialog is then waited for.
		for (int i = 0; i < tools.getItemCount(); i++) {
			JMenuItem item = tools.getItem(i);
			if (item != null && "Preferences...".equals(item.getText())) {
				SwingUtilities.invokeLater(item::doClick);
			}
		}
		return waitFor(() -> find(PreferencesDialog.class, d -> true));
	}

	/** Shows the tab of the dialog with the given title. */
	static void tab(Component dialog, String title) throws Exception {
		JTabbedPane pane = find(dialog, JTabbedPane.class, p -> true);
		onEdt(() -> {
			// indexOfTab gives -1 for a title it does not know, so the title must match a tab
			// exactly.
			pane.setSelectedIndex(pane.indexOfTab(title));
			return null;
		});
	}

	/** Clicks the enabled, showing button with the text; returns at once, as the click may open a modal dialog. */
	static void click(String text) throws Exception {
		// The search has no root, so the button may be in any window, and a disabled one is waited
		// out.
		AbstractButton button = waitFor(() -> find(AbstractButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Clicks the button of the window; returns at once, as the click may open a modal dialog. */
	static void press(Window window, String text) throws Exception {
		AbstractButton button = onEdt(() -> find(window, AbstractButton.class, b -> text.equals(b.getText())));
		SwingUtilities.invokeLater(button::doClick);
	}

	/** Waits for a message box whose message contains the text, and closes it. */
	static void dismiss(String text) throws Exception {
		JOptionPane pane = waitFor(() -> find(JOptionPane.class, p -> String.valueOf(p.getMessage()).contains(text)));
		onEdt(() -> {
			// Closing the pane's window disposes it without choosing an option.
			SwingUtilities.getWindowAncestor(pane).dispose();
			return null;
		});
	}

	/** The showing components of the type under root, in layout order. */
	static <T extends Component> List<T> all(Component root, Class<T> type, Predicate<T> test) {
		List<T> found = new ArrayList<T>();
		// The root itself is counted first when it matches, so parents come before their children.
		// The search goes on into a container whether or not the container matched.
		if (type.isInstance(root) && root.isShowing() && test.test(type.cast(root))) {
			found.add(type.cast(root));
		}
		if (root instanceof Container) {
			for (Component child : ((Container) root).getComponents()) {
				found.addAll(all(child, type, test));
			}
		}
		return found;
	}

	/**
	 * Stores form "hh": text, int, numeric select_one, date, dateTime, geopoint, a note, a group and
	 * a repeat; the label of "name" is given in each language listed.
	 */
	static void storeSurvey(File parent, String... languages) throws IOException {
		String itext = "";
		// Writes one translation per language, each giving text n the value Name. With no
		// languages, no itext block is written and name gets a plain label.
		for (String language : languages) {
			itext += "<translation lang='" + language + "'><text id='n'><value>Name</value></text></translation>";
		}
		String xml = "<h:html xmlns='http://www.w3.org/2002/xforms' xmlns:h='http://www.w3.org/1999/xhtml'"
				+ " xmlns:jr='http://openrosa.org/javarosa'><h:head><h:title>Household survey</h:title><model>"
				+ (itext.isEmpty() ? "" : "<itext>" + itext + "</itext>")
				+ "<instance><data id='hh'><name/><age/><gender/><visit/><started/><location/><intro/><grp><q1/></grp>"
				+ "<members jr:template=''><mname/></members><meta><instanceID/></meta></data></instance>"
				+ "<bind nodeset='/data/age' type='int'/><bind nodeset='/data/gender' type='select1'/>"
				+ "<bind nodeset='/data/visit' type='date'/><bind nodeset='/data/started' type='dateTime'/>"
				+ "<bind nodeset='/data/location' type='geopoint'/><bind nodeset='/data/intro' readonly='true()'/>"
				+ "<bind nodeset='/data/meta/instanceID' readonly='true()'/></model></h:head><h:body>"
				+ "<input ref='/data/name'>" + (itext.isEmpty() ? "<label>Name</label>" : "<label ref=\"jr:itext('n')\"/>")
				+ "</input><select1 ref='/data/gender'><label>Gender</label><item><label>Male</label><value>1</value>"
				+ "</item><item><label>Female</label><value>2</value></item></select1><input ref='/data/intro'><label>Hi"
				+ "</label></input><group ref='/data/members'><repeat nodeset='/data/members'><input ref='/data/members/mname'>"
				+ "<label>Member name</label></input></repeat></group></h:body></h:html>";
		TestFiles.storeForm(parent, "hh", xml);
	}

	/** Stores a SERVER dataset with the given columns. */
	static void storeDataset(File parent, String id, String... columns) throws IOException {
		StringBuilder names = new StringBuilder();
		// Each column becomes a fieldName entry. The dataset's name is its id, and only the
		// definition is written, with no data file.
		for (String column : columns) {
			names.append("<fieldName>").append(column).append("</fieldName>");
		}
		File folder = new File(parent, TestFiles.STORAGE + "/datasets/DATASET - " + id);
		FileUtils.writeStringToFile(new File(folder, "definition.xml"), "<dataset><definition id=\"" + id
				+ "\" name=\"" + id + "\" type=\"SERVER\"><fieldNames>" + names + "</fieldNames></definition></dataset>", "UTF-8");
	}
}
