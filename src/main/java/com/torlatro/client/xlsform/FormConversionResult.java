/*
 * Holds one XLSForm conversion outcome, fixed at construction: a RESULT_ code, the generated XML
 * file and the converter's console text.
 */
package com.torlatro.client.xlsform;

import java.io.File;

/**
 * Result of a form conversion from XLSForm to xml. 
 * 
 */
public class FormConversionResult {

    /**
     * Successful conversion.
     */
    public static final int RESULT_OK = 1;
    
    /**
     * Warnings or errors that do not advice to delete the conversion.
     */
    public static final int RESULT_WARNING = 2;

    /**
     * Fatal errors. Usually shouldn't be forwarded to the actual validation phase.
     */
    public static final int RESULT_ERROR = 3;
    
    /**
     * One of the RESULT_ codes, which rise with severity; FormValidationWorker merges them with
     * validation codes by taking the larger.
     */
    private final int result;
    
    /**
     * Null when the conversion produced no XML; FormValidationWorker then skips validation.
     */
    private final File xmlForm;

    private final String consoleOutput;

    public FormConversionResult(int result, File xmlForm, String consoleOutput) {
        this.result = result;
        this.xmlForm = xmlForm;
        this.consoleOutput = consoleOutput;
    }

    public int getResult() {
        return result;
    }

    public File getXmlForm() {
        return xmlForm;
    }

    public String getConsoleOutput() {
        return consoleOutput;
    }
}
