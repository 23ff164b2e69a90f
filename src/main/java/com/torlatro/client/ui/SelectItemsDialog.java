/*
 * A modal dialog that lets the user tick forms and datasets read from local storage. Once
 * initialize is called, it registers the event-bus subscriptions, routes the window close box to
 * close, and starts ReadStorageFolder through TransferAction. Until a result event arrives, the
 * scroll pane shows a loading label. On success, ItemSelection entries are built, those whose ids
 * are in savedSelectedFormIds are pre-ticked, and the entries are shown in an ItemSelectionTable;
 * on failure a message is shown. OK passes the ticked entries to the ItemsSelectionHandler and
 * closes only if it throws nothing.
 */
package com.torlatro.client.ui;

import com.torlatro.client.export.TooLongKeyException;
import com.torlatro.client.export.TooManyFieldsException;
import com.torlatro.client.export.TooManyItemsException;
import com.torlatro.client.model.ItemSelection;
import com.torlatro.client.model.ItemSelectionTable;
import com.torlatro.client.userinput.ReadStorageFolder;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;

import org.bushe.swing.event.annotation.AnnotationProcessor;
import org.bushe.swing.event.annotation.EventSubscriber;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.IDefinition;
import org.vellalia.briefcase.model.RetrieveAvailableFormsFailedEvent;
import org.vellalia.briefcase.model.RetrieveAvailableFormsSucceededEvent;
import org.vellalia.briefcase.util.TransferAction;

@SuppressWarnings("serial")
public class SelectItemsDialog extends InitializableDialog implements ActionListener, EscapableWindow {

	private static final String OK_COMMAND = "OK";
	private static final String CANCEL_COMMAND = "Cancel";
	
	/**
	 * Null until one of the two result events arrives; OK and close both check for this.
	 */
	private ItemSelectionTable itemSelectionTable;
	private final JScrollPane scrollPane;
	
	private ButtonCreator buttonCreator;
	/**
	 * Must be non-null by the time the success event arrives, because contains is called on it for
	 * every entry.
	 */
	private List<String> savedSelectedFormIds;
	private ItemsSelectionHandler itemsSelectionHandler;

