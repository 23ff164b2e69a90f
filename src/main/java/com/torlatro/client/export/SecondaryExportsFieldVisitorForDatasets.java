/*
 * Subset export for datasets: once the base class has loaded the preferences, this class only
 * posts a status message and checks no fields against a form definition.
 */
package com.torlatro.client.export;

import com.torlatro.client.event.StatusUpdateEvent;

import org.bushe.swing.event.EventBus;

public class SecondaryExportsFieldVisitorForDatasets extends SecondaryExportsFieldVisitor {

	public SecondaryExportsFieldVisitorForDatasets(SyncSession session) {
		super(session);
	}

	@Override
	protected void postInitializationTasks() throws Exception {
		EventBus.publish(new StatusUpdateEvent("Initialized " + getServiceName() + " for the dataset " + formName + "..."));						
	}
	
}
