/*
 * A non-modal log dialog whose text pane is changed only on the Swing event thread. appendText and
 * reset wrap their work in a Runnable. It runs at once when called on that thread; from other
 * threads it is queued with invokeLater, so calls from one worker thread keep their order. Every
 * insertion goes to the end of the styled document and moves the caret there, which keeps the
 * latest line in view. The initial text is inserted at construction and again after each reset.
 */
package org.vellalia.briefcase.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

/**
 * The detailed status log ("Details..."): a non-modal dialog with a scrolling text that lines are
 * appended to. Minor lines are shown in a lighter colour. It may be written to from any thread.
 */
public class ScrollingStatusListDialog extends JDialog {

	private static final long serialVersionUID = 8817301290385733312L;

	private static final Dimension DEFAULT_SIZE = new Dimension(450, 500);

	private static final Color MINOR_TEXT_COLOR = Color.GRAY;

	private final JTextPane textPane = new JTextPane();

	private final String initialText;

	private final SimpleAttributeSet normalStyle = new SimpleAttributeSet();

	private final SimpleAttributeSet minorStyle = new SimpleAttributeSet();

	private ScrollingStatusListDialog(Frame parent, String title, String initialText) {
		// false makes the dialog non-modal, so the owner frame stays usable while the log is open.
		super(parent, title, false);
		this.initialText = initialText;

		// Only the minor style gets a colour; normalStyle stays empty and so uses the pane's
		// default foreground.
		StyleConstants.setForeground(minorStyle, MINOR_TEXT_COLOR);

		textPane.setEditable(false);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(textPane), BorderLayout.CENTER);

		// Hiding rather than disposing keeps the document, so reopening the dialog shows the lines
		// appended so far.
		setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		setSize(DEFAULT_SIZE);
		// Runs directly on the constructing thread, not through runOnEventDispatchThread, while
		// the dialog is not yet shown.
		showInitialText();
	}

	/**
	 * Creates the dialog, not yet visible.
	 * 
	 * @param parent
	 *            the owner frame
	 * @param locationComponent
	 *            the component to place the dialog relative to, or null to center it on the
	 *            screen
	 * @param title
	 *            the dialog title
	 * @param initialText
	 *            the text shown when the dialog is created or reset
	 */
	public static ScrollingStatusListDialog createCustomDialog(Frame parent, Component locationComponent,
			String title, String initialText) {
		ScrollingStatusListDialog dialog = new ScrollingStatusListDialog(parent, title, initialText);
		dialog.setLocationRelativeTo(locationComponent);
		return dialog;
	}

	/**
	 * Appends a message to the log.
	 * 
	 * @param text
	 *            the message
	 * @param appendLinebreak
	 *            true to end the message with a line break
	 * @param minor
	 *            true to show the message in a lighter colour
	 */
	public void appendText(final String text, final boolean appendLinebreak, final boolean minor) {
		runOnEventDispatchThread(new Runnable() {
			@Override
			public void run() {
				// String.valueOf turns a null message into the text "null" rather than failing.
				insertText(String.valueOf(text) + (appendLinebreak ? "\n" : ""), minor ? minorStyle : normalStyle);
			}
		});
	}

	/**
	 * Clears the log back to its initial text.
	 */
	public void reset() {
		runOnEventDispatchThread(new Runnable() {
			@Override
			public void run() {
				// Clearing before showInitialText leaves exactly the initial text; a null or empty
				// initial text leaves the pane blank.
				textPane.setText("");
				showInitialText();
			}
		});
	}

	private void showInitialText() {
		if (initialText != null && !initialText.isEmpty()) {
			insertText(initialText, normalStyle);
		}
	}

	private void insertText(String text, SimpleAttributeSet style) {
		StyledDocument document = textPane.getStyledDocument();
		try {
			document.insertString(document.getLength(), text, style);
		} catch (BadLocationException e) {
			// cannot happen: the text is always inserted at the end of the document
			throw new IllegalStateException(e);
		}
		// Moving the caret to the end makes the scroll pane follow the newest line.
		textPane.setCaretPosition(document.getLength());
	}

	private static void runOnEventDispatchThread(Runnable runnable) {
		// On the event thread the work runs synchronously, so a caller there sees the text in
		// place when the call returns.
		if (SwingUtilities.isEventDispatchThread()) {
			runnable.run();
		} else {
			SwingUtilities.invokeLater(runnable);
		}
	}
}
