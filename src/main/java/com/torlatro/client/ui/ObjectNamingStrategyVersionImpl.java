package com.torlatro.client.ui;

import com.torlatro.commons.utils.FormInfo;

import org.apache.commons.lang.StringUtils;

/**
 * Implementation of {@link ObjectNamingStrategy}, which can append the object's version to its
 * name.
 *
 * @param <T> the type of the object
 */
public class ObjectNamingStrategyVersionImpl<T extends UIObject>
        implements ObjectNamingStrategy<T> {

    private final boolean showVersion;

    public ObjectNamingStrategyVersionImpl(boolean showVersion) {
        this.showVersion = showVersion;
    }

    @Override
    public String getLabel(T object) {
        return createLabel(object);
    }

    private String createLabel(T object) {
        String name = object.getName();

        if (showVersion) {
            String versionString = FormInfo.createVersionStringUI("v:", object.getItemDefinition()
                .getVersionString(), null);
            // A blank version leaves the name unchanged, so no empty "()" is appended.
            if (StringUtils.isNotBlank(versionString)) {
                // If versionString is "v:3" and the name is "Survey", the label becomes "Survey
                // (v:3)".
                name = name + " (" + versionString + ")";
            }
        }
        return name;
    }
}
