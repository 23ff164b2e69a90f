/*
 * Shows a dialog where the user picks, for one form or local dataset, a GPS field, a place label
 * field, up to three organizing fields, a field that identifies unique rows, and the fields to
 * export. The constructor builds the layout and keeps the earlier choices as long names.
 * initialize registers the event subscribers and reads the fields through a background task, which
 * publishes them as an event. The matching subscriber builds the field table and calls
 * initializeWith, which fills the combos, reselects them by name and writes them into the shared
 * ItemSelection. OK checks the combos and copies them into the ItemSelection before close reports
 * the result to the opener button.
 */
package com.torlatro.client.ui;

import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.event.DatasetFieldsAvailableEvent;
import com.torlatro.client.event.DebugLogAppendEvent;
import com.torlatro.client.event.FormFieldsAvailableEvent;
import com.torlatro.client.model.FieldSelection;
import com.torlatro.client.model.FieldSelectionTable;
import com.torlatro.client.model.ItemSelection;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.FormUtils;
import com.torlatro.commons.datasets.CommonDatasetUtils;
import com.torlatro.commons.forms.FormFieldRetriever;
import com.torlatro.commons.forms.FormFieldRetrieverImpl;
import com.torlatro.commons.forms.client.FieldInfoUtils;
import com.torlatro.commons.forms.client.FormField;
import com.torlatro.commons.forms.filter.FormFieldFilter;
import com.torlatro.commons.forms.filter.FormFieldFilterGroupedImpl;
import com.torlatro.commons.forms.filter.FormFieldFilterNOTImpl;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.EmptyBorder;

import org.bushe.swing.event.EventBus;
import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.javarosa.core.model.Constants;
import org.javarosa.core.model.FormDef;
import org.javarosa.core.model.instance.TreeElement;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.IDefinition;
import org.vellalia.briefcase.util.TransferAction;

public class ItemExportsConfigurationDialog extends InitializableDialog implements ActionListener, EscapableWindow {
	/**
	 * The three command strings link the buttons and the Select All checkbox to the branches of
	 * actionPerformed, so a command set here must match the one compared there.
	 */
	private static final String OK_COMMAND = "OK";

	private static final String CANCEL_COMMAND = "Cancel";

	private static final String SELECT_ALL_COMMAND = "SelectAll";

	private static final String SELECT_ALL = "Select all";

	/**
	 * Public error texts shown by the OK handler when a required combo holds no field.
	 */
	public static final String ERROR_PLEASE_SELECT_A_FIELD_TO_USE_FOR_GPS_COORDINATES = "Please select a field to use for GPS coordinates.";

	public static final String ERROR_PLEASE_SELECT_A_FIELD_TO_USE_FOR_PLACE_LABELS = "Please select a field to use for place labels.";

	public static final String ERROR_PLEASE_SELECT_A_FIELD_TO_UNIQUELY_IDENTIFY_DATA = "Please select the field to use in uniquely identifying rows.";

	/**
	 * Shared object that takes the chosen fields; both initializeWith and the OK handler write
	 * into it.
	 */
	private final ItemSelection itemSelection;

	/**
	 * These three flags set which panels are visible, which combos initializeWith fills and which
	 * checks the OK handler makes.
	 */
	private final boolean useGpsAndPlaceLabelFields;

	private final boolean useOrganizingFields;

	private final boolean useUniqueIdentifyingField;

	/**
	 * Stays null until a fields event arrives, which is why setVisible and the OK handler test it
	 * first.
	 */
	private FieldSelectionTable fieldSelectionTable;

	private boolean initialized = false;

	/**
	 * Shows a loading label first, then either the field table or an error label if the definition
	 * cannot be read.
	 */
	private final JScrollPane scrollPane;

	private JComboBox cbGpsField, cbPlaceLabelField, cbFirst, cbSecond, cbThird, cbUniqueField;

	/**
	 * Earlier choices kept as long names; initializeWith matches them against the loaded fields,
	 * and only OK updates them, so Cancel keeps the old values.
	 */
	private String gpsField, placeLabelField, firstField, secondField, thirdField, uniqueIdentifyingField;

	/**
	 * Long names of the fields checked for export. It must not be null, because initializeWith
	 * calls contains on it.
	 */
	private List<String> selectedFieldIdsToExport;

	/**
	 * Passed to the form field retriever, so it affects which fields a form offers.
	 */
	private boolean includeOriginalGPSFields;

