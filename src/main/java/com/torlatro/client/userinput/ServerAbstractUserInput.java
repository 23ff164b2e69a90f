/*
 * Base for inputs that collect server connection details (server name, username, password,
 * optional act-as-client checkbox) through a ServerConnectionDetailsPanel, which is built lazily
 * on the first getInputComponent call. Edits and actions in the panel are relayed to the event bus
 * as input-changed and input-ready events. Subclasses turn the field values into a cached
 * ServerConnectionInfo that carries a shared HttpClient and HttpContext. The field readers rely on
 * getInputComponent having run first, because the field references are only set there.
 */
package com.torlatro.client.userinput;

import com.torlatro.client.event.UserInputChangedEvent;
import com.torlatro.client.event.UserInputReadyEvent;
import com.torlatro.client.ui.ServerConnectionDetailsPanel;
import com.torlatro.client.util.ClientUtils;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.HttpContext;
import org.bushe.swing.event.EventBus;
import org.vellalia.briefcase.model.ServerConnectionInfo;
import org.vellalia.briefcase.util.WebUtils;

public abstract class ServerAbstractUserInput implements UserInput {
	protected ServerConnectionDetailsPanel inputComponent;
	private JTextField txtServerNameField;
	private JTextField txtUsernameField;
	private JPasswordField txtPasswordField;
	private JCheckBox actAsClientCb;
	private final boolean canActAsClient;
	private final boolean passwordRequired;
	private ServerConnectionInfo scInfo;
	private HttpClient httpClient;
	private HttpContext localContext;

	/**
	 * Static, so one cookie is shared by every instance; while it is null nothing is added to the
	 * cookie store.
	 */
	private static BasicClientCookie extAuthCookie;

	public static void setExtAuthCookie(BasicClientCookie passed) {
		extAuthCookie = passed;
	}

	public static BasicClientCookie getExtAuthCookie() {
		return extAuthCookie;
	}

	public ServerAbstractUserInput(boolean canActAsClient, boolean passwordRequired) {
		this.canActAsClient = canActAsClient;
		this.passwordRequired = passwordRequired;
		// Starts with a client built with the 60000 value and an empty context; both are replaced
		// only when createServerConnectionInfo is asked to reset.
		httpClient = WebUtils.createHttpClient(60000);
		localContext = WebUtils.createHttpContext();
	}

	@Override
	public JComponent getInputComponent() {
		if (inputComponent == null) {
			inputComponent = new ServerConnectionDetailsPanel(new InputHandler() {
				@Override
				public void onActionPerformed(ActionEvent aev) {
					EventBus.publish(new UserInputReadyEvent());
				}

				@Override
				public void onInputChanged(DocumentEvent dev) {
					EventBus.publish(new UserInputChangedEvent());
				}
			}, canActAsClient, passwordRequired);
			inputComponent.setBorder(new EmptyBorder(5, 0, 5, 0));
			txtServerNameField = inputComponent.getServerNameField();
			txtUsernameField = inputComponent.getUsernameField();
			txtPasswordField = inputComponent.getPasswordField();
			actAsClientCb = inputComponent.getActAsClientCb();
		}
		return inputComponent;
	}

	/**
	 * This and the next three methods forward to the panel, and before the panel exists they do
	 * nothing, or report false.
	 */
	public void onAdded() {
		if (inputComponent != null) {
			inputComponent.onAdded();
		}
	}

	public boolean isAllInfoAvailable() {
		return inputComponent != null ? inputComponent.isAllInfoAvailable() : false;
	}

	public void preValidate() throws InvalidInputException {
		if (inputComponent != null) {
			inputComponent.preValidate();
		}
	}

	public void persistUserInput() {
		if (inputComponent != null) {
			inputComponent.persistUserInput();
		}
	}

	@Override
	public void setInputEnabled(boolean enabled) {
		// With act-as-client available only the checkbox is toggled and the text fields are left
		// in their current state.
		if (canActAsClient) {
			actAsClientCb.setEnabled(enabled);
		} else {
			// need to set individually. you can't set the panel enabled!
			txtServerNameField.setEnabled(enabled);
			txtUsernameField.setEnabled(enabled);
			txtPasswordField.setEnabled(enabled);
		}
	}

	/**
	 * Trimmed and lower-cased here, while createServerConnectionInfo passes the raw field text to
	 * ClientUtils.createServerUrl.
	 */
	protected String getServerName() {
		return txtServerNameField.getText().trim().toLowerCase();
	}

	protected String getUserName() {
		return txtUsernameField.getText().trim().toLowerCase();
	}

	protected char[] getPassword() {
		return txtPasswordField.getPassword();
	}

	protected ServerConnectionInfo createServerConnectionInfo(boolean needReset) {
		return createServerConnectionInfo(needReset, 1);
	}

	/**
	 * The cached info is rebuilt when none exists yet, the panel reports a changed connection
	 * mode, or a reset is asked for; otherwise the same object is returned unchanged. The
	 * multiplier only reaches WebUtils when a reset builds a fresh client, so without a reset it
	 * has no effect.
	 */
	protected ServerConnectionInfo createServerConnectionInfo(boolean needReset, int multiplier) {
		if (scInfo == null || inputComponent.isConnectionModeChanged() || needReset) {
			String serverName = txtServerNameField.getText();
			boolean actAsClient = inputComponent.hasClientConnectionSet();
			String server = ClientUtils.createServerUrl(serverName, actAsClient);
			// Lower-cased but not trimmed, unlike getUserName.
			String username = txtUsernameField.getText().toLowerCase();
			char[] password = txtPasswordField.getPassword();
			scInfo = new ServerConnectionInfo(server, username, password, actAsClient);
			if (needReset) {
				// start over with a fresh client and context
				httpClient = WebUtils.createHttpClient(60000, multiplier);
				localContext = WebUtils.createHttpContext();
			}
			// add extAuthCookie if not null
			BasicClientCookie eCookie = getExtAuthCookie();
			// The cookie is re-added on every rebuild, including into a context that was just
			// replaced by a reset.
			if (eCookie != null) {
				// The context must already hold a cookie store under the "http.cookie-store"
				// attribute for the cookie to be added.
				CookieStore cookieStore = (CookieStore) localContext.getAttribute("http.cookie-store");
				cookieStore.addCookie(eCookie);
			}
			
			// A rebuild without a reset still attaches the existing client and context, so earlier
			// cookies carry over.
			scInfo.setHttpClient(httpClient);
			scInfo.setHttpContext(localContext);
		}
		return scInfo;
	}
}
