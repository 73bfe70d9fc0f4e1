/*
 * Connects to a local socket in the filesystem namespace and exchanges text with the service
 * listening there. start() must run first: it connects, with retries, and keeps the socket in
 * mControlSocket. sendCommand() then writes to that socket and reads one reply from it, and
 * closeControlSocket() closes and clears it. The socket field is transient, so a deserialized
 * instance has no connection until start() runs again.
 */
package com.motorola.filemanager.serializable;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.util.Log;

import com.motorola.filemanager.FileManagerApp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

public class RemoteFolderClient implements Serializable{
	private static final long serialVersionUID = 42L;
	private transient LocalSocket mControlSocket;
	private String mName = "/dev/socket/remote_folder_d";
	private String mTag = "RemoteFolderClient_" + mName;

	/**
	 * to start the RemoteFolder Daemon from the client, we will connect the path
	 * /dev/socket/remote_folder_d
	 * 
	 * @throws IOException
	 */
	public LocalSocket start() throws IOException {
		FileManagerApp.log("RemoteFolderClient" +
				"Start RemoteFolder daemon from client: " + mName, false);
		mControlSocket = createServiceSocket();
		if (mControlSocket == null) {
			FileManagerApp.log("RemoteFolderClient" +
					"socket is not created ", true);
		}

		return mControlSocket;
	}

	/**
	 * Writes every parameter as raw bytes in the platform default charset, with no separator
	 * between them, flushing after each one. It then blocks for a single reply. It throws
	 * IOException if start() has not connected or if the read reaches end of stream.
	 */
	public String sendCommand(String... params) throws IOException {
		Log.i(mTag, "Send command recieved");
		OutputStream out = getControlSocketOutput();

		for (String cmd : params) {
			outputString(out, cmd);
		}

		String result = getResultFromSocket(true);
		if (result == null) {
			FileManagerApp.log("RemoteFolderClient" +
					"no result coming from service", true);
			throw new IOException("socket error, result from service is null ");
		}
		
		FileManagerApp.log("RemoteFolderClient" + "result is" + result, false);
		return result;
	}

	public void closeControlSocket() {
		if (mControlSocket != null) {
			try {
				mControlSocket.close();
			} catch (IOException ex) {
				FileManagerApp.log("RemoteFolderClient" +
						"close control socket cause exception" + ex, true);
			} finally {
				mControlSocket = null;
			}
		}
	}

	/**
	 * Makes one read into a 256-byte buffer, so a longer reply is cut and the rest stays queued
	 * for the next read. Returns null when there is no socket or when the read reports end of
	 * stream (count -1). With blocking false it also returns null if nothing more is buffered
	 * after the read.
	 */
	private String getResultFromSocket(boolean blocking) throws IOException {
		String result = null;
		byte[] buff = new byte[256];
		if (mControlSocket != null) {
			InputStream in = mControlSocket.getInputStream();
			int count = in.read(buff);
			if ((blocking || (in.available() != 0)) && (count >= 0)) {
				FileManagerApp.log("RemoteFolderClient" +
					"got data from control socket: " + new String(buff, 0, count), false);
				result = new String(buff, 0, count);
			}
		}

		return result;
	}

	private LocalSocket createServiceSocket() throws IOException {
		LocalSocket s = new LocalSocket();
		LocalSocketAddress address = new LocalSocketAddress(mName,
				LocalSocketAddress.Namespace.FILESYSTEM);
		IOException excp = null;

		if ((s == null) || (address == null)) {
			FileManagerApp.log("RemoteFolderClient" +
					"can't create local socket", true);
			return null;
		}

		// Makes up to 10 connect attempts with a 500 ms pause after each failure, about 5 seconds
		// in all. After that, the unconnected socket is closed and the last IOException is
		// rethrown to start().
		for (int i = 0; i < 10; i++) {
			try {
				s.connect(address);
				FileManagerApp.log("RemoteFolderClient" +
						"service is connected!!!! SUCCESS!!!!", false);
				return s;
			} catch (IOException ex) {
				excp = ex;
				FileManagerApp.log("RemoteFolderClient" +
						"service not yet listen()ing; try again", true);
				sleep(500);
				continue;
			} catch (Exception ex) {
				FileManagerApp.log("RemoteFolderClient" +
						"non-IO exception", true);
				sleep(500);
				continue;
			}
		}
		s.close();
		throw excp;
	}

	private OutputStream getControlSocketOutput() throws IOException {
		if (mControlSocket == null)
			throw new IOException("no control socket available");

		return mControlSocket.getOutputStream();
	}

	private void outputString(OutputStream out, String string)
			throws IOException {
		byte buff[] = string.getBytes();
		out.write(buff);
		out.flush();
	}
	
	private void sleep(int msec) {
	    try {
			Thread.currentThread().sleep(msec);
		} catch (InterruptedException e) {
			// An interrupt during a retry pause becomes a RuntimeException. It is thrown from
			// inside a catch block, so it ends the retry loop instead of being caught by it.
			throw new RuntimeException(e);
		}
	}
}
