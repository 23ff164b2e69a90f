/*
 * Specialises the directory row for an external drive: the browse button opens a drive-picker
 * dialog, the starting path is read from Briefcase preferences and saved back there, and
 * preValidate checks the chosen path before use.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.event.UserInputChangedEvent;
import com.torlatro.client.ui.DriveSelectionDialog;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.client.util.ExternalDriveUtils;

import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.BriefcasePreferences;

public abstract class ExternalDriveAbstractUserInput extends DirectoryAbstractUserInput implements UserInput {

    @Override
    protected void onBrowseClicked() {
        Window parentWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        DriveSelectionDialog dialog = new DriveSelectionDialog(parentWindow);
        ComponentUtils.centerWindowInScreen(dialog);
        dialog.setVisible(true);

        // On cancel nothing changes and no event is published; on success the absolute drive path
        // is stored and listeners are told the input changed.
        if (dialog.isSuccessful()) {
            File drive = dialog.getSelectedDrive();
            setSelectedPath(drive.getAbsolutePath());
            EventBus.publish(new UserInputChangedEvent());
        }
    }

    @Override
    protected String getInputLabel() {
        return "External drive:";
    }

    @Override
    protected String getSavedPath() {
        return BriefcasePreferences.getExternalDrivePath();
    }

    protected String getExternalDrivePath() {
        return getSelectedPath();
    }

    @Override
    public void preValidate() throws InvalidInputException {
        // Fails if the chosen path is missing, then creates the sync directory under it, parents
        // included; an IOException becomes an InvalidInputException carrying its message.
        File file = new File(getExternalDrivePath());
        if (!file.exists()) {
            throw new InvalidInputException("External drive error: Directory does not exist");
        }

        try {
            FileUtils.forceMkdir(ExternalDriveUtils.getExternalSyncDir(getExternalDrivePath()));
        } catch (IOException e) {
            throw new InvalidInputException("External drive error: " + e.getMessage());
        }
    }

    @Override
    public void persistUserInput() {
        // Saves the current field text, trimmed.
        BriefcasePreferences.setExternalDrivePath(getExternalDrivePath());
    }

}
