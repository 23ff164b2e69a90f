/*
 * Checks whether the running JVM's cacerts trust store is absent, unreadable or holds no trust
 * anchors, and does so only on macOS; if it is broken, it asks the user for permission to repair
 * it. Repair copies a bundled cacerts resource to the temp directory. It then writes a bash script
 * that uses sudo to move the current store aside as a backup and move the copy into its place,
 * marks the script executable and opens it in Terminal. The check and the script both get their
 * path from getCacertsFile, so they always name the same file. Any exception during the check or
 * the repair is printed and shown in a message dialog instead of being thrown.
 */
package com.torlatro.client.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.util.Set;

import javax.swing.JOptionPane;

import org.apache.commons.io.IOUtils;

/**
 * Helper class to install a replacement cacerts file on OSX 
 * machines where the cacerts file of the Java installation 
 * is missing, unreadable or holds no trusted certificates.
 *
 */
public class CacertsInstaller {

	public static void checkCacertsFile() {
		
		// Any OS other than MAC returns here, so no file is read and no dialog is shown.
		if( ! OsUtils.getOS().equals(OS.MAC) ) {
			return;
		}
		
		try {
			File cacertsFile = getCacertsFile();

			
			/* Check if the cacerts file is messed up */
			boolean cacertsFileIsBroken = false;
			if( !cacertsFile.exists() || ! cacertsFile.canRead() ) {
				cacertsFileIsBroken = true;
			}
			else {
				InputStream fis = new FileInputStream(cacertsFile);
				KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
				// A wrong store password or a corrupt file throws here and ends in the outer
				// catch, so the store is not marked broken and no repair is offered.
				ks.load(fis,"changeit".toCharArray());
				Set<TrustAnchor> trustedCerts;
				try {
					// The trust anchors are the store's trusted-certificate entries, so a store
					// that holds only key entries also counts as broken.
					trustedCerts = new PKIXParameters(ks).getTrustAnchors();
				} catch (InvalidAlgorithmParameterException e) {
					// PKIXParameters refuses a store without a trusted certificate entry
					trustedCerts = null;
				}
				if( trustedCerts == null || trustedCerts.isEmpty() ) {
					cacertsFileIsBroken = true;
				}
			}
			
			if( cacertsFileIsBroken ) {
				/* Show warning that something is messed up and offer to repair it */
				
				int response = JOptionPane.showConfirmDialog(null, 
					"I'm sorry, but your legacy Java installation was broken by the faulty 2017-001 installation package released" + ClientUtils.LINE_SEPARATOR +
					"by Apple. We can repair the problem now, but that will require that you enter administration credentials." + ClientUtils.LINE_SEPARATOR +
					"If you don't have any or if you only want to use Sync offline, you can skip this step by clicking 'No'."  + ClientUtils.LINE_SEPARATOR + ClientUtils.LINE_SEPARATOR +
					"Otherwise, do you want to allow Sync to repair your Java installation now?"
					, "Java repair required...", JOptionPane.YES_NO_OPTION);
				
				// Choosing No or closing the dialog leaves the store unchanged, so the same check
				// and prompt recur on the next call.
				if( response == JOptionPane.YES_OPTION ) {
					
				    /* Prepare the fixing script */
					File installScript = createInstallScript();
					
				    /* Run script in terminal */
				    String cmd = "/usr/bin/open -a Terminal "+installScript.getAbsolutePath();
				    // The script runs inside Terminal, and the administrator password prompt
				    // appears in that window rather than in this process.
				    Runtime.getRuntime().exec(cmd).waitFor();
					
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, e.getMessage(), "Certificates check error...", JOptionPane.INFORMATION_MESSAGE);
		}
		
		
	}
	


	protected static File getCacertsFile() {
		String userBaseDir = System.getProperty("java.home");
		// For example, a java.home of "/Library/Java/Home" gives
		// "/Library/Java/Home/lib/security/cacerts".
		String file = userBaseDir + "/lib/security/cacerts".replace('/', File.separatorChar);
		return new File(file);
	}
	
	protected static File createInstallScript() throws IOException, InterruptedException {
		
		// The file name in the temp directory is fixed, so each repair overwrites the copy left by
		// an earlier one.
		File cacertsTmpFile = new File( System.getProperty("java.io.tmpdir"), "cacerts_torlatro_tmp" );
		
	    /* Copy cacerts file to a temporary location */
        InputStream srcStream = null;
        FileOutputStream tgtStream = null;
		try {
			srcStream = CacertsInstaller.class.getResourceAsStream("/scto6266/cacerts");
			tgtStream = new FileOutputStream(cacertsTmpFile);
			// The script moves this file into place, so the copy must finish before the script is
			// written; the finally block closes both streams even when the copy fails.
			IOUtils.copy(srcStream, tgtStream);
		} finally {
			IOUtils.closeQuietly(srcStream);
			IOUtils.closeQuietly(tgtStream);
		}
		
		
		
		/* Create script to run */
		File scriptFile = new File( System.getProperty("java.io.tmpdir"), "fix_keystore.sh" );
		FileWriter fw = null;
		
		try {

			fw = new FileWriter(scriptFile);
			BufferedWriter bw = new BufferedWriter(fw);
			bw.write("#!/bin/bash");bw.newLine();

			/* Backup old cacerts file and install the new one */
			bw.newLine();bw.newLine();
			File cacertsFile = getCacertsFile();
			File cacertsBackup = new File(cacertsFile.getParentFile(), "cacerts.torlatro.bck");

			bw.newLine();
			bw.write("echo \"\"");bw.newLine();
			bw.write("echo \"PLEASE ENTER YOUR ADMINISTRATOR LOGIN PASSWORD WHEN PROMPTED BY OSX.\"");bw.newLine();
			bw.write("echo \"(This will allow the Java installation to be repaired. The root cause is a\"");bw.newLine();
			bw.write("echo \"faulty 2017-001 legacy Java installer released by Apple in October 2017.)\"");bw.newLine();
			bw.write("echo \"\"");bw.newLine();
			
			bw.write("echo \"Backing up original cacerts file...\"");bw.newLine();
			bw.write("echo \"\"");bw.newLine();
			// The script backs up the original before installing the replacement, and each path is
			// wrapped in double quotes so that spaces in java.home stay intact.
			bw.write("sudo mv \"" + cacertsFile.getAbsolutePath() + "\" \"" + cacertsBackup.getAbsolutePath() + "\"");bw.newLine();
			bw.write("echo \"\"");bw.newLine();
			bw.write("echo \"Replacing cacerts file with the correct one (from Apple's 2015-001 installation package)...\"");bw.newLine();
			bw.write("echo \"\"");bw.newLine();
			bw.write("sudo mv \"" + cacertsTmpFile.getAbsolutePath() + "\" \"" + cacertsFile.getAbsolutePath() + "\"");bw.newLine();
			bw.write("echo \"\"");bw.newLine();
	
			/* Explain final status */
			bw.write("echo \"\"");bw.newLine();
			bw.write("echo \"Your installation has been repaired.\"");bw.newLine();
			bw.write("echo \"\"");bw.newLine();
	
			bw.write("echo \"YOU MAY NOW CLOSE THIS TERMINAL WINDOW AND RESUME USING TORLATRO SYNC.\"");bw.newLine();
	
			bw.write("echo \"\"");bw.newLine();
			bw.write("echo \"Apologies for the hassle!\"");bw.newLine();
			
			bw.write("echo \"\"");bw.newLine();
			
			// Closing flushes the buffered script text to disk before chmod runs and before
			// Terminal reads the file; the later closeQuietly on fw then has nothing left to
			// flush.
			bw.close();
			
			
		    /* Make script executable */
		    String cmd = "chmod u+x "+scriptFile.getAbsolutePath();
		    // Grants the owner execute permission so that Terminal can run the file as a script.
		    Runtime.getRuntime().exec(cmd).waitFor();

			
			return scriptFile;
		}
		finally {
			IOUtils.closeQuietly(fw);
		}
		
	}
	
	
	
}
