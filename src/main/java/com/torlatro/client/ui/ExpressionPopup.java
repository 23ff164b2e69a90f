package com.torlatro.client.ui;

import com.torlatro.client.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Window that displays a description and some text in a read-only,
 * scrollable text area.
 * 
 */
public class ExpressionPopup extends JDialog implements EscapableWindow {
	/**
	 * Read-only; its whole text is selected each time the popup is shown.
	 */
	private final JTextArea taFormula;

	/**
	 * DOCUMENT_MODAL blocks only windows sharing the parent's root window, not other top-level
	 * windows. The size is fixed at 372x260 and the dialog can't be resized, so long formulas rely
	 * on the scroll pane.
	 */
	public ExpressionPopup(Window parentWindow, String title,
			String description, String formula) {
		super(parentWindow, Dialog.ModalityType.DOCUMENT_MODAL);

		setResizable(false);
		setTitle(title);
		setBounds(100, 100, 372, 260);
		getContentPane().setLayout(new BorderLayout());
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(panel, BorderLayout.CENTER);

		GridBagLayout gbl_panel = new GridBagLayout();
		panel.setLayout(gbl_panel);

		/* HTML-rendered dialog description */
		JEditorPane lblDescription = ComponentUtils
				.createHtmlLabel(description);

		GridBagConstraints gbc_lblDescription = new GridBagConstraints();
		gbc_lblDescription.weightx = 1.0;
		gbc_lblDescription.anchor = GridBagConstraints.WEST;
		gbc_lblDescription.fill = GridBagConstraints.HORIZONTAL;
		gbc_lblDescription.insets = new Insets(0, 0, 5, 0);
		gbc_lblDescription.gridx = 0;
		gbc_lblDescription.gridy = 0;
		panel.add(lblDescription, gbc_lblDescription);

		/* Text area with expression */
		taFormula = new JTextArea(formula);
		taFormula.setEditable(false);
		// Uses the look-and-feel label font instead of the text area's default font.
		taFormula.setFont(UIManager.getDefaults().getFont("Label.font"));
		JScrollPane spFormula = new JScrollPane(taFormula);
		GridBagConstraints gbc_spFormula = new GridBagConstraints();
		gbc_spFormula.insets = new Insets(10, 0, 0, 0);
		gbc_spFormula.anchor = GridBagConstraints.NORTH;
		gbc_spFormula.weightx = 1.0;
		gbc_spFormula.weighty = 1.0;
		gbc_spFormula.fill = GridBagConstraints.BOTH;
		gbc_spFormula.gridx = 0;
		gbc_spFormula.gridy = 1;
		panel.add(spFormula, gbc_spFormula);

		/*
		 * Panel at the bottom containing the button bar
		 */
		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		/* Close button */
		EscapableButton closeButton = new EscapableButton("Close");
		buttonPane.add(closeButton);
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			/*
			 * Focus the text area and select all of its text whenever it's
			 * opened up, so the user can copy the formula to the clipboard
			 * using ctrl+C without having to click into the text area.
			 */
			ComponentUtils.setFocusOn(taFormula);
			taFormula.selectAll();
		}

		// Focus and selection are set before super.setVisible. For a modal dialog,
		// setVisible(true) blocks until the dialog closes, so anything after it would run too
		// late.
		super.setVisible(visible);
	}

	@Override
	public void onEscPressed() {
		// Hiding is not enough on its own; dispose also releases the dialog's native resources.
		this.setVisible(false);
		this.dispose();
	}
}
