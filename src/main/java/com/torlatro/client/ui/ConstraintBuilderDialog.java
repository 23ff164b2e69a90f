/*
 * Builds a modal dialog in which the user picks a constraint type, fills in that type's fields and
 * presses Build to see the resulting expression and error message in a ConstraintPopup.
 * initialize() starts loading the form's fields as a background task, translates their constraints
 * to XLS notation and only then enables the type list, so a selection can use the loaded fields.
 * Selecting a type replaces the active constraint and its input panel and decides whether Build is
 * enabled. Build reads the active constraint and reports a validation failure in a message box,
 * focusing the offending component when one is given.
 */
package com.torlatro.client.ui;

import com.torlatro.client.constraints.ConstraintTypeEnum;
import com.torlatro.client.constraints.ConstraintTypeList;
import com.torlatro.client.constraints.type.AbstractConstraintSwing;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.FormFieldRetriever;
import com.torlatro.commons.forms.FormFieldRetrieverImpl;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.utils.FormUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;
import org.vellalia.briefcase.util.TransferAction;

@SuppressWarnings("serial")
public class ConstraintBuilderDialog extends InitializableDialog implements ActionListener, EscapableWindow
{

	/**
	 * Action command of the Build button, checked in actionPerformed; BUILD is only the button's
	 * caption, though both hold the same text.
	 */
	private static final String			BUILD_COMMAND			= "Build";

	/**
	 * Outer padding in pixels of both panels; several inner gaps use MARGIN - 5.
	 */
	private static final int			MARGIN					= 20;

	private static final String			CANCEL					= "Cancel";

	private static final String			BUILD					= "Build";

	private final ConstraintTypeList	constraintTypeList;

	/**
	 * Null until a type is chosen; Build starts disabled and is enabled only from the type list
	 * listener, so actionPerformed finds this set.
	 */
	private AbstractConstraintSwing 	activeConstraint;

	private final JPanel				constraintFieldsContainer;

	private final JButton				btnBuild;

	/**
	 * Guards initialize() against doing its work twice.
	 */
	private boolean 					initialized 			= false;

	/**
	 * Written by the background task and read on the event thread after invokeLater; stays null
	 * when there is no form metadata or the form is a pseudo form, and that null is then what the
	 * constraint types receive.
	 */
	private List<FormField> 			formFields;
	
	/**
	 * Shown while the fields load and hidden by enableUI.
	 */
	private final JComponent			loadingLabel;
	
	private FormMetaData 				formMetaData;
	
