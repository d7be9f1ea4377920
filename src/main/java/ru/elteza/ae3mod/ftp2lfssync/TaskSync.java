/*
 * Mirrors one folder tree between an FTP server and the local disk. run opens one FtpClient
 * session and, by direction, either walks the remote tree with download, fetching files that are
 * missing locally or differ in size, or walks the local tree with upload, making remote folders
 * inline and queueing changed files as TaskUpload jobs on a fixed pool. Both walks filter through
 * checkExclude and stop descending at the settings' max level. With clean set, each visited folder
 * loses the plain files the other side lacks.
 */
package ru.elteza.ae3mod.ftp2lfssync;

import com.enterprisedt.net.ftp.FTPException;
import com.enterprisedt.net.ftp.FTPFile;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import ru.elteza.ae3mod.ftplibrary.FtpClient;

/**
 * Walks the folder pairs of one sync over a single session, in the direction the settings name;
 * uploads run as TaskUpload on a small pool, each over its own connection.
 */
final class TaskSync {
	/**
	 * Upper bound on uploads running at once; any further TaskUpload jobs wait in the pool's
	 * queue.
	 */
	private static final int THREADS = 4;

	private final TaskSettings settings;

	TaskSync(final TaskSettings settings) {
		this.settings = settings;
	}

	private final void download(final FtpClient ftp, final String remoteFolder, final File localFolder, final int level)
			throws IOException,
				FTPException,
				ParseException {
		localFolder.mkdirs();
		final Map<String, FTPFile> remote = list(ftp, remoteFolder);
		for (final FTPFile file : remote.values()) {
			final File target = new File(localFolder, file.getName());
			if (file.isDir()) {
				// Level starts at 0 for the root, so a max level of 1 fetches root files and one
				// layer of subfolders: sub is entered at level 1, but sub/deep is skipped because
				// 1 < 1 fails.
				if (level < this.settings.getMaxLevel()) {
					download(ftp, remoteFolder + "/" + file.getName(), target, level + 1);
				}
			} else if (!target.isFile() || target.length() != file.size()) {
				TaskUpload.stdout("Downloading: " + remoteFolder + "/" + file.getName());
				ftp.get(remoteFolder, file.getName(), target);
			}
		}

		// Runs after the fetch loop so the remote map is complete; only plain files are deleted,
		// and local names that checkExclude rejects are kept.
		if (this.settings.isClean()) {
			for (final File file : localFolder.listFiles()) {
				if (file.isFile() && this.settings.checkExclude(file.getName()) && !remote.containsKey(file.getName())) {
					TaskUpload.stdout("Deleting: " + file.getPath());
					file.delete();
				}
			}
		}
	}

	/**
	 * The remote folder's entries by name, only those that checkExclude lets through.
	 */
	private final Map<String, FTPFile> list(final FtpClient ftp, final String remoteFolder) throws IOException,
			FTPException,
			ParseException {
		final Map<String, FTPFile> result = new HashMap<>();
		for (final FTPFile file : ftp.list(remoteFolder)) {
			if (this.settings.checkExclude(file.getName())) {
				result.put(file.getName(), file);
			}
		}
		return result;
	}

	final void run() throws IOException, FTPException, ParseException, InterruptedException {

		final FtpClient ftp = new FtpClient(this.settings.getRemoteUser(), this.settings.getRemotePassword(),
				this.settings.getRemoteHost(), this.settings.getRemotePort());
		try {
			final File localFolder = new File(this.settings.getLocalFolder());
			if (this.settings.getDirection() == SyncDirection.DOWNLOAD) {
				download(ftp, this.settings.getRemotePath(), localFolder, 0);
				return;
			}

			final ExecutorService pool = Executors.newFixedThreadPool(THREADS);
			try {
				upload(ftp, pool, this.settings.getRemotePath(), localFolder, 0);
			} finally {
				// shutdown lets queued jobs finish; waiting for them before the totals print and
				// before quit keeps the counts complete.
				pool.shutdown();
				pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
			}
			TaskUpload.stdout("Upload totals: " + TaskUpload.stCount + " files, " + TaskUpload.stTotalBytes
					+ " bytes, " + TaskUpload.stTotalTime + " millis.");
		} finally {
			// Failures in quit are swallowed so they cannot replace an exception already thrown by
			// the sync.
			try {
				ftp.quit();
			} catch (final Throwable t) {
			}
		}
	}

	private final void upload(
			final FtpClient ftp,
			final ExecutorService pool,
			final String remoteFolder,
			final File localFolder,
			final int level) throws IOException,
			FTPException,
			ParseException {
		final Map<String, FTPFile> remote = list(ftp, remoteFolder);
		final Set<String> names = new HashSet<>();
		for (final File file : localFolder.listFiles()) {
			final String name = file.getName();
			if (!this.settings.checkExclude(name)) {
				continue;
			}
			names.add(name);
			final FTPFile existing = remote.get(name);
			if (file.isDirectory()) {
				if (level < this.settings.getMaxLevel()) {
					if (existing == null) {
						ftp.mkdir(remoteFolder, name);
					}
					upload(ftp, pool, remoteFolder + "/" + name, file, level + 1);
				}
			} else if (existing == null || existing.size() != file.length()) {
				pool.execute(new TaskUpload(this.settings, remoteFolder, name, file));
			}
		}

		if (this.settings.isClean()) {
			for (final FTPFile file : remote.values()) {
				// names holds every local entry that passed checkExclude, files and folders alike,
				// so a remote file is deleted only when no local entry shares its name.
				if (!file.isDir() && !names.contains(file.getName())) {
					TaskUpload.stdout("Deleting: " + remoteFolder + "/" + file.getName());
					ftp.delete(remoteFolder, file.getName());
				}
			}
		}
	}
}
