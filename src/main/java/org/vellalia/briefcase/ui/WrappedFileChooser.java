/*
 * Wraps an AbstractFileChooser in a loop. Each approval is checked with the chooser's
 * testAndMessageBadFolder, which shows its own error message. A rejected choice reopens the same
 * chooser, keeping its state and selection.
 */
package org.vellalia.briefcase.ui;

import java.awt.Window;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * Shows an AbstractFileChooser over a parent window and reopens it until its check accepts the
 * choice or the user cancels.
 */
public class WrappedFileChooser
{
	private final Window				parent;

	private final AbstractFileChooser	chooser;

	public WrappedFileChooser(Window parent, AbstractFileChooser chooser)
	{
		this.parent = parent;
		this.chooser = chooser;
	}

	public void setSelectedFile(File file)
	{
		chooser.setSelectedFile(file);
	}

	/**
	 * @return the JFileChooser option of the last showing: APPROVE_OPTION only for an accepted
	 *         choice
	 */
	public int showDialog()
	{
		while (true)
		{
			// A null approve text keeps the button text that the chooser set for itself.
			int option = chooser.showDialog(parent, null);
			// Cancel and error options return at once without the check; an approval ends the loop
			// only once the check accepts it.
			if (option != JFileChooser.APPROVE_OPTION || chooser.testAndMessageBadFolder(chooser.getSelectedFile(), parent))
			{
				return option;
			}
		}
	}

	public File getSelectedFile()
	{
		return chooser.getSelectedFile();
	}
}
