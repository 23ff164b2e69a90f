/*
 * Drives each of the four form tools through the running main window against one stored form, and
 * checks the expression each builder produces and the messages shown for bad input. Every test
 * opens its tool through openTool: the menu item is clicked later on the event thread, the form
 * selection dialog is awaited, a form is chosen, and then the tool dialog is awaited. Component
 * edits happen inside onEdt blocks. A click that may open a modal message goes through click, so
 * the test thread stays free to wait for the message and close it with dismissMessage. Setup
 * clears preferences, stores the form in a fresh folder and waits until the Tools menu is enabled.
 */
package com.torlatro.client.ui;

import static com.torlatro.Gui.closeAllWindows;
import static com.torlatro.Gui.find;
import static com.torlatro.Gui.onEdt;
import static com.torlatro.Gui.waitFor;
import static com.torlatro.TestFiles.storeForm;
import static org.junit.Assert.assertEquals;

import com.torlatro.client.calculations.CalculationTypeEnum;
import com.torlatro.client.calculations.CalculationTypeList;
import com.torlatro.client.constraints.ConstraintTypeEnum;
import com.torlatro.client.constraints.ConstraintTypeList;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.commons.relevancies.FieldOperandEnum;
import com.torlatro.commons.relevancies.MultipleExpressionOperatorEnum;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.vellalia.briefcase.model.BriefcasePreferences;

/**
 * The four form tools, each started from its menu item in the real main window on a stored form.
 */
public class FormToolsTest {

	/** An int with a constraint on another field, a select_one, a repeat. */
	static final String FORM = "<?xml version=\"1.0\"?>\n"
			+ "<h:html xmlns=\"http://www.w3.org/2002/xforms\" xmlns:h=\"http://www.w3.org/1999/xhtml\" xmlns:jr=\"http://openrosa.org/javarosa\">\n"
			+ "<h:head><h:title>Household</h:title><model>\n"
			+ "<instance><data id=\"household\" version=\"1\"><age/><max_age/><color/>"
			+ "<member jr:template=\"\"><member_name/></member><meta><instanceID/></meta></data></instance>\n"
			+ "<bind nodeset=\"/data/age\" type=\"int\" constraint=\". &gt;= 18 and . &lt;= /data/max_age\" jr:constraintMsg=\"Too young or too old\"/>\n"
			+ "<bind nodeset=\"/data/max_age\" type=\"int\"/>\n"
			+ "<bind nodeset=\"/data/color\" type=\"string\"/>\n"
			+ "<bind nodeset=\"/data/member/member_name\" type=\"string\"/>\n"
			+ "<bind nodeset=\"/data/meta/instanceID\" type=\"string\" readonly=\"true()\"/>\n"
			+ "</model></h:head>\n<h:body>\n"
			+ "<input ref=\"/data/age\"><label>Age</label></input>\n"
			+ "<input ref=\"/data/max_age\"><label>Max age</label></input>\n"
			+ "<select1 ref=\"/data/color\"><label>Colour</label><item><label>Red</label><value>red</value></item>"
			+ "<item><label>Blue</label><value>blue</value></item></select1>\n"
			+ "<group ref=\"/data/member\"><label>Member</label><repeat nodeset=\"/data/member\">"
			+ "<input ref=\"/data/member/member_name\"><label>Member name</label></input></repeat></group>\n"
			+ "</h:body></h:html>\n";