	@Override
	public void initialize()
	{
		// Repeated calls return here; the flag is set as soon as loading starts, not when it ends,
		// so a call during loading also returns early.
		if (initialized)
		{
			return;
		}
		
		// The list stays disabled until the fields are ready, so no type can be chosen while
		// formFields is still unset.
		constraintTypeList.setEnabled(false);
		constraintTypeList.addActionListener(new ConstraintTypeListActionListener());
		
		// Only a real form has fields to read; with no metadata or a pseudo form the UI is enabled
		// at once and formFields stays null.
		if (formMetaData != null && !formMetaData.isPseudoForm())
		{
			TransferAction.backgroundRun(new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						FormDef formDef = formMetaData.createBriefcaseFormDefinition(true);
						TreeElement rootTreeElement = formDef.getMainInstance().getRoot();
	
						FormFieldRetriever formFieldRetriever = new FormFieldRetrieverImpl(formDef, rootTreeElement);
						formFields = formFieldRetriever.retrieveFields(true, true,false);
	
						// Before handing these form fields to the constraint builders, 
						// we need to translate the XML notation of their constraints to the
						// XLS notation that the constraint builders expect.
						FormUtils.translateXMLConstraintsToXLSConstraints(formMetaData.getId(),formFields);
						
						// Enabled only after the translation, so constraint builders always
						// receive XLS notation; the UI is changed on the event thread.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								enableUI();
							}
						});
					}
					catch (Throwable t)
					{
						// On any failure enableUI is never called, so the list stays disabled and
						// the loading label stays visible; the message is shown on the event
						// thread.
						t.printStackTrace();
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run()
							{
								JOptionPane.showMessageDialog(ConstraintBuilderDialog.this,
										"Cannot read the fields from the definition of the form. Please consult the debug.log", "Error",
										JOptionPane.ERROR_MESSAGE);
							}
						});
					}
				}
			});
		} else
		{
			enableUI();
		}

		// The dialog has been successfully initialized.
		initialized = true;
	}

	/**
	 * Called through invokeLater from the background task, or directly when there are no fields to
	 * load.
	 */
	private void enableUI()
	{
		loadingLabel.setVisible(false);
		constraintTypeList.setEnabled(true);
		
	}

	public ConstraintBuilderDialog(Window owner, FormMetaData formMetaData)
	{
		// Document-modal, so it blocks input to the other windows of the owner's document while
		// open.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);
		
		this.formMetaData = formMetaData;

		setResizable(false);
		setTitle("CONSTRAINT BUILDER");

		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		// Fixed size, since the dialog is not resizable.
		setBounds(100, 100, 500, 607);
		getContentPane().setLayout(new BorderLayout(0, 0));

		// Top part JPanel:
		{
			JPanel mainPanel = new JPanel();
			mainPanel.setBorder(new EmptyBorder(MARGIN, MARGIN, MARGIN - 5, MARGIN));
			getContentPane().add(mainPanel, BorderLayout.CENTER);
			mainPanel.setLayout(new GridBagLayout());

			// Help text:
			{
				JEditorPane helpTextLabel = ComponentUtils
						.createHtmlLabel("To require that a field be non-blank (that something be entered or selected), enter <b>yes</b> into the <b>required</b> column for that field. When something is entered or selected, only values that satisfy this constraint will be allowed. When a value does not satisfy the constraint, the user will not be able to proceed to the next field; you may specify a specific error message below.");
				GridBagConstraints labelConstraints = new GridBagConstraints();
				labelConstraints.fill = GridBagConstraints.HORIZONTAL;
				labelConstraints.weightx = 1f;
				labelConstraints.anchor = GridBagConstraints.WEST;
				labelConstraints.insets = new Insets(0,0,MARGIN-5, 0);
				labelConstraints.gridx = 0;
				labelConstraints.gridy = 0;
				mainPanel.add(helpTextLabel, labelConstraints);
			}

			// Constraint type label, type list, and loading indicator:
			{
				JLabel lblConstraintTypeLabel = new JLabel(
						"Constraint type:");
				GridBagConstraints labelConstraints = new GridBagConstraints();
				labelConstraints.anchor = GridBagConstraints.WEST;
				labelConstraints.insets = new Insets(0, 0, 5, 0);
				labelConstraints.gridx = 0;
				labelConstraints.gridy = 1;
				labelConstraints.gridwidth = 2;
				mainPanel.add(lblConstraintTypeLabel, labelConstraints);

				// Rows of mainPanel: help text 0, caption 1, type list and loading label sharing 2
				// in columns 0 and 1, constraint fields 3.
				constraintTypeList = new ConstraintTypeList();				
				GridBagConstraints typeListConstraints = new GridBagConstraints();
				typeListConstraints.anchor = GridBagConstraints.WEST;
				typeListConstraints.insets = new Insets(0, 0, MARGIN-5, 0);
				typeListConstraints.gridx = 0;
				typeListConstraints.gridy = 2;
				typeListConstraints.gridwidth = 2;
				typeListConstraints.weightx = 1f;
				mainPanel.add(constraintTypeList, typeListConstraints);
				
				// Sits east in column 1 of the type list row until enableUI hides it.
				loadingLabel = ComponentUtils.createLoadingLabel();
				GridBagConstraints loadingConstraints = new GridBagConstraints();
				loadingConstraints.anchor = GridBagConstraints.EAST;
				loadingConstraints.insets = new Insets(0, 0, MARGIN-5, 0);
				loadingConstraints.gridx = 1;
				loadingConstraints.gridy = 2;
				mainPanel.add(loadingLabel, loadingConstraints);
			}

			// Container for the fields of the selected constraint type:
			{
				// Holds only the input panel of the active constraint, replaced on each selection;
				// weights of 1.0 and fill BOTH give it all spare space.
				constraintFieldsContainer = new JPanel();
				constraintFieldsContainer.setLayout(new BorderLayout());
				constraintFieldsContainer.setBorder(new CompoundBorder(new BevelBorder(BevelBorder.LOWERED), new EmptyBorder(5, 5, 5, 5)));
				GridBagConstraints constraintFieldsConstraints = new GridBagConstraints();
				constraintFieldsConstraints.weighty = 1.0;
				constraintFieldsConstraints.weightx = 1.0;
				constraintFieldsConstraints.fill = GridBagConstraints.BOTH;
				constraintFieldsConstraints.gridx = 0;
				constraintFieldsConstraints.gridy = 3;
				constraintFieldsConstraints.gridwidth = 2;
				mainPanel.add(constraintFieldsContainer, constraintFieldsConstraints);
			}
			
		}// -- END TOP JPANEL

		//
		// BOTTOM PART
		//
		// Bottom part JPanel:
		{
			JPanel savePanel = new JPanel();
			savePanel.setBorder(new EmptyBorder(0, MARGIN, MARGIN, MARGIN));
			getContentPane().add(savePanel, BorderLayout.SOUTH);
			savePanel.setLayout(new GridBagLayout());
			
			EscapableButton btnCancel = new EscapableButton(CANCEL);
			GridBagConstraints cancelConstraints = new GridBagConstraints();
			cancelConstraints.insets = new Insets(5, 0, 5, 0);
			cancelConstraints.anchor = GridBagConstraints.WEST;
			cancelConstraints.gridx = 0;
			cancelConstraints.gridy = 0;
			savePanel.add(btnCancel, cancelConstraints);
			
			// Disabled until a selected constraint type reports that it builds a constraint.
			btnBuild = new JButton(BUILD);
			btnBuild.setActionCommand(BUILD_COMMAND);
			btnBuild.addActionListener(this);
			btnBuild.setEnabled(false);
			GridBagConstraints generateConstraints = new GridBagConstraints();
			generateConstraints.weightx = 1.0;
			generateConstraints.anchor = GridBagConstraints.EAST;
			generateConstraints.insets = new Insets(5, 0, 5, 0);
			generateConstraints.gridx = 1;
			generateConstraints.gridy = 0;
			savePanel.add(btnBuild, generateConstraints);

			// Default button, so Enter triggers Build whenever it is enabled.
			getRootPane().setDefaultButton(btnBuild);
		}// -- END BOTTOM JPANEL
	}

	@Override
	public void actionPerformed(ActionEvent event)
	{
		// Only Build's command is handled; any other event reaching this listener is ignored.
		if (BUILD_COMMAND.equals(event.getActionCommand()))
		{
			try
			{
				// Any of these getters may throw ValidationException for invalid input, and then
				// no popup is shown.
				String constraint = activeConstraint.getConstraintText();
				String constraintViolationText = activeConstraint.getConstraintViolationText();
				String additionalNotes = activeConstraint.getAdditionalNotes(); 
				
				// The popup is document-modal, so setVisible blocks here until it is closed.
				ConstraintPopup constraintPopup = new ConstraintPopup(this, constraint, constraintViolationText, additionalNotes);
				ComponentUtils.centerWindowInScreen(constraintPopup);
				constraintPopup.setVisible(true);			
			} catch (ValidationException e)
			{
				JOptionPane.showMessageDialog(this, e.getMessage(), "Error.", JOptionPane.WARNING_MESSAGE);
				// The exception may carry the component holding the bad input; focus moves there
				// so the user can correct it.
				Object element = e.getElement();
				if (element != null && element instanceof JComponent)
					ComponentUtils.setFocusOn((JComponent) e.getElement());
			}
		}
	}

	@Override
	public void onEscPressed()
	{
		closeDialog();
	}

	/**
	 * Hides the dialog, then releases its window resources; used by the ESC handler.
	 */
	private void closeDialog()
	{
		setVisible(false);
		dispose();
	}

	private class ConstraintTypeListActionListener implements ActionListener
	{

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// A fresh constraint is built from the loaded fields on every selection, so values
			// typed into the previous type's panel are dropped.
			final ConstraintTypeEnum selectedConstraintType = constraintTypeList.getSelectedConstraintType();
			
			activeConstraint = selectedConstraintType.getConstraint(formFields);
					
			constraintFieldsContainer.removeAll();
			constraintFieldsContainer.add(activeConstraint.getUIFields(), BorderLayout.CENTER);
			
			// The contents change after the dialog is shown, so layout and painting must be redone
			// explicitly.
			constraintFieldsContainer.revalidate();
			constraintFieldsContainer.repaint();
			
			// Some types do not build a constraint, and for them Build stays disabled.
			btnBuild.setEnabled(activeConstraint.buildsConstraint());
			
		}

	}
}
