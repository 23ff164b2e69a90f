/*
 * A three-row login form (server name, email address and password) that can also be switched into
 * a local wi-fi client mode when built with the checkbox option. It loads the saved server and
 * user names, forwards Enter presses and every text edit to the supplied InputHandler, and reports
 * whether enough has been entered. Ticking the checkbox backs up and clears the three fields and
 * disables them; unticking re-enables them and restores the backup. In client mode the server
 * field can then be filled by setClientHostName, and persistUserInput and preValidate skip the
 * server checks.
 */
package com.torlatro.client.ui;

import com.torlatro.client.license.License;
import com.torlatro.client.userinput.InputHandler;
import com.torlatro.client.userinput.InvalidInputException;
import com.torlatro.client.util.ComponentUtils;
import com.torlatro.commons.utils.SharedUtils;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.commons.lang.StringUtils;
import org.vellalia.briefcase.model.BriefcasePreferences;
import org.vellalia.briefcase.ui.MessageStrings;

/**
 * Checkbox actions reach this class's actionPerformed, which switches between server and client
 * mode.
 */
public class ServerConnectionDetailsPanel extends JPanel implements
		ActionListener {

	/**
	 * Action command set on all three text fields so that ComponentActionListener forwards their
	 * Enter presses.
	 */
	private static final String OK = "OK";

	private static final String SERVER_LABEL = "Server name:";

	private static final String PASSWORD_LABEL = "Password:";

	private static final String USERNAME_LABEL = "Email address:";

	private final JTextField serverNameField;

	private final JTextField usernameField;

	private final JPasswordField passwordField;

	/**
	 * When false, an empty password still counts as complete input in isAllInfoAvailable.
	 */
	private final boolean passwordRequired;

	/**
	 * Stays null unless the constructor got showClientOption true, so every use must check for
	 * null or run only in that case.
	 */
	private JCheckBox actAsClientCb;

	/**
	 * Field values saved on entering client mode. passwordBackup stays null until the first such
	 * switch, which tells updateUIElements whether there is anything to restore.
	 */
	private String serverBackup;

	private String userBackup;

	private char[] passwordBackup;

	/**
	 * Set to true on every checkbox action, even when the switch is refused. Only callers of the
	 * setter reset it.
	 */
	private boolean connectionModeChanged;

	public ServerConnectionDetailsPanel(final InputHandler inputHandler,
			boolean showClientOption, final boolean passwordRequired) {
		this.passwordRequired = passwordRequired;
		setLayout(new GridBagLayout());

		final JLabel serverLabel = new JLabel(SERVER_LABEL);
		final GridBagConstraints serverLabelConstraints = new GridBagConstraints();
		serverLabelConstraints.anchor = GridBagConstraints.EAST;
		serverLabelConstraints.insets = new Insets(0, 5, 5, 5);
		serverLabelConstraints.gridx = 0;
		serverLabelConstraints.gridy = 0;
		add(serverLabel, serverLabelConstraints);

		serverNameField = new JTextField();
		serverNameField.setActionCommand(OK);
		final GridBagConstraints serverFieldConstraints = new GridBagConstraints();
		serverFieldConstraints.weightx = 1.00;
		serverFieldConstraints.anchor = GridBagConstraints.NORTH;
		serverFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		serverFieldConstraints.insets = new Insets(0, 0, 5, 0);
		// With the checkbox the server field spans column 1 and the checkbox takes column 2.
		// Without it the field spans both, matching the two-column fields below.
		serverFieldConstraints.gridwidth = showClientOption ? 1 : 2;
		serverFieldConstraints.gridx = 1;
		serverFieldConstraints.gridy = 0;
		add(serverNameField, serverFieldConstraints);

		if (showClientOption) {
			actAsClientCb = new JCheckBox("Client on local wi-fi");
			actAsClientCb.addActionListener(this);
			actAsClientCb.addActionListener(new ActionListener() {

				public void actionPerformed(ActionEvent e) {
					// A null event tells the handler that the mode changed rather than the text.
					inputHandler.onInputChanged(null);
				}
			});
			final GridBagConstraints actAsClientCbConstraints = new GridBagConstraints();
			actAsClientCbConstraints.anchor = GridBagConstraints.NORTH;
			actAsClientCbConstraints.fill = GridBagConstraints.HORIZONTAL;
			actAsClientCbConstraints.insets = new Insets(0, 0, 5, 0);
			actAsClientCbConstraints.gridwidth = 1;
			actAsClientCbConstraints.gridx = 2;
			actAsClientCbConstraints.gridy = 0;
			add(actAsClientCb, actAsClientCbConstraints);
		}

		final JLabel usernameLabel = new JLabel(USERNAME_LABEL);
		final GridBagConstraints usernameLabelConstraints = new GridBagConstraints();
		usernameLabelConstraints.anchor = GridBagConstraints.EAST;
		usernameLabelConstraints.insets = new Insets(0, 5, 5, 5);
		usernameLabelConstraints.gridx = 0;
		usernameLabelConstraints.gridy = 1;
		add(usernameLabel, usernameLabelConstraints);

		usernameField = new JTextField();
		usernameField.setActionCommand(OK);
		final GridBagConstraints usernameFieldConstraints = new GridBagConstraints();
		usernameFieldConstraints.weightx = 1.00;
		usernameFieldConstraints.anchor = GridBagConstraints.NORTH;
		usernameFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		usernameFieldConstraints.insets = new Insets(0, 0, 5, 0);
		usernameFieldConstraints.gridwidth = 2;
		usernameFieldConstraints.gridx = 1;
		usernameFieldConstraints.gridy = 1;
		add(usernameField, usernameFieldConstraints);

		final JLabel passwordLabel = new JLabel(PASSWORD_LABEL);
		final GridBagConstraints passwordLabelConstraints = new GridBagConstraints();
		passwordLabelConstraints.anchor = GridBagConstraints.EAST;
		passwordLabelConstraints.insets = new Insets(0, 5, 0, 5);
		passwordLabelConstraints.gridx = 0;
		passwordLabelConstraints.gridy = 2;
		add(passwordLabel, passwordLabelConstraints);

		passwordField = new JPasswordField();
		passwordField.setActionCommand(OK);
		final GridBagConstraints passwordFieldConstraints = new GridBagConstraints();
		passwordFieldConstraints.weightx = 1.00;
		passwordFieldConstraints.anchor = GridBagConstraints.NORTH;
		passwordFieldConstraints.fill = GridBagConstraints.HORIZONTAL;
		passwordFieldConstraints.insets = new Insets(0, 0, 0, 0);
		passwordFieldConstraints.gridwidth = 2;
		passwordFieldConstraints.gridx = 1;
		passwordFieldConstraints.gridy = 2;
		add(passwordField, passwordFieldConstraints);

		// Saved values are loaded before the document listeners are attached, so loading them
		// sends no change events to the handler.
		String servername = BriefcasePreferences.getAggregate10ClientName();
		if (servername != null)
			serverNameField.setText(servername);

		String username = BriefcasePreferences.getAggregate10UserName();
		if (username != null)
			usernameField.setText(username);

		ComponentActionListener componentActionListener = new ComponentActionListener(
				inputHandler);
		serverNameField.addActionListener(componentActionListener);
		usernameField.addActionListener(componentActionListener);
		passwordField.addActionListener(componentActionListener);

		InputDocumentListener documentListener = new InputDocumentListener(
				inputHandler);
		serverNameField.getDocument().addDocumentListener(documentListener);
		usernameField.getDocument().addDocumentListener(documentListener);
		passwordField.getDocument().addDocumentListener(documentListener);
	}

	public JTextField getServerNameField() {

		return serverNameField;
	}

	public JTextField getUsernameField() {

		return usernameField;
	}

	public JPasswordField getPasswordField() {

		return passwordField;
	}

	public JCheckBox getActAsClientCb() {

		return actAsClientCb;
	}

	/**
	 * Focuses the first field whose trimmed text is empty. Example: server "host", username "  "
	 * gives the username field; if both are filled, the password field gets focus.
	 */
	public void onAdded() {

		JTextField component = serverNameField;
		if (!component.getText().trim().equals("")) {
			component = usernameField;

			if (!usernameField.getText().trim().equals(""))
				component = passwordField;
		}
		ComponentUtils.setFocusOn(component);
	}

	/**
	 * In server mode it checks raw document lengths, so whitespace-only text counts as present,
	 * unlike onAdded's trimmed check. Example: passwordRequired false, server "a", user "b", empty
	 * password gives true.
	 */
	public boolean isAllInfoAvailable() {

		if (isSyncToClient()) {
			return true;
		}

		return serverNameField.getDocument().getLength() > 0
				&& usernameField.getDocument().getLength() > 0
				&& (!passwordRequired || passwordField.getDocument()
						.getLength() > 0);
	}

	public void setComponentsEnabled(boolean enabled) {

		serverNameField.setEnabled(enabled);
		usernameField.setEnabled(enabled);
		passwordField.setEnabled(enabled);
	}

	/**
	 * Only the server and user names are stored, never the password. In client mode nothing is
	 * written, since the server field then holds a cleared value or a client host name.
	 */
	public void persistUserInput() {

		if (!isSyncToClient()) {
			BriefcasePreferences.setAggregate10ClientName(serverNameField
					.getText());

			BriefcasePreferences.setAggregate10UserName(usernameField.getText());
		}
	}

	/**
	 * In client mode this never throws, because the server field is not used as a server address.
	 */
	public void preValidate() throws InvalidInputException {

		String serverName = serverNameField.getText();
		if (!isSyncToClient()
				&& !SharedUtils.isServerNameValid(serverName, 1)) {
			throw new InvalidInputException(MessageStrings.INVALID_SERVER_NAME);
		}
	}

	/**
	 * Passes on only events carrying the OK command, so an action without it, or a null handler,
	 * is ignored.
	 */
	static class ComponentActionListener implements ActionListener {

		private InputHandler inputHandler;

		ComponentActionListener(InputHandler inputHandler) {

			this.inputHandler = inputHandler;
		}

		public void actionPerformed(ActionEvent e) {

			if (OK.equals(e.getActionCommand()) && inputHandler != null) {
				inputHandler.onActionPerformed(e);
			}
		}

	}

	/**
	 * Every insert, removal or attribute change in any of the three fields reaches the handler,
	 * including the setText calls made by updateUIElements.
	 */
	static class InputDocumentListener implements DocumentListener {

		private InputHandler inputHandler;

		InputDocumentListener(InputHandler inputHandler) {
			this.inputHandler = inputHandler;
		}

		@Override
		public void insertUpdate(DocumentEvent e) {

			if (inputHandler != null)
				inputHandler.onInputChanged(e);
		}

		@Override
		public void removeUpdate(DocumentEvent e) {

			if (inputHandler != null)
				inputHandler.onInputChanged(e);
		}

		@Override
		public void changedUpdate(DocumentEvent e) {

			if (inputHandler != null)
				inputHandler.onInputChanged(e);
		}

	}

	@Override
	public void actionPerformed(ActionEvent actionEvent) {
		// Marked before the licence check, so a refused switch still counts as a mode change.
		setConnectionModeChanged(true);

		// When the licence call returns false, the checkbox stays ticked but the fields are
		// neither backed up, cleared nor disabled.
		if (isSyncToClient()
				&& !License
						.isOfflineSyncSupported(KeyboardFocusManager
								.getCurrentKeyboardFocusManager()
								.getActiveWindow())) {

			return;
		}

		updateUIElements();
	}

	/**
	 * Always false when the panel was built without the checkbox.
	 */
	public boolean isSyncToClient() {

		return actAsClientCb != null && actAsClientCb.isSelected();
	}

	/**
	 * Reads the checkbox directly, so it needs the panel to have been built with showClientOption
	 * true.
	 */
	private void updateUIElements() {

		if (!actAsClientCb.isSelected()) {

			serverNameField.setEnabled(true);
			usernameField.setEnabled(true);
			passwordField.setEnabled(true);

			// Without a backup (the switch into client mode was refused) the fields were never
			// cleared, so they keep their values.
			if (passwordBackup != null) {
				serverNameField.setText(serverBackup);
				usernameField.setText(userBackup);
				passwordField.setText(new String(passwordBackup));
			}
		} else {

			serverBackup = serverNameField.getText();
			userBackup = usernameField.getText();
			// getPassword returns the password as a char array, which is later rebuilt into a
			// String to restore it.
			passwordBackup = passwordField.getPassword();

			// Clearing fires removeUpdate events, so the handler is notified of each emptied
			// field.
			serverNameField.setText("");
			usernameField.setText("");
			passwordField.setText("");

			serverNameField.setEnabled(false);
			usernameField.setEnabled(false);
			passwordField.setEnabled(false);
		}
	}

	public boolean isConnectionModeChanged() {

		return connectionModeChanged;
	}

	public void setConnectionModeChanged(boolean connectionModeChanged) {

		this.connectionModeChanged = connectionModeChanged;
	}

	/**
	 * Unticking the checkbox in code fires no action event, so connectionModeChanged is left as it
	 * was. It needs the checkbox, like updateUIElements.
	 */
	public void revertToServerMode() {

		actAsClientCb.setSelected(false);
		updateUIElements();
	}

	/**
	 * The server field is cleared on entering client mode, so this becomes true only after
	 * setClientHostName puts non-blank text there.
	 */
	public boolean hasClientConnectionSet() {

		return isSyncToClient() && StringUtils.isNotBlank(serverNameField.getText());
	}

	/**
	 * Fills the disabled server field in client mode. The document listener passes the change on
	 * to the handler.
	 */
	public void setClientHostName(String clientHostName) {

		serverNameField.setText(clientHostName);
	}
}
