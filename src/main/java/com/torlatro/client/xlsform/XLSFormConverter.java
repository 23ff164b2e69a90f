/*
 * A one-method contract for converting a form file into a FormConversionResult. Both
 * implementations here run an external converter process.
 */
package com.torlatro.client.xlsform;

import java.io.File;
import java.io.IOException;

public interface XLSFormConverter {

	FormConversionResult convertForm(File formData) throws IOException, InterruptedException;
}
