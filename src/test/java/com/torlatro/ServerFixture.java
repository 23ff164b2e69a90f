/*
 * Builds a storage folder under the given parent with three forms, submissions with photo files,
 * form media, a SERVER dataset and a group file, and then starts a SyncServer on that folder. The
 * server listens on a port chosen at start, and the client finds it through the serverUrlPattern
 * system property, which is set to url() once the server is running. That property is global to
 * the JVM, so every fixture must end with stop(), which shuts the server down and clears it. The
 * static submission() writes instance folders in the layout storeForm() creates, and tests can
 * call it too.
 */
package com.torlatro;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import standin.SyncServer;

/**
 * A stand-in sync server on a free loopback port, serving a folder made here: the forms
 * "household" (with media, two submissions with photos; in the group Baseline), "market" (one
 * submission) and "TEST - Pilot", and the SERVER dataset "villages" (in Baseline). The client's
 * server URL pattern points at it.
 */
public final class ServerFixture {

	public final File folder;
	public final SyncServer server;

	public ServerFixture(File parent, String... userArgs) throws IOException {
		folder = new File(parent, TestFiles.STORAGE);
		File household = TestFiles.storeForm(parent, "household", TestFiles.form("household", "Household survey", "name", "photo")).getParentFile();
		// The media file goes into the household form's own folder, beside form.xml, as
		// media/villages.csv.
		FileUtils.writeStringToFile(new File(household, "media/villages.csv"), "village\nAlpha\n", "UTF-8");
		submission(household, "uuid:h-1", "p1.jpg");
		submission(household, "uuid:h-2", "p2.jpg");
		submission(TestFiles.storeForm(parent, "market", TestFiles.form("market", "Market prices", "price")).getParentFile(), "uuid:m-1", null);
		TestFiles.storeForm(parent, "pilot", TestFiles.form("pilot", "TEST - Pilot", "x"));
		FileUtils.writeStringToFile(new File(folder, "datasets/DATASET - villages/definition.xml"),
				"<dataset><definition id=\"villages\" name=\"Villages\" type=\"SERVER\"/></dataset>", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, "datasets/DATASET - villages/data.csv"), "village,pop\nAlpha,120\n", "UTF-8");
		FileUtils.writeStringToFile(new File(folder, "groups.xml"), "<groups><group id=\"1\" title=\"Baseline\" ordinal=\"1\">"
				+ "<form id=\"household\" ordinal=\"1\"/><dataset id=\"villages\" ordinal=\"2\"/></group></groups>", "UTF-8");

		// Port 0 lets the operating system pick a free port, so url() is only meaningful after the
		// server has started and reports the port it chose.
		List<String> args = new ArrayList<String>(Arrays.asList("--folder", folder.getPath(), "--port", "0"));
		for (String user : userArgs) {
			// An argument holding a colon is passed as --user and any other as --ext-auth-user, so
			// "ann:pw" becomes "--user ann:pw" and "bob" becomes "--ext-auth-user bob".
			args.add(user.contains(":") ? "--user" : "--ext-auth-user");
			args.add(user);
		}
		server = SyncServer.start(args.toArray(new String[args.size()]));
		// This is set after start() so the pattern carries the real port.
		System.setProperty("serverUrlPattern", url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getPort();
	}

	/** A submission of the form in the folder's instance folder, with a photo file if one is named. */
	public static void submission(File formFolder, String instanceId, String photo) throws IOException {
		// Colons in the instance ID become underscores in the folder name, so "uuid:h-1" is stored
		// in instances/uuid_h-1.
		File instance = new File(formFolder, "instances/" + instanceId.replace(':', '_'));
		// substring(9) drops the nine characters of the "FORMID - " prefix that storeForm puts on
		// folder names, so the data id is the form id, for example "household".
		FileUtils.writeStringToFile(new File(instance, "submission.xml"), "<data id=\"" + formFolder.getName().substring(9)
				+ "\"><photo>" + photo + "</photo><meta><instanceID>" + instanceId + "</instanceID></meta></data>", "UTF-8");
		// The market submission passes null, so it gets no photo file.
		if (photo != null) {
			FileUtils.writeStringToFile(new File(instance, photo), "JPEG " + instanceId, "UTF-8");
		}
	}

	public void stop() {
		server.stop();
		System.clearProperty("serverUrlPattern");
	}
}
