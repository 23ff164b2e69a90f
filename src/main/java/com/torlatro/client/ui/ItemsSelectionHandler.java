package com.torlatro.client.ui;

import com.torlatro.client.export.TooLongKeyException;
import com.torlatro.client.export.TooManyFieldsException;
import com.torlatro.client.export.TooManyItemsException;
import com.torlatro.client.model.ItemSelection;

import java.util.List;

/**
 * Interface to facilitate the handling of form/dataset selection events 
 * in different ways, depending on the export (Excel, KML, or secondary export).
 */
public interface ItemsSelectionHandler {
	
	/**
	 * This is the main method in this interface.  It does the 
	 * work of handling the given list of selected items (forms or datasets), 
	 * and this is the method wherein the different implementations vary.
	 * @param selectedItems
	 * @throws TooManyFieldsException 
	 * @throws TooLongKeyException 
	 * @throws TooManyItemsException 
	 */
	void onFormsSelected(List<ItemSelection> selectedItems) throws TooManyFieldsException, TooLongKeyException, TooManyItemsException;

}
