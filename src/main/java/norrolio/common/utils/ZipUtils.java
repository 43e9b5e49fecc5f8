/*
 * Packs a single file into a new zip archive and logs, rather than throws, any I/O error.
 */
package norrolio.common.utils;

import com.dalrodex.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Writes zip with one entry, named entryName, that holds the source file. An IOException is
	 * logged and not thrown; the zip is then left empty or partial.
	 */
	public static void CreateZip(File source, File zip, String entryName) {
		InputStream in = null;
		ZipOutputStream out = null;
		try {
			in = new FileInputStream(source);
			// The zip file is created or truncated only after the source has opened, so a missing
			// source fails first and no zip is made.
			out = new ZipOutputStream(new FileOutputStream(zip));
			// The entry name is the path stored inside the archive and does not depend on the
			// source's own name.
			out.putNextEntry(new ZipEntry(entryName));
			byte[] buffer = new byte[8 * 1024];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.closeEntry();
		} catch (IOException e) {
			L.e(e, "Unable to zip %s", source);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					// Closing the ZipOutputStream writes the archive's central directory, which a
					// reader needs to list the entry.
					out.close();
				}
			} catch (IOException e) {
				L.e(e, "Unable to close zip %s", zip);
			}
		}
	}
}
