/*
 * Stacks RelevanceExpressionBuilder rows top to bottom in a single GridBagLayout column. The final
 * row always gets constraints that take any leftover vertical space, and every earlier row gets
 * plain constraints with a small bottom gap. Adding or removing a row rewrites the constraints of
 * the remaining rows, then re-lays out the panel and refreshes each row's add and remove buttons.
 * The field list stored here is handed to each new builder, so setFormFields must be called before
 * addNewExpressionBuilder for builders to receive it.
 */
package com.torlatro.client.ui;

import com.torlatro.commons.forms.client.FormField;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

public class RelevanceExpressionContainer extends JPanel{

	private static final int BORDER_SIZE = 6;
	
	/**
	 * Null until setFormFields is called; each builder gets whatever list is stored when it is
	 * created.
	 */
	private List<FormField> formFields;
	private final GridBagLayout gridBagLayout;
	private GridBagConstraints gridBagConstraintsNotLast;
	private GridBagConstraints gridBagConstraintsLast;

	public RelevanceExpressionContainer() {
		super();
		gridBagLayout = new GridBagLayout();
		setLayout(gridBagLayout);
		setBorder(new EmptyBorder(BORDER_SIZE, BORDER_SIZE, BORDER_SIZE, BORDER_SIZE));
		
		gridBagConstraintsNotLast = new GridBagConstraints();
		gridBagConstraintsNotLast.gridx = 0;
		gridBagConstraintsNotLast.weightx = 1;  // Force full width (even when last)
		gridBagConstraintsNotLast.weighty = 0;
		gridBagConstraintsNotLast.insets = new Insets(0, 0, 2, 0);
		gridBagConstraintsNotLast.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraintsNotLast.anchor = GridBagConstraints.NORTH;
		
		// Cloning keeps every setting shared, so the two objects differ only in vertical weight
		// and bottom gap. GridBagLayout copies constraints when they are set, so one object can
		// serve many rows.
		gridBagConstraintsLast = (GridBagConstraints)gridBagConstraintsNotLast.clone();
		gridBagConstraintsLast.weighty = 1;  // Fills remaining space if last is not first
		gridBagConstraintsLast.insets = new Insets(0, 0, 0, 0);
	}

	public List<FormField> getFormFields() {
		return formFields;
	}

	public void setFormFields(List<FormField> formFields) {
		this.formFields = formFields;
	}
	
	public void addNewExpressionBuilder() {
		// Every existing row gives up the last-row weight before the new row is appended, so only
		// one row ever absorbs the extra height.
		for (int i = 0; i < getWidgetCount(); i++) {
			Component component = getComponent(i);
			gridBagLayout.setConstraints(component, gridBagConstraintsNotLast);
		}

		super.add(new RelevanceExpressionBuilder(this, getFormFields()), gridBagConstraintsLast);
		checkAddRemoveButtons();
	}

	public void removeExpressionBuilder(RelevanceExpressionBuilder expressionBuilder) {
		super.remove(expressionBuilder);

		// After the removal the rows close up, so the last-row constraints may move from the
		// removed row to the row above it.
		for (int i = 0; i < getWidgetCount() - 1; i++) {
			gridBagLayout.setConstraints(getComponent(i), gridBagConstraintsNotLast);
		}

		gridBagLayout.setConstraints(getComponent(getWidgetCount() - 1), gridBagConstraintsLast);
		checkAddRemoveButtons();
	}
	
	/**
	 * Example: with 1 row, add is on and remove is off; with 2 to 9 rows, both are on for every
	 * row; at exactly 10 rows, every add button is off.
	 */
	private void checkAddRemoveButtons() {
		revalidate();
		repaint();
		
		if(getWidgetCount() == 1) {
			RelevanceExpressionBuilder expressionBuilder = getWidget(0);
			expressionBuilder.setAddButtonEnabled(true);
			expressionBuilder.setRemoveButtonEnabled(false);
		}else {
			for(int i = 0; i < getWidgetCount(); i++) {
				RelevanceExpressionBuilder expressionBuilder = getWidget(i);
				expressionBuilder.setRemoveButtonEnabled(true);
				
				if(getWidgetCount() == 10) {
					expressionBuilder.setAddButtonEnabled(false);
				}else {
					expressionBuilder.setAddButtonEnabled(true);
				}
			}			
		}
	}
	
	/**
	 * The cast relies on every child being a builder, which holds while children are only added
	 * through addNewExpressionBuilder.
	 */
	public RelevanceExpressionBuilder getWidget(int index) {
		return (RelevanceExpressionBuilder) getComponent(index);
	}
	
	public int getWidgetCount() {
		return super.getComponentCount();
	}
	
}
