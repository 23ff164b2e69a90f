/*
 * Validates a form off the event thread and hands the outcome to a listener on the event thread.
 * XML files go straight to validateXForm. Any other file is first converted, either by the add-on
 * or by a preinstalled Python, and the resulting XML is validated; the two result codes are merged
 * by taking the larger and the two console outputs are joined. validateXForm runs FormValidator
 * and, unless that already reports 3, parses the form again with BaseFormParserForJavaRosa so
 * parser errors also become a 3 result. Exceptions during the work become a result carrying their
 * message, so done normally has something to deliver.
 */
package com.torlatro.client.xlsform;

import com.torlatro.client.util.ClientUtils;
import com.torlatro.client.util.OsUtils;

import java.awt.Window;
import java.io.File;

import javax.swing.JOptionPane;
import javax.swing.SwingWorker;

import org.odk.validate.FormValidationResult;
import org.odk.validate.FormValidator;
import org.vellalia.aggregate.exception.ODKIncompleteSubmissionData;
import org.vellalia.aggregate.parser.BaseFormParserForJavaRosa;
import org.vellalia.briefcase.model.BriefcaseFormDefinition;
import org.vellalia.briefcase.util.BadFormDefinition;

/**
 * A swing worker to perform form validation. As it can involve downloading an
 * add-on this need to be done in a non-EDT fashion. After finishing, it reports
 * the result in a callback.
 * 
 */
public class FormValidationWorker extends SwingWorker<FormValidationResult, Object> {

    private final File formFile;

    private final FormValidationListener formValidationListener;

    private final Window window;

    private final boolean useAddon;

    private final boolean deleteXFormIfAny;

    /**
     * Instantiates a new form validation worker.
     * 
     * @param formFile
     *            the form file to validate.
     * @param formValidationListener
     *            the listener to report the result to.
     * @param window
     *            the parent window for dialogs.
     * @param useAddon
     *            whether to use the add-on or not. Notice that if this is an
     *            xml file then the value is ignored, but usually passed as true
     *            anyways.
     * @param deleteXFormIfAny
     *            If this is an xlsform to xml form conversion, then this
     *            indicates whether the xml form should be deleted after
     *            execution or not. If it's an xml form then this flag is
     *            ignored.
     */
    public FormValidationWorker(
        File formFile,
        FormValidationListener formValidationListener,
        Window window,
        boolean useAddon,
        boolean deleteXFormIfAny) {
        this.formFile = formFile;
        this.formValidationListener = formValidationListener;
        this.window = window;
        this.useAddon = useAddon;
        this.deleteXFormIfAny = deleteXFormIfAny;
    }

    @Override
    protected void done() {
        try {
            // Without a listener the result is never retrieved and is dropped.
            if (formValidationListener != null) {
                FormValidationResult formValidationResult = get();
                formValidationListener.onResult(formValidationResult);
            }
        } catch (Exception e) {
            // Reached if get() fails or the listener throws; the message is shown in a dialog over
            // window.
            e.printStackTrace();
            JOptionPane.showMessageDialog(
                window,
                e.getMessage(),
                "Error",
                JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    protected FormValidationResult doInBackground() throws Exception {
        String formName = formFile.getName();
        // Removes only the last extension: "survey.xlsx" gives "survey" and "a.b.xls" gives "a.b";
        // a name without a dot is kept whole.
        if (formName.contains(".")) {
            formName = formName.substring(0, formName.lastIndexOf("."));
        }

        try {
            // Ignores case, so "form.XML" is also validated directly.
            if (formFile.getName().toLowerCase().endsWith(".xml")) {
                return validateXForm(formFile, formName);
            } else {
                XLSFormConverter xlsFormConverter;
                if (useAddon) {
                    xlsFormConverter =
                        new XLSFormConverterAddonImpl(window, OsUtils
                            .getOS().getPyxformAddon());
                } else {
                    xlsFormConverter = new XLSFormConverterPythonPreInstalled();
                }
                FormConversionResult formConversionResult =
                    xlsFormConverter.convertForm(formFile);
                File xForm = formConversionResult.getXmlForm();
                // Validation runs only when the conversion produced a file.
                if (xForm != null) {
                    try {
                        FormValidationResult formValidationResult =
                            validateXForm(xForm, formName);
                        // The larger code wins: a conversion warning (2) with a clean validation
                        // (1) gives 2.
                        int result =
                            Math.max(
                                formValidationResult.getResult(),
                                formConversionResult.getResult());

                        String consoleOutput =
                            formConversionResult.getConsoleOutput();
                        // A separator is added only when the conversion printed something, so the
                        // joined output never starts with an empty line.
                        if (consoleOutput.length() > 0) {
                            consoleOutput += ClientUtils.LINE_SEPARATOR;
                        }

                        consoleOutput += formValidationResult.getConsoleOutput();

                        return new FormValidationResult(
                                result,
                                xForm,
                                formValidationResult.getFormDef(),
                                formName,
                                consoleOutput);
                    } finally {
                        // Runs whatever the outcome, so the converted XML is removed even when
                        // validation throws; the returned result still refers to that file.
                        if (deleteXFormIfAny && !xForm.delete()) {
                            xForm.deleteOnExit();
                        }
                    }
                } else {
                    // When the conversion produced no XML, its code and output are returned
                    // without any validation.
                    return new FormValidationResult(
                        formConversionResult.getResult(),
                        null,
                        null,
                        formName,
                        formConversionResult.getConsoleOutput());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure in conversion or validation becomes a result with code 4 and the
            // exception message as console output, instead of propagating to done.
            return new FormValidationResult(
                4,
                null,
                null,
                formName,
                e.getMessage());
        }
    }

    private FormValidationResult validateXForm(File xForm, String formName)
        throws Exception {
        FormValidationResult formValidationResult =
            FormValidator.validateXForm(xForm);
        // The name taken from the original file replaces whatever FormValidator set.
        formValidationResult.setFormName(formName);

        // 3 marks an invalid form
        if (formValidationResult.getResult() == 3) {
            return formValidationResult;
        }

        try {
            // Built only to see whether parsing throws; the parser object is discarded.
            new BaseFormParserForJavaRosa(BriefcaseFormDefinition.readFile(xForm), null, false);
        } catch (ODKIncompleteSubmissionData e) {
            // Parser failures become code 3 with the deepest cause's message, and keep the FormDef
            // from the first validation.
            return new FormValidationResult(
                3,
                xForm,
                formValidationResult.getFormDef(),
                formName,
                getRootMessage(e));
        } catch (BadFormDefinition e) {
            return new FormValidationResult(
                3,
                xForm,
                formValidationResult.getFormDef(),
                formName,
                getRootMessage(e));
        }
        return formValidationResult;
    }

    private String getRootMessage(Throwable t) {
        Throwable parent = t;
        // Follows getCause to the end of the chain: a BadFormDefinition wrapping an IOException
        // reports the IOException's message.
        while (parent.getCause() != null) {
            parent = parent.getCause();
        }
        return parent.getMessage();
    }
}
