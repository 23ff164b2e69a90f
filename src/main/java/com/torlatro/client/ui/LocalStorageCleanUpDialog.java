/*
 * Lets the user pick locally stored forms and datasets and delete either their submission data or
 * their whole folders. initialize starts a background thread that runs formsFetcher, which reads
 * forms and datasets from storage and hands the merged list to the event thread, where
 * formRenderer builds the selectable list shown in formSelectionPanel. actionPerformed reads the
 * selection and the two radio buttons, asks for confirmation, deletes files, then reruns
 * formsFetcher so the list shows what remains. setUIEnabled locks or frees the controls together
 * while loading or cleaning. initialize must be called after the constructor, because the fetcher
 * uses panels and buttons the constructor creates.
 */
package com.torlatro.client.ui;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.form.FormMetaData;
import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.FormUtils;
import com.torlatro.client.util.file.FormMetaDataVisitor;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * 
 * Modal dialog used for cleaning up local storage
 */
public class LocalStorageCleanUpDialog extends JDialog implements ActionListener, EscapableWindow
{

	public static final String	CLEAN_UP_NOW			= "Clean up now";
	public static final String	CLEANING_UP_PLEASE_WAIT	= "Cleaning up, please wait...";
	public static final String	CANCEL					= "Cancel";
	public static final String	CLOSE					= "Close";
	/**
	 * These command strings tag btnCancel and btnGo so that actionPerformed can tell which button
	 * fired.
	 */
	public static final String	CANCEL_COMMAND			= "CancelCommand";
	public static final String	CLEAN_COMMAND	= "GenerateCommand";

	// data
	private FormRenderer<IMetaData, JList>	formRenderer					= 
		new FormRendererJListImpl<>(true);

	// widgets
	private JRadioButton					rbCleanFormsAndData;
	private JRadioButton					rbCleanDataOnly;
	private JButton							btnGo;
	private JButton							btnCancel;
	private JPanel							formSelectionPanel;
	private JList							formRendererContainer;
	/**
	 * The same loading job is kept here so it can be rerun after each cleanup; each run starts on
	 * a new Thread.
	 */
	private Runnable						formsFetcher;

