package ru.elteza.ae3mod.ftplibrary;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * The tests' FTP server: Apache FtpServer in-process on 127.0.0.1:21 (the port the static helpers
 * use), started once per test run over a temp home folder shared by USER and "anonymous", both
 * with write permission.
 */
public final class FtpTestServer {
	public static final String HOST = "127.0.0.1";

	public static final int PORT = 21;

	public static final String USER = "bob";

	public static final String PASSWORD = "secret";

	/**
	 * This stays null until the first home() call; the method is synchronized so only one server
	 * starts.
	 */
	private static File home;

	/**
	 * Starts the server on the first call; returns its home folder.
	 */
	public static final synchronized File home() throws IOException, FtpException {

		// Later calls return the same folder, so all tests share one tree and each test works in
		// its own subfolder.
		if (home == null) {
			final File folder = Files.createTempDirectory("ftphome").toFile();
			final UserManager users = new PropertiesUserManagerFactory().createUserManager();
			users.save(user(USER, PASSWORD, folder));
			// The anonymous account with an empty password shares the home folder, for the
			// host-only static helpers.
			users.save(user("anonymous", "", folder));

			final ListenerFactory listener = new ListenerFactory();
			listener.setServerAddress(HOST);
			listener.setPort(PORT);
			final FtpServerFactory factory = new FtpServerFactory();
			factory.setUserManager(users);
			factory.addListener("default", listener.createListener());
			factory.createServer().start();
			// Set only after a successful start, so a failed start leaves it null and the next
			// call retries.
			home = folder;
		}
		return home;
	}

	private static final BaseUser user(final String name, final String password, final File home) {

		final BaseUser user = new BaseUser();
		user.setName(name);
		user.setPassword(password);
		user.setHomeDirectory(home.getAbsolutePath());
		// Write permission lets mkdir, put, rename and delete succeed.
		user.setAuthorities(List.of(new WritePermission()));
		return user;
	}
}
