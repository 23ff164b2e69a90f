/*
 * Immutable value object built from a server's form list. It holds only what that list supplies,
 * so getFormDefinitionFile has no local file to return. The three URLs are stored as plain strings
 * for other code to fetch. The location is always REMOTE, and the group id and ordinal are passed
 * through unchanged, with null allowed for each.
 */
package org.vellalia.briefcase.model;

import com.torlatro.client.form.IFormDefinition;

import java.io.File;

/**
 * A form as listed by a server: its id, name and version, its place in the server's groups, and
 * where its definition, its media manifest and its submission list can be downloaded.
 */
public class RemoteFormDefinition implements IFormDefinition {

	private final String id;
	private final String name;
	private final String versionString;
	private final Integer groupId;
	private final Float ordinal;
	private final String downloadUrl;
	private final String manifestUrl;
	private final String submissionListUrl;

	/**
	 * @param versionString
	 *            null if the form has no version
	 * @param groupId
	 *            null if the form is not in a group
	 * @param ordinal
	 *            the position within the group; must not be null when the listing has groups
	 * @param downloadUrl
	 *            the URL of the form definition
	 * @param manifestUrl
	 *            the URL of the media manifest, or null if the form has no media
	 * @param submissionListUrl
	 *            the URL of the list of the form's submissions
	 */
	public RemoteFormDefinition(String id, String name, String versionString, Integer groupId, Float ordinal,
			String downloadUrl, String manifestUrl, String submissionListUrl) {
		// Values are stored as given, without checks, so a null id, name or download URL is
		// accepted here.
		this.id = id;
		this.name = name;
		this.versionString = versionString;
		this.groupId = groupId;
		this.ordinal = ordinal;
		this.downloadUrl = downloadUrl;
		this.manifestUrl = manifestUrl;
		this.submissionListUrl = submissionListUrl;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getVersionString() {
		return versionString;
	}

	@Override
	public LocationType getLocation() {
		// Always REMOTE, which is how a listing tells this definition apart from one held in local
		// storage.
		return LocationType.REMOTE;
	}

	@Override
	public Integer getGroupId() {
		return groupId;
	}

	@Override
	public Float getOrdinal() {
		return ordinal;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public String getManifestUrl() {
		return manifestUrl;
	}

	public String getSubmissionListUrl() {
		return submissionListUrl;
	}

	/**
	 * @return null, because the definition is not a local file
	 */
	@Override
	public File getFormDefinitionFile() {
		return null;
	}
}