	/**
	 * Kept disabled until fields arrive, since the Select All branch uses fieldSelectionTable
	 * without a null check.
	 */
	private final JCheckBox chbxSelectAll;

	/**
	 * Last loaded field list, kept so setVisible can rebuild the combos and the table when the
	 * dialog is shown again.
	 */
	private List<FormField> formFields;

	@Override
	public void initialize() {
		// Runs only once per dialog, so the event subscriptions and the field loading are not
		// repeated when the dialog is shown again.
		if (this.initialized) {
			return;
		}

		// Each combo starts with a blank first entry, as initializeWith gives it again; the entry
		// means "nothing chosen", and the OK handler treats any non-FormField selection as blank.
		setBlankComboModels();

		// Registers the @EventSubscriber methods with the EventBus. It runs before the background
		// task starts, so the events that task publishes already have a subscriber.
		AnnotationProcessor.process(this);

		// Results come back only through the published events, not through a return value, so all
		// UI filling happens in the subscribers.
		TransferAction.backgroundRun(new Runnable() {
			@SuppressWarnings("unchecked")
			@Override
			public void run() {

				// Combos stay disabled until a subscriber turns them on again. If reading fails,
				// or the definition is neither a form nor a dataset, they stay disabled.
				ComponentUtils.enableComponents(false, cbGpsField, cbPlaceLabelField, cbFirst, cbSecond, cbThird,
						cbUniqueField);

				// initialize with fields read from form definition
				IDefinition definition = itemSelection.getItemDefinition();
				// For a form, the fields come from the FormDef and its submission element.
				if (definition instanceof BriefcaseFormDefinition) {
					BriefcaseFormDefinition formDefinition = (BriefcaseFormDefinition) definition;
					try {
						FormDef fd = formDefinition.getFormDef();
						TreeElement rootElement = formDefinition.getSubmissionElement();
						FormFieldRetriever formFieldRetriever = new FormFieldRetrieverImpl(fd, rootElement, true);
						List<FormField> formFields = formFieldRetriever.retrieveFields(true,
								includeOriginalGPSFields, true);

						// The event carries the definition id, and each subscriber ignores events
						// whose id differs from its own item.
						EventBus.publish(new FormFieldsAvailableEvent(definition.getId(), formFields));
					} catch (Throwable t) {
						t.printStackTrace();
						EventBus.publish(new DebugLogAppendEvent(t));
						scrollPane.setViewportView(
								ComponentUtils.createLoadingLabel("Cannot read the fields from the definition of the "
										+ "form. Please consult the debug.log"));
					}
				}

				// initialize with fields read from dataset definition
				if (definition instanceof LocalDatasetDefinition) {
					// For a local dataset, only field names are known, and they come from the
					// dataset definition.
					LocalDatasetDefinition datasetDefinition = (LocalDatasetDefinition) definition;
					List<String> fields = CommonDatasetUtils.asNullSafeList(
							datasetDefinition.getDatasetDef().getDefinition().getFieldNames());

					List<String> filteredFields = new ArrayList<String>();
					// Drops every name that FormUtils.isRepeatedInstance reports as a repeated
					// instance within the whole list, and keeps the others in their order.
					for (String field : fields) {
						if (!FormUtils.isRepeatedInstance(field, fields)) {
							filteredFields.add(field);
						}
					}

					EventBus.publish(new DatasetFieldsAvailableEvent(definition.getId(), filteredFields));
				}
			}

		});

		// The flag is set once the task is scheduled, not when loading ends, so a second call
		// returns at once even while fields are still loading.
		this.initialized = true;
	}

	/**
	 * Builds every component, but the combos stay empty until initialize gives them models. The
	 * stored names are only matched to real fields once fields arrive.
	 */
	public ItemExportsConfigurationDialog(Window parent, String title, ItemSelection itemSelection,
			boolean useGpsAndPlaceLabelFields, boolean useOrganizingFields, boolean useUniqueIdentifyingField,
			String organizingFieldsLabelText, String uniqueFieldsDescription, String gpsField, String placeLabelField,
			String firstField, String secondField, String thirdField, String uniqueIdentifyingField,
			List<String> selectedFieldIdsToExport, boolean includeOriginalGPSFields) {

		// Document-modal, so it blocks input to the other windows of the same document while it is
		// open.
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);

