/*
 * A document-modal dialog that takes a file path from a file chooser and two encoding names from
 * combo boxes, then writes a re-encoded copy beside the file. initialize must be called after
 * construction to fill the encoding lists. actionPerformed sends Browse to the chooser and Convert
 * to convert, which checks the input, derives the target name, asks before replacing a file, and
 * hands the copy to a SwingWorker. The worker does the file work off the event thread, and its
 * done method reports success or failure on the event thread.
 */
package org.vellalia.briefcase.ui;

import com.torlatro.client.ui.EscapableButton;
import com.torlatro.client.ui.EscapableWindow;
import com.torlatro.client.util.ComponentUtils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingWorker;
import javax.swing.border.EmptyBorder;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Re-encodes a .csv file from one character encoding to another, e.g. for spreadsheet programs
 * that do not read UTF-8. The new file is written next to the original as
 * <code>&lt;name&gt;-&lt;encoding&gt;.csv</code>.
 */
@SuppressWarnings("serial")
public class CharsetConverterDialog extends JDialog implements ActionListener, EscapableWindow
{
	private static final String		BROWSE_COMMAND		= "Browse";

	private static final String		CONVERT_COMMAND		= "Convert";

	/**
	 * Preselected as the new encoding in initialize; the selection is left unchanged if this name
	 * is not in the list.
	 */
	private static final String		DEFAULT_TARGET		= "windows-1252";

	/**
	 * Not editable, so the path changes only through Browse and is either empty or an absolute
	 * path picked in the chooser.
	 */
	private final JTextField		tfFile;

	private final JComboBox<String>	sourceCharsetList;

	private final JComboBox<String>	targetCharsetList;

	private final JButton			btnConvert;

