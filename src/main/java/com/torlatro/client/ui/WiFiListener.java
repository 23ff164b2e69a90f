/*
 * Callback interface: its void methods report events or exceptions, and its boolean methods ask
 * whether to accept new or updated forms or attachments.
 */
package com.torlatro.client.ui;

import com.torlatro.client.form.FormMetaData;
import com.torlatro.commons.utils.FormInfo;

public interface WiFiListener {
  void onNewSubmission();
  void onOutgoingForm();
  void onException(Exception e);
  boolean promptForNewForm(FormInfo info);
  boolean promptForUpdatedForm(FormInfo info, FormMetaData oldForm);
  void onNewFormDefinition();
  boolean promptForUpdatedFormAttachments(FormInfo info);
}
