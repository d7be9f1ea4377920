/*
 * Wraps the enterprisedt FTPClient as one logged-in session per instance: each constructor
 * connects and logs in at once, then sets active mode and binary type. Instance methods take an
 * optional folder, change to it first and then act on the name. The change stays in effect for
 * later calls on the same session. The static helpers each open a session, run one operation and
 * quit in finally, ignoring errors from quit so the operation's own exception is the one that goes
 * up. Only list retries, reconnecting after a socket timeout.
 */
package ru.elteza.ae3mod.ftplibrary;

import com.enterprisedt.net.ftp.FTPClient;
import com.enterprisedt.net.ftp.FTPClientInterface;
import com.enterprisedt.net.ftp.FTPConnectMode;
import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;
import com.enterprisedt.net.ftp.FTPTransferType;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.ParseException;

public final class FtpClient {

	/**
	 * Milliseconds; connect gives the session this plus 1000, i.e. 21000.
	 */
	private static final int TIMEOUT = 20000;

	/**
	 * Spare reconnects for list, counted down in left.
	 */
	private static final int ATTEMPTS = 3;

	/**
	 * Uses the host-only constructor, so it logs in anonymously on port 21; the other host-only
	 * helpers do the same.
	 */
	public static final void delete(final String remoteHost, final String remoteFolder, final String remoteName)
			throws IOException,
				FTPException {
		final FtpClient ftp = new FtpClient(remoteHost);
		try {
			ftp.delete(remoteFolder, remoteName);
		} finally {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	public static final void get(
			final String remoteHost,
			final String remoteFolder,
			final String remoteName,
			final File file) throws IOException,
			FTPException {
		final FtpClient ftp = new FtpClient(remoteHost);
		try {
			ftp.get(remoteFolder, remoteName, file);
		} finally {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	/**
	 * A null user or password here still falls back to an anonymous login in connect.
	 */
	public static final void get(
			final String remoteUser,
			final String remotePassword,
			final String remoteHost,
			final int remotePort,
			final String remoteFolder,
			final String remoteName,
			final File file) throws IOException,
			FTPException {
		final FtpClient ftp = new FtpClient(remoteUser, remotePassword, remoteHost, remotePort);
		try {
			ftp.get(remoteFolder, remoteName, file);
		} finally {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	public static final FTPFile[] list(final String remoteHost, final String remoteFolder) throws IOException,
			FTPException,
			ParseException {
		final FtpClient ftp = new FtpClient(remoteHost);
		try {
			// The listing is taken before finally runs quit, so a failing quit cannot lose it.
			return ftp.list(remoteFolder);
		} finally {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	public static final void put(
			final String remoteHost,
			final String remoteFolder,
			final String remoteName,
			final File file) throws IOException,
			FTPException {

		final FtpClient ftp = new FtpClient(remoteHost);
		try {
			ftp.put(remoteFolder, remoteName, file);
		} finally {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	public static final void put(
			final String remoteUser,
			final String remotePassword,
			final String remoteHost,
			final int remotePort,
			final String remoteFolder,
			final String remoteName,
			final File file) throws IOException,
			FTPException {

		final FtpClient ftp = new FtpClient(remoteUser, remotePassword, remoteHost, remotePort);
		try {
			ftp.put(remoteFolder, remoteName, file);
		} finally {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	public static final void rename(
			final String remoteHost,
			final String remoteFolder,
			final String remoteName,
			final String remoteNewName) throws IOException,
			FTPException {

		final FtpClient ftp = new FtpClient(remoteHost);
		try {
			ftp.rename(remoteFolder, remoteName, remoteNewName);
		} finally {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	private final String remoteUser;

	private final String remotePassword;

	private final String remoteHost;

	private final int remotePort;

	/**
	 * Set only at the end of connect, so after a constructor returns it holds a logged-in session.
	 */
	private FTPClientInterface ftp;

	/**
	 * Reset at the start of each list call, so retries are not shared between calls.
	 */
	private int left = ATTEMPTS;

	public FtpClient(final String remoteHost) throws IOException, FTPException {
		this.remoteUser = null;
		this.remotePassword = null;
		this.remoteHost = remoteHost;
		this.remotePort = 21;

		connect();
	}

	public FtpClient(final String remoteHost, final int remotePort) throws IOException, FTPException {
		this.remoteUser = null;
		this.remotePassword = null;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;

		connect();
	}

	public FtpClient(
			final String remoteUser,
			final String remotePassword,
			final String remoteHost,
			final int remotePort) throws IOException,
			FTPException {
		this.remoteUser = remoteUser;
		this.remotePassword = remotePassword;
		this.remoteHost = remoteHost;
		this.remotePort = remotePort;

		connect();
	}

	/**
	 * A null or empty folder leaves the current directory unchanged.
	 */
	public final void chdir(final String remoteFolder) throws IOException, FTPException {
		if (remoteFolder != null && remoteFolder.length() > 0) {
			this.ftp.chdir(remoteFolder);
		}
	}

	private void connect() throws IOException, FTPException {
		// Connects, then logs in; mode, type and timeout are set only once the login has
		// succeeded.
		final FTPClient ftp = new FTPClient();
		ftp.setRemoteHost(this.remoteHost);
		ftp.setRemotePort(this.remotePort);
		ftp.connect();

		// Both user and password must be non-null to log in with them; otherwise an anonymous
		// login with an empty password is used. A refused login quits the connection before the
		// error goes up.
		try {
			if (this.remoteUser != null && this.remotePassword != null) {
				ftp.login(this.remoteUser, this.remotePassword);
			} else {
				ftp.login("anonymous", "");
			}
		} catch (final IOException | FTPException e) {
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
			// The quit above closes the half-open connection, so a failed constructor leaves
			// nothing open.
			throw e;
		}

		ftp.setConnectMode(FTPConnectMode.ACTIVE);
		ftp.setType(FTPTransferType.BINARY);
		ftp.setTimeout(FtpClient.TIMEOUT + 1000);
		// Assigned last, so a connect that fails during list leaves the already-quit session in
		// place.
		this.ftp = ftp;
	}

	public final void delete(final String remoteFolder, final String remoteName) throws IOException, FTPException {
		if (remoteFolder != null && remoteFolder.length() > 0) {
			this.ftp.chdir(remoteFolder);
		}
		this.ftp.delete(remoteName);
	}

	public final void get(final String remoteFolder, final String remoteName, final File file) throws IOException,
			FTPException {
		if (remoteFolder != null && remoteFolder.length() > 0) {
			this.ftp.chdir(remoteFolder);
		}
		// The library's get takes the local path first, then the remote name.
		this.ftp.get(file.getAbsolutePath(), remoteName);
	}

	/**
	 * On a socket timeout the session is replaced by a new connection and the listing retried;
	 * with ATTEMPTS 3 that is up to four tries before the timeout is rethrown. A reconnect loses
	 * any directory set by chdir; the old connection is quit first, ignoring errors from quit.
	 */
	public final FTPFile[] list(final String remoteFolder) throws IOException, FTPException, ParseException {
		this.left = ATTEMPTS;
		for (;;) {
			try {
				return this.ftp.dirDetails(remoteFolder);
			} catch (final SocketTimeoutException e) {
				// If connect itself fails below, its exception leaves list with no further retry.
				if (this.left-- == 0) {
					throw e;
				}
				try {
					this.ftp.quit();
				} catch (final Throwable t) {
				}
				connect();
			}
		}
	}

	public final void mkdir(final String remoteFolder, final String remoteName) throws IOException, FTPException {
		if (remoteFolder != null && remoteFolder.length() > 0) {
			this.ftp.chdir(remoteFolder);
		}
		this.ftp.mkdir(remoteName);
	}

	public final void put(final String remoteFolder, final String remoteName, final File file) throws IOException,
			FTPException {
		if (remoteFolder != null && remoteFolder.length() > 0) {
			this.ftp.chdir(remoteFolder);
		}
		// The library's put takes the local source path first, then the remote name.
		this.ftp.put(file.getAbsolutePath(), remoteName);
	}

	public void quit() throws IOException, FTPException {

		this.ftp.quit();
	}

	public final void rename(final String remoteFolder, final String remoteName, final String remoteNewName)
			throws IOException,
				FTPException {
		if (remoteFolder != null && remoteFolder.length() > 0) {
			this.ftp.chdir(remoteFolder);
		}
		this.ftp.rename(remoteName, remoteNewName);
	}
}