	@Override
	public void initialize() {
		// Registers the @EventSubscriber methods below before the read starts, so a quick result
		// is not delivered to an unregistered dialog.
		AnnotationProcessor.process(this);

		// Because the constructor sets DO_NOTHING_ON_CLOSE, this listener is what makes the close
		// box work, and it routes through close so the subscriptions are removed and the table's
		// field dialogs are disposed.
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				close();
			}
		});

		// Request available forms
		ReadStorageFolder readStorageFolder = new ReadStorageFolder();
		TransferAction.backgroundRun(readStorageFolder);
	}

	public SelectItemsDialog(Window parent, String selectionTitle, String selectionMessage, ButtonCreator buttonCreator, List<String> savedSelectedFormIds, ItemsSelectionHandler selectionHandler) {
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
			
		this.buttonCreator = buttonCreator;
		this.savedSelectedFormIds = savedSelectedFormIds;
		this.itemsSelectionHandler = selectionHandler;
		
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle(selectionTitle);
		setBounds(100, 100, 429, 550);
		getContentPane().setLayout(new BorderLayout());
		
		JPanel contentPanel = new JPanel();
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BorderLayout(0, 10));
		{
			JComponent loadingLabel = ComponentUtils.createLoadingLabel("The forms and datasets are being loaded, please wait...");
			// The scroll pane stays the same object; the event handlers only swap its viewport
			// content.
			scrollPane = new JScrollPane(loadingLabel);
			contentPanel.add(scrollPane, BorderLayout.CENTER);
		}
		{
			JComponent label = ComponentUtils.createWrappedLabel(selectionMessage);
			contentPanel.add(label, BorderLayout.NORTH);
		}
		{
			JPanel buttonPanel = new JPanel();
			buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPanel, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton(OK_COMMAND);
				okButton.setActionCommand(OK_COMMAND);
				okButton.addActionListener(this);
				buttonPanel.add(okButton);
				// Pressing Enter triggers OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton(CANCEL_COMMAND);
				cancelButton.setActionCommand(CANCEL_COMMAND);
				cancelButton.addActionListener(this);
				buttonPanel.add(cancelButton);
			}
		}
	}

	// Subscribe for the event where the form retrieval has completed
	// successfully
	@EventSubscriber(eventClass = RetrieveAvailableFormsSucceededEvent.class)
	public void onFormsAvailable(RetrieveAvailableFormsSucceededEvent event) {
		// A new table is built on every success event, replacing any earlier one.
		itemSelectionTable = new ItemSelectionTable(this, null, buttonCreator);
		
		List<ItemSelection> selectionList = new ArrayList<ItemSelection>();
		
		include(event.getFormsToTransfer(), selectionList);
		
		// The raw List cast lets the dataset list pass include's UIObject-bounded parameter;
		// include only calls getItemDefinition on each element.
		include((List) event.getDatasetsToTransfer(), selectionList);
		
		// The list can be empty even when storage holds items, for example when a geo point field
		// is required and no form has one. The table is still assigned in that case, so OK is no
		// longer ignored.
		if(selectionList.isEmpty()) {
			JComponent label = ComponentUtils.createLoadingLabel("Could not find a suitable form for this feature.", false);
			scrollPane.setViewportView(label);
			scrollPane.revalidate();
		}else {
			for(ItemSelection item : selectionList) {
				// Entries whose id is absent are unticked explicitly, so only ids in the saved
				// list start ticked.
				if(savedSelectedFormIds.contains(item.getItemDefinition().getId())){
					item.setSelected(true);
				}else {
					item.setSelected(false);
				}
			}
			
			itemSelectionTable.setFormSelectionList(selectionList);

			scrollPane.setViewportView(itemSelectionTable);
			scrollPane.revalidate();
		}
	}
	
	// Subscribe for the event where the form retrieval has failed, e.g. when
	// the local storage holds no forms or datasets
	@EventSubscriber(eventClass = RetrieveAvailableFormsFailedEvent.class)
	public void onFormsNotAvailable(RetrieveAvailableFormsFailedEvent event) {
		// An empty table, so that OK saves nothing new and the dialog closes.
		itemSelectionTable = new ItemSelectionTable(this, null, buttonCreator);
		scrollPane.setViewportView(ComponentUtils.createLoadingLabel("Could not find a suitable form for this feature.", false));
		scrollPane.revalidate();
	}
	
	/**
	 * Wraps each definition in an ItemSelection and appends it to selectionList, filtering by geo
	 * point fields when buttonCreator asks for that.
	 */
	private void include(List<? extends UIObject> list, List<ItemSelection> selectionList) {
		for (UIObject uiObject : list) {
			IDefinition itemDefinition = uiObject.getItemDefinition();
			ItemSelection selection = new ItemSelection(itemDefinition);
			
			// Every new entry starts with its field configuration marked as not ready.
			selection.setFieldConfigurationReady(false);
			
			// When geo points are required, only form definitions with at least one geo point
			// field are kept; any definition that is not a BriefcaseFormDefinition, such as a
			// dataset's, is dropped.
			if (buttonCreator.requiresGeoPointField()) {
				if(itemDefinition instanceof BriefcaseFormDefinition) {
					if (((BriefcaseFormDefinition) itemDefinition).hasAtLeastOneGeoPointField()) {
						selectionList.add(selection);
					}
				}
			}else {
				selectionList.add(selection);
			}
		}
	}
	
	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		String command = actionEvent.getActionCommand();
		
		if(OK_COMMAND.equals(command)) {
			// While the forms are still loading there is nothing to save yet.
			if(itemSelectionTable == null) {
				return;
			}
			List<ItemSelection> selectedForms = itemSelectionTable.getSelectedForms();
			
			// Any exception from the handler shows an error box and keeps the dialog open for
			// another choice; only a normal return reaches close.
			try {
				itemsSelectionHandler.onFormsSelected(selectedForms);
			}catch(TooManyFieldsException ex) {
				JOptionPane.showMessageDialog(this, "Please select fewer fields before continuing." + ClientUtils.LINE_SEPARATOR + "(Form Id: " + ex.getFormId() + ")", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}catch(TooLongKeyException ex) {
				JOptionPane.showMessageDialog(this, "Sorry, but this form's ID is too long for this feature." + ClientUtils.LINE_SEPARATOR + "(Form Id: " + ex.getFormId() + ")", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}catch(TooManyItemsException ex) {
				JOptionPane.showMessageDialog(this, "Sorry, but you need to select less forms.", "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}catch(Exception ex) {
				JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				return;
			}
			
			close();
		}else if(CANCEL_COMMAND.equals(command)) {
			close();
		}
	}
	
	protected void close() {
		// Unsubscribing first stops a late result event from rebuilding the table of a dialog that
		// is closing.
		AnnotationProcessor.unprocess(this);
		
		setVisible(false);
		
		// Null when the dialog is closed before any result event has arrived.
		if(itemSelectionTable != null) {
			itemSelectionTable.disposeFieldDialogs();
		}
		
		dispose();
	}

	@Override
	public void onEscPressed() {
		close();
	}
}
