/*
 * Lets the user pick a form file and optional media files, validates the form with a
 * FormValidationWorker, and on success zips the form and media into a package in the form packages
 * folder. Every button click goes through actionPerformed, which dispatches on the button's action
 * command. Next starts the worker, whose onResult callback calls packageForm and then finished to
 * report the outcome. The chosen media list lives in selectedMediaFiles and is shared by the
 * browse, clear and packaging steps. setUIEnabled locks the controls while validation runs.
 * initialize is meant to run after construction: the constructor never calls setUIEnabled or adds
 * the window-close handler.
 */
package com.torlatro.client.ui;

import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.FormUtils;
import com.torlatro.client.util.UIConstants;
import com.torlatro.client.xlsform.FormValidationListener;
import com.torlatro.client.xlsform.FormValidationWorker;
import com.torlatro.commons.utils.SharedUtils;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.odk.validate.FormValidationResult;
import org.vellalia.briefcase.ui.WrappedFileChooser;

/**
 * Implementing EscapableWindow makes Esc close the dialog the same way as Cancel and the window
 * close box.
 */
public class PushFormDialog extends JDialog implements ActionListener, EscapableWindow {

	// text constants
	private static final String BROWSE = "Browse...";
	private static final String CLEAR_LIST = "Clear list";
	private static final String NEXT = "Next";
	private static final String PLEASE_WAIT = "Please wait...";
	private static final String CANCEL = "Cancel";
	/**
	 * Each button gets one of these commands, and actionPerformed compares against them; a command
	 * matching none of them does nothing.
	 */
	private static final String FORM_LOCATION_SELECT_COMMAND = "FormPathSelectCommand";
	private static final String MEDIA_LOCATION_SELECT_COMMAND = "MediaPathsSelectCommand";
	private static final String MEDIA_CLEAR_LIST_COMMAND = "MediaClearListCommand";
	private static final String CANCEL_COMMAND = "CancelCommand";
	private static final String CREATE_COMMAND = "CreateCommand";
	private static final String DIALOG_TITLE = "Push form to device";
	/**
	 * Public, and used as the title of every error dialog raised here: worker setup failures,
	 * packaging IOExceptions and validation errors.
	 */
	public static final String ERROR_GENERATING_FORM_PACKAGE = "Error generating form package...";

	// ui components
	private JTextField tbFormFilePath;

	/**
	 * Read-only display of the chosen media paths, one per line; the files themselves are kept in
	 * selectedMediaFiles.
	 */
	private JTextArea taMediaFilesPaths;

	// buttons
	private JButton btnFormBrowse;
	private JButton btnMediaBrowse;
	private JButton btnMediaClear;
	private JButton btnNext;
	private JButton btnCancel;

	private final JComponent loadingLabel;
	/**
	 * Passed through unchanged to FormValidationWorker; the dialog itself never reads it
	 * otherwise.
	 */
	private final boolean useAddon;

	// data
	private File[] selectedMediaFiles;

