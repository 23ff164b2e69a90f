package com.torlatro.client.event;

import com.torlatro.client.export.SyncSession;

/**
 * Issued when a sync task has completed.
 */
public class SyncCompletedEvent {

	private final SyncSession syncSession;

	/**
	 * Keeps a reference to the completed session, not a copy.
	 */
	public SyncCompletedEvent(final SyncSession syncSession) {
		this.syncSession = syncSession;
	}

	public SyncSession getSyncSession() {
		return this.syncSession;
	}

}
