/*
 * Base for dialogs that are built first and filled later by initialize, and that can store the
 * opener button linked to them.
 */
package com.torlatro.client.ui;

import java.awt.Dialog;
import java.awt.Window;

import javax.swing.JDialog;

public abstract class InitializableDialog extends JDialog
{
    /**
     * Kept for callers only; nothing in this class reads it.
     */
    private DialogOpenerButton openerButton;

    protected InitializableDialog(Window owner, Dialog.ModalityType modalityType)
    {
        super(owner, modalityType);
    }

    public abstract void initialize();

    public void setOpenerButton(DialogOpenerButton button)
    {
        openerButton = button;
    }

    public DialogOpenerButton getOpenerButton()
    {
        return openerButton;
    }
}