	/**
	 * Enabling the UI here hides the loading indicator and sets Next's label; the close listener
	 * routes the window close box to the same closeDialog used by Cancel and Esc.
	 */
	public void initialize() {
		setUIEnabled(true);

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				closeDialog();
			}

		});
	}

	@Override
	public void onEscPressed() {
		closeDialog();
	}

	/**
	 * Hides and then disposes, releasing the dialog's native resources. Cancel, Esc, the close box
	 * and a successful packaging all end here.
	 */
	private void closeDialog() {
		setVisible(false);
		dispose();
	}

	public PushFormDialog(Window parent, boolean useAddon) {

		// Document modality blocks input to the parent's window hierarchy while this dialog is
		// open, but not to unrelated top-level windows.
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);

		this.useAddon = useAddon;

		setTitle(DIALOG_TITLE);
		setBounds(100, 100, 400, 400);
		getContentPane().setLayout(new BorderLayout());
		{
			JPanel contentPanel = new JPanel();
			getContentPane().add(contentPanel, BorderLayout.CENTER);
			{
				contentPanel.setLayout(new GridBagLayout());
				{
					JPanel panelFileSelect = new JPanel();
					panelFileSelect.setLayout(new GridBagLayout());
					panelFileSelect.setBorder(new TitledBorder(null, "1. Select a form file",
							TitledBorder.LEADING, TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT,
							null));
					GridBagConstraints gbcPanelFileSelect = new GridBagConstraints();
					gbcPanelFileSelect.weightx = 1;
					gbcPanelFileSelect.fill = GridBagConstraints.BOTH;
					gbcPanelFileSelect.insets = new Insets(5, 5, 5, 5);
					gbcPanelFileSelect.gridx = 0;
					gbcPanelFileSelect.gridy = 0;
					contentPanel.add(panelFileSelect, gbcPanelFileSelect);

					tbFormFilePath = new JTextField();
					tbFormFilePath.setEditable(false);
					GridBagConstraints gbcTbFormFile = new GridBagConstraints();
					gbcTbFormFile.weightx = 1;
					gbcTbFormFile.fill = GridBagConstraints.HORIZONTAL;
					gbcTbFormFile.insets = new Insets(5, 5, 5, 5);
					gbcTbFormFile.gridx = 0;
					gbcTbFormFile.gridy = 0;
					panelFileSelect.add(tbFormFilePath, gbcTbFormFile);

					{
						btnFormBrowse = new JButton(BROWSE);
						btnFormBrowse.setActionCommand(FORM_LOCATION_SELECT_COMMAND);
						btnFormBrowse.addActionListener(this);
						GridBagConstraints gbcBtnFormBrowse = new GridBagConstraints();
						gbcBtnFormBrowse.insets = new Insets(5, 0, 5, 5);
						gbcBtnFormBrowse.gridx = 1;
						gbcBtnFormBrowse.gridy = 0;
						panelFileSelect.add(btnFormBrowse, gbcBtnFormBrowse);
					}
					JPanel panelMediaSelect;
					{
						panelMediaSelect = new JPanel();
						panelMediaSelect.setLayout(new GridBagLayout());
						panelMediaSelect.setBorder(new TitledBorder(null,
								"2. Select optional media files", TitledBorder.LEADING,
								TitledBorder.TOP, UIConstants.TITLED_BORDER_FONT, null));
						GridBagConstraints gbcPanelMediaSelect = new GridBagConstraints();
						gbcPanelMediaSelect.weightx = 1;
						// The media panel takes all extra vertical space, while the form-file
						// panel above keeps weighty 0 and so keeps its natural height when the
						// dialog is resized.
						gbcPanelMediaSelect.weighty = 1;
						gbcPanelMediaSelect.fill = GridBagConstraints.BOTH;
						gbcPanelMediaSelect.insets = new Insets(5, 5, 5, 5);
						gbcPanelMediaSelect.gridx = 0;
						gbcPanelMediaSelect.gridy = 1;
						contentPanel.add(panelMediaSelect, gbcPanelMediaSelect);

						taMediaFilesPaths = new JTextArea();
						taMediaFilesPaths.setLineWrap(false);
						taMediaFilesPaths.setWrapStyleWord(false);

						// this is to make it same look and feel as label
						taMediaFilesPaths.setFont(UIManager.getDefaults().getFont("Label.font"));
						taMediaFilesPaths.setBackground(UIManager.getDefaults().getColor(
								"Label.background"));
						taMediaFilesPaths.setOpaque(false);
						taMediaFilesPaths.setEditable(false);

						GridBagConstraints gbcTbMediaFilesPaths = new GridBagConstraints();
						gbcTbMediaFilesPaths.weightx = 1;
						gbcTbMediaFilesPaths.weighty = 1;
						gbcTbMediaFilesPaths.fill = GridBagConstraints.BOTH;
						gbcTbMediaFilesPaths.insets = new Insets(5, 5, 5, 5);
						// Spans both columns so the path list sits above the Browse and Clear
						// buttons in row 1.
						gbcTbMediaFilesPaths.gridwidth = 2;
						gbcTbMediaFilesPaths.gridx = 0;
						gbcTbMediaFilesPaths.gridy = 0;
						panelMediaSelect.add(new JScrollPane(taMediaFilesPaths),
								gbcTbMediaFilesPaths);
					}
					{
						btnMediaBrowse = new JButton(BROWSE);
						btnMediaBrowse.setActionCommand(MEDIA_LOCATION_SELECT_COMMAND);
						btnMediaBrowse.addActionListener(this);
						GridBagConstraints gbcBtnMediaBrowse = new GridBagConstraints();
						gbcBtnMediaBrowse.weightx = 1;
						// With equal weightx, anchoring Browse east and Clear west pulls the two
						// buttons together near the middle of the panel.
						gbcBtnMediaBrowse.anchor = GridBagConstraints.EAST;
						gbcBtnMediaBrowse.insets = new Insets(0, 5, 5, 3);
						gbcBtnMediaBrowse.gridx = 0;
						gbcBtnMediaBrowse.gridy = 1;
						panelMediaSelect.add(btnMediaBrowse, gbcBtnMediaBrowse);
					}
					{
						btnMediaClear = new JButton(CLEAR_LIST);
						btnMediaClear.setActionCommand(MEDIA_CLEAR_LIST_COMMAND);
						btnMediaClear.addActionListener(this);
						GridBagConstraints gbcBtnMediaClear = new GridBagConstraints();
						gbcBtnMediaClear.weightx = 1;
						gbcBtnMediaClear.anchor = GridBagConstraints.WEST;
						gbcBtnMediaClear.insets = new Insets(0, 3, 5, 5);
						gbcBtnMediaClear.gridx = 1;
						gbcBtnMediaClear.gridy = 1;
						panelMediaSelect.add(btnMediaClear, gbcBtnMediaClear);
					}
				}
			}
			{
				JPanel buttonPane = new JPanel();
				buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
				getContentPane().add(buttonPane, BorderLayout.SOUTH);

				// Shown only while the UI is disabled; setUIEnabled toggles it opposite to the
				// controls.
				loadingLabel = ComponentUtils.createLoadingLabel();
				buttonPane.add(loadingLabel);

				{
					btnCancel = new JButton(CANCEL);
					btnCancel.setActionCommand(CANCEL_COMMAND);
					btnCancel.addActionListener(this);
					buttonPane.add(btnCancel);
				}
				{
					btnNext = new JButton(NEXT);
					btnNext.setActionCommand(CREATE_COMMAND);
					btnNext.addActionListener(this);
					buttonPane.add(btnNext);
					// Pressing Enter anywhere in the dialog triggers Next.
					getRootPane().setDefaultButton(btnNext);
				}
			}
		}
	}

	/**
	 * The text field is not editable, so only the form Browse button sets it; this returns an
	 * empty string until a form is chosen.
	 */
	protected String getSelectedFormPath() {
		return tbFormFilePath.getText().trim();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String actionCommand = e.getActionCommand();

		if (FORM_LOCATION_SELECT_COMMAND.equals(actionCommand)) {
			// Opens the chooser on the current form path, so re-browsing starts where the last
			// choice was.
			WrappedFileChooser fileChooser = new WrappedFileChooser(this, new FormFileChooser());

			String formFile = getSelectedFormPath();
			if (formFile != null && formFile.trim().length() != 0)
				fileChooser.setSelectedFile(new File(formFile.trim()));

			if (fileChooser.showDialog() == JFileChooser.APPROVE_OPTION) {

				File selectedFile = fileChooser.getSelectedFile();
				if (selectedFile != null) {
					String selectedPath = selectedFile.getAbsolutePath();

					tbFormFilePath.setText(selectedPath);
					ComponentUtils.setFocusOn(btnNext);
				}
			}
		} else if (MEDIA_LOCATION_SELECT_COMMAND.equals(actionCommand)) {
			MediaFilesChooser mediaChooser = new MediaFilesChooser();

			// Reopening the chooser pre-selects the previous media files; an approved selection
			// then replaces the list instead of adding to it.
			if (selectedMediaFiles != null && selectedMediaFiles.length > 0) {
				mediaChooser.setSelectedFiles(selectedMediaFiles);
			}

			if (mediaChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File[] sfiles = mediaChooser.getSelectedFiles();
				selectedMediaFiles = sfiles;

				if (sfiles != null) {
					StringBuilder sb = new StringBuilder();

					// Puts a separator only between entries, so two files give "pathA" + separator
					// + "pathB" with nothing trailing.
					for (File file : sfiles) {
						if (sb.length() > 0)
							sb.append(ClientUtils.LINE_SEPARATOR);

						sb.append(file.getAbsolutePath());
					}

					taMediaFilesPaths.setText(sb.toString());
					ComponentUtils.setFocusOn(btnNext);
				}
			}
		} else if (MEDIA_CLEAR_LIST_COMMAND.equals(actionCommand)) {
			taMediaFilesPaths.setText("");
			// Clearing to null makes packageForm skip the media step entirely.
			selectedMediaFiles = null;
		} else if (CREATE_COMMAND.equals(actionCommand)) {
			String formFile = getSelectedFormPath();
			// Checked before locking the UI, so a blank path shows an error and never starts a
			// worker.
			if (StringUtils.isBlank(formFile)) {
				JOptionPane.showMessageDialog(this, "Please select a form first.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			File file = new File(formFile);

			// Locked before the worker starts; it is unlocked either in onResult or in the catch
			// below.
			setUIEnabled(false);

			try {
				FormValidationWorker formValidationWorker = new FormValidationWorker(file,
						new FormValidationListener() {

							@Override
							public void onResult(FormValidationResult result) {

								// Re-enabled before any result is handled, so a code outside 1 to
								// 4 simply leaves the dialog open with the controls usable again.
								setUIEnabled(true);

								switch (result.getResult()) {
								// results that allow the form to be packaged
								case 1:
								case 2: {
									try {
										File formPackage = packageForm(result.getXmlFormFile(),
												result.getFormName());

										finished(formPackage, result.getConsoleOutput());
									} catch (IOException e) {
										e.printStackTrace();
										JOptionPane
												.showMessageDialog(
														PushFormDialog.this,
														"The form was validated okay but the packaging failed. Please re-try.",
														ERROR_GENERATING_FORM_PACKAGE,
														JOptionPane.ERROR_MESSAGE);
									}
									break;
								}
								// results without a form to package
								case 3:
								case 4: {
									// A null package sends finished into its error branch, which
									// shows the console output and keeps the dialog open.
									finished(null, result.getConsoleOutput());
									break;
								}
								}

							}

						}, PushFormDialog.this, useAddon, false);

				formValidationWorker.execute();
			} catch (Exception e1) {
				e1.printStackTrace();

				setUIEnabled(true);

				JOptionPane.showMessageDialog(this, e1.getMessage(), ERROR_GENERATING_FORM_PACKAGE,
						JOptionPane.ERROR_MESSAGE);
			}

		} else if (CANCEL_COMMAND.equals(actionCommand)) {
			closeDialog();
		}
	}

	/**
	 * Builds the zip in a temp file first and moves it to its final name only after the zip is
	 * finished. On an IOException the temp file is deleted and the exception is rethrown to
	 * onResult.
	 */
	private File packageForm(File xmlFormFile, String formId) throws IOException {
		File tmpFile = File.createTempFile("temp", ".package");
		// With formId "survey" the form entry is "survey.xml" at the zip root.
		String xmlFormEntryName = formId + ".xml";

		ZipOutputStream zos = null;

		try {
			zos = new ZipOutputStream(new FileOutputStream(tmpFile));

			// writing the xml form
			zos.putNextEntry(new ZipEntry(xmlFormEntryName));
			// Each file is read fully into memory before it is written to its entry.
			byte[] xmlFormBytes = FileUtils.readFileToByteArray(xmlFormFile);
			zos.write(xmlFormBytes);
			zos.closeEntry();

			if (selectedMediaFiles != null) {
				// writing media files
				String mediaFolderName = formId + "-media/";

				for (File mediaFile : selectedMediaFiles) {
					zos.putNextEntry(new ZipEntry(mediaFolderName + mediaFile.getName()));
					byte[] mediaDataBytes = FileUtils.readFileToByteArray(mediaFile);
					zos.write(mediaDataBytes);
					zos.closeEntry();
				}
			}

			zos.flush();
			// finish writes the zip's central directory; without it the moved file would not be a
			// readable zip.
			zos.finish();
		} catch (IOException e) {
			// the half-written package goes too
			IOUtils.closeQuietly(zos);
			FileUtils.deleteQuietly(tmpFile);
			throw e;
		} finally {
			IOUtils.closeQuietly(zos);
		}

		// The timestamp keeps packages of the same form apart, e.g. formId "survey" at 123456 ms
		// gives "survey_123456.zip".
		File finalPackage = new File(FormUtils.getFormPackagesFolder(), formId + "_"
				+ System.currentTimeMillis() + ".zip");

		// Commons IO falls back to copy-and-delete when a plain rename fails, for example across
		// file systems.
		FileUtils.moveFile(tmpFile, finalPackage);

		return finalPackage;

	}

	/**
	 * Builds a message from stacked components. A non-null package gives success instructions,
	 * shown as a warning if validation printed output. A null package gives an error with the
	 * console output.
	 */
	public void finished(final File formPackage, String consoleOutput) {
		setUIEnabled(true);

		// The dialog closes only after a successful packaging; after an error it stays open so the
		// user can change the selection and retry.
		boolean close = false;
		String title;
		int messageType;

		List<JComponent> components = new ArrayList<JComponent>();

		if (formPackage != null) {
			close = true;

			// The form was generated okay

			title = "Copy file to device";

			if (StringUtils.isBlank(consoleOutput)) {
				messageType = JOptionPane.INFORMATION_MESSAGE;

				components.add(new JLabel(
						"The form has been packaged for device pick-up. Remaining steps:"));
			} else {
				messageType = JOptionPane.WARNING_MESSAGE;

				components
						.add(new JLabel(
								"The form has been packaged for device pick-up but with the following warnings:"));
				// The warnings go through SharedUtils.truncateIfMore with a newline separator, a
				// limit of 20 and an appended note, so that long output does not swell the
				// message.
				components.add(createConsoleOutputComponent(SharedUtils.truncateIfMore(
						consoleOutput, "\n", 20, "\n(Additional warnings have been truncated.)")));
				// An empty label acts as a spacer between the warnings box and the steps list.
				components.add(new JLabel(" "));
				components.add(new JLabel("Remaining steps:"));
			}

			components.add(new JLabel("1. Copy the package (" + formPackage.getName()
					+ ") into the /TorlaTro directory of one or more devices."));
			components.add(new JLabel("    " + formPackage.getAbsolutePath()));
			// Opens the folder holding the package; on platforms without Desktop support the click
			// does nothing.
			components.add(new HyperlinkLabel("    Click here to open the enclosing folder.",
					new MouseAdapter() {
						@Override
						public void mouseClicked(MouseEvent e) {
							if (Desktop.isDesktopSupported()) {
								try {
									Desktop.getDesktop().open(formPackage.getParentFile());
								} catch (IOException ex) {
									ex.printStackTrace();
									JOptionPane.showMessageDialog(PushFormDialog.this,
											ex.getMessage(), "Error opening file location!",
											JOptionPane.ERROR_MESSAGE);
								}
							}
						}

					}));

			String s2 = "2. On each device, run TorlaTro Collect and choose Install Form Packages to install the package.";
			String s3 = "3. If devices will ever need to send data to the server, be sure to also upload this form to the server.";

			components.add(new JLabel(s2));
			components.add(new JLabel(s3));
		} else {
			// packaging failed

			title = ERROR_GENERATING_FORM_PACKAGE;
			messageType = JOptionPane.ERROR_MESSAGE;

			components
					.add(new JLabel("The form could not be packaged due to the following errors:"));
			components.add(createConsoleOutputComponent(consoleOutput));
		}

		// showMessageDialog blocks until it is dismissed, so closeDialog below runs only after the
		// user has read the message.
		JOptionPane.showMessageDialog(this, ComponentUtils
				.createMessage(components.toArray(new JComponent[components.size()])), title,
				messageType);

		if (close)
			closeDialog();
	}

	/**
	 * Wraps the output in a scroll pane fixed at 75 pixels high at its natural width, so long
	 * output scrolls instead of stretching the message dialog.
	 */
	protected JComponent createConsoleOutputComponent(String consoleOutput) {
		JTextArea ta = ComponentUtils.createHint(consoleOutput);
		ta.setFocusable(true);

		JScrollPane scrollTa = new JScrollPane(ta);
		Dimension dSize = new Dimension(scrollTa.getPreferredSize().width, 75);
		scrollTa.setMinimumSize(dSize);
		scrollTa.setPreferredSize(dSize);

		return scrollTa;
	}

	/**
	 * A single switch for busy mode: every input control and both bottom buttons follow enabled,
	 * and the loading label shows only when they are disabled.
	 */
	private void setUIEnabled(boolean enabled) {
		loadingLabel.setVisible(!enabled);

		tbFormFilePath.setEnabled(enabled);
		taMediaFilesPaths.setEnabled(enabled);

		btnFormBrowse.setEnabled(enabled);
		btnMediaBrowse.setEnabled(enabled);
		btnMediaClear.setEnabled(enabled);

		btnCancel.setEnabled(enabled);
		btnNext.setEnabled(enabled);
		// Relabelling Next as "Please wait..." tells the user why the button is disabled while
		// validation runs.
		btnNext.setText(enabled ? NEXT : PLEASE_WAIT);
	}

}
