/*
 * Maps local storage onto folders and reads what is stored there. The storage folder is always
 * built from the parent folder kept in BriefcasePreferences plus a fixed name, and every other
 * path, such as forms folders, form folders, media, instances and backups, is derived from it or
 * from a base passed in, so changing the stored parent moves the whole tree.
 * establishBriefcaseStorageLocation settles that parent, prompting when needed, and accepts only
 * folders that pass assertBriefcaseStorageLocationParentFolder and its ancestor checks. Form and
 * dataset lists are built by scanning each sub-folder of the forms or datasets folders for its
 * definition file and handing that file to a visitor.
 */
package org.vellalia.briefcase.util;

import com.torlatro.client.datasets.LocalDatasetDefinition;
import com.torlatro.client.ui.WindowWithToggleableUI;
import com.torlatro.client.util.FormUtils;
import com.torlatro.client.util.file.BriefcaseFormDefinitionVisitor;
import com.torlatro.client.util.file.DatasetDefinitionVisitor;
import com.torlatro.client.util.file.DefinitionFileVisitor;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.model.FileSystemException;

/**
 * Static helpers for the local storage tree: where it is, how its forms and datasets folders are
 * laid out, and how they are read.
 *
 * <pre>
 * &lt;stored parent folder&gt;/TorlaTro Sync Storage/
 *     forms/&lt;safe form name&gt;/              legacy place
 *     forms by id/FORMID - &lt;id&gt;/           new place
 *         form.xml, media/, instances/
 *     datasets/DATASET - &lt;id&gt;/definition.xml
 *     backups/
 * </pre>
 */
public final class FileSystemUtils {

	/**
	 * Fixed name of the storage folder under the chosen parent; it is also shown to the user in
	 * the chooser title, prompts and error messages.
	 */
	private static final String BRIEFCASE_DIRECTORY_NAME = "TorlaTro Sync Storage";

	/**
	 * Two layouts are kept side by side: legacy folders named from the form name, and new-place
	 * folders named from the form ID. Listing reads both, while ServerFetcher.downloadForm writes
	 * only to the new place.
	 */
	private static final String LEGACY_FORMS_FOLDER_NAME = "forms";
	private static final String NEW_FORMS_FOLDER_NAME = "forms by id";
	private static final String BACKUPS_FOLDER_NAME = "backups";

	private static final String FORM_DEFINITION_FILE_NAME = "form.xml";
	private static final String MEDIA_FOLDER_NAME = "media";
	private static final String INSTANCES_FOLDER_NAME = "instances";
	private static final String DATASET_DEFINITION_FILE_NAME = "definition.xml";

	/**
	 * A folder counts as an ODK device folder only when all three of these names match together;
	 * see isUnderODKFolder.
	 */
	private static final String ODK_FOLDER_NAME = "odk";
	private static final String ODK_FORMS_FOLDER_NAME = "forms";
	private static final String ODK_INSTANCES_FOLDER_NAME = "instances";

	/**
	 * Characters that are not allowed in file names on at least one supported platform.
	 */
	private static final String UNSAFE_FILENAME_CHARACTERS = "[/\\\\:*?<>|\"]";

	private FileSystemUtils() {
	}

	/**
	 * @return the fixed name of the storage folder, created inside the stored parent folder.
	 */
	public static String getBriefcaseDirectoryName() {
		return BRIEFCASE_DIRECTORY_NAME;
	}

	/**
	 * @return the storage folder. When no parent folder is stored, it lies in the user's home
	 *         folder.
	 */
	public static File getBriefcaseFolder() {
		return new File(BriefcasePreferences.getBriefcaseDirectoryProperty(), getBriefcaseDirectoryName());
	}

