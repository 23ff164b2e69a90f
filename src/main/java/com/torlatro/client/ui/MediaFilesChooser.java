package com.torlatro.client.ui;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;

import org.vellalia.briefcase.ui.AbstractFileChooser;

/**
 * 
 * Used for choosing media files
 */
public class MediaFilesChooser extends AbstractFileChooser
{
	public MediaFilesChooser()
	{
		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setDialogType(JFileChooser.OPEN_DIALOG);
		setDialogTitle("Select media files...");
		setApproveButtonText("Select");
		// Only plain files can be chosen, and several at once.
		setMultiSelectionEnabled(true);
	}

	/**
	 * Accepts every selection without showing a message.
	 */
	@Override
	public boolean testAndMessageBadFolder(File file, Container dialog)
	{
		// no check is needed here, allow any selection
		return true;
	}
}
