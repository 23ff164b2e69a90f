/*
 * Sets up a directory-only open dialog and supplies the check that WrappedFileChooser runs after
 * each approval, so a folder the check rejects reopens the dialog.
 */
package org.vellalia.briefcase.ui;

import com.torlatro.client.util.ValidationUtils;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * Chooser of an existing folder outside the storage tree and outside any ODK device folder.
 */
@SuppressWarnings("serial")
public class ExportFolderChooser extends AbstractFileChooser
{
	public ExportFolderChooser(Window parent)
	{
		setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		setDialogType(JFileChooser.OPEN_DIALOG);
		setDialogTitle("Select a folder...");
		setApproveButtonText("Select");
	}

	@Override
	public boolean testAndMessageBadFolder(File f, Container parent)
	{
		// A null file becomes a null path. Any non-null result is the error text shown to the
		// user, and returning false makes the caller show the dialog again.
		String error = ValidationUtils.validateExportDirectory(f == null ? null : f.getAbsolutePath(), "Export");
		if (error != null)
		{
			JOptionPane.showMessageDialog(parent, error, "Invalid folder", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
}
