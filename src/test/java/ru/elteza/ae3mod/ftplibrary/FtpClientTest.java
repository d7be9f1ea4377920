/*
 * Exercises FtpClient against the in-process test server. It goes both through one logged-in
 * session and through the static helpers, which take the connection details on every call.
 */
package ru.elteza.ae3mod.ftplibrary;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static ru.elteza.ae3mod.ftplibrary.FtpTestServer.HOST;
import static ru.elteza.ae3mod.ftplibrary.FtpTestServer.PASSWORD;
import static ru.elteza.ae3mod.ftplibrary.FtpTestServer.PORT;
import static ru.elteza.ae3mod.ftplibrary.FtpTestServer.USER;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FtpClientTest {
	/**
	 * Eleven bytes in UTF-8, the size that the listings are checked against.
	 */
	private static final byte[] DATA = "some bytes\n".getBytes(StandardCharsets.UTF_8);

	@TempDir
	File local;

	@BeforeAll
	static void start() throws Exception {

		// Called only for its side effect: the first call to home starts the server, so it is
		// listening before any test connects.
		FtpTestServer.home();
	}

	private static FTPFile find(final FTPFile[] files, final String name) {

		// Returns null when no entry has that name.
		return Arrays.stream(files).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
	}

	@Test
	void sessionWithLogin() throws Exception {

		final File source = new File(this.local, "a.txt");
		Files.write(source.toPath(), DATA);
		final File target = new File(this.local, "b.txt");

		final FtpClient ftp = new FtpClient(USER, PASSWORD, HOST, PORT);
		// The session test makes its own folder, so the later delete can expect an empty listing.
		ftp.mkdir("/", "session");
		ftp.put("/session", "a.txt", source);
		final FTPFile listed = find(ftp.list("/session"), "a.txt");
		assertEquals(DATA.length, listed.size());
		assertFalse(listed.isDir());

		ftp.rename("/session", "a.txt", "b.txt");
		ftp.chdir("/");
		ftp.get("/session", "b.txt", target);
		assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));

		ftp.delete("/session", "b.txt");
		assertEquals(0, ftp.list("/session").length);
		ftp.quit();
	}

	@Test
	void wrongPasswordIsRefused() {

		// A wrong password is expected to fail in the constructor itself with FTPException, before
		// any other call.
		assertThrows(FTPException.class, () -> new FtpClient(USER, "wrong", HOST, PORT));
	}

	@Test
	void staticHelpers() throws Exception {

		final File source = new File(this.local, "s.txt");
		Files.write(source.toPath(), DATA);
		// The folder is made directly in the server home; both the host-only calls and the later
		// calls with USER's login work on /static.
		new File(FtpTestServer.home(), "static").mkdir();

		FtpClient.put(HOST, "/static", "s.txt", source);
		assertEquals(DATA.length, find(FtpClient.list(HOST, "/static"), "s.txt").size());
		final File target = new File(this.local, "t.txt");
		FtpClient.get(HOST, "/static", "s.txt", target);
		assertArrayEquals(DATA, Files.readAllBytes(target.toPath()));
		FtpClient.rename(HOST, "/static", "s.txt", "r.txt");
		FtpClient.delete(HOST, "/static", "r.txt");
		// After rename and delete the folder is empty again, before the login overloads reuse it.
		assertEquals(0, FtpClient.list(HOST, "/static").length);

		FtpClient.put(USER, PASSWORD, HOST, PORT, "/static", "u.txt", source);
		final File login = new File(this.local, "u.txt");
		FtpClient.get(USER, PASSWORD, HOST, PORT, "/static", "u.txt", login);
		assertArrayEquals(DATA, Files.readAllBytes(login.toPath()));
	}
}