	public CharsetConverterDialog(Window parent)
	{
		// DOCUMENT_MODAL blocks input only to the parent's window hierarchy while the dialog is
		// open, not to unrelated top-level windows.
		super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
		setTitle("Re-encode .csv file");
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setBounds(100, 100, 560, 240);
		getContentPane().setLayout(new BorderLayout());

		JPanel contentPanel = new JPanel(new GridBagLayout());
		contentPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
		getContentPane().add(contentPanel, BorderLayout.CENTER);

		tfFile = new JTextField();
		tfFile.setEditable(false);
		JButton btnBrowse = new JButton("Browse...");
		btnBrowse.setActionCommand(BROWSE_COMMAND);
		btnBrowse.addActionListener(this);
		sourceCharsetList = new JComboBox<String>();
		targetCharsetList = new JComboBox<String>();

		addRow(contentPanel, 0, "CSV file:", tfFile, btnBrowse);
		addRow(contentPanel, 1, "Current encoding:", sourceCharsetList, null);
		addRow(contentPanel, 2, "New encoding:", targetCharsetList, null);

		GridBagConstraints hintConstraints = new GridBagConstraints();
		hintConstraints.fill = GridBagConstraints.HORIZONTAL;
		hintConstraints.anchor = GridBagConstraints.NORTH;
		hintConstraints.weightx = 1;
		hintConstraints.weighty = 1;
		hintConstraints.insets = new Insets(10, 0, 0, 0);
		hintConstraints.gridx = 0;
		hintConstraints.gridy = 3;
		hintConstraints.gridwidth = 3;
		contentPanel.add(ComponentUtils.createHint("The re-encoded copy is saved in the same folder as <name>-<encoding>.csv."),
				hintConstraints);

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);
		btnConvert = new JButton("Re-encode");
		btnConvert.setActionCommand(CONVERT_COMMAND);
		btnConvert.addActionListener(this);
		buttonPane.add(btnConvert);
		buttonPane.add(new EscapableButton("Close"));
		// Pressing Enter in the dialog triggers Re-encode.
		getRootPane().setDefaultButton(btnConvert);
	}

	/**
	 * Lays out one row on a three-column grid: the right-aligned label in column 0, the stretching
	 * component in column 1, and the optional button in column 2. Rows 0 to 2 hold the inputs, and
	 * row 3 holds the hint spanning all three columns.
	 */
	private static void addRow(JPanel panel, int row, String label, java.awt.Component component, java.awt.Component button)
	{
		GridBagConstraints labelConstraints = new GridBagConstraints();
		labelConstraints.anchor = GridBagConstraints.EAST;
		labelConstraints.insets = new Insets(5, 0, 5, 5);
		labelConstraints.gridx = 0;
		labelConstraints.gridy = row;
		panel.add(new JLabel(label), labelConstraints);

		GridBagConstraints componentConstraints = new GridBagConstraints();
		componentConstraints.fill = GridBagConstraints.HORIZONTAL;
		componentConstraints.weightx = 1;
		componentConstraints.insets = new Insets(5, 0, 5, 5);
		componentConstraints.gridx = 1;
		componentConstraints.gridy = row;
		panel.add(component, componentConstraints);

		if (button != null)
		{
			GridBagConstraints buttonConstraints = new GridBagConstraints();
			buttonConstraints.insets = new Insets(5, 0, 5, 0);
			buttonConstraints.gridx = 2;
			buttonConstraints.gridy = row;
			panel.add(button, buttonConstraints);
		}
	}

	/**
	 * Fills the encoding lists with the encodings this Java supports: UTF-8 is selected as the
	 * current encoding and windows-1252 as the new one.
	 */
	public void initialize()
	{
		// Both lists get the same canonical names in sorted order, so any pair can be chosen,
		// including the same encoding twice. Calling initialize a second time adds every name
		// again.
		for (String name : Charset.availableCharsets().keySet())
		{
			sourceCharsetList.addItem(name);
			targetCharsetList.addItem(name);
		}
		sourceCharsetList.setSelectedItem(StandardCharsets.UTF_8.name());
		targetCharsetList.setSelectedItem(DEFAULT_TARGET);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if (BROWSE_COMMAND.equals(e.getActionCommand()))
		{
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setFileFilter(new FileNameExtensionFilter("CSV files (*.csv)", "csv"));
			// An existing path preselects that file and its folder in the chooser.
			if (tfFile.getText().length() != 0)
			{
				chooser.setSelectedFile(new File(tfFile.getText()));
			}
			// Cancelling or closing the chooser leaves the path unchanged.
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null)
			{
				tfFile.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		} else if (CONVERT_COMMAND.equals(e.getActionCommand()))
		{
			convert();
		}
	}

	private void convert()
	{
		final File source = new File(tfFile.getText());
		// Rejects an empty path and anything that is not an existing plain file, such as a folder
		// or a file deleted since it was chosen.
		if (tfFile.getText().length() == 0 || !source.isFile())
		{
			JOptionPane.showMessageDialog(this, "Please choose an existing .csv file.", "Invalid input...", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Requires initialize to have filled the lists: with nothing selected, getSelectedItem
		// returns null and Charset.forName throws IllegalArgumentException. The names come from
		// availableCharsets, so they resolve here.
		final Charset sourceCharset = Charset.forName((String) sourceCharsetList.getSelectedItem());
		final Charset targetCharset = Charset.forName((String) targetCharsetList.getSelectedItem());

		String baseName = source.getName();
		// The extension is matched in any case. For example, Data.CSV with windows-1252 gives
		// Data-windows-1252.csv, while data.txt keeps its full name and gives
		// data.txt-windows-1252.csv. The target name is always longer than the source name, so the
		// source is never chosen as the target.
		if (baseName.toLowerCase().endsWith(".csv"))
		{
			baseName = baseName.substring(0, baseName.length() - 4);
		}
		final File target = new File(source.getParentFile(), baseName + "-" + targetCharset.name() + ".csv");
		// The question is asked only when the target exists. Answering No, or closing the
		// question, returns before any file is touched.
		if (target.exists()
				&& JOptionPane.showConfirmDialog(this, target.getName() + " already exists. Replace it?", "File exists",
						JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
		{
			return;
		}

		// The button stays disabled until done runs, so a second Re-encode cannot start a parallel
		// write to the same target. done re-enables it whether or not the copy worked.
		btnConvert.setEnabled(false);
		new SwingWorker<Void, Void>()
		{
			@Override
			protected Void doInBackground() throws IOException
			{
				// Runs on a worker thread. An IOException thrown here is kept by the worker and
				// rethrown from get in done.
				reencode(source, sourceCharset, target, targetCharset);
				return null;
			}

			@Override
			protected void done()
			{
				btnConvert.setEnabled(true);
				try
				{
					get();
					JOptionPane.showMessageDialog(CharsetConverterDialog.this, "The re-encoded file was saved as:\n" + target.getAbsolutePath(),
							"Done", JOptionPane.INFORMATION_MESSAGE);
				} catch (Exception ex)
				{
					// get wraps the worker's exception in an ExecutionException, so its cause
					// carries the useful message. An exception without a cause, such as an
					// interruption, is shown as it is.
					Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
					JOptionPane.showMessageDialog(CharsetConverterDialog.this, "The file could not be re-encoded: " + cause.getMessage(),
							"Error", JOptionPane.ERROR_MESSAGE);
				}
			}
		}.execute();
	}

	/**
	 * Copies the text of source to target. A leading byte order mark is dropped; characters that
	 * the new encoding cannot hold are written as its replacement character.
	 */
	private static void reencode(File source, Charset sourceCharset, File target, Charset targetCharset) throws IOException
	{
		// try-with-resources closes the writer first, which flushes the encoder's pending bytes,
		// and then the reader.
		try (Reader reader = new InputStreamReader(new FileInputStream(source), sourceCharset);
				Writer writer = new OutputStreamWriter(new FileOutputStream(target), targetCharset))
		{
			char[] buffer = new char[8192];
			int read = reader.read(buffer);
			// Only the first chunk can begin with a byte order mark, so start is 1 for that chunk
			// alone and 0 afterwards. For example, U+FEFF followed by a;b reads as 4 chars and
			// writes 3. An empty source reads -1 at once and yields an empty target.
			int start = read > 0 && buffer[0] == '\uFEFF' ? 1 : 0;
			while (read > 0)
			{
				writer.write(buffer, start, read - start);
				start = 0;
				read = reader.read(buffer);
			}
		}
	}

	@Override
	public void onEscPressed()
	{
		// Esc hides and disposes the dialog, the same end state as closing it through
		// DISPOSE_ON_CLOSE.
		setVisible(false);
		dispose();
	}
}
