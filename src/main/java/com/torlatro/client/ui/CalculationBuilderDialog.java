/*
 * A dialog where the user picks a calculation type, fills in that type's fields and then views the
 * built formula in an ExpressionPopup. The constructor lays out the window with the type list and
 * Build disabled. initialize() must be called afterwards; it runs only once and loads the form's
 * fields on a background thread, then enables the list on the event thread. Choosing a type swaps
 * that calculation's field panel into the centre area and enables Build only if the calculation
 * builds a formula. On Build, a ValidationException is shown as a warning and focus moves to the
 * offending component.
 */
package com.torlatro.client.ui;

import com.torlatro.client.calculations.CalculationTypeEnum;
import com.torlatro.client.calculations.CalculationTypeList;
import com.torlatro.client.calculations.type.AbstractCalculationSwing;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.expressions.ValidationException;
import com.torlatro.commons.forms.FormFieldRetriever;
import com.torlatro.commons.forms.FormFieldRetrieverImpl;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.utils.FormUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;
import org.vellalia.briefcase.util.TransferAction;

public class CalculationBuilderDialog extends InitializableDialog implements ActionListener, EscapableWindow {

  /**
   * Used to dispatch in actionPerformed; kept separate from the BUILD label, so changing the
   * button text does not break dispatch.
   */
  private static final String BUILD_COMMAND = "Build";
  /**
   * Pixel padding on the sides and top of the main panel and on the sides and bottom of the button
   * panel.
   */
  private final static int MARGIN = 20;
  private static final String CANCEL = "Cancel";
  private static final String BUILD = "Build";
  private final CalculationTypeList calculationTypeList;
  /**
   * Assigned by the type-list listener and null until the first selection; Build stays disabled
   * until then.
   */
  private AbstractCalculationSwing activeCalculation;
  private final JPanel calculationFieldsContainer;
  private final JButton btnBuild;
  private boolean initialized = false;
  /**
   * Written on the background thread and read on the event thread when a type is selected. It
   * stays null for a missing or pseudo form, or when reading fails.
   */
  private List<FormField> formFields;
  private final JComponent loadingLabel;
  private FormMetaData formMetaData;

