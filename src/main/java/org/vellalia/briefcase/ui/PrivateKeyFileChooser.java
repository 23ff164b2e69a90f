/*
 * Sets up a files-only open dialog that lists .pem names and supplies the check that
 * WrappedFileChooser runs after each approval, so a file ValidationUtils rejects makes the dialog
 * reappear.
 */
package org.vellalia.briefcase.ui;

import com.torlatro.client.util.ValidationUtils;

import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Chooser of an existing private key file (*.pem).
 */
@SuppressWarnings("serial")
public class PrivateKeyFileChooser extends AbstractFileChooser
{
	public PrivateKeyFileChooser(Window parent)
	{
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setDialogType(JFileChooser.OPEN_DIALOG);
		setDialogTitle("Select a private key file...");
		setApproveButtonText("Select");
		// The filter only narrows what the dialog lists; the user can still type another name, so
		// the check below is what rejects such a file.
		setFileFilter(new FileNameExtensionFilter("Private key files (*.pem)", "pem"));
	}

	@Override
	public boolean testAndMessageBadFolder(File f, Container parent)
	{
		// The method checks a file here, despite its name; a null file becomes a null path.
		String error = ValidationUtils.validatePemFile(f == null ? null : f.getAbsolutePath());
		if (error != null)
		{
			JOptionPane.showMessageDialog(parent, error, "Invalid file", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
}
