/*
 * Two entry points open their own stream and close it in finally: unzip on a file path, and
 * uncompress on an HTTP body. Both then share one private loop that writes each zip entry under a
 * folder. The loop creates the folder and parent folders as needed and skips entries that resolve
 * outside it. It copies each file entry through a 2 KB buffer.
 */
package com.meldalia.android.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;

/**
 * Unpacks zip archives: a downloaded zip file into a folder, or the about-us zip straight from
 * its HTTP response into the app's files folder (where aboutus.html is read from).
 */
public class Decompress {

	private static final String TAG = "Decompress";

	private String zipFile;
	private String location;

	/**
	 * @param zipFile  path of the zip file
	 * @param location folder the entries are written to; it is created if missing
	 */
	public Decompress(String zipFile, String location, Context context) {
		this.zipFile = zipFile;
		this.location = location;
	}

	/**
	 * Errors are logged, and entries already written stay on disk.
	 */
	public void unzip() {
		try {
			InputStream fin = new FileInputStream(zipFile);
			try {
				unzip(fin, new File(location));
			} finally {
				fin.close();
			}
		} catch (Exception e) {
			Log.e(TAG, "unzip " + zipFile, e);
		}
	}

	/**
	 * Unpacks the zip sent as the body of response into context's files folder.
	 */
	public static void uncompress(HttpResponse response, Context context) throws IOException {
		InputStream is = response.getEntity().getContent();
		try {
			unzip(is, context.getFilesDir());
		} finally {
			is.close();
		}
	}

	private static void unzip(InputStream in, File folder) throws IOException {
		folder.mkdirs();
		// The trailing separator matters. With folder /d/files, an entry resolving to /d/files2/x
		// would pass a prefix test against /d/files but fails against /d/files/.
		String folderPath = folder.getCanonicalPath() + File.separator;
		ZipInputStream zin = new ZipInputStream(in);
		ZipEntry zipEntry;
		byte[] b = new byte[2048];
		while ((zipEntry = zin.getNextEntry()) != null) {
			// For example, an entry named "../x" resolves into the parent folder and is skipped by
			// the check below.
			File target = new File(folder, zipEntry.getName());
			// Skip entries that would be extracted outside the target folder
			if (!target.getCanonicalPath().startsWith(folderPath)) {
				Log.w(TAG, "Skipping unsafe zip entry " + zipEntry.getName());
				continue;
			}
			Log.v(TAG, "Unzipping " + zipEntry.getName());
			if (zipEntry.isDirectory()) {
				target.mkdirs();
				continue;
			}
			// A zip can list a file without listing its folder first, so the parent folders are
			// made for every file entry.
			target.getParentFile().mkdirs();
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(target), b.length);
			try {
				int size;
				while ((size = zin.read(b, 0, b.length)) != -1) {
					out.write(b, 0, size);
				}
			} finally {
				out.close();
			}
		}
	}
}
