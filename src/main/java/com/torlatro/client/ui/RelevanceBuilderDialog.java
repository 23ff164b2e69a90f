/*
 * Lets the user assemble a relevance expression from rows of conditions joined by a single all/any
 * operator. The constructor lays out the header, the expression container and the buttons, with
 * Build disabled and a loading label showing. initialize loads the form's fields on a background
 * thread, hands them to the container on the event thread, and then enables the UI. It does this
 * only once, and skips loading when there is no form metadata or the form is a pseudo form. Build
 * joins each row's expression with the chosen operator and shows the result in a popup; a
 * validation failure shows a warning and moves focus to the component it names.
 */
package com.torlatro.client.ui;

import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.OS;
import com.torlatro.client.util.OsUtils;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.FormFieldRetriever;
import com.torlatro.commons.forms.FormFieldRetrieverImpl;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.relevancies.MultipleExpressionOperatorEnum;
import com.torlatro.commons.utils.FormUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;
import org.vellalia.briefcase.util.TransferAction;

@SuppressWarnings("serial")
public class RelevanceBuilderDialog extends InitializableDialog implements ActionListener,
		EscapableWindow {


	/**
	 * actionPerformed matches on this action command, not on the button label, although both
	 * strings are currently equal.
	 */
	private static final String BUILD_COMMAND = "Build";

	/** The margin between the dialog edge and the interior components. */
	private static final int MARGIN = 10;

	private static final String CANCEL = "Cancel";

	private static final String BUILD = "Build";

	/**
	 * Holds the MultipleExpressionOperatorEnum constants; the selected constant's operator string
	 * is placed between rows in buildRelevanceExpression.
	 */
	private final JComboBox cbAllOrAny;

	/**
	 * Guards initialize so that a second call neither starts another load nor adds another first
	 * row.
	 */
	private boolean initialized = false;

	private FormMetaData formMetaData;

	/**
	 * Written on the background loading thread and then read inside the invokeLater task that
	 * follows that write.
	 */
	private List<FormField> formFields;

	/**
	 * Stays visible until enableUI hides it, so it keeps showing if loading fails.
	 */
	private final JComponent loadingLabel;

	private final RelevanceExpressionContainer relevanceExpressionContainer;

	/**
	 * This button is enabled once all the necessary fields on the form have been loaded.
	 */
	private final JButton btnBuild;

	/**
	 * Create the dialog.
	 * 
	 * @param owner
	 *            A handle to the parent frame.
	 */
	public RelevanceBuilderDialog(Window owner, FormMetaData formMetaData) {

		// DOCUMENT_MODAL blocks input to the owner's window hierarchy while this dialog is open.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		this.formMetaData = formMetaData;

		setTitle("RELEVANCE BUILDER");
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// set the bounds for the dialog.
		int width = OsUtils.getOS() == OS.WINDOWS ? 650 : 800;
		// The width chosen just above is 650 pixels on Windows and 800 elsewhere; the height is
		// always 500.
		setBounds(100, 100, width, 500);
		getContentPane().setLayout(new BorderLayout());

		/*
		 * Main ContentPanel
		 */
		{
			JPanel contentPanel = new JPanel();
			contentPanel.setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN, MARGIN));
			getContentPane().add(contentPanel, BorderLayout.CENTER);
			contentPanel.setLayout(new GridBagLayout());

			/*
			 * Info Label
			 */
			{
				JTextArea jtInfoLabel = ComponentUtils
						.createWrappedLabel("A field will only display when it is "
								+ "deemed \"relevant\". Use the + and \u2013 "
								+ "buttons below to add and remove conditions.");
				// Add info label
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(0, 0, 15, 0);
				gbc.gridx = 0;
				gbc.gridy = 0;
				gbc.weightx = 1;
				contentPanel.add(jtInfoLabel, gbc);
			}

			/*
			 * "Field is relevant if" - Container
			 */
			{
				JPanel headerPanel = new JPanel();
				headerPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
				// Add header panel
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.WEST;
				gbc.fill = GridBagConstraints.HORIZONTAL;
				gbc.insets = new Insets(0, 0, 15, 0);
				gbc.gridx = 0;
				gbc.gridy = 1;
				gbc.weightx = 1;
				contentPanel.add(headerPanel, gbc);

				/*
				 * "Field is relevant if"
				 */
				{
					JLabel lbHeader = new JLabel("Field is relevant if");
					headerPanel.add(lbHeader);
				}

				// Single-space labels act as spacers, because the FlowLayout has zero horizontal
				// gaps.
				JLabel label = new JLabel(" ");
				headerPanel.add(label);

				/*
				 * Header Label "All/Any of the following conditions are true"
				 */
				{
					/*
					 * AllOf/Any combo-box.
					 */
					{
						// The model is filled in enum declaration order, so the first constant is
						// the initial selection.
						cbAllOrAny = new JComboBox();
						DefaultComboBoxModel model = new DefaultComboBoxModel();
						MultipleExpressionOperatorEnum[] values = MultipleExpressionOperatorEnum
								.values();
						for (MultipleExpressionOperatorEnum operatorEnum : values) {
							model.addElement(operatorEnum);
						}
						cbAllOrAny.setModel(model);
						headerPanel.add(cbAllOrAny);
					}

					JLabel label2 = new JLabel(" ");
					headerPanel.add(label2);

					/*
					 * "of the following conditions are true"
					 */
					{
						JLabel ruleJoinAnyLabel = new JLabel("of the following conditions are true:");
						headerPanel.add(ruleJoinAnyLabel);
					}

					/*
					 * Loading label
					 */
					{
						loadingLabel = ComponentUtils.createLoadingLabel();
						JLabel label1 = new JLabel(" ");
						headerPanel.add(label1);
						headerPanel.add(loadingLabel);
					}

				}
			}

			/*
			 * Expression Container
			 */
			{
				JPanel scrollPanelOuter = new JPanel();
				scrollPanelOuter.setLayout(new BorderLayout());
				scrollPanelOuter.setBorder(new BevelBorder(BevelBorder.RAISED, null, null, null,
						null));

				// Add the expression panel
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.anchor = GridBagConstraints.CENTER;
				gbc.fill = GridBagConstraints.BOTH;
				gbc.gridx = 0;
				// No component uses row 2, so it takes no height; weighty 1 makes this panel take
				// all extra vertical space when the dialog grows.
				gbc.gridy = 3;
				gbc.weightx = 1;
				gbc.weighty = 1;
				contentPanel.add(scrollPanelOuter, gbc);

				// Container
				relevanceExpressionContainer = new RelevanceExpressionContainer();
				scrollPanelOuter.add(relevanceExpressionContainer, BorderLayout.CENTER);
			}
		}

		/*
		 * Button Panel
		 */
		{
			JPanel buttonPanel = new JPanel();
			buttonPanel.setBorder(new EmptyBorder(0, MARGIN, MARGIN, MARGIN));
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			buttonPanel.setLayout(new GridBagLayout());

			/*
			 * Cancel button
			 */
			{
				EscapableButton btnCancel = new EscapableButton(CANCEL);
				GridBagConstraints gbc = new GridBagConstraints();
				gbc.insets = new Insets(5, 0, 5, 0);
				gbc.anchor = GridBagConstraints.WEST;
				gbc.gridx = 0;
				gbc.gridy = 0;
				buttonPanel.add(btnCancel, gbc);
			}

			/*
			 * Build button
			 */
			{
				btnBuild = new JButton(BUILD);
				btnBuild.setActionCommand(BUILD_COMMAND);
				btnBuild.addActionListener(this);
				// Only enableUI turns this back on, after the fields are ready or when there is
				// nothing to load.
				btnBuild.setEnabled(false); // disable the button until the necessary values have
				// been loaded.

				GridBagConstraints gbc = new GridBagConstraints();
				gbc.weightx = 1;
				gbc.anchor = GridBagConstraints.EAST;
				gbc.insets = new Insets(5, 0, 5, 0);
				gbc.gridx = 1;
				gbc.gridy = 0;
				buttonPanel.add(btnBuild, gbc);

				// Make this the default button of the dialog.
				getRootPane().setDefaultButton(btnBuild);
			}
		}
	}

	@Override
	public void initialize() {

		if (initialized)
			return;

		// With no metadata, or with a pseudo form, there are no fields to fetch, so the UI is
		// enabled straight away on the calling thread and the container never receives fields.
		if (this.formMetaData == null || this.formMetaData.isPseudoForm()) {

			enableUI();

		} else {

			// The form definition is parsed off the calling thread; this call returns before
			// loading finishes.
			TransferAction.backgroundRun(new Runnable() {

				@Override
				public void run() {
					try {

						FormDef formDefinition = formMetaData.createBriefcaseFormDefinition(true);
						TreeElement rootElement = formDefinition.getMainInstance().getRoot();

						// Retrieve all fields from the main instance
						final FormFieldRetriever formFieldRetriever = new FormFieldRetrieverImpl(
								formDefinition, rootElement);
						formFields = formFieldRetriever.retrieveFields(true, true, false);
						// Rewrites the constraints of the retrieved fields for this form id before
						// the list reaches the container.
						FormUtils.translateXMLConstraintsToXLSConstraints(formMetaData.getId(),
								formFields);

						// The panel and the controls are changed on the event thread
						SwingUtilities.invokeLater(new Runnable() {

							// Swing components must be touched on the event thread, so the fields
							// are handed over and the UI enabled here, after formFields has been
							// assigned.
							@Override
							public void run() {
								// Then set these fields in this panel
								relevanceExpressionContainer.setFormFields(formFields);

								// Enable all the controls of the UI
								enableUI();
							}
						});

					} catch (Throwable e) {
						// Any failure, including Errors, is reported. Build stays disabled and the
						// loading label stays visible, so no expression can be built from this
						// dialog.
						e.printStackTrace();
						SwingUtilities.invokeLater(new Runnable() {

							@Override
							public void run() {
								JOptionPane
										.showMessageDialog(
												RelevanceBuilderDialog.this,
												"Cannot read the fields from the definition of the form. Please consult the debug.log",
												"Error", JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});
		}

		// Set as soon as loading is scheduled, whether it later succeeds or fails.
		initialized = true;
	}

	/**
	 * Adds the first condition row, enables Build and hides the loading label, in that order. It
	 * runs on the event thread in both paths of initialize.
	 */
	private void enableUI() {

		// Add the first expression
		relevanceExpressionContainer.addNewExpressionBuilder();

		// Enable the build button
		btnBuild.setEnabled(true);

		// Hide the label
		loadingLabel.setVisible(false);
	}

	@Override
	public void actionPerformed(ActionEvent e) {

		// Only the Build command is handled; any other action command is ignored.
		if (BUILD_COMMAND.equals(e.getActionCommand())) {
			try {

				String expression = buildRelevanceExpression();

				ExpressionPopup expressionPopup = new ExpressionPopup(this, "RELEVANCE EXPRESSION",
						"Copy and paste (ctrl+c or cmd+c) this expression into the <strong>relevance</strong> column for the appropriate field.",
						expression);
				ComponentUtils.centerWindowInScreen(expressionPopup);
				expressionPopup.setVisible(true);

			} catch (ValidationException vex) {

				// Notify the user
				JOptionPane.showMessageDialog(this, vex.getMessage(), "Error.",
						JOptionPane.WARNING_MESSAGE);

				// The exception can carry the component that failed validation; focus moves there
				// only when that component is a JComponent.
				Object element = vex.getElement();
				if (element != null && element instanceof JComponent)
					ComponentUtils.setFocusOn((JComponent) element);
			}
		}
	}

	/**
	 * Walks the container's rows in order and joins their expressions with the selected operator
	 * string. For example, with operator string S and rows giving A, B and C, the result is A S B
	 * S C. With no rows the result is empty, and a ValidationException from any row stops the
	 * whole build.
	 */
	protected String buildRelevanceExpression() throws ValidationException {

		MultipleExpressionOperatorEnum operatorEnum = (MultipleExpressionOperatorEnum) cbAllOrAny.getSelectedItem();
		StringBuilder relevanceExpressionBuilder = new StringBuilder();

		for (int i = 0; i < relevanceExpressionContainer.getWidgetCount(); i++) {

			RelevanceExpressionBuilder relevanceBuilder = relevanceExpressionContainer
					.getWidget(i);
			String relevanceExpression = relevanceBuilder.getRelevanceExpression();

			// The test is on what has been built so far. A row that returns an empty string leaves
			// the builder empty, so the next row is appended without a leading operator.
			if (relevanceExpressionBuilder.length() == 0)
				relevanceExpressionBuilder.append(relevanceExpression);
			else {
				relevanceExpressionBuilder.append(operatorEnum.getOperatorString());
				relevanceExpressionBuilder.append(relevanceExpression);
			}
		}

		return relevanceExpressionBuilder.toString();
	}

	@Override
	public void onEscPressed() {
		closeDialog();
	}

	/**
	 * Hides the dialog and then disposes it, which releases its native resources the same way the
	 * window's close button does through DISPOSE_ON_CLOSE.
	 */
	private void closeDialog() {
		RelevanceBuilderDialog.this.setVisible(false);
		RelevanceBuilderDialog.this.dispose();
	}
}
