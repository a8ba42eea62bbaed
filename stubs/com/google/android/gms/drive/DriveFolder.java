// Stand-in for Google Play services Drive folder: the root of the local store; new files get the next number.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public final class DriveFolder {
	public static class DriveFileResult {
		final Status status;
		final DriveFile file;

		DriveFileResult(Status status, DriveFile file) {
			this.status = status;
			this.file = file;
		}

		public Status getStatus() {
			return status;
		}

		public DriveFile getDriveFile() {
			return file;
		}
	}

	final File folder;

	DriveFolder(File folder) {
		this.folder = folder;
	}

	public PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet, DriveContents contents) {
		List<Integer> numbers = DriveApi.numbers(folder);
		// File ids here are sequential numbers, one above the highest stored, where the real Drive
		// service assigns its own ids.
		int n = numbers.isEmpty() ? 1 : numbers.get(numbers.size() - 1) + 1;
		DriveId id = new DriveId(new File(folder, Integer.toString(n)));
		Properties p = new Properties();
		p.setProperty("trashed", "false");
		try {
			DriveContents.store(id, contents.out.toByteArray(), changeSet, p);
			return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(0), new DriveFile(id)));
		} catch (IOException e) {
			return new PendingResult<DriveFileResult>(new DriveFileResult(new Status(1), null));
		}
	}
}
