/*
 * Sink for saving to local storage. It inherits its user-input hooks from
 * LocalStorageAbstractUserInput, so it has no panel and always reports its input as available. Its
 * only check, in preValidate, requires write access to the briefcase folder.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;
import com.torlatro.client.export.SyncSession;

import java.io.File;
import java.util.List;

import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.util.FileSystemUtils;

/**
 * Sink. Save to local storage.
 * 
 */
public class LocalStorageDestination extends LocalStorageAbstractUserInput
    implements Destination {

  @Override
  public void preValidate() throws InvalidInputException {
    File file = FileSystemUtils.getBriefcaseFolder();
    // File.canWrite is false both for a read-only folder and for a missing one, so either case
    // stops the run before any transfer.
    if (!file.canWrite()) {
      throw new InvalidInputException("Local storage error: No write access.");
    }
  }

  @Override
  public SyncSession sink(List<FormStatus> selectedForms,
      List<DatasetStatus> selectedDatasets, TerminationFuture terminationFuture) {

    return null;
  }
  
  @Override
  public String getWaitingMessage() {
    return "Select which forms and datasets to download and save locally, then press GO!";
  }
  
  @Override
  public boolean supportsSinkingDatasets() {
    return true;
  }

  @Override
  public void performAfterSinkTasks(List<FormStatus> transferredForms) {
  }

}