	/**
	 * A fresh folder per test, removed afterwards, holds the stored form and the storage directory
	 * the window uses.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Before
	public void startWithAStoredForm() throws Exception {
		// Clearing this preference node first means the storage directory and every other setting
		// come from this method, not from an earlier test or run.
		Preferences.userNodeForPackage(BriefcasePreferences.class).clear();
		File parent = tmp.newFolder();
		// The form is written before the window starts, so the tools have it to offer in the form
		// selection list.
		storeForm(parent, "household", FORM);
		BriefcasePreferences.setBriefcaseDirectoryProperty(parent.getAbsolutePath());
		LocalSyncFrame.main(new String[0]);
		// An enabled first menu (Tools) marks the end of start-up, and the tests open their tools
		// from that menu.
		waitFor(() -> LocalSyncFrame.get() != null && LocalSyncFrame.get().getJMenuBar().getMenu(0).isEnabled());
	}

	@After
	public void closeWindows() throws Exception {
		closeAllWindows();
	}

	@Test
	public void relevanceBuilderJoinsTwoRowsWithAny() throws Exception {
		RelevanceBuilderDialog dialog = openTool("Relevance builder...", RelevanceBuilderDialog.class);
		// The dialog builds its first row on its own, and the wait returns once that row exists.
		RelevanceExpressionBuilder row1 = waitFor(() -> find(dialog, RelevanceExpressionBuilder.class, r -> true));
		onEdt(() -> {
			find(row1, FieldSuggestBox.class, b -> true).setSelectedItem("age");
			operator(row1).setSelectedItem(FieldOperandEnum.GREATER);
			// Only the plain value field is a direct child of the row. The text fields that
			// editable combo boxes hold sit deeper, so the parent check skips them.
			find(row1, JTextField.class, t -> t.getParent() == row1).setText("17");
			// The + button adds a second row, which is looked up afterwards as the row that is not
			// row1.
			button(row1, "+").doClick();
			return null;
		});
		RelevanceExpressionBuilder row2 = waitFor(() -> find(dialog, RelevanceExpressionBuilder.class, r -> r != row1));
		onEdt(() -> {
			find(row2, FieldSuggestBox.class, b -> true).setSelectedItem("color");
			ChoiceSuggestBox choices = find(row2, ChoiceSuggestBox.class, b -> true);
			// Item 1 is the second choice of the color field, Blue with value blue, which appears
			// quoted in the expected result.
			choices.setSelectedItem(choices.getItemAt(1));
			// The join selector is the combo whose first item is ALL. Switching it to ANY is what
			// joins the two rows with or.
			find(dialog, JComboBox.class, c -> c.getItemAt(0) == MultipleExpressionOperatorEnum.ALL)
					.setSelectedItem(MultipleExpressionOperatorEnum.ANY);
			return null;
		});

		assertEquals("${age} > 17 or ${color} = 'blue'", buildAndReadExpression(dialog));
	}

	@Test
	public void constraintBuilderBuildsANumberRangeAndNamesAnUnknownField() throws Exception {
		ConstraintBuilderDialog dialog = openTool("Constraint builder...", ConstraintBuilderDialog.class);
		// Waiting for the type list to be enabled makes sure the dialog is ready before a type is
		// chosen.
		ConstraintTypeList types = waitFor(() -> find(dialog, ConstraintTypeList.class, JComboBox::isEnabled));
		onEdt(() -> {
			types.setSelectedItem(ConstraintTypeEnum.NUMBER_RANGE);
			// A number range shows two suggest boxes. The first one found takes the minimum 18,
			// and the other, told apart by not holding 18, takes the maximum, here a name the form
			// does not have.
			find(dialog, FieldSuggestBox.class, b -> true).setSelectedItem("18");
			find(dialog, FieldSuggestBox.class, b -> !"18".equals(b.getSelectedItem())).setSelectedItem("maximum_age");
			// The message field is the one text field not inside a combo box.
			find(dialog, JTextField.class, t -> !(t.getParent() instanceof JComboBox)).setText("Too young or too old");
			return null;
		});
		// Clicked later on the event thread because the error message is modal. maximum_age is no
		// field of the form, so Build refuses it.
		click(button(dialog, "Build"));
		assertEquals("Please enter a number or the name of a field.", dismissMessage());

		onEdt(() -> {
			// The box is found by its current text, maximum_age, and given the real field name
			// max_age.
			find(dialog, FieldSuggestBox.class, b -> "maximum_age".equals(b.getSelectedItem())).setSelectedItem("max_age");
			return null;
		});
		click(button(dialog, "Build"));
		// The lambda yields null until both the popup and its table exist, so the wait continues.
		// The popup is looked up without the dialog as root.
		JTable table = waitFor(() -> {
			ConstraintPopup popup = find(ConstraintPopup.class, p -> true);
			return popup == null ? null : find(popup, JTable.class, t -> true);
		});
		// Row 0 holds the built expression with the field written as ${max_age}, and column 1
		// holds the message typed earlier.
		assertEquals(". >= 18 and . <= ${max_age}", onEdt(() -> table.getValueAt(0, 0)));
		assertEquals("Too young or too old", onEdt(() -> table.getValueAt(0, 1)));
	}

	@Test
	public void calculationBuilderCountsTheRepeats() throws Exception {
		CalculationBuilderDialog dialog = openTool("Calculation builder...", CalculationBuilderDialog.class);
		CalculationTypeList types = waitFor(() -> find(dialog, CalculationTypeList.class, JComboBox::isEnabled));
		onEdt(() -> {
			types.setSelectedItem(CalculationTypeEnum.COUNT_REPEATS);
			FieldSuggestBox box = find(dialog, FieldSuggestBox.class, b -> true);
			// The form has one repeat, member, so counting repeats offers exactly one choice.
			assertEquals(1, box.getItemCount());
			box.setSelectedItem(box.getItemAt(0));
			return null;
		});

		assertEquals("count(${member})", buildAndReadExpression(dialog));
	}

	@Test
	public void constraintTesterPassesFailsAndWarnsOnEmptyEntries() throws Exception {
		ConstraintTesterDialog dialog = openTool("Constraint tester...", ConstraintTesterDialog.class);
		// the fields are loaded once Next is the default button
		waitFor(() -> dialog.getRootPane().getDefaultButton() != null);
		// The field list is taken to be the enabled combo that holds more than one item.
		JComboBox<?> fields = onEdt(() -> find(dialog, JComboBox.class, c -> c.isEnabled() && c.getItemCount() > 1));
		// Next with no constraint entered gives a modal message, hence the later click and
		// dismissMessage.
		click(button(dialog, "Next"));
		assertEquals("Please enter a constraint to test.", dismissMessage());

		onEdt(() -> {
			fields.setSelectedItem("age");
			// Choosing age fills the constraint field with the form's own constraint, its
			// /data/max_age path rewritten as ${max_age}.
			assertEquals(". >= 18 and . <= ${max_age}", find(dialog, JTextField.class, t -> !(t.getParent() instanceof JComboBox)).getText());
			// Clicked directly here because no modal appears. The table of referenced fields must
			// exist once doClick returns, since it is read in the same block.
			button(dialog, "Next").doClick();
			JTable prior = find(dialog, JTable.class, t -> true);
			assertEquals("max_age", prior.getValueAt(0, 0));
			// Giving max_age the value 65 sets the upper bound. 30 lies within 18 to 65 and
			// passes, while 70 is above it and fails.
			prior.setValueAt("65", 0, 1);
			return null;
		});
		assertEquals("PASS", test(dialog, "30"));
		assertEquals("FAIL", test(dialog, "70"));

		onEdt(() -> {
			button(dialog, "Back").doClick();
			// This is the only check box on the page. Once it is set, an empty entry gets the
			// required-field message instead of a result.
			find(dialog, JCheckBox.class, c -> true).setSelected(true);
			button(dialog, "Next").doClick();
			return null;
		});
		// The result is not checked here. An empty entry brings the message, which test reports as
		// an empty string.
		test(dialog, "");
		assertEquals("Since this is a required field, you must enter something.", dismissMessage());
	}

	@Test
	public void constraintTesterOnANewFormWarnsOfTextInANumber() throws Exception {
		// The last entry of the selection list is expected to be the new-form choice.
		ConstraintTesterDialog dialog = openTool("Constraint tester...", ConstraintTesterDialog.class, "[ NEW FORM ]");
		// A new form has no field to pick, so the tool waits with N/A selected in the enabled
		// combo.
		waitFor(() -> find(dialog, JComboBox.class, c -> c.isEnabled() && "N/A".equals(c.getSelectedItem())));
		onEdt(() -> {
			// The type combo starts at Text. Decimal makes the entry numeric, so a word is
			// refused.
			find(dialog, JComboBox.class, c -> "Text".equals(c.getSelectedItem())).setSelectedItem("Decimal");
			find(dialog, JTextField.class, t -> !(t.getParent() instanceof JComboBox)).setText(". > ${minimum}");
			button(dialog, "Next").doClick();
			return null;
		});
		// ten is not numeric, so no PASS or FAIL appears and test returns an empty string.
		assertEquals("", test(dialog, "ten"));
		assertEquals("Since this is a numeric field, you cannot enter non-numeric characters.", dismissMessage());

		// a reference with no closing brace names no field, and Next still goes on
		assertEquals("", onEdt(() -> {
			button(dialog, "Back").doClick();
			find(dialog, JTextField.class, t -> !(t.getParent() instanceof JComboBox)).setText(". > ${minimum");
			button(dialog, "Next").doClick();
			// The first row is still there with an empty name, which shows the unclosed reference
			// is not taken as a field.
			return find(dialog, JTable.class, t -> true).getValueAt(0, 0);
		}));
	}

	/** Clicks the Form tools item, chooses the form (the stored one unless named) and waits for the tool. */
	private static <T extends JDialog> T openTool(String item, Class<T> type, String... formName) throws Exception {
		// The item is looked up on the event thread but clicked later, as it opens a modal
		// selection dialog.
		click(onEdt(() -> menuItem(LocalSyncFrame.get().getJMenuBar(), item)));
		// The selection dialog counts as ready only once its list exists. Until then the lambda
		// yields null and the wait goes on.
		FormSelectionDialog selection = waitFor(() -> {
			FormSelectionDialog d = find(FormSelectionDialog.class, s -> true);
			return d != null && find(d, JList.class, l -> true) != null ? d : null;
		});
		if (formName.length > 0) {
			onEdt(() -> {
				JList<?> list = find(selection, JList.class, l -> true);
				// Naming a form picks the last entry and then checks that its name is the one
				// asked for. Without a name, the list's default selection is kept.
				list.setSelectedIndex(list.getModel().getSize() - 1);
				assertEquals(formName[0], ((FormMetaData) list.getSelectedValue()).getName());
				return null;
			});
		}
		click(button(selection, "Select"));
		return waitFor(() -> find(type, d -> true));
	}

