/*
 * Sets up an open dialog that accepts single files only. Its initial filter shows xls, xlsx and
 * xml files, and its folder check always passes.
 */
package com.torlatro.client.ui;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.vellalia.briefcase.ui.AbstractFileChooser;

/**
 * File chooser that only shows form definition files (XML and Excel files)
 * 
 */
public class FormFileChooser extends AbstractFileChooser {
	public FormFileChooser() {
		super();

		setFileSelectionMode(JFileChooser.FILES_ONLY);
		setDialogType(JFileChooser.OPEN_DIALOG);
		setDialogTitle("Select an XLSX, XLS or XML form...");
		setApproveButtonText("Select");
		// The extensions are listed without dots, because FileNameExtensionFilter matches the text
		// after the last dot, ignoring case.
		setFileFilter(new FileNameExtensionFilter(
				"Form definitions (*.xls, *.xlsx, *.xml)", "xls", "xlsx", "xml"));
	}
	
	/**
	 * Accepts any folder without showing a message.
	 */
	@Override
	public boolean testAndMessageBadFolder(File folder, Container frame) {
		return true;
	}
}
