/*
 * UI object that also reports the timestamp of its latest data.
 */
package com.torlatro.client.ui;

import org.vellalia.briefcase.model.IDefinition;

public abstract class IMetaData<T extends IDefinition> extends UIObjectBase<T>
{
    public abstract Long getLastDataTimestamp();
}
