/*
 * Checks that an upload which cannot finish leaves no temporary file behind.
 */
package ru.elteza.ae3mod.ftp2lfssync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.elteza.ae3mod.ftplibrary.FtpTestServer;

class TaskUploadTest {
	@TempDir
	File local;

	@Test
	void failedRenameRemovesTemporary() throws Exception {

		final File remote = new File(FtpTestServer.home(), "fail");
		// A directory already sits at the target name x.txt, so the upload of x.txt into /fail
		// cannot complete.
		new File(remote, "x.txt").mkdirs();
		final File source = new File(this.local, "x.txt");
		Files.writeString(source.toPath(), "x");
		// No port is given, so the default 21 applies, which matches the test server.
		final TaskSettings settings = new TaskSettings(FtpTestServer.USER + ":" + FtpTestServer.PASSWORD + "@"
				+ FtpTestServer.HOST, "/", this.local.getPath(), SyncDirection.UPLOAD, false, 0, List.of());

		assertThrows(RuntimeException.class, () -> new TaskUpload(settings, "/fail", "x.txt", source).run());
		assertFalse(new File(remote, ".x.txt.upload").exists());
	}
}