		this.itemSelection = itemSelection;
		this.useGpsAndPlaceLabelFields = useGpsAndPlaceLabelFields;
		this.useOrganizingFields = useOrganizingFields;
		this.useUniqueIdentifyingField = useUniqueIdentifyingField;
		this.gpsField = gpsField;
		this.placeLabelField = placeLabelField;
		this.firstField = firstField;
		this.secondField = secondField;
		this.thirdField = thirdField;
		this.uniqueIdentifyingField = uniqueIdentifyingField;
		this.selectedFieldIdsToExport = selectedFieldIdsToExport;
		this.includeOriginalGPSFields = includeOriginalGPSFields;

		// Set up the dialog
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setTitle(title);
		setBounds(100, 100, 500, 630);
		getContentPane().setLayout(new BorderLayout());
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Main grid rows: 0 GPS panel, 1 organizing panel, 2 unique field panel, 3 description, 4
		// field list, 5 Select All.
		GridBagLayout gbl_contentPanel = new GridBagLayout();
		contentPanel.setLayout(gbl_contentPanel);

		// Set up the GPS field and place labels section
		JPanel pnlGps = new JPanel();
		// A hidden panel still has its combos; whether they get filled depends on the matching
		// flag in initializeWith.
		pnlGps.setVisible(this.useGpsAndPlaceLabelFields);
		GridBagConstraints gbc_pnlGps = new GridBagConstraints();
		gbc_pnlGps.gridwidth = 2;
		gbc_pnlGps.insets = new Insets(0, 0, 15, 0);
		gbc_pnlGps.fill = GridBagConstraints.BOTH;
		gbc_pnlGps.gridx = 0;
		gbc_pnlGps.gridy = 0;
		contentPanel.add(pnlGps, gbc_pnlGps);
		GridBagLayout gbl_pnlGps = new GridBagLayout();
		pnlGps.setLayout(gbl_pnlGps);

		JLabel lblGpsField = new JLabel("Field to use for GPS coordinates:");
		GridBagConstraints gbc_lblGpsField = new GridBagConstraints();
		gbc_lblGpsField.anchor = GridBagConstraints.WEST;
		gbc_lblGpsField.insets = new Insets(0, 0, 0, 5);
		gbc_lblGpsField.gridx = 0;
		gbc_lblGpsField.gridy = 0;
		pnlGps.add(lblGpsField, gbc_lblGpsField);

		cbGpsField = new JComboBox();
		GridBagConstraints gbc_cbGpsField = new GridBagConstraints();
		gbc_cbGpsField.weightx = 1.0;
		gbc_cbGpsField.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbGpsField.gridx = 1;
		gbc_cbGpsField.gridy = 0;
		pnlGps.add(cbGpsField, gbc_cbGpsField);

		JLabel lblPlaceLabelField = new JLabel("Field to use for place labels:");
		GridBagConstraints gbc_lblPlaceLabelField = new GridBagConstraints();
		gbc_lblPlaceLabelField.anchor = GridBagConstraints.WEST;
		gbc_lblPlaceLabelField.insets = new Insets(5, 0, 0, 5);
		gbc_lblPlaceLabelField.gridx = 0;
		gbc_lblPlaceLabelField.gridy = 1;
		pnlGps.add(lblPlaceLabelField, gbc_lblPlaceLabelField);

		cbPlaceLabelField = new JComboBox();
		GridBagConstraints gbc_cbPlaceLabelField = new GridBagConstraints();
		gbc_cbPlaceLabelField.insets = new Insets(5, 0, 0, 0);
		gbc_cbPlaceLabelField.weightx = 1.0;
		gbc_cbPlaceLabelField.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbPlaceLabelField.gridx = 1;
		gbc_cbPlaceLabelField.gridy = 1;
		pnlGps.add(cbPlaceLabelField, gbc_cbPlaceLabelField);

		JPanel pnlOrganizing = new JPanel();
		pnlOrganizing.setVisible(this.useOrganizingFields);
		GridBagConstraints gbc_pnlOrganizing = new GridBagConstraints();
		gbc_pnlOrganizing.gridwidth = 2;
		gbc_pnlOrganizing.insets = new Insets(0, 0, 15, 0);
		gbc_pnlOrganizing.fill = GridBagConstraints.BOTH;
		gbc_pnlOrganizing.gridx = 0;
		gbc_pnlOrganizing.gridy = 1;
		contentPanel.add(pnlOrganizing, gbc_pnlOrganizing);
		GridBagLayout gbl_pnlOrganizing = new GridBagLayout();
		pnlOrganizing.setLayout(gbl_pnlOrganizing);

