/*
 * Maps each supported Java specification version to where its unlimited strength JCE policy files
 * are obtained and which policy jar files they are. OsUtils.getJavaSpecification picks the
 * constant whose spec equals the running JVM's specification version. getJceInstallPath gives the
 * folder under the JVM home into which those files go.
 */
package com.torlatro.client.util;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

public enum Java {
	
	V16("1.6") {
		@Override
		public URI getJCEDownloadLocation() throws Exception {
			return new URL("http://www.oracle.com/technetwork/java/javase/downloads/jce-6-download-429243.html").toURI();
		}
		
		@Override
		public List<String> getUnlimitedJCEPolicyFileNames() {
			return Arrays.asList("jce/US_export_policy.jar", "jce/local_policy.jar");
		}
	}, V17("1.7") {
		@Override
		public URI getJCEDownloadLocation() throws Exception {
			return new URL("http://www.oracle.com/technetwork/java/javase/downloads/jce-7-download-432124.html").toURI();
		}
		
		@Override
		public List<String> getUnlimitedJCEPolicyFileNames() {
			return Arrays.asList("UnlimitedJCEPolicy/US_export_policy.jar", "UnlimitedJCEPolicy/local_policy.jar");
		}
	}, V18("1.8") {
		@Override
		public URI getJCEDownloadLocation() throws Exception {
			return new URL("http://www.oracle.com/technetwork/java/javase/downloads/jce8-download-2133166.html").toURI();
		}
		
		@Override
		public List<String> getUnlimitedJCEPolicyFileNames() {
			return Arrays.asList("UnlimitedJCEPolicyJDK8/US_export_policy.jar", "UnlimitedJCEPolicyJDK8/local_policy.jar");
		}
	}, V9("9") {
		// Version 9 needs no download, so both lookups throw a RuntimeException with this message,
		// and callers must handle it.
		private String NO_DOWNLOAD_MESSAGE = 
			"Java 9 doesn't require to download any updated JCE files. See this help topic for how to enable the unlimited strength JCE policy: " +
			"http://www.oracle.com/technetwork/java/javase/terms/readme/jdk9-readme-3852447.html#jce";
		
		@Override
		public URI getJCEDownloadLocation() throws Exception {
			throw new RuntimeException(NO_DOWNLOAD_MESSAGE);
		}
		
		@Override
		public List<String> getUnlimitedJCEPolicyFileNames() {
			throw new RuntimeException(NO_DOWNLOAD_MESSAGE);
		}
	};
	
	/**
	 * Compared by exact string equality with java.specification.version, so "1.8" selects V18 and
	 * any unlisted value matches no constant.
	 */
	private String spec;
	
	private Java(String spec) {
		this.spec = spec;
	}
	
	public String getSpec() {
		return spec;
	}
	
	public abstract URI getJCEDownloadLocation() throws Exception;
	
	public abstract List<String> getUnlimitedJCEPolicyFileNames();
	
	/**
	 * Resolves java.home/lib/security; for example a java.home of /opt/jre gives
	 * /opt/jre/lib/security.
	 */
	public File getJceInstallPath() {
		File jrePath = new File(System.getProperty("java.home")); 
		File libFolder = new File(jrePath, "lib"); 
		return new File(libFolder, "security");
	}
}
