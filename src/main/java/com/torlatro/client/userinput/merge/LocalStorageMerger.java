/*
 * Copies forms and datasets from another storage-shaped folder into local storage without
 * overwriting anything. mergeForm and mergeDataset each resolve a local target folder and call
 * mergeDirectory, which recurses and copies only the entries the target lacks.
 * getLocalFormDirectory builds an ID-to-folder map from local storage once per instance and adds
 * any new folder it creates, so later calls on the same merger see those forms.
 * countNewSubmissions gives a useful number only before mergeForm, because after the merge every
 * source submission exists locally.
 */
package com.torlatro.client.userinput.merge;

import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.util.FormUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.FileSystemException;
import org.vellalia.briefcase.util.BadFormDefinition;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.vellalia.briefcase.util.FormInstancesFileFilter;

/**
 * Merges forms and datasets from a storage-shaped folder (e.g. the sync folder on an external
 * drive) into local storage. Whatever local storage lacks is copied in; what it already has is
 * kept as it is.
 */
public class LocalStorageMerger {

    /**
     * The local forms by ID, read on first use. A form in the new place wins over one with the
     * same ID in the legacy place.
     */
    private Map<String, File> localFormDirectories = null;

    /**
     * Copies into local storage whatever it lacks of the form: a new form as a whole, or, for a
     * form already there, the missing submissions, media and other files.
     *
     * @param sourceForm
     *            a form outside local storage
     * @return the form's definition in local storage
     */
    public BriefcaseFormDefinition mergeForm(BriefcaseFormDefinition sourceForm)
        throws FileSystemException, BadFormDefinition {
        // This may register a new local folder when the form's ID is not yet in local storage.
        File localFormDirectory = getLocalFormDirectory(sourceForm);
        mergeDirectory(sourceForm.getFormDirectory(), localFormDirectory);
        // The definition is read from the local copy. When both sides already had a form
        // definition file, the local one was kept, so the result reflects local storage.
        return new BriefcaseFormDefinition(localFormDirectory,
            FileSystemUtils.getFormDefinitionFile(localFormDirectory));
    }

    /**
     * @return the number of submissions of the source form that the local form lacks
     */
    public int countNewSubmissions(BriefcaseFormDefinition sourceForm) throws FileSystemException {
        File sourceInstances = FileSystemUtils.getFormInstancesDirectory(sourceForm.getFormDirectory());
        // For a form new to local storage, the local instances folder does not exist yet, so every
        // source submission counts as new.
        File localInstances = FileSystemUtils.getFormInstancesDirectory(getLocalFormDirectory(sourceForm));
        File[] instances = sourceInstances.listFiles(new FormInstancesFileFilter());
        int count = 0;
        if (instances != null) {
            for (File instance : instances) {
                // Submissions are matched by folder name only; their content is not compared.
                if (!new File(localInstances, instance.getName()).exists()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Copies into local storage whatever it lacks of the dataset's folder.
     */
    public void mergeDataset(LocalDatasetDefinition sourceDataset) throws FileSystemException {
        // The local dataset folder is derived from the dataset ID alone, whatever the source
        // folder is called.
        File localDatasetDirectory = FormUtils.getDatasetDirectory(sourceDataset.getId());
        mergeDirectory(sourceDataset.getDatasetFolder(), localDatasetDirectory);
    }

    /**
     * @return the local folder of the form with the source form's ID; for a form new to local
     *         storage, a new folder in the new place
     */
    private File getLocalFormDirectory(BriefcaseFormDefinition sourceForm) throws FileSystemException {
        if (localFormDirectories == null) {
            localFormDirectories = new HashMap<String, File>();
            for (BriefcaseFormDefinition localForm : FileSystemUtils.getBriefcaseFormList()) {
                // Example: legacy "a" then new-place "a" gives the new one. New-place "a" then
                // legacy "a" keeps the new one, because the key exists and the legacy form is not
                // in the new place. When two forms are both in the new place, the later one wins.
                if (!localFormDirectories.containsKey(localForm.getId()) || localForm.isInTheNewPlace()) {
                    localFormDirectories.put(localForm.getId(), localForm.getFormDirectory());
                }
            }
        }

        File localFormDirectory = localFormDirectories.get(sourceForm.getId());
        if (localFormDirectory == null) {
            File formsFolder = FileSystemUtils.determineFormsFolder(FileSystemUtils.getBriefcaseFolder(), true);
            localFormDirectory = FileSystemUtils.getFormDirectory(formsFolder, sourceForm.getName(),
                sourceForm.getId(), true, true);
            // Recording the folder makes a second call for the same ID, such as
            // countNewSubmissions followed by mergeForm, land on the same folder.
            localFormDirectories.put(sourceForm.getId(), localFormDirectory);
        }
        return localFormDirectory;
    }

    /**
     * Copies each file and folder of source that target lacks, keeping the files' dates. Files
     * already in target are left untouched.
     */
    private void mergeDirectory(File source, File target) throws FileSystemException {
        File[] entries = source.listFiles();
        // listFiles returns null for a missing, unreadable or non-folder source. An empty folder
        // gives an empty array and only creates the target.
        if (entries == null) {
            throw new FileSystemException("Unable to read directory: " + source.getAbsolutePath());
        }
        try {
            // This fails with an IOException when target exists as a file.
            FileUtils.forceMkdir(target);
            for (File entry : entries) {
                File targetEntry = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    if (!targetEntry.exists()) {
                        // A subtree missing from target is copied as a whole.
                        FileUtils.copyDirectory(entry, targetEntry);
                    } else if (targetEntry.isDirectory()) {
                        // A file in target that has a folder's name is left alone, and the source
                        // folder's content is not copied.
                        mergeDirectory(entry, targetEntry);
                    }
                } else if (!targetEntry.exists()) {
                    // A file whose name already exists in target, as a file or as a folder, is
                    // never overwritten, even when the contents differ.
                    FileUtils.copyFile(entry, targetEntry);
                }
            }
        } catch (IOException e) {
            // Entries copied before the failure stay in target; nothing is rolled back.
            throw new FileSystemException("Unable to copy " + source.getAbsolutePath() + " to "
                + target.getAbsolutePath() + ": " + e.getMessage(), e);
        }
    }
}