		// The heading text is supplied by the caller, so the same panel can label different uses
		// of the organizing fields.
		JLabel lblOrganizing = new JLabel(organizingFieldsLabelText);
		GridBagConstraints gbc_lblOrganizing = new GridBagConstraints();
		gbc_lblOrganizing.weightx = 1.0;
		gbc_lblOrganizing.gridwidth = 2;
		gbc_lblOrganizing.anchor = GridBagConstraints.WEST;
		gbc_lblOrganizing.insets = new Insets(0, 0, 5, 0);
		gbc_lblOrganizing.gridx = 0;
		gbc_lblOrganizing.gridy = 0;
		pnlOrganizing.add(lblOrganizing, gbc_lblOrganizing);

		JLabel lblFirst = new JLabel("First:");
		GridBagConstraints gbc_lblFirst = new GridBagConstraints();
		gbc_lblFirst.anchor = GridBagConstraints.EAST;
		gbc_lblFirst.insets = new Insets(0, 0, 5, 5);
		gbc_lblFirst.gridx = 0;
		gbc_lblFirst.gridy = 1;
		pnlOrganizing.add(lblFirst, gbc_lblFirst);

		cbFirst = new JComboBox();
		GridBagConstraints gbc_cbFirst = new GridBagConstraints();
		gbc_cbFirst.weightx = 1.0;
		gbc_cbFirst.insets = new Insets(0, 0, 5, 0);
		gbc_cbFirst.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbFirst.gridx = 1;
		gbc_cbFirst.gridy = 1;
		pnlOrganizing.add(cbFirst, gbc_cbFirst);

		JLabel lblSecond = new JLabel("Second:");
		GridBagConstraints gbc_lblSecond = new GridBagConstraints();
		gbc_lblSecond.anchor = GridBagConstraints.EAST;
		gbc_lblSecond.insets = new Insets(0, 0, 5, 5);
		gbc_lblSecond.gridx = 0;
		gbc_lblSecond.gridy = 2;
		pnlOrganizing.add(lblSecond, gbc_lblSecond);

		cbSecond = new JComboBox();
		GridBagConstraints gbc_cbSecond = new GridBagConstraints();
		gbc_cbSecond.weightx = 1.0;
		gbc_cbSecond.insets = new Insets(0, 0, 5, 0);
		gbc_cbSecond.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbSecond.gridx = 1;
		gbc_cbSecond.gridy = 2;
		pnlOrganizing.add(cbSecond, gbc_cbSecond);

		JLabel lblThird = new JLabel("Third:");
		GridBagConstraints gbc_lblThird = new GridBagConstraints();
		gbc_lblThird.anchor = GridBagConstraints.EAST;
		gbc_lblThird.insets = new Insets(0, 0, 0, 5);
		gbc_lblThird.gridx = 0;
		gbc_lblThird.gridy = 3;
		pnlOrganizing.add(lblThird, gbc_lblThird);

		cbThird = new JComboBox();
		GridBagConstraints gbc_cbThird = new GridBagConstraints();
		gbc_cbThird.weightx = 1.0;
		gbc_cbThird.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbThird.gridx = 1;
		gbc_cbThird.gridy = 3;
		pnlOrganizing.add(cbThird, gbc_cbThird);

		JPanel pnlUniqueField = new JPanel();
		pnlUniqueField.setVisible(this.useUniqueIdentifyingField);
		GridBagConstraints gbc_pnlUniqueField = new GridBagConstraints();
		gbc_pnlUniqueField.gridwidth = 2;
		gbc_pnlUniqueField.insets = new Insets(0, 0, 15, 0);
		gbc_pnlUniqueField.fill = GridBagConstraints.BOTH;
		gbc_pnlUniqueField.gridx = 0;
		gbc_pnlUniqueField.gridy = 2;
		contentPanel.add(pnlUniqueField, gbc_pnlUniqueField);
		GridBagLayout gbl_pnlUniqueField = new GridBagLayout();
		pnlUniqueField.setLayout(gbl_pnlUniqueField);

