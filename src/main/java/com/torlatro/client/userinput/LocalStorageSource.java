/*
 * Source that reads forms already held in the local briefcase folder. preValidate requires read
 * access to that folder, and retrieveAvailableForms reads it through a background task.
 * transferFormsLocally copies nothing: it publishes success at once for the selected forms and
 * datasets, because they are already stored locally.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.datasets.DatasetStatus;

import java.io.File;
import java.util.List;

import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.FormStatus;
import org.vellalia.briefcase.model.TerminationFuture;
import org.vellalia.briefcase.model.TransferSucceededEvent;
import org.vellalia.briefcase.util.FileSystemUtils;
import org.vellalia.briefcase.util.TransferAction;

/**
 * Source. Import from local storage.
 * 
 */
public class LocalStorageSource extends LocalStorageAbstractUserInput
    implements Source {

  @Override
  public void preValidate() throws InvalidInputException {
    File file = FileSystemUtils.getBriefcaseFolder();
    if (!file.canRead()) {
      throw new InvalidInputException("Local storage error: No read access.");
    }
  }

  @Override
  public void retrieveAvailableForms(TerminationFuture terminationFuture) {
    // The termination future is not passed on; ReadStorageFolder runs through TransferAction's
    // background runner.
    TransferAction.backgroundRun(new ReadStorageFolder());
  }

  @Override
  public void transferFormsLocally(List<FormStatus> selectedForms,
      List<DatasetStatus> selectedDatasets, TerminationFuture terminationFuture) {
    // The forms and datasets are already in the local storage...
    EventBus.publish(new TransferSucceededEvent(false, selectedForms, selectedDatasets));
  }

  @Override
  public boolean shouldShowVersion() {
    return false;
  }
}
