/*
 * Uploads one local file into a remote folder over its own FtpClient session built from the task
 * settings. It changes to the path, stores the file under a hidden temporary name and only then
 * renames it to the final name. If the rename fails, the temporary file is deleted and a
 * RuntimeException leaves run. IO and FTP errors are printed rather than thrown, the session is
 * always quit, and each successful upload adds to static totals shared by all tasks.
 */
package ru.elteza.ae3mod.ftp2lfssync;

import com.enterprisedt.net.ftp.FTPException;

import java.io.File;
import java.io.IOException;

import ru.elteza.ae3mod.ftplibrary.FtpClient;

final class TaskUpload implements Runnable {
	/**
	 * Updated together under the class lock from whichever thread runs the task.
	 */
	static volatile long stTotalTime = 0;

	/**
	 * Sum of source.length() over successful uploads, read after the upload.
	 */
	static volatile long stTotalBytes = 0;

	/**
	 * Number of uploads whose rename succeeded.
	 */
	static volatile long stCount = 0;

	private final TaskSettings settings;

	private final String path;

	private final String filename;

	private final File source;

	TaskUpload(final TaskSettings settings, final String path, final String filename, final File source) {
		this.settings = settings;
		this.path = path;
		this.filename = filename;
		this.source = source;
	}

	final String getFilename() {

		return this.filename;
	}

	final String getPath() {

		return this.path;
	}

	final TaskSettings getSettings() {

		return this.settings;
	}

	final File getSource() {

		return this.source;
	}

	@Override
	public void run() {

		// For "a.txt" this gives ".a.txt.upload"; the leading dot makes TaskSettings.checkExclude
		// reject it.
		final String tempName = "." + this.filename + ".upload";

		try {
			final FtpClient ftp = new FtpClient(this.settings.getRemoteUser(), this.settings.getRemotePassword(),
					this.settings.getRemoteHost(), this.settings.getRemotePort());
			try {
				stdout("Uploading: " + this.path + "/" + this.filename);
				final long started = System.currentTimeMillis();
				// A null or empty path skips the change. The later calls pass a null folder, so
				// they act in this directory without changing again.
				ftp.chdir(this.path);
				ftp.put(null, tempName, this.source);
				try {
					ftp.rename(null, tempName, this.filename);
				} catch (final Exception e) {
					stderr("Rename faied: " + this.path + "/" + this.filename);
					ftp.delete(null, tempName);
					throw new RuntimeException("Rename failed: " + tempName + " -> "
							+ this.source.getAbsolutePath(), e);
				}

				// Covers chdir, put and rename, not connecting or login.
				final long elapsed = System.currentTimeMillis() - started;
				final long length = this.source.length();
				// The lock makes the three updates one step; volatile alone does not make +=
				// atomic.
				synchronized (TaskUpload.class) {
					stCount++;
					stTotalBytes += length;
					stTotalTime += elapsed;
				}

				stderr("Uploaded: " + this.path + "/" + this.filename + ", " + elapsed + " millis, " + length
						+ " bytes.");
			} finally {
				try {
					ftp.quit();
				} catch (final Throwable t) {
				}
			}
		} catch (final IOException e) {
			e.printStackTrace();
		} catch (final FTPException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the message to both streams, flushing stdout between them so its copy is written out
	 * before the stderr copy.
	 */
	private final void stderr(final String message) {

		System.out.println("[" + Thread.currentThread().getId() + "] " + message);
		System.out.flush();
		System.err.println("[" + Thread.currentThread().getId() + "] " + message);
	}

	static final void stdout(final String message) {

		System.out.println("[" + Thread.currentThread().getId() + "] " + message);
	}
}
