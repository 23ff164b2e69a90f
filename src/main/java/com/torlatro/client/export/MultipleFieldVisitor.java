/*
 * Forwards each FieldVisitor call to every registered visitor, in the order they were added, so
 * one traversal can feed several exports. isEnabled is true when at least one child is enabled,
 * yet calls still reach every child. An ExportException from one child's onInstanceId stops the
 * loop, so the children after it never see that id.
 */
package com.torlatro.client.export;

import com.torlatro.client.model.ExportException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.vellalia.briefcase.model.IDefinition;

public class MultipleFieldVisitor implements FieldVisitor {

	private List<FieldVisitor> fieldVisitors;
	
	public MultipleFieldVisitor() {
		fieldVisitors = new ArrayList<FieldVisitor>(0);
	}
	
	public void addVisitor(FieldVisitor fieldVisitor) {
		fieldVisitors.add(fieldVisitor);
	}
	
	@Override
	public boolean isEnabled() {
		for (FieldVisitor fieldVisitor : fieldVisitors) {
			if (fieldVisitor.isEnabled()) {
				return true;
			}
		}
		
		return false;
	}
	
	@Override
	public void initialize(File outputDir, IDefinition itemDefinition) {
		for (FieldVisitor fieldVisitor : fieldVisitors) {
			fieldVisitor.initialize(outputDir, itemDefinition);
		}
	}

	@Override
	public void onInstanceId(String instanceId) throws ExportException {
		for (FieldVisitor fieldVisitor : fieldVisitors) {
			fieldVisitor.onInstanceId(instanceId);
		}
	}

	@Override
	public void track(String destinationLabel, String value, String longFieldName, String suffix, String choiceValue, int fieldType) {
		for (FieldVisitor fieldVisitor : fieldVisitors) {
			fieldVisitor.track(destinationLabel, value, longFieldName, suffix, choiceValue, fieldType);
		}
	}

	@Override
	public void finish() {
		for (FieldVisitor fieldVisitor : fieldVisitors) {
			fieldVisitor.finish();
		}
	}
	
	@Override
	public String getExportsUniqueIdentifyingField() {
		// The children have no single shared identifying field, so this returns null.
		return null;
	}
}
