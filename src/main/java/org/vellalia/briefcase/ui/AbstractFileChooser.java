package org.vellalia.briefcase.ui;

import java.awt.Container;
import java.io.File;

import javax.swing.JFileChooser;

/**
 * File chooser that can check the chosen file or folder. WrappedFileChooser reopens it until the
 * check accepts the choice.
 */
@SuppressWarnings("serial")
public abstract class AbstractFileChooser extends JFileChooser
{
	/**
	 * Checks the chosen file or folder and tells the user, over parent, why it is refused.
	 * 
	 * @return true when the choice is accepted
	 */
	public abstract boolean testAndMessageBadFolder(File f, Container parent);
}