  @Override
  public void initialize() {
    if (initialized) {
      return;
    }

    // The list stays disabled until field loading finishes or is skipped, so a selection cannot
    // build a field panel too early.
    calculationTypeList.setEnabled(false);
    calculationTypeList.addActionListener(new CalculationListActionListener());

    // With no metadata or a pseudo form there is nothing to read, so the list is enabled at once
    // and formFields stays null.
    if (formMetaData == null || formMetaData.isPseudoForm()) {
      enableUI();
    } else {
      TransferAction.backgroundRun(new Runnable() {

        @Override
        public void run() {
          try {
            // Parsing runs off the event thread so the dialog remains responsive while the
            // definition is read.
            FormDef formDef = formMetaData.createBriefcaseFormDefinition(true);
            TreeElement rootTreeElement = formDef.getMainInstance().getRoot();
            FormFieldRetriever formFieldRetriever = new FormFieldRetrieverImpl(formDef, rootTreeElement);
            formFields = formFieldRetriever.retrieveFields(true, true, false);

            // The result is not assigned, so any effect lands on the formFields list passed in.
            FormUtils.translateXMLConstraintsToXLSConstraints(formMetaData.getId(), formFields);
            // the UI is changed on the event thread
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {
                enableUI();
              }
            });
          } catch (Throwable e) {
            // Any Throwable lands here. enableUI is never called, so the list stays disabled and
            // the loading label stays visible behind the error message.
            e.printStackTrace();
            SwingUtilities.invokeLater(new Runnable() {

              @Override
              public void run() {
                JOptionPane.showMessageDialog(
                    CalculationBuilderDialog.this,
                    "Cannot read the fields from the definition of the form. Please consult the debug.log",
                    "Error",
                    JOptionPane.ERROR_MESSAGE);
              }
            });
          }
        }

      });
    }

    // Set before the background work completes, so a second call during loading returns early
    // instead of starting another load.
    initialized = true;
  }

  /**
   * Reached from the background path only through invokeLater, which keeps Swing updates on the
   * event thread.
   */
  private void enableUI() {
    loadingLabel.setVisible(false);
    calculationTypeList.setEnabled(true);
  }

  /**
   * Create the dialog.
   */
  public CalculationBuilderDialog(Window parent, FormMetaData formMetaData) {
    super(parent, ModalityType.DOCUMENT_MODAL);
    this.formMetaData = formMetaData;
    setResizable(false);
    setTitle("CALCULATION BUILDER");
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // A fixed 500x450 window at (100,100), with resizing turned off.
    setBounds(100, 100, 500, 450);
    getContentPane().setLayout(new BorderLayout(0, 0));

    JPanel mainContentPanel = new JPanel();
    mainContentPanel.setBorder(new EmptyBorder(MARGIN, MARGIN, 15, MARGIN));
    getContentPane().add(mainContentPanel, BorderLayout.CENTER);
    mainContentPanel.setLayout(new GridBagLayout());

    JLabel instructionsLabel = new JLabel("Please choose the calculation type below.");
    GridBagConstraints gbc_instructionsLabel = new GridBagConstraints();
    gbc_instructionsLabel.anchor = GridBagConstraints.WEST;
    gbc_instructionsLabel.insets = new Insets(0, 0, 15, 0);
    gbc_instructionsLabel.gridx = 0;
    gbc_instructionsLabel.gridy = 0;
    mainContentPanel.add(instructionsLabel, gbc_instructionsLabel);

    JLabel lblCalculationTyper = new JLabel("Calculation type:");
    GridBagConstraints gbc_lblCalculationTyper = new GridBagConstraints();
    gbc_lblCalculationTyper.anchor = GridBagConstraints.WEST;
    gbc_lblCalculationTyper.insets = new Insets(0, 0, 5, 0);
    gbc_lblCalculationTyper.gridx = 0;
    gbc_lblCalculationTyper.gridy = 1;
    gbc_lblCalculationTyper.gridwidth = 2;
    mainContentPanel.add(lblCalculationTyper, gbc_lblCalculationTyper);

    calculationTypeList = new CalculationTypeList();
    GridBagConstraints gbc_calculationTypeList = new GridBagConstraints();
    gbc_calculationTypeList.anchor = GridBagConstraints.WEST;
    gbc_calculationTypeList.insets = new Insets(0, 0, 15, 0);
    gbc_calculationTypeList.gridx = 0;
    gbc_calculationTypeList.gridy = 2;
    gbc_calculationTypeList.gridwidth = 2;
    gbc_calculationTypeList.weightx = 1.0;
    mainContentPanel.add(calculationTypeList, gbc_calculationTypeList);

    loadingLabel = ComponentUtils.createLoadingLabel();
    GridBagConstraints gbc_loadingLabel = new GridBagConstraints();
    // Shares row 2 with the type list and sits at its right end until enableUI hides it.
    gbc_loadingLabel.anchor = GridBagConstraints.EAST;
    gbc_loadingLabel.insets = new Insets(0, 0, 15, 0);
    gbc_loadingLabel.gridx = 1;
    gbc_loadingLabel.gridy = 2;
    mainContentPanel.add(loadingLabel, gbc_loadingLabel);

    calculationFieldsContainer = new JPanel();
    calculationFieldsContainer.setLayout(new FlowLayout(FlowLayout.CENTER));
    // A lowered bevel around a 5-pixel inner pad frames the area that receives the chosen
    // calculation's fields.
    calculationFieldsContainer.setBorder(
        new CompoundBorder(
            new BevelBorder(BevelBorder.LOWERED),
            new EmptyBorder(5, 5, 5, 5)));
    GridBagConstraints gbc_calculationFieldsContainer = new GridBagConstraints();
    // Full weights with fill BOTH give the calculation area all the spare height and width.
    gbc_calculationFieldsContainer.weighty = 1.0;
    gbc_calculationFieldsContainer.weightx = 1.0;
    gbc_calculationFieldsContainer.fill = GridBagConstraints.BOTH;
    gbc_calculationFieldsContainer.gridx = 0;
    gbc_calculationFieldsContainer.gridy = 3;
    gbc_calculationFieldsContainer.gridwidth = 2;
    mainContentPanel.add(calculationFieldsContainer, gbc_calculationFieldsContainer);

    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(new EmptyBorder(0, MARGIN, MARGIN, MARGIN));
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    GridBagLayout gbl_buttonPanel = new GridBagLayout();
    buttonPanel.setLayout(gbl_buttonPanel);

    EscapableButton btnCancel = new EscapableButton(CANCEL);

    GridBagConstraints gbc_btnCancel = new GridBagConstraints();
    gbc_btnCancel.insets = new Insets(5, 0, 5, 0);
    gbc_btnCancel.anchor = GridBagConstraints.WEST;
    gbc_btnCancel.gridx = 0;
    gbc_btnCancel.gridy = 0;
    buttonPanel.add(btnCancel, gbc_btnCancel);

    btnBuild = new JButton(BUILD);
    btnBuild.setActionCommand(BUILD_COMMAND);
    btnBuild.addActionListener(this);
    // Enabled only by the type-list listener, once a chosen calculation reports that it builds a
    // formula.
    btnBuild.setEnabled(false);

    GridBagConstraints gbc_btnBuild = new GridBagConstraints();
    // The weight on the Build column pushes Build to the right edge while Cancel stays at the
    // left.
    gbc_btnBuild.weightx = 1;
    gbc_btnBuild.anchor = GridBagConstraints.EAST;
    gbc_btnBuild.insets = new Insets(5, 0, 5, 0);
    gbc_btnBuild.gridx = 1;
    gbc_btnBuild.gridy = 0;
    buttonPanel.add(btnBuild, gbc_btnBuild);
    getRootPane().setDefaultButton(btnBuild);

  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (BUILD_COMMAND.equals(e.getActionCommand())) {
      // Open the popup dialog {CALCULATION EXPRESSION}
      try {
        // getFormula can throw ValidationException when the calculation's inputs are invalid; that
        // is handled below.
        String formula = activeCalculation.getFormula();
        ExpressionPopup popUtils = new ExpressionPopup(
            CalculationBuilderDialog.this,
            "CALCULATION EXPRESSION",
            activeCalculation.getSubTitle(),
            formula);
        ComponentUtils.centerWindowInScreen(popUtils);
        popUtils.setVisible(true);
      } catch (ValidationException ve) {
        JOptionPane.showMessageDialog(this, ve.getMessage(), "Error.", JOptionPane.WARNING_MESSAGE);
        Object errorElement = ve.getElement();
        // The instanceof test already rules out null, so only a JComponent carried by the
        // exception receives focus.
        if ((errorElement != null) && (errorElement instanceof JComponent)) {
          ComponentUtils.setFocusOn((JComponent) errorElement);
        }
      }
    }
  }

  @Override
  public void onEscPressed() {
    closeDialog();
  }

  private void closeDialog() {
    this.setVisible(false);
    // Disposing after hiding frees the window's native resources, so this instance is not meant to
    // be shown again.
    this.dispose();
  }

  private class CalculationListActionListener implements ActionListener {

    @Override
    public void actionPerformed(ActionEvent e) {
      // Runs on every selection and replaces activeCalculation with the calculation of the
      // selected enum value.
      CalculationTypeEnum override = calculationTypeList.getSelectedCalculationType();
      activeCalculation = override.getCalculation();
      // removeAll and add change the children, revalidate lays the panel out again, and repaint
      // clears the pixels of the removed panel.
      calculationFieldsContainer.removeAll();
      // Passes formFields as loaded, which is null when no fields were read.
      calculationFieldsContainer.add(activeCalculation.getUIFields(formFields));
      calculationFieldsContainer.revalidate();
      calculationFieldsContainer.repaint();
      btnBuild.setEnabled(activeCalculation.buildsCalculation());

    }

  }

}