		JTextArea areaUniqueField = ComponentUtils.createWrappedLabel(
				"Select the field to use in uniquely identifying rows. " + "Also select which fields to include in the Excel export.");
		GridBagConstraints gbc_areaUniqueField = new GridBagConstraints();
		gbc_areaUniqueField.weightx = 1.0;
		gbc_areaUniqueField.gridwidth = 1;
		gbc_areaUniqueField.anchor = GridBagConstraints.WEST;
		gbc_areaUniqueField.insets = new Insets(0, 0, 15, 0);
		gbc_areaUniqueField.fill = GridBagConstraints.HORIZONTAL;
		gbc_areaUniqueField.gridx = 0;
		gbc_areaUniqueField.gridy = 0;
		pnlUniqueField.add(areaUniqueField, gbc_areaUniqueField);

		JLabel lblUniqueField = new JLabel("Dataset field to identify unique rows:");
		GridBagConstraints gbc_lblUniqueField = new GridBagConstraints();
		gbc_lblUniqueField.anchor = GridBagConstraints.WEST;
		gbc_lblUniqueField.insets = new Insets(0, 0, 0, 5);
		gbc_lblUniqueField.gridx = 0;
		gbc_lblUniqueField.gridy = 1;
		pnlUniqueField.add(lblUniqueField, gbc_lblUniqueField);

		// The combo sits in column 0 on its own row under its label, taking the full width of the
		// panel.
		cbUniqueField = new JComboBox();
		GridBagConstraints gbc_cbUniqueField = new GridBagConstraints();
		gbc_cbUniqueField.weightx = 1.0;
		gbc_cbUniqueField.fill = GridBagConstraints.HORIZONTAL;
		gbc_cbUniqueField.gridx = 0;
		gbc_cbUniqueField.gridy = 2;
		pnlUniqueField.add(cbUniqueField, gbc_cbUniqueField);

		JTextArea areaDescription = ComponentUtils.createWrappedLabel(uniqueFieldsDescription);
		GridBagConstraints gbc_areaDescription = new GridBagConstraints();
		gbc_areaDescription.weightx = 1.0;
		gbc_areaDescription.gridwidth = 2;
		gbc_areaDescription.anchor = GridBagConstraints.WEST;
		gbc_areaDescription.insets = new Insets(0, 0, 5, 0);
		gbc_areaDescription.fill = GridBagConstraints.HORIZONTAL;
		gbc_areaDescription.gridx = 0;
		gbc_areaDescription.gridy = 3;
		// The description goes on the main panel, outside pnlUniqueField, so it stays visible even
		// when the unique field panel is hidden.
		contentPanel.add(areaDescription, gbc_areaDescription);

		// main list of all fields with checkboxes to select, showing a loading
		// label until the fields are loaded
		JComponent label = ComponentUtils.createLoadingLabel("The form fields are being loaded, please wait...");
		this.scrollPane = new JScrollPane(label);
		GridBagConstraints gbc_spScrollPane = new GridBagConstraints();
		gbc_spScrollPane.insets = new Insets(0, 0, 5, 0);
		gbc_spScrollPane.weightx = 1.0;
		// Both weights are 1, so the field list takes any extra space when the dialog is resized.
		gbc_spScrollPane.weighty = 1.0;
		gbc_spScrollPane.gridwidth = 2;
		gbc_spScrollPane.fill = GridBagConstraints.BOTH;
		gbc_spScrollPane.gridx = 0;
		gbc_spScrollPane.gridy = 4;
		contentPanel.add(this.scrollPane, gbc_spScrollPane);

