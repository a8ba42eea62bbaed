// Stand-in for Google Play services Drive: files are kept on the device under <filesDir>/drive (see DriveApi).
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;

public final class Drive {
	public static final Api API = new Api("drive");
	public static final Scope SCOPE_FILE = new Scope("drive.file");
	public static final DriveApi DriveApi = new DriveApi();
}
