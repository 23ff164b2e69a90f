/*
 * Creates and stores RSA key pairs for forms, and checks and upgrades the JVM's cryptography
 * policy. generateKeyPair gets a pair from createKeyPair, which uses one lazily built, shared
 * 2048-bit generator, and writes both keys as PEM through doWriteKey.
 * isJCEUnlimitedStrengthInstalled reads the AES key length limit. tryToUpgradeJCE asks the user
 * and, if they agree, starts the JCE installation dialog.
 */
package com.torlatro.client.util;

import com.torlatro.client.jce.JCEInstallationDialog;

import java.awt.Dimension;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;

import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

public final class KeyUtils {
	
	public static final String UPGRADE_BUTTON = "Upgrade...";
	
	/**
	 * Serves both as the RSA key size and as the threshold the AES limit must reach.
	 */
	private static final int MINIMUM_RSA_KEY_LENGTH = 2048;
	
	private static KeyPairGenerator keyGen;
	
	public static void generateKeyPair(String formId, File formFolder) throws Exception {
		// For formId "survey" the files are survey_PRIVATEDONOTSHARE.pem and survey_public.pem in
		// formFolder; FileWriter replaces any existing files of those names.
		String privateKeyFileName = new File(formFolder, formId + "_" + "PRIVATEDONOTSHARE.pem").getAbsolutePath();
		String publicKeyFileName = new File(formFolder, formId + "_" + "public.pem").getAbsolutePath();
		
		KeyPair pair = createKeyPair();
		PrivateKey priv = pair.getPrivate();
		PublicKey pub = pair.getPublic();
		doWriteKey("RSA PRIVATE KEY", priv, new FileWriter(privateKeyFileName));
		doWriteKey("PUBLIC KEY", pub, new FileWriter(publicKeyFileName));
	}
	
	protected static KeyPair createKeyPair() throws NoSuchAlgorithmException, NoSuchProviderException {
		// Built on the first call and reused; the SHA1PRNG lookup names the SUN provider, so
		// NoSuchProviderException is thrown where that provider is absent.
		if (keyGen == null) {
			keyGen = KeyPairGenerator.getInstance("RSA");
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG", "SUN");
			keyGen.initialize(MINIMUM_RSA_KEY_LENGTH, random);
		}

		KeyPair pair = keyGen.generateKeyPair();
		return pair;
	}

	protected static void doWriteKey(String keyType, Key key, Writer writer) throws IOException {
		PemWriter pemWriter = new PemWriter(writer);
		pemWriter.writeObject(new PemObject(keyType, key.getEncoded()));
		// Closing the PEM writer also closes the passed writer, so callers must not reuse it.
		pemWriter.close();
	}
	
	public static boolean isJCEUnlimitedStrengthInstalled() throws NoSuchAlgorithmException {
		int maximumKeyLength = getMaximumKeyLength();
		// With the limited policy AES reports 128, which fails; the unlimited policy reports
		// Integer.MAX_VALUE, which passes.
		return maximumKeyLength >= MINIMUM_RSA_KEY_LENGTH;
	}

	protected static int getMaximumKeyLength() throws NoSuchAlgorithmException {
		// The maximum AES key length tells whether the unlimited strength JCE is installed.
		int maxAllowedKeyLength = Cipher.getMaxAllowedKeyLength("AES");
		return maxAllowedKeyLength;
	}
	
	public static String getNoAESErrorMessage() {
		return "Your current Java Installation does not support the AES algorithm for data decryption. Please re-install Oracle Java";
	}
	
	public static boolean tryToUpgradeJCE() {
		// Null when no window has focus; the dialog then has no owner window.
		Window parent = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
		String INSTALL_LATER = "Cancel";
		String[] options = { UPGRADE_BUTTON, INSTALL_LATER };
		JTextArea msgArea = ComponentUtils
				.createWrappedLabel("Your system currently supports only a weak form of data encryption. In order for TorlaTro Sync to ensure data security, you will need to upgrade your Java Cryptography Engine (JCE). To do so, please click the 'Upgrade' button below.");

		Dimension size = new Dimension(450, 100);
		msgArea.setMinimumSize(size);
		msgArea.setPreferredSize(size);

		String title = "Upgrade required";
		int selection = JOptionPane.showOptionDialog(parent, msgArea, title, JOptionPane.DEFAULT_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);

		// Index 0 is the Upgrade option; Cancel (1) or closing the dialog (-1) falls through to
		// false.
		switch (selection) {
			case 0:
				boolean success = JCEInstallationDialog.start(parent);
				return success;
		}
		
		return false;
	}
}
