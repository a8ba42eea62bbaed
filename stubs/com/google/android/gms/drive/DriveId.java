// Stand-in for Google Play services Drive file id: points at the file's content in the local store; <content>.meta holds its metadata.
package com.google.android.gms.drive;

import java.io.File;

public final class DriveId {
	final File content;
	final File meta;

	DriveId(File content) {
		this.content = content;
		this.meta = new File(content.getPath() + ".meta");
	}
}
