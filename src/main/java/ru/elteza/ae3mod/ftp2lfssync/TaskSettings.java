/*
 * Holds the settings of one sync task, parsed from a host string that may carry user info and a
 * port by reading it as an ftp URL. The constructor splits and percent-decodes the credentials,
 * defaults the port to 21 and stores the other arguments as given, including the exclude
 * collection held by reference. checkExclude is the name filter: it answers false for names to
 * skip and true for names to keep.
 */
package ru.elteza.ae3mod.ftp2lfssync;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collection;

class TaskSettings {
	private final String remoteHost;

	private final String remoteUser;

	private final String remotePassword;

	private final String remotePath;

	private final int remotePort;

	private final String localFolder;

	private final SyncDirection direction;

	private final boolean clean;

	private final int maxLevel;

	private final Collection<String> exclude;

	TaskSettings(
			final String remoteHost,
			final String remotePath,
			final String localFolder,
			final SyncDirection direction,
			final boolean clean,
			final int maxLevel,
			final Collection<String> exclude) throws MalformedURLException {

		final URL url = new URL("ftp://" + remoteHost);

		final String userInfo = url.getUserInfo();
		// With no '@' part both credentials stay null, which FtpClient.connect turns into an
		// anonymous login.
		if (userInfo == null) {
			this.remoteUser = null;
			this.remotePassword = null;
		} else {
			// Only the first colon separates user from password, so "a:b:c" gives user "a" and
			// password "b:c"; user info without a colon yields an empty password rather than null.
			// Each part is then percent-decoded.
			final int pos = userInfo.indexOf(':');
			this.remoteUser = pos == -1
					? decode(userInfo)
					: decode(userInfo.substring(0, pos));
			this.remotePassword = pos == -1
					? ""
					: decode(userInfo.substring(pos + 1));
		}

		this.remoteHost = url.getHost();
		final int port = url.getPort();
		// getPort answers -1 when the string names no port.
		this.remotePort = port == -1
				? 21
				: port;
		this.remotePath = remotePath;
		this.localFolder = localFolder;
		this.direction = direction;
		this.clean = clean;
		this.maxLevel = maxLevel;
		this.exclude = exclude;
	}

	/**
	 * Returns false for an empty name, a name starting with '.' or ':', or one containing any
	 * exclude entry as a substring. For example, with exclude ["tmp"], "data.tmp.gz" gives false
	 * and "data.gz" gives true.
	 */
	final boolean checkExclude(final String name) {

		if (name.length() == 0) {
			return false;
		}

		switch (name.charAt(0)) {
			case '.':
			case ':':
				return false;
			default:
				// A null exclude collection leaves only the first-character rules.
				if (this.exclude != null) {
					for (final String exclude : this.exclude) {
						if (name.indexOf(exclude) >= 0) {
							return false;
						}
					}
				}
				return true;
		}
	}

	/**
	 * Percent-decodes one part of the user info; '+' stays a plus, as it is in a URL.
	 */
	private static final String decode(final String value) {

		return URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	final SyncDirection getDirection() {

		return this.direction;
	}

	final Collection<String> getExclude() {

		return this.exclude;
	}

	final String getLocalFolder() {

		return this.localFolder;
	}

	final int getMaxLevel() {

		return this.maxLevel;
	}

	final String getRemoteHost() {

		return this.remoteHost;
	}

	final String getRemotePassword() {

		return this.remotePassword;
	}

	final String getRemotePath() {

		return this.remotePath;
	}

	final int getRemotePort() {

		return this.remotePort;
	}

	final String getRemoteUser() {

		return this.remoteUser;
	}

	final boolean isClean() {

		return this.clean;
	}
}
