/*
 * Gives each supported operating system its own way to list storage devices, its JCE package
 * processor and whether a form validation addon exists. OsUtils.getOS selects the constant. Each
 * getDevices call builds new Device objects from the directories where that system mounts drives.
 */
package com.torlatro.client.util;

import com.torlatro.client.jce.JCEPackageProcessor;
import com.torlatro.client.jce.JCEPackageProcessorMacLinuxImpl;
import com.torlatro.client.jce.JCEPackageProcessorWindowsImpl;
import com.torlatro.client.xlsform.PyxformAddon;
import com.torlatro.client.xlsform.PyxformAddonWindowsImpl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public enum OS {

	/**
	 * Lists each file system root, such as every drive letter.
	 */
	WINDOWS {
		@Override
		public List<Device> getDevices() {
			return createDevices(File.listRoots());
		}

		@Override
		public JCEPackageProcessor getJcePackageProcessor() {
			return new JCEPackageProcessorWindowsImpl();
		}
		
		@Override
		public boolean supportsFormValidationWithAddon() {
			return true;
		}
		
		@Override
		public PyxformAddon getPyxformAddon() {
			return new PyxformAddonWindowsImpl();
		}
		
	}, MAC {
		@Override
		public List<Device> getDevices() {
			return createDevices(new File("/Volumes").listFiles());
		}

		@Override
		public JCEPackageProcessor getJcePackageProcessor() {
			return new JCEPackageProcessorMacLinuxImpl();
		}
		
		@Override
		public boolean supportsFormValidationWithAddon() {
			return false;
		}
		
		@Override
		public PyxformAddon getPyxformAddon() {
			throw new IllegalArgumentException("There is no addon for Mac.");
		}
	}, UNIX_LINUX {
		@Override
		public List<Device> getDevices() {
			// Entries of /mnt, /media and /media/<user name> are combined in that order; a missing
			// folder adds nothing.
			File[] mounts = new File("/mnt").listFiles();
			File[] removableDevices = new File("/media").listFiles();
			File[] removableUserDevices = new File("/media", System.getProperty("user.name")).listFiles();
			List<Device> devices = createDevices(mounts);
			devices.addAll(createDevices(removableDevices));
			devices.addAll(createDevices(removableUserDevices));
			return devices;
		}

		@Override
		public JCEPackageProcessor getJcePackageProcessor() {
			return new JCEPackageProcessorMacLinuxImpl();
		}
		
		@Override
		public boolean supportsFormValidationWithAddon() {
			return false;
		}
		
		@Override
		public PyxformAddon getPyxformAddon() {
			throw new IllegalArgumentException("There is no addon for Linux.");
		}
	};
	
	/**
	 * listFiles returns null for a missing or unreadable directory, so roots may be null, which
	 * yields an empty list.
	 */
	protected static List<Device> createDevices(File[] roots) {
		List<Device> deviceList = new ArrayList<Device>();
		if(roots != null) {
			for (File root : roots) {
				deviceList.add(new Device(root));
			}
		}
		return deviceList;
	}
	
	public abstract List<Device> getDevices();
	
	public abstract JCEPackageProcessor getJcePackageProcessor();
	
	/**
	 * Only WINDOWS returns true, and the other constants throw from getPyxformAddon, so callers
	 * should check this first.
	 */
	public abstract boolean supportsFormValidationWithAddon();
	
	public abstract PyxformAddon getPyxformAddon();
}