	public void initialize()
	{
		// Closing the window from its frame goes through closeDialog, the same path as Cancel and
		// Escape.
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowClosing(WindowEvent e)
			{
				closeDialog();
			}
		});

		// Runs off the event thread so the file-system scan does not freeze the dialog; every
		// component change inside it is posted with invokeLater.
		formsFetcher = new Runnable()
		{
			public void run()
			{

				// show loading, on the event thread like every change to the components below
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						// invokeLater runs tasks in the order they are posted, so this loading
						// label always appears before the result task below replaces it.
						formSelectionPanel.add(ComponentUtils.createLoadingLabel("The forms and datasets are being loaded, please wait..."), BorderLayout.CENTER);
						formSelectionPanel.revalidate();
						// Locks every control, Cancel included, until the list arrives.
						setUIEnabled(false, false);
					}
				});

				// get list of local forms
				List<FormMetaData> formList = FileSystemUtils.getBriefcaseFormList(new FormMetaDataVisitor());
				// IMetaDataComparator puts the items with the most recent data first.
				Collections.sort(formList, new IMetaDataComparator());

				// wrap the datasets in dataset status objects
				List<IMetaData> datasetItems = new ArrayList<IMetaData>();
				// Datasets are wrapped in DatasetStatus so that both kinds share IMetaData and fit
				// in one list; actionPerformed unwraps them again through getItemDefinition.
				for (LocalDatasetDefinition datasetDefinition : FileSystemUtils.getBriefcaseDatasetList())
				{
					datasetItems.add(new DatasetStatus(datasetDefinition));
				}
				Collections.sort(datasetItems, new IMetaDataComparator());
				
				// merge the forms and datasets
				List<IMetaData> itemList = new ArrayList<IMetaData>();
				// Forms come first, then datasets, each group already sorted newest first; sorting
				// the merged list would interleave the two groups.
				itemList.addAll(formList);
				itemList.addAll(datasetItems);

				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						try
						{
							// Removes the loading label or the previous list, and the renderer's
							// old items, before rebuilding.
							formSelectionPanel.removeAll();
							formRenderer.clearItems();

							// handle no forms found
							if (itemList.size() == 0)
							{
								// With nothing to show, only Cancel is re-enabled; Clean up now
								// and the radio buttons stay disabled from the loading step.
								formSelectionPanel.add(new JLabel("<html>Can't get any cleaner;<br>there are no forms or datasets in the local storage.</html>"));
								btnCancel.setEnabled(true);
								return;
							}

							// The returned JList's selection is what getSelectedObjects reads in
							// actionPerformed.
							formRendererContainer = formRenderer.createContainer(itemList, new ObjectNamingStrategyIMetaDataImpl());
							formSelectionPanel.add(new JScrollPane(formRendererContainer), BorderLayout.CENTER);

							formSelectionPanel.revalidate();
							setUIEnabled(true, false);
						}
						catch (Exception e)
						{
							// On error the message replaces the list and the controls are
							// re-enabled, so the user can still close the dialog.
							e.printStackTrace();
							formSelectionPanel.removeAll();
							String msg = "Error reading local forms: " + e.getMessage();
							formSelectionPanel.add(ComponentUtils.createLoadingLabel(msg, false), BorderLayout.CENTER);
							setUIEnabled(true, false);
						}
						finally
						{
							// Runs on every path, the early return for an empty list included, so
							// the panel is always laid out again.
							formSelectionPanel.revalidate();
						}
					}
				});
			}
		};

		// start loading in separate thread
		new Thread(formsFetcher).start();
	}

	public LocalStorageCleanUpDialog(Window owner)
	{
		// DOCUMENT_MODAL blocks input to the owner's window hierarchy while this dialog is open.
		super(owner, Dialog.ModalityType.DOCUMENT_MODAL);

		setTitle("Clean local storage...");
		setBounds(100, 100, 400, 500);
		getContentPane().setLayout(new BorderLayout());

		JPanel panelGrid = new JPanel();
		getContentPane().add(panelGrid, BorderLayout.CENTER);
		panelGrid.setLayout(new GridBagLayout());
		{
			formSelectionPanel = new JPanel();
			formSelectionPanel.setLayout(new BorderLayout());
			GridBagConstraints gbc_formCombo = new GridBagConstraints();
			gbc_formCombo.insets = new Insets(10, 10, 0, 10);
			gbc_formCombo.anchor = GridBagConstraints.CENTER;
			// Fill BOTH with both weights 1 gives the list panel all spare space; the radio
			// buttons in rows 1 and 2 only anchor to the west.
			gbc_formCombo.fill = GridBagConstraints.BOTH;
			gbc_formCombo.weightx = 1;
			gbc_formCombo.weighty = 1;
			gbc_formCombo.gridx = 0;
			gbc_formCombo.gridy = 0;
			panelGrid.add(formSelectionPanel, gbc_formCombo);
		}
		{
			// Neither radio button starts selected, which is why actionPerformed has a branch for
			// no choice.
			rbCleanFormsAndData = new JRadioButton("Delete definition and data");
			GridBagConstraints gbc_rbCleanFormsAndData = new GridBagConstraints();
			gbc_rbCleanFormsAndData.weightx = 1.0;
			gbc_rbCleanFormsAndData.anchor = GridBagConstraints.WEST;
			gbc_rbCleanFormsAndData.insets = new Insets(10, 10, 0, 10);
			gbc_rbCleanFormsAndData.gridx = 0;
			gbc_rbCleanFormsAndData.gridy = 1;
			panelGrid.add(rbCleanFormsAndData, gbc_rbCleanFormsAndData);
		}

		{
			rbCleanDataOnly = new JRadioButton("Delete data only");
			GridBagConstraints gbc_rbCleanDataOnly = new GridBagConstraints();
			gbc_rbCleanDataOnly.weightx = 1.0;
			gbc_rbCleanDataOnly.anchor = GridBagConstraints.WEST;
			gbc_rbCleanDataOnly.insets = new Insets(5, 10, 0, 10);
			gbc_rbCleanDataOnly.gridx = 0;
			gbc_rbCleanDataOnly.gridy = 2;
			panelGrid.add(rbCleanDataOnly, gbc_rbCleanDataOnly);
		}

		{
			JPanel panelButtons = new JPanel();
			panelButtons.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(panelButtons, BorderLayout.SOUTH);
			btnGo = new JButton(CLEAN_UP_NOW);
			btnGo.setActionCommand(CLEAN_COMMAND);
			btnGo.addActionListener(this);
			panelButtons.add(btnGo);
			// Pressing Enter in the dialog triggers Clean up now.
			getRootPane().setDefaultButton(btnGo);
			btnCancel = new JButton(CANCEL);
			btnCancel.setActionCommand(CANCEL_COMMAND);
			btnCancel.addActionListener(this);
			panelButtons.add(btnCancel);
		}

		// group the 2 radio buttons
		ButtonGroup bgr = new ButtonGroup();
		// The group keeps at most one of the two choices selected.
		bgr.add(rbCleanFormsAndData);
		bgr.add(rbCleanDataOnly);
	}

	protected void closeDialog()
	{
		// Hides and then disposes the dialog to release its window resources.
		setVisible(false);
		dispose();
	}

	public void actionPerformed(ActionEvent e)
	{
		if (CLEAN_COMMAND.equals(e.getActionCommand()))
		{
			List<IMetaData> selectedList = formRenderer.getSelectedObjects();

			// no selection, show warning
			if (selectedList.isEmpty())
			{
				JOptionPane.showMessageDialog(this, "Please select at least one form or dataset first.", "Warning",
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// deduce user choice
			boolean cleanData = false;
			String confirmMessage;
			// Data only sets cleanData; with Delete definition and data selected cleanData stays
			// false and whole folders are removed.
			if (rbCleanDataOnly.isSelected())
			{
				cleanData = true;
				confirmMessage = "This will delete all submission data. Are you sure you want to continue?";
			}
			else if (rbCleanFormsAndData.isSelected())
			{
				confirmMessage = "This will delete the definition(s) and the submission data. Are you sure you want to continue?";
			}
			else
			{
				JOptionPane.showMessageDialog(this, "Please select what to clean (definitions and data or data only).", "Warning",
						JOptionPane.WARNING_MESSAGE);
				return;
			}

			// extra confirm
			int ok = JOptionPane.showConfirmDialog(this, confirmMessage, "Confirm", JOptionPane.YES_NO_OPTION);
			// Answering No or closing the confirmation box returns without deleting anything.
			if (ok != JOptionPane.YES_OPTION)
			{
				return;
			}

			// disable UI while cleaning
			setUIEnabled(false, true);

			// do the cleaning
			try
			{
				// Items are processed in selection order; an exception stops the loop, so items
				// handled before it stay deleted and later ones are untouched. Items that are
				// neither FormMetaData nor DatasetStatus are passed over.
				for (IMetaData itemMeta : selectedList)
				{
					// clean data folder of form
					if (itemMeta instanceof FormMetaData)
					{
						FormMetaData formMeta = (FormMetaData) itemMeta;
						File formFolder = formMeta.getFormFolder();
						
						// clean data only
						if (cleanData)
						{
							// Data only empties the form's instances directory but keeps that
							// directory and the form definition; listFiles returns null when the
							// directory is absent or unreadable, and then nothing is deleted.
							File instancesDir = FileSystemUtils.getFormInstancesDirectory(formFolder);
							File[] instanceFiles = instancesDir.listFiles();
							if (instanceFiles != null)
							{
								for (File f : instanceFiles)
								{
									FileUtils.forceDelete(f);
								}
							}
						}
						
						// clean all
						else 
						{
							// A full cleanup removes the whole form folder recursively; the exists
							// check skips folders that are already gone.
							if (formFolder.exists())
							{
								FileUtils.forceDelete(formFolder);
							}
						}
					}

					// clean data folder of dataset
					else if (itemMeta instanceof DatasetStatus)
					{
						DatasetStatus datasetStatus = (DatasetStatus) itemMeta;
						LocalDatasetDefinition datasetMeta = (LocalDatasetDefinition) datasetStatus.getItemDefinition();
						File datasetFolder = datasetMeta.getDatasetFolder();
								
						// clean data only
						if (cleanData)
						{
							// For a dataset, data only deletes the single data file FormUtils
							// resolves for its definition, while a full cleanup deletes the
							// dataset folder.
							File datasetFile = FormUtils.getDatasetDataFile(datasetMeta);
							if (datasetFile.exists())
							{
								FileUtils.forceDelete(datasetFile);
							}
						}
						
						// clean all
						else 
						{
							if (datasetFolder.exists())
							{
								FileUtils.forceDelete(datasetFolder);
							}
						}
					}
				}

				// refresh form renderer
				formSelectionPanel.removeAll();
				// Clears the list and reloads it on a new thread; the fetcher's first posted task
				// locks the controls again and shows the loading label.
				new Thread(formsFetcher).start();

			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				JOptionPane.showMessageDialog(this, "Error while deleting data:" + ClientUtils.LINE_SEPARATOR + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				// On failure the controls are re-enabled so the user can retry or close.
				setUIEnabled(true, false);
			}

			// change cancel text to close
			btnCancel.setText(CLOSE);
		}
		else if (CANCEL_COMMAND.equals(e.getActionCommand()))
		{
			closeDialog();
		}
	}

	/**
	 * Enables/disables all UI when cleaning
	 * 
	 * @param enabled
	 * @param isGenerating
	 */
	private void setUIEnabled(boolean enabled, boolean isGenerating)
	{
		// The Go button shows the waiting text only when disabling for a cleanup (enabled false,
		// isGenerating true); every other call restores Clean up now.
		formRenderer.setObjectsEnabled(enabled);
		rbCleanDataOnly.setEnabled(enabled);
		rbCleanFormsAndData.setEnabled(enabled);
		btnCancel.setEnabled(enabled);
		btnGo.setEnabled(enabled);
		btnGo.setText((!enabled && isGenerating) ? CLEANING_UP_PLEASE_WAIT : CLEAN_UP_NOW);
	}

	/**
	 * Implementation of {@link EscapableWindow#onEscPressed()}
	 * 
	 */
	public void onEscPressed()
	{
		closeDialog();
	}

	/**
	 * Used to sort the list of IMetaData based on the last date they had data
	 * 
	 * 
	 */
	private static class IMetaDataComparator implements Comparator<IMetaData>
	{
		public int compare(IMetaData form0, IMetaData form1)
		{
			// Negating compareTo gives descending order: for timestamps 100 and 200, compareTo is
			// negative, the negation positive, so 200 sorts first.
			return -1 * form0.getLastDataTimestamp().compareTo(form1.getLastDataTimestamp());
		}
	}

	/**
	 * Implementation of {@link ObjectNamingStrategy} for {@link IMetaData}; each
	 * label shows the name, the ID and the date of the latest data.
	 * 
	 * 
	 */
	private static class ObjectNamingStrategyIMetaDataImpl implements ObjectNamingStrategy<IMetaData>
	{
		public String getLabel(IMetaData item)
		{
			String dateTimeString = "No data";
			Long timestamp = item.getLastDataTimestamp();
			// A null or zero timestamp shows No data; any other value is formatted as day,
			// abbreviated month and four-digit year.
			if (timestamp != null && timestamp != 0)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
				dateTimeString = "Latest data: " + sdf.format(new Date(timestamp));
			}
			// After String.format, %% yields a literal percent sign; the three %s take the name,
			// the ID and the date text.
			String htmlLabel = "<html><div><b>%s</b></div><div style=\"font-size: 95%%;\">ID: %s<br>%s</div></html>";
			String itemName = item.getName();
			if (item instanceof DatasetStatus)
			{
				// Datasets get the suffix so they can be told apart from forms with the same name.
				itemName += " (Dataset)";
			}
			return String.format(htmlLabel, itemName, item.getId(), dateTimeString);
		}
	}
}