		this.chbxSelectAll = new JCheckBox(SELECT_ALL);
		this.chbxSelectAll.setActionCommand(SELECT_ALL_COMMAND);
		this.chbxSelectAll.addActionListener(this);
		// Enabled only by the fields subscribers, once fieldSelectionTable exists.
		this.chbxSelectAll.setEnabled(false);
		GridBagConstraints gbc_chbxSelectAll = new GridBagConstraints();
		gbc_chbxSelectAll.insets = new Insets(0, 0, 0, 5);
		gbc_chbxSelectAll.gridx = 0;
		gbc_chbxSelectAll.gridy = 5;
		contentPanel.add(this.chbxSelectAll, gbc_chbxSelectAll);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		JButton okButton = new JButton("OK");
		okButton.setActionCommand(OK_COMMAND);
		okButton.addActionListener(this);
		buttonPane.add(okButton);
		// Pressing Enter triggers the OK branch, with the same checks as clicking the button.
		getRootPane().setDefaultButton(okButton);
		JButton cancelButton = new JButton("Cancel");
		cancelButton.addActionListener(this);
		cancelButton.setActionCommand(CANCEL_COMMAND);
		buttonPane.add(cancelButton);
	}

	@Override
	public void setVisible(boolean b) {
		// On showing, and only after fields are loaded and the item already has field selections,
		// the table is marked and the combos and list are rebuilt from the stored names. A dialog
		// shown again therefore reflects the last confirmed choices.
		if (b && this.fieldSelectionTable != null && this.itemSelection.getFieldSelections() != null) {
			this.fieldSelectionTable.markSelected(this.itemSelection.getFieldSelections());
			initializeWith(this.formFields);
			this.fieldSelectionTable.revalidate();
		}
		super.setVisible(b);
	}

	public boolean isUseUniqueIdentifyingField() {
		return this.useUniqueIdentifyingField;
	}

	/**
	 * Runs for every published form fields event, so the id check below keeps this dialog from
	 * taking the fields of another form.
	 */
	@EventSubscriber(eventClass = FormFieldsAvailableEvent.class)
	public void onFormFieldsAvailable(FormFieldsAvailableEvent event) {
		String formId = this.itemSelection.getItemDefinition().getId();
		if (!event.getFormId().equals(formId)) {
			return; // not for us
		}

		ComponentUtils.enableComponents(true, cbGpsField, cbPlaceLabelField, cbFirst, cbSecond, cbThird, cbUniqueField);

		// Created before initializeWith, because initializeWith puts its field selections into
		// this table.
		fieldSelectionTable = new FieldSelectionTable(null);

		formFields = event.getFormFields();

		// The grouped filter is wrapped in a NOT filter, so the list keeps the fields that the
		// grouped filter rejects.
		FormFieldFilter formFieldFilter = new FormFieldFilterNOTImpl(new FormFieldFilterGroupedImpl());
		formFields = formFieldFilter.filter(formFields);

		// Runs before the combos are filled, so any field it adds is offered in the combos and the
		// export list too.
		com.torlatro.commons.utils.FormUtils.addMetadataFields(formFields, true);

		this.initializeWith(formFields);

		// enable the "Select All" checkbox
		this.chbxSelectAll.setEnabled(true);

		// show the scrollPane containing the fields
		this.scrollPane.setViewportView(this.fieldSelectionTable);
		this.scrollPane.revalidate();
	}

	/**
	 * Dataset path: it does the same as the form path, but without the grouped filter and metadata
	 * step, since only field names are known.
	 */
	@EventSubscriber(eventClass = DatasetFieldsAvailableEvent.class)
	public void onDatasetFieldsAvailable(DatasetFieldsAvailableEvent event) {
		String datasetId = this.itemSelection.getItemDefinition().getId();
		if (!event.getDatasetId().equals(datasetId)) {
			return; // not for us
		}

		ComponentUtils.enableComponents(true, cbGpsField, cbPlaceLabelField, cbFirst, cbSecond, cbThird, cbUniqueField);

		fieldSelectionTable = new FieldSelectionTable(null);

		formFields = new ArrayList<FormField>();
		for (String field : event.getDatasetFields()) {
			// Each dataset name becomes a FormField built with the same two fixed numbers, so all
			// dataset fields share one type.
			formFields.add(new FormField(field, 1, 1));
		}

		this.initializeWith(formFields);

		// enable the "Select All" checkbox
		this.chbxSelectAll.setEnabled(true);

		// show the scrollPane containing the fields
		this.scrollPane.setViewportView(this.fieldSelectionTable);
		this.scrollPane.revalidate();
	}

	/**
	 * Gives each combo a fresh model holding only its blank entry.
	 */
	private void setBlankComboModels() {
		this.cbGpsField.setModel(new DefaultComboBoxModel<>(new String[] { "" }));
		this.cbPlaceLabelField.setModel(new DefaultComboBoxModel<>(new String[] { "" }));
		this.cbFirst.setModel(new DefaultComboBoxModel<>(new String[] { "" }));
		this.cbSecond.setModel(new DefaultComboBoxModel<>(new String[] { "" }));
		this.cbThird.setModel(new DefaultComboBoxModel<>(new String[] { "" }));
		this.cbUniqueField.setModel(new DefaultComboBoxModel<>(new String[] { "" }));
	}

	@SuppressWarnings("unchecked")
	protected void initializeWith(List<FormField> fields) {
		if (fields == null) {
			return;
		}

		// Each combo starts again from its blank entry alone, so the fields of an earlier call are
		// not listed twice and a stored name that matches no field leaves that combo blank.
		setBlankComboModels();

		for (FormField ff : fields) {
			// Repeated fields are left out of every combo, though they can still appear in the
			// export list built below.
			if (ff.isRepeatedField() || FieldInfoUtils.isRepeated(ff.longName())) {
				continue;
			}

			// type 10: geopoint fields
			if (ff.getType() == Constants.DATATYPE_GEOPOINT && !ff.isExportable()) {
				((DefaultComboBoxModel<FormField>) cbGpsField.getModel()).addElement(ff);
				// A stored name of null matches no field, because equals on a real long name
				// returns false, so that combo stays on its blank entry.
				if (ff.longName().equals(gpsField)) {
					cbGpsField.setSelectedItem(ff);
					itemSelection.setGpsField(ff);
				}
			}

			// Every combo below, and the export list, offer only exportable fields. The GPS combo
			// above takes only geopoint fields that are not exportable, and it is filled even when
			// the GPS panel is hidden.
			if (!ff.isExportable()) {
				continue;
			}

			if (this.useGpsAndPlaceLabelFields) {
				((DefaultComboBoxModel<FormField>) cbPlaceLabelField.getModel()).addElement(ff);
				if (ff.longName().equals(placeLabelField)) {
					cbPlaceLabelField.setSelectedItem(ff);
					itemSelection.setPlaceLabelField(ff);
				}
			}

			if (this.useOrganizingFields) {
				((DefaultComboBoxModel<FormField>) cbFirst.getModel()).addElement(ff);
				((DefaultComboBoxModel<FormField>) cbSecond.getModel()).addElement(ff);
				((DefaultComboBoxModel<FormField>) cbThird.getModel()).addElement(ff);

				if (ff.longName().equals(firstField)) {
					cbFirst.setSelectedItem(ff);
					itemSelection.setFirstField(ff);
				}

				if (ff.longName().equals(secondField)) {
					cbSecond.setSelectedItem(ff);
					itemSelection.setSecondField(ff);
				}

				if (ff.longName().equals(thirdField)) {
					cbThird.setSelectedItem(ff);
					itemSelection.setThirdField(ff);
				}
			}

			if (this.useUniqueIdentifyingField) {
				((DefaultComboBoxModel<FormField>) cbUniqueField.getModel()).addElement(ff);
				if (ff.longName().equals(uniqueIdentifyingField)) {
					cbUniqueField.setSelectedItem(ff);
					itemSelection.setUniqueIdentifyingField(ff);
				}
			}
		}

		// This second pass does not skip repeated fields. Example: a exportable, b exportable but
		// repeated, g a non-exportable geopoint, and the stored export names are [b]. The GPS
		// combo lists g, the other combos list a, the table shows a and b with only b checked, and
		// the item's field selections become [b].
		List<FieldSelection> allFieldSelections = new ArrayList<FieldSelection>();
		for (FormField ff : fields) {
			if (ff.isExportable()) {
				allFieldSelections.add(new FieldSelection(ff));
			}
		}

		List<FieldSelection> fieldSelectionList = new ArrayList<FieldSelection>();
		for (FieldSelection fs : allFieldSelections) {
			if (selectedFieldIdsToExport.contains(fs.getFormField().longName())) {
				fs.setSelected(true);
				fieldSelectionList.add(fs);
			} else {
				fs.setSelected(false);
			}
		}
		// Only the checked selections go into the ItemSelection, while the table gets all of them
		// so the user can change the ticks.
		itemSelection.setFieldSelections(fieldSelectionList);

		fieldSelectionTable.setFieldSelectionList(allFieldSelections);

		// Set last, after the combos and selections have been written into the ItemSelection.
		itemSelection.setFieldConfigurationReady(true);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();

		// Required combos are checked in this order: GPS, place label, then unique field. The
		// first failure shows a message and returns with the dialog still open, but any earlier
		// field already stored in this pass stays in the ItemSelection.
		if (OK_COMMAND.equals(command)) {
			Object selectedItem;
			FormField formField;

			if (this.useGpsAndPlaceLabelFields) {
				// GPS field
				selectedItem = this.cbGpsField.getSelectedItem();
				if (selectedItem == null || !(selectedItem instanceof FormField)) {
					JOptionPane.showMessageDialog(this, ERROR_PLEASE_SELECT_A_FIELD_TO_USE_FOR_GPS_COORDINATES,
							"Error", JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					formField = (FormField) selectedItem;
					this.itemSelection.setGpsField(formField);
					this.gpsField = formField.longName();
				}

				// Place label
				selectedItem = this.cbPlaceLabelField.getSelectedItem();
				if (selectedItem == null || !(selectedItem instanceof FormField)) {
					JOptionPane.showMessageDialog(this, ERROR_PLEASE_SELECT_A_FIELD_TO_USE_FOR_PLACE_LABELS, "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					formField = (FormField) selectedItem;
					this.itemSelection.setPlaceLabelField(formField);
					this.placeLabelField = formField.longName();
				}
			}

			// Organizing fields are optional: a blank entry clears both the ItemSelection value
			// and the stored name to null.
			if (this.useOrganizingFields) {
				// First
				if (this.cbFirst.getSelectedItem() instanceof FormField) {
					formField = (FormField) this.cbFirst.getSelectedItem();
					this.itemSelection.setFirstField(formField);
					this.firstField = formField.longName();
				} else {
					this.itemSelection.setFirstField(null);
					this.firstField = null;
				}

				// Second
				if (this.cbSecond.getSelectedItem() instanceof FormField) {
					formField = (FormField) this.cbSecond.getSelectedItem();
					this.itemSelection.setSecondField(formField);
					this.secondField = formField.longName();
				} else {
					this.itemSelection.setSecondField(null);
					this.secondField = null;
				}

				// Third
				if (this.cbThird.getSelectedItem() instanceof FormField) {
					formField = (FormField) this.cbThird.getSelectedItem();
					this.itemSelection.setThirdField(formField);
					this.thirdField = formField.longName();
				} else {
					this.itemSelection.setThirdField(null);
					this.thirdField = null;
				}
			}

			if (this.useUniqueIdentifyingField) {
				// Unique field
				if (cbUniqueField == null || !(cbUniqueField.getSelectedItem() instanceof FormField)) {
					JOptionPane.showMessageDialog(this, ERROR_PLEASE_SELECT_A_FIELD_TO_UNIQUELY_IDENTIFY_DATA, "Error",
							JOptionPane.ERROR_MESSAGE);
					return;
				} else {
					formField = (FormField) cbUniqueField.getSelectedItem();
					this.itemSelection.setUniqueIdentifyingField(formField);
					this.uniqueIdentifyingField = formField.longName();
				}
			}

			// If fields never loaded, the export selection and stored names are left as they were.
			if (this.fieldSelectionTable != null) {
				// Excel export fields
				List<FieldSelection> newSelectedFields = this.fieldSelectionTable.getSelectedFields();

				this.itemSelection.setFieldSelections(newSelectedFields);

				this.selectedFieldIdsToExport = new ArrayList<String>();

				for (FieldSelection fs : newSelectedFields) {
					this.selectedFieldIdsToExport.add(fs.getFormField().longName());
				}
			}

			// Result 1 means confirmed; Cancel and Escape report 0.
			this.close(1);
		} else if (CANCEL_COMMAND.equals(command)) {
			// canceled
			this.close(0);
		} else if (SELECT_ALL_COMMAND.equals(command)) {
			// select all fields for export
			boolean checkAll = this.chbxSelectAll.isSelected();
			// Sets all ticks to the checkbox's new state, then revalidates and repaints so the
			// table redraws them.
			this.fieldSelectionTable.selectAllFields(checkAll);
			this.fieldSelectionTable.revalidate();
			this.fieldSelectionTable.repaint();
		}
	}

	/**
	 * setVisible(false) goes through the override above, which only refreshes on showing, so
	 * closing does not rebuild the combos.
	 */
	protected void close(int dialogResult) {
		this.setVisible(false);
		this.dispose();

		// The result is only passed on when an opener button is attached, and dispose has already
		// run by then.
		if (this.getOpenerButton() != null) {
			this.getOpenerButton().setDialogResult(dialogResult);
		}
	}

	@Override
	public void onEscPressed() {
		// Escape behaves like Cancel: it keeps none of the combo choices and reports 0.
		this.close(0);
	}

}
