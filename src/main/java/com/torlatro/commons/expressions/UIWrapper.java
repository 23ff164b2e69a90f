/*
 * Implemented once per UI toolkit; getWidget supplies the object that validation errors report
 * back.
 */
package com.torlatro.commons.expressions;

/**
 * Gives toolkit-free access to the text of a UI widget.
 *
 * @param <W> the widget type
 */
public interface UIWrapper<W> {

	String getText();

	W getWidget();
}