	/**
	 * Makes sure a usable storage location is set. When the stored parent folder is missing or
	 * unusable, or when forcePrompt is set, the UI of the parent is disabled and the user is asked
	 * for the parent folder of the storage. The parent's full UI is enabled again once a location
	 * is set. If the user declines to choose one while no usable location exists, the UI stays
	 * disabled.
	 * 
	 * @param parent
	 *            the window asking, and the owner of the chooser
	 * @param forcePrompt
	 *            true to ask even when a usable location is set
	 */
	public static <T extends Window & WindowWithToggleableUI> void establishBriefcaseStorageLocation(T parent,
			boolean forcePrompt) {
		// A null path means no parent is stored, and it counts as unusable.
		String storedParentPath = BriefcasePreferences.getBriefcaseDirectoryIfSet();
		// The usability check may create the storage folder under the stored parent as a side
		// effect.
		boolean usable = storedParentPath != null && isUsableStorageParent(new File(storedParentPath));

		if (usable && !forcePrompt) {
			parent.setFullUIEnabled(true);
			return;
		}

		// The UI stays disabled for the whole prompt. It is enabled again only at the end, after a
		// new location is stored or the usable one already set is kept.
		parent.setFullUIEnabled(false);

		// The loop ends when a valid folder is chosen, when the user cancels while a usable
		// location exists, or when the user declines to choose. An invalid choice shows its
		// message and opens the chooser again.
		while (true) {
			JFileChooser chooser = new JFileChooser();
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			chooser.setMultiSelectionEnabled(false);
			chooser.setDialogTitle("Choose the folder in which to keep the " + getBriefcaseDirectoryName());
			// The chooser starts in the stored parent whenever that folder still exists, even if
			// it failed the other checks.
			if (storedParentPath != null && new File(storedParentPath).isDirectory()) {
				chooser.setCurrentDirectory(new File(storedParentPath));
			}

			int result = chooser.showDialog(parent, "Select");
			if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null) {
				// The absolute path is used so that the path stored in preferences does not depend
				// on the working folder.
				File chosenParent = chooser.getSelectedFile().getAbsoluteFile();
				try {
					assertBriefcaseStorageLocationParentFolder(chosenParent);
					File storageFolder = new File(chosenParent, getBriefcaseDirectoryName());
					// The storage folder is created before the preference is saved, so a parent is
					// only ever stored once its storage folder exists.
					if (!storageFolder.isDirectory() && !storageFolder.mkdirs()) {
						throw new FileSystemException("Unable to create the folder " + storageFolder.getAbsolutePath());
					}
					// The parent is stored, not the storage folder itself, because
					// getBriefcaseFolder appends the fixed name.
					BriefcasePreferences.setBriefcaseDirectoryProperty(chosenParent.getAbsolutePath());
					break;
				} catch (FileSystemException e) {
					JOptionPane.showMessageDialog(parent, e.getMessage(), "Invalid storage location",
							JOptionPane.ERROR_MESSAGE);
				}
			} else if (usable) {
				// the location already set stays in use
				break;
			} else {
				// Reached on cancel when no usable location exists. Answering Yes loops back to
				// the chooser, and any other answer leaves the method.
				int answer = JOptionPane.showConfirmDialog(parent,
						"TorlaTro Sync needs a folder in which to keep its "
								+ getBriefcaseDirectoryName() + ".\n"
								+ "Do you want to choose one now?\n\n"
								+ "If not, the application stays disabled until it is restarted.",
						"Storage location needed", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
				if (answer != JOptionPane.YES_OPTION) {
					return;
				}
			}
		}

		parent.setFullUIEnabled(true);
	}

	/**
	 * A stored parent folder is usable when it passes the parent folder check and holds, or can be
	 * given, the storage folder.
	 */
	private static boolean isUsableStorageParent(File parentFolder) {
		try {
			assertBriefcaseStorageLocationParentFolder(parentFolder);
		} catch (FileSystemException e) {
			return false;
		}
		File storageFolder = new File(parentFolder, getBriefcaseDirectoryName());
		// A failed mkdirs makes the parent unusable. A successful one means that merely checking a
		// stored parent can create its storage folder.
		return storageFolder.isDirectory() || storageFolder.mkdirs();
	}

	/**
	 * Checks that a folder can hold the storage folder: it must be an existing, writable folder
	 * that is neither inside an ODK device folder nor inside the storage tree.
	 * 
	 * @param parentFolder
	 *            the folder to check
	 * @throws FileSystemException
	 *             with a message for the user when the folder is not suitable
	 */
	public static void assertBriefcaseStorageLocationParentFolder(File parentFolder) throws FileSystemException {
		// The checks run in this order and stop at the first failure, so each case gets its own
		// message. For example, a missing path is reported as not existing rather than as not a
		// folder.
		if (parentFolder == null) {
			throw new FileSystemException("No folder was given for the " + getBriefcaseDirectoryName() + ".");
		}
		if (!parentFolder.exists()) {
			throw new FileSystemException("The folder " + parentFolder.getAbsolutePath() + " does not exist.");
		}
		if (!parentFolder.isDirectory()) {
			throw new FileSystemException(parentFolder.getAbsolutePath() + " is not a folder.");
		}
		if (!parentFolder.canWrite()) {
			throw new FileSystemException("The folder " + parentFolder.getAbsolutePath() + " is not writable.");
		}
		// Example: if /u/odk holds both a forms and an instances folder, choosing /u/odk/x is
		// refused.
		if (isUnderODKFolder(parentFolder)) {
			throw new FileSystemException("The folder you have chosen appears to be within an ODK Device directory.");
		}
		// The comparison is made against the storage folder of the currently stored parent. So
		// choosing that storage folder, or anything inside it, is refused, while choosing the
		// current parent again passes.
		if (isUnderBriefcaseFolder(parentFolder)) {
			throw new FileSystemException("Please choose a folder that is outside the " + getBriefcaseDirectoryName()
					+ " tree.");
		}
	}

