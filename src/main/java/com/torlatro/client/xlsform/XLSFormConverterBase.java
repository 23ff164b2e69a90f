/*
 * Shared base for the converters. It extracts the subclass's converter zip into a temporary
 * folder, at most once per instance, and registers a shutdown hook that deletes the folder when
 * the JVM exits. It also turns a finished converter process into a FormConversionResult.
 * Subclasses call getPyxformLocation before launching the process, then pass the process and its
 * output file to createFormConversionResult.
 */
package com.torlatro.client.xlsform;

import com.torlatro.client.util.ZipUtils;
import com.torlatro.commons.utils.StreamGobbler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public abstract class XLSFormConverterBase {

  /**
   * The extracted folder. It stays null until the first successful extraction and is then reused
   * for the life of the instance.
   */
  private File pyxformLocation = null;

  /**
   * The hook is registered only on the branch that fills the null field, so each instance
   * registers at most one. If extractPyxform throws, the field stays null, no hook is added, and
   * the next call tries again.
   */
  protected File getPyxformLocation() throws IOException, PyxformNotAvailableException {
    if (pyxformLocation == null) {
      pyxformLocation = extractPyxform();
      System.out.println("Pyxform extracted into: " + pyxformLocation.getAbsolutePath());

      Runtime.getRuntime()
              .addShutdownHook(
                      new Thread() {

                        @Override
                        public void run() {
                          try {
                            if (XLSFormConverterBase.this.pyxformLocation != null) {
                              System.out.println(
                                      "Deleting pyxform from: "
                                              + XLSFormConverterBase.this.pyxformLocation
                                              .getAbsolutePath());
                              FileUtils.deleteDirectory(XLSFormConverterBase.this.pyxformLocation);
                              System.out.println(
                                      "Deleted pyxform from: "
                                              + XLSFormConverterBase.this.pyxformLocation
                                              .getAbsolutePath());
                            }
                          } catch (IOException e) {
                            e.printStackTrace();
                          }
                        }
                      });
    }
    return pyxformLocation;
  }

  /**
   * The stream is copied to a temporary zip because ZipUtils.extractFolder takes a File. The
   * finally block closes both streams and deletes the temporary zip even when extraction fails. If
   * the immediate delete fails, deletion is left for JVM exit.
   */
  private File extractPyxform() throws IOException, PyxformNotAvailableException {
    InputStream pyxformZip = getPyxformInputStream();
    File tempZipFile = File.createTempFile("pyxform", ".zip");
    FileOutputStream fos = null;
    try {
      fos = new FileOutputStream(tempZipFile);
      IOUtils.copy(pyxformZip, fos);
      return ZipUtils.extractFolder(tempZipFile);
    } finally {
      IOUtils.closeQuietly(fos);
      IOUtils.closeQuietly(pyxformZip);
      if (!tempZipFile.delete()) {
        tempZipFile.deleteOnExit();
      }
    }
  }

  protected abstract InputStream getPyxformInputStream() throws PyxformNotAvailableException;

  /**
   * Stdout and stderr are read on their own threads while waitFor blocks, so the child is not
   * stalled by a full output pipe. Only exit code 0 counts as success. If waitFor is interrupted,
   * the exception propagates after the finally block has destroyed the process.
   */
  protected FormConversionResult createFormConversionResult(
          Process process, File formDefinitionOutputFile) throws InterruptedException {

    StreamGobbler errorStreamGobbler = new StreamGobbler(process.getErrorStream());
    errorStreamGobbler.start();

    StreamGobbler infoStreamGobbler = new StreamGobbler(process.getInputStream());
    infoStreamGobbler.start();

    boolean success = false;

    try {
      success = process.waitFor() == 0;
      // ensure that the streams are done being read before destroy closes them
      errorStreamGobbler.join();
      infoStreamGobbler.join();
    } finally {
      try {
        process.destroy();
      } catch (Exception e) {
        // ignore
      }
    }

    // concatenate the messages from the two streams
    String messages = infoStreamGobbler.getContentAsString() + errorStreamGobbler.getContentAsString();

    // result codes: 1 = success, 2 = success with warnings, 3 = failure
    if (!success)
      return new FormConversionResult(FormConversionResult.RESULT_ERROR, null, messages);

    // For example, exit 0 with only whitespace printed gives RESULT_OK. Exit 0 with any text gives
    // RESULT_WARNING. Both include the output file. A non-zero exit gives RESULT_ERROR with a null
    // file, and the temporary output file stays on disk.
    if (StringUtils.isBlank(messages))
      return new FormConversionResult(FormConversionResult.RESULT_OK, formDefinitionOutputFile, messages);
    else // messages may only contain warnings, if success == true
      return new FormConversionResult(FormConversionResult.RESULT_WARNING, formDefinitionOutputFile, messages);
  }
}
