package com.torlatro.client.xlsform;

import org.odk.validate.FormValidationResult;

/**
 * Listener to be notified of a validation result.
 * 
 */
public interface FormValidationListener {

    /**
     * Called to notify the result of a form validation.
     * 
     * @param formValidationResult
     *            the result of a form validation.
     */
    void onResult(FormValidationResult formValidationResult);
}
