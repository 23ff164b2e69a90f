/*
 * Event wrapping a GroupStatus; getStatusString delegates to it, so a null status makes that call
 * throw NullPointerException.
 */
package com.torlatro.client.event;

import com.torlatro.client.groups.GroupStatus;

public class GroupStatusEvent {
	private final GroupStatus groupStatus;

	public GroupStatusEvent(final GroupStatus groupStatus) {
		this.groupStatus = groupStatus;
	}

	public GroupStatus getGroupStatus() {
		return groupStatus;
	}

	public String getStatusString() {
		return groupStatus.getStatusString();
	}
}
