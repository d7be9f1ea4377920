package ru.elteza.ae3mod.ftp2lfssync;

/**
 * The way a sync runs: DOWNLOAD brings the FTP folder into the local folder, UPLOAD sends the
 * local folder onto the FTP folder through TaskUpload.
 */
enum SyncDirection {
	/**
	 * Main reads these names straight from the command line through valueOf, so renaming a
	 * constant changes the accepted argument.
	 */
	DOWNLOAD,
	UPLOAD
}
