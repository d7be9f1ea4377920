/*
 * End-to-end tests that run Main against the in-process FTP server. They check which files each
 * direction copies, how the level limit and exclude list cut the tree, and what a second run with
 * clean set removes.
 */
package ru.elteza.ae3mod.ftp2lfssync;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.elteza.ae3mod.ftplibrary.FtpTestServer;

class MainTest {
	/**
	 * Packs the test server's login into the user:password@host:port form that Main's first
	 * argument takes.
	 */
	private static final String HOST = FtpTestServer.USER + ":" + FtpTestServer.PASSWORD + "@" + FtpTestServer.HOST
			+ ":" + FtpTestServer.PORT;

	@TempDir
	Path local;

	private static void write(final Path file, final String text) throws Exception {

		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	/**
	 * Lists every path under root relative to it, sorted, leaving out root itself.
	 */
	private static Set<String> tree(final Path root) throws Exception {

		try (Stream<Path> paths = Files.walk(root)) {
			return paths.filter(p -> !p.equals(root)).map(p -> root.relativize(p).toString())
					.collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void upload() throws Exception {

		final Path remote = new File(FtpTestServer.home(), "up").toPath();
		// The remote root folder is made here because upload creates only the subfolders it walks
		// into.
		Files.createDirectories(remote);
		write(this.local.resolve("a.txt"), "a");
		write(this.local.resolve("b.txt"), "bb");
		write(this.local.resolve("sub/c.txt"), "ccc");
		write(this.local.resolve("sub/deep/d.txt"), "d");
		write(this.local.resolve("skip.txt"), "s");

		// Max level 1 lets sub in but not sub/deep, and the exclude entry skip keeps skip.txt out,
		// giving the four paths below.
		Main.main(new String[] { HOST, "/up", this.local.toString(), "UPLOAD", "false", "1", "skip" });
		assertEquals(Set.of("a.txt", "b.txt", "sub", "sub/c.txt"), tree(remote));
		assertEquals("ccc", Files.readString(remote.resolve("sub/c.txt")));

		Files.delete(this.local.resolve("b.txt"));
		Main.main(new String[] { HOST, "/up", this.local.toString(), "UPLOAD", "true", "1", "skip" });
		assertEquals(Set.of("a.txt", "sub", "sub/c.txt"), tree(remote));
	}

	@Test
	void download() throws Exception {

		final Path remote = new File(FtpTestServer.home(), "down").toPath();
		write(remote.resolve("a.txt"), "a");
		write(remote.resolve("sub/c.txt"), "ccc");
		write(remote.resolve("sub/deep/d.txt"), "d");
		// target does not exist yet; download's mkdirs creates it.
		final Path target = this.local.resolve("missing");

		Main.main(new String[] { HOST, "/down", target.toString(), "DOWNLOAD", "false", "1" });
		assertEquals(Set.of("a.txt", "sub", "sub/c.txt"), tree(target));
		assertArrayEquals(Files.readAllBytes(remote.resolve("sub/c.txt")),
				Files.readAllBytes(target.resolve("sub/c.txt")));

		final File unchanged = target.resolve("a.txt").toFile();
		// a.txt keeps its size, so the second run skips it and the stamp survives; extra.txt has
		// no remote copy, so clean removes it.
		unchanged.setLastModified(1000000000000L);
		write(target.resolve("extra.txt"), "x");
		Main.main(new String[] { HOST, "/down", target.toString(), "DOWNLOAD", "true", "1" });
		assertEquals(1000000000000L, unchanged.lastModified());
		assertFalse(Files.exists(target.resolve("extra.txt")));
	}
}
