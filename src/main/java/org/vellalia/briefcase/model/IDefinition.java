/*
 * Shared view of listable items: an id and a name, an optional version, whether the item is local
 * or remote, and its group and position when the listing is grouped.
 */
package org.vellalia.briefcase.model;

/**
 * The definition of an item that can be listed, selected and transferred: a form, a dataset or a
 * group, held locally or on a server.
 */
public interface IDefinition {

	/**
	 * Where a definition is held.
	 */
	enum LocationType {
		LOCAL, REMOTE
	}

	String getId();

	String getName();

	/**
	 * @return the version of the definition, or null if it has none
	 */
	String getVersionString();

	LocationType getLocation();

	/**
	 * @return the id of the group holding the item, or null if it is not in a group
	 */
	Integer getGroupId();

	/**
	 * @return the position of the item within its group, or null if unknown. It must not be null
	 *         when the listing has groups.
	 */
	Float getOrdinal();
}
