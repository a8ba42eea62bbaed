// Stand-in for Google Play services Drive file: opens, and trashes, a file of the local store.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

public final class DriveFile {
	public static final int MODE_READ_ONLY = 1;
	public static final int MODE_WRITE_ONLY = 2;

	public interface DownloadProgressListener {
		void onProgress(long bytesDownloaded, long bytesExpected);
	}

	final DriveId id;

	DriveFile(DriveId id) {
		this.id = id;
	}

	public DriveId getDriveId() {
		return id;
	}

	/** Read-only contents hold the stored bytes; write-only contents start empty and are stored by commit. */
	public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener) {
		DriveContents contents = new DriveContents(id);
		try {
			if (mode == MODE_READ_ONLY) contents.data = Files.readAllBytes(id.content.toPath());
			return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(new Status(0), contents));
		} catch (IOException e) {
			return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult(new Status(1), null));
		}
	}

	public PendingResult<Status> trash(GoogleApiClient client) {
		try {
			Properties p = Metadata.read(id);
			p.setProperty("trashed", "true");
			Metadata.write(id, p);
			return new PendingResult<Status>(new Status(0));
		} catch (IOException e) {
			return new PendingResult<Status>(new Status(1));
		}
	}
}