	/**
	 * @return true if the file is the storage folder or lies inside it.
	 */
	public static boolean isUnderBriefcaseFolder(File file) {
		// Both sides are canonical, so links and ".." segments resolve before comparing. Example:
		// with the storage folder at /d/TorlaTro Sync Storage, the path /d/TorlaTro Sync
		// Storage/forms/../backups gives true, and /d gives false.
		File briefcaseFolder = canonical(getBriefcaseFolder());
		File current = canonical(file);
		// getParentFile returns null above the filesystem root, which ends the walk.
		while (current != null) {
			if (current.equals(briefcaseFolder)) {
				return true;
			}
			current = current.getParentFile();
		}
		return false;
	}

	/**
	 * @return true if the file, or one of its ancestors, is an ODK device folder: a folder named
	 *         "odk" that holds "forms" and "instances" folders.
	 */
	public static boolean isUnderODKFolder(File file) {
		File current = canonical(file);
		while (current != null) {
			// The name is matched ignoring case, so "ODK" also counts, but the two sub-folder
			// names must both be present as folders.
			if (ODK_FOLDER_NAME.equalsIgnoreCase(current.getName())
					&& new File(current, ODK_FORMS_FOLDER_NAME).isDirectory()
					&& new File(current, ODK_INSTANCES_FOLDER_NAME).isDirectory()) {
				return true;
			}
			current = current.getParentFile();
		}
		return false;
	}

	/**
	 * If canonical resolution fails, the absolute path is used, so the ancestor checks still run,
	 * though without resolving links.
	 */
	private static File canonical(File file) {
		try {
			return file.getCanonicalFile();
		} catch (IOException e) {
			return file.getAbsoluteFile();
		}
	}

	/**
	 * Removes the characters /\:*?&lt;&gt;|" and surrounding blanks. Example: "a/b: c " gives
	 * "ab c".
	 * 
	 * @param name
	 *            the name to make safe
	 * @param fallback
	 *            used, made safe the same way, when nothing is left of the name
	 * @return a name that can be used as a file or folder name
	 */
	public static String asFilesystemSafeName(String name, String fallback) {
		String safeName = stripUnsafeCharacters(name);
		// A null name, or one made only of unsafe characters and blanks, falls back. Example: the
		// name "???" with fallback "form" gives "form". If the fallback is also null or empty, the
		// result is "".
		if (safeName.isEmpty()) {
			safeName = stripUnsafeCharacters(fallback);
		}
		return safeName;
	}

	private static String stripUnsafeCharacters(String name) {
		if (name == null) {
			return "";
		}
		// The character class removes / \ : * ? < > | and ". Trimming comes after removal, so "a
		// /" gives "a".
		return name.replaceAll(UNSAFE_FILENAME_CHARACTERS, "").trim();
	}

	/**
	 * @param base
	 *            a storage root (local storage, or the sync folder on an external drive)
	 * @return the legacy forms folder and the new-place forms folder under base, in that order.
	 *         They need not exist.
	 */
	public static File[] getFormsFolders(File base) {
		// The legacy folder comes first. readDefinitions keeps this order, so in an unsorted list
		// legacy forms precede new-place ones.
		return new File[] { determineFormsFolder(base, false), determineFormsFolder(base, true) };
	}

	/**
	 * @return the new-place forms folder under base if inNewPlace, else the legacy one.
	 */
	public static File determineFormsFolder(File base, boolean inNewPlace) {
		return new File(base, inNewPlace ? NEW_FORMS_FOLDER_NAME : LEGACY_FORMS_FOLDER_NAME);
	}

