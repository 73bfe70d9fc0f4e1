package com.motorola.filemanager.utils;

public class RemoteDeviceInfo {
	String mIp;
	String mType;
	String mMountFolder;
	String mDomain;
	String mSharedFolder;
	String mUsername;	
	String mPassword;
	
	public RemoteDeviceInfo(String info) {

		if (info != null) {			
			String[] buf = info.split("\0", -1);
			
			// Fields are NUL-separated in the order type, IP, mount folder, domain, shared folder.
			// Fewer than five leaves every field null.
			if (buf.length >= 5) {
				mType = buf[0];
				mIp = buf[1];
				mMountFolder = buf[2];
				mDomain = buf[3];
				mSharedFolder = buf[4];
			} 

			// Empty fields are kept, so an empty user name or password is set as empty; they stay
			// null only when the info has no credentials (5 fields).
			if (buf.length == 7) {				
				mUsername = buf[5];
				mPassword = buf[6];				
			}
		}
	}
	
	/**
	 * Getters return the trimmed value, or null when the field was absent.
	 */
	public String getUsername() {
		return (mUsername != null) ? mUsername.trim() : null;
	}
	
	public String getPassword() {
		return (mPassword != null) ? mPassword.trim() : null;
	}
	
	public String getDomain() {
		return (mDomain != null) ? mDomain.trim() : null;
	}

	public String getHostIP() {
		return (mIp != null) ? mIp.trim() : null;
	}

	public String getType() {
		return (mType != null) ? mType.trim() : null;
	}
	
	public String getSharedFolder() { 
		if (mSharedFolder == null) {
			return null;
		}

		String sharedFolder = mSharedFolder.trim();

		if (sharedFolder.equalsIgnoreCase("c") ||
			sharedFolder.equalsIgnoreCase("d") ||
			sharedFolder.equalsIgnoreCase("c/") ||
			sharedFolder.equalsIgnoreCase("d/") ||
			sharedFolder.equalsIgnoreCase("c:") ||
			sharedFolder.equalsIgnoreCase("d:") || 
			sharedFolder.equalsIgnoreCase("e") ||
			sharedFolder.equalsIgnoreCase("f") ||
			sharedFolder.equalsIgnoreCase("e/") ||
			sharedFolder.equalsIgnoreCase("f/") ||
			sharedFolder.equalsIgnoreCase("e:") ||
			sharedFolder.equalsIgnoreCase("f:")) {
			//Shared folder is a drive letter such as C, C: or C/
			//The letter followed by "$" addresses the drive's share
			sharedFolder = sharedFolder.charAt(0) + "$";
		}
		return sharedFolder;
	}

	public String getMountFolder() {
		return (mMountFolder != null) ? mMountFolder.trim() : null;
	}
}