	/**
	 * Searches depth first and returns the first item whose text matches, or null. A JMenu keeps
	 * its items in its popup, so getMenuComponents is read for it. A matching JMenu is itself
	 * returned, since it is a JMenuItem and the text check comes before the descent.
	 */
	private static JMenuItem menuItem(Container menu, String text) {
		Component[] children = menu instanceof JMenu ? ((JMenu) menu).getMenuComponents()
				: menu.getComponents();
		for (Component child : children) {
			if (child instanceof JMenuItem && text.equals(((JMenuItem) child).getText())) {
				return (JMenuItem) child;
			}
			if (child instanceof Container) {
				JMenuItem found = menuItem((Container) child, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static SpecialComboBox operator(RelevanceExpressionBuilder row) {
		// A row holds more than one combo, and the operator list is the one whose first item is a
		// FieldOperandEnum.
		return find(row, SpecialComboBox.class, c -> c.getItemAt(0) instanceof FieldOperandEnum);
	}

	private static AbstractButton button(Container root, String text) {
		// Returns the first button of any kind under root with exactly this text. Check boxes and
		// menu items count too, as they are AbstractButtons.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	/** Clicks later on the event thread, as a modal dialog opened by the click would block it. */
	private static void click(AbstractButton button) {
		// Returns before the click has run, so callers then wait for whatever the click opens.
		SwingUtilities.invokeLater(button::doClick);
	}

	private static String buildAndReadExpression(JDialog dialog) throws Exception {
		// Build opens the expression popup. The popup is found without the dialog as root, and its
		// text area holds the expression.
		click(button(dialog, "Build"));
		ExpressionPopup popup = waitFor(() -> find(ExpressionPopup.class, p -> true));
		return onEdt(() -> find(popup, JTextArea.class, t -> true).getText());
	}

	/** Tests the entry and returns the result shown (empty when a message comes instead). */
	private static String test(ConstraintTesterDialog dialog, String entry) throws Exception {
		onEdt(() -> {
			// The entry field is the text field that no combo box holds.
			find(dialog, JTextField.class, t -> !(t.getParent() instanceof JComboBox)).setText(entry);
			return null;
		});
		click(button(dialog, "Test"));
		return waitFor(() -> {
			// A PASS or FAIL label ends the wait with its text, and a message box ends it with an
			// empty string. With neither, null keeps the wait going.
			JLabel result = find(dialog, JLabel.class, l -> "PASS".equals(l.getText()) || "FAIL".equals(l.getText()));
			return result != null ? result.getText() : find(JOptionPane.class, p -> true) != null ? "" : null;
		});
	}

	/** Waits for a message dialog, closes it and returns its text. */
	private static String dismissMessage() throws Exception {
		JOptionPane pane = waitFor(() -> find(JOptionPane.class, p -> true));
		return onEdt(() -> {
			// The message is read before the value is set, and String.valueOf also copes with a
			// non-string message. Setting the value is what closes a dialog made from the pane.
			String message = String.valueOf(pane.getMessage());
			pane.setValue(JOptionPane.OK_OPTION);
			return message;
		});
	}
}