	/**
	 * @param formsFolder
	 *            the forms folder holding the form folder
	 * @param formName
	 *            the form title
	 * @param formId
	 *            the form ID
	 * @param inNewPlace
	 *            true for a new-place folder name ("FORMID - &lt;id&gt;"), false for one made from
	 *            the form name
	 * @param createIfMissing
	 *            true to create the folder when it does not exist
	 * @return the folder of one form
	 * @throws FileSystemException
	 *             if no folder name can be made, or the folder cannot be created
	 */
	public static File getFormDirectory(File formsFolder, String formName, String formId, boolean inNewPlace,
			boolean createIfMissing) throws FileSystemException {
		// The caller's inNewPlace becomes preferFormId, so new-place folders are named from the
		// form ID and legacy ones from the form name.
		File formDirectory = new File(formsFolder, formFolderName(formName, formId, inNewPlace));
		// An existing folder is reused. mkdirs also creates a missing forms folder above it.
		if (createIfMissing && !formDirectory.isDirectory() && !formDirectory.mkdirs()) {
			throw new FileSystemException("Unable to create directory: " + formDirectory.getAbsolutePath());
		}
		return formDirectory;
	}

	/**
	 * @param formName
	 *            the form title
	 * @param formId
	 *            the form ID
	 * @param useLegacy
	 *            true to look in the legacy forms folder, false for the new-place one
	 * @param preferFormId
	 *            true for a folder name made from the form ID, see
	 *            {@link FormUtils#getFormFolderName(String, String, boolean)}
	 * @return the folder of one form in local storage. It is not created.
	 * @throws FileSystemException
	 *             if no folder name can be made
	 */
	public static File getFormDirectory(String formName, String formId, boolean useLegacy, boolean preferFormId)
			throws FileSystemException {
		// useLegacy picks the forms folder and preferFormId picks the name style, independently,
		// so the name style need not match the folder.
		File formsFolder = determineFormsFolder(getBriefcaseFolder(), !useLegacy);
		return new File(formsFolder, formFolderName(formName, formId, preferFormId));
	}

	private static String formFolderName(String formName, String formId, boolean preferFormId)
			throws FileSystemException {
		String folderName = null;
		// When preferFormId is set and there is no form ID, FormUtils is not called and the check
		// below throws. Without preferFormId, FormUtils is called even with a null ID.
		if (!preferFormId || formId != null) {
			folderName = FormUtils.getFormFolderName(formId, formName, preferFormId);
		}
		// A name that trims to the new-place prefix with nothing after it is refused like an empty
		// one.
		if (folderName == null || folderName.trim().isEmpty() || "FORMID -".equals(folderName.trim())) {
			throw new FileSystemException("No folder name can be made for the form \"" + formName + "\" ("
					+ formId + ")");
		}
		return folderName;
	}

	/**
	 * @return the form definition file inside a form folder.
	 */
	public static File getFormDefinitionFile(File formDirectory) {
		return new File(formDirectory, FORM_DEFINITION_FILE_NAME);
	}

	/**
	 * @return the media folder of a form, created if missing.
	 * @throws FileSystemException
	 *             if the folder cannot be created
	 */
	public static File getMediaDirectory(File formDirectory) throws FileSystemException {
		File mediaDirectory = new File(formDirectory, MEDIA_FOLDER_NAME);
		// An existing media folder is reused. Only a missing one that cannot be made throws.
		if (!mediaDirectory.isDirectory() && !mediaDirectory.mkdirs()) {
			throw new FileSystemException("Unable to create directory: " + mediaDirectory.getAbsolutePath());
		}
		return mediaDirectory;
	}

	/**
	 * @return the media folder of a form, or null if it does not exist.
	 */
	public static File getMediaDirectoryIfExists(File formDirectory) {
		File mediaDirectory = new File(formDirectory, MEDIA_FOLDER_NAME);
		// Returns null rather than a File for a missing folder, so callers must check before
		// listing it.
		return mediaDirectory.isDirectory() ? mediaDirectory : null;
	}

	/**
	 * @return the submissions folder of a form, one sub-folder per submission. It need not exist.
	 */
	public static File getFormInstancesDirectory(File formDirectory) {
		return new File(formDirectory, INSTANCES_FOLDER_NAME);
	}

	/**
	 * @return the folder of one submission: its instanceID with each character other than a
	 *         letter, digit, '.', '_' or '-' made '_'. It need not exist.
	 */
	public static File getFormInstanceDirectory(File formDirectory, String instanceId) {
		// Example: "uuid:ab 1" becomes "uuid_ab_1". The instanceId must not be null, or replaceAll
		// throws NullPointerException.
		return new File(getFormInstancesDirectory(formDirectory), instanceId.replaceAll("[^A-Za-z0-9._-]", "_"));
	}

	/**
	 * @return the folder that holds form backups. It need not exist.
	 */
	public static File getBackupFormsFolder() {
		return new File(getBriefcaseFolder(), BACKUPS_FOLDER_NAME);
	}

