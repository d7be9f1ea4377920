package ru.elteza.ae3mod.ftp2lfssync;

import java.util.Arrays;

/**
 * Entry point of the sync: takes the TaskSettings arguments from the command line and runs it.
 */
final class Main {
	public static final void main(final String[] args) throws Exception {

		// Six positional arguments are required; anything after the sixth becomes an exclude
		// entry, so an empty exclude list is allowed.
		if (args.length < 6) {
			System.err.println("Usage: [user[:password]@]host[:port] REMOTE_PATH LOCAL_FOLDER DOWNLOAD|UPLOAD CLEAN"
					+ " MAX_LEVEL [EXCLUDE...]");
			System.exit(2);
		}
		// The direction must be spelled exactly DOWNLOAD or UPLOAD or valueOf throws, a
		// non-numeric MAX_LEVEL throws, and CLEAN is false for anything but "true" in any case.
		final TaskSettings settings = new TaskSettings(args[0], args[1], args[2], SyncDirection.valueOf(args[3]),
				Boolean.parseBoolean(args[4]), Integer.parseInt(args[5]), Arrays.asList(args).subList(6, args.length));
		new TaskSync(settings).run();
	}
}