	/**
	 * @return the forms in both forms folders of local storage, sorted by name. The same form ID
	 *         may appear once in each folder. Unreadable forms are left out.
	 */
	public static List<BriefcaseFormDefinition> getBriefcaseFormList() {
		return getBriefcaseFormList(getFormsFolders(getBriefcaseFolder()));
	}

	/**
	 * @param formsFolders
	 *            the forms folders to read; missing ones are skipped
	 * @return the forms in the given folders, sorted by name. Unreadable forms are left out.
	 */
	public static List<BriefcaseFormDefinition> getBriefcaseFormList(File[] formsFolders) {
		List<BriefcaseFormDefinition> forms = readDefinitions(formsFolders, FORM_DEFINITION_FILE_NAME,
				new BriefcaseFormDefinitionVisitor());
		// Collections.sort is stable, so forms with equal names keep their folder order, legacy
		// before new place.
		Collections.sort(forms, new Comparator<BriefcaseFormDefinition>() {
			@Override
			public int compare(BriefcaseFormDefinition f1, BriefcaseFormDefinition f2) {
				return compareNames(f1.getName(), f2.getName());
			}
		});
		return forms;
	}

	/**
	 * @param visitor
	 *            creates one definition per form definition file
	 * @return a mutable list of the definitions of the forms in both forms folders of local
	 *         storage, in folder order. Forms the visitor rejects are left out.
	 */
	public static <T> List<T> getBriefcaseFormList(DefinitionFileVisitor<T> visitor) {
		// This list is not sorted, unlike the other overloads.
		return readDefinitions(getFormsFolders(getBriefcaseFolder()), FORM_DEFINITION_FILE_NAME, visitor);
	}

	/**
	 * @return the datasets in local storage, sorted by name. Unreadable datasets are left out.
	 */
	public static List<LocalDatasetDefinition> getBriefcaseDatasetList() {
		return getBriefcaseDatasetList(FormUtils.getDatasetsFolder());
	}

	/**
	 * @param datasetsFolder
	 *            the datasets folder to read; it need not exist
	 * @return the datasets in the given folder, sorted by name. Unreadable datasets are left out.
	 */
	public static List<LocalDatasetDefinition> getBriefcaseDatasetList(File datasetsFolder) {
		List<LocalDatasetDefinition> datasets = readDefinitions(new File[] { datasetsFolder },
				DATASET_DEFINITION_FILE_NAME, new DatasetDefinitionVisitor());
		Collections.sort(datasets, new Comparator<LocalDatasetDefinition>() {
			@Override
			public int compare(LocalDatasetDefinition d1, LocalDatasetDefinition d2) {
				return compareNames(d1.getName(), d2.getName());
			}
		});
		return datasets;
	}

	private static int compareNames(String name1, String name2) {
		// Null names sort as empty, so they come first. Case is ignored, so "alpha" sorts before
		// "Beta".
		return String.CASE_INSENSITIVE_ORDER.compare(name1 == null ? "" : name1, name2 == null ? "" : name2);
	}

	/**
	 * Visits the definition file of every sub-folder of the given folders that has one. Folders
	 * are taken in the given order, their sub-folders by name.
	 */
	private static <T> List<T> readDefinitions(File[] folders, String definitionFileName,
			DefinitionFileVisitor<T> visitor) {
		List<T> definitions = new ArrayList<T>();
		// A null array or null entry yields no definitions rather than an error.
		if (folders == null) {
			return definitions;
		}
		for (File folder : folders) {
			if (folder == null) {
				continue;
			}
			// listFiles gives null for a missing folder, a path that is not a folder, or a read
			// error; such a folder is skipped.
			File[] itemFolders = folder.listFiles();
			if (itemFolders == null) {
				continue;
			}
			// Sorting by path gives a repeatable order. Whether case matters follows the
			// platform's File ordering.
			Arrays.sort(itemFolders);
			for (File itemFolder : itemFolders) {
				if (!itemFolder.isDirectory()) {
					continue;
				}
				File definitionFile = new File(itemFolder, definitionFileName);
				// Only direct sub-folders whose definition file is a regular file are visited.
				// Loose files and deeper folders are ignored.
				if (!definitionFile.isFile()) {
					continue;
				}
				try {
					definitions.add(visitor.createDefinition(definitionFile));
				} catch (BadFormDefinition e) {
					// A rejected file is reported on standard error and scanning goes on, so one
					// bad folder does not hide the rest.
					System.err.println("Skipping " + definitionFile.getAbsolutePath() + ": " + e.getMessage());
				}
			}
		}
		return definitions;
	}
}
