package norrolio.common.utils;

import android.Manifest;
import android.content.Context;
import android.os.Environment;

import com.dalrodex.utils.AndroidUtils;
import com.dalrodex.utils.L;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Resolves files on external storage when mounted and permitted, falling back to internal storage.
 */
public class FileUtils {
	/**
	 * Returns a file for the given parameters.<br>
	 * The file will be located on external storage if available unless forceInternal is set to true.<br>
	 * Using external storage requires the WRITE_EXTERNAL_STORAGE permission.
	 * 
	 * @param fileName
	 *            Relative path to file. Just file name if writing to root directory (of internal/external memory) else relative path
	 * @param forceInternal
	 *            Disable external storage even if available
	 * @return The desired file handle, or null if it could not be obtained
	 */
	public static File getFile(Context context, String fileName, boolean forceInternal) {
		// An empty relativePath puts the file directly under the package files directory on
		// external storage.
		return getFile(context, "", fileName, forceInternal);
	}

	/**
	 * Returns a file for the given parameters.<br>
	 * The file will be located on external storage if available unless forceInternal is set to true.<br>
	 * Using external storage requires the WRITE_EXTERNAL_STORAGE permission. <b>Please note</b> if external storage is
	 * used, the file is placed under the Android/data/&lt;package&gt;/files/ directory. <br>
	 * So getting a file with relativePath = "blabla" and fileName = "me" returns "Android/data/&lt;package&gt;/files/blabla/me" on external storage,
	 * while internal storage uses only the file name.
	 * 
	 * @param relativePath
	 *            The dirs path prefix for the file, e.g "sub-directory/sub-sub-directory"
	 * @param fileName
	 *            Relative path to file. Just file name if writing to root directory (of internal/external memory) else relative path
	 * @param forceInternal
	 *            Disable external storage even if available
	 * @return The desired file handle, or null if it could not be obtained
	 */
	public static File getFile(Context context, String relativePath, String fileName, boolean forceInternal) {
		File result = null;

		// Try and get on external memory
		if (!forceInternal && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			try {

				// A missing permission throws, is caught below and falls back to internal storage,
				// so callers never see the exception.
				if (!AndroidUtils.hasPermission(context, context.getPackageName(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					throw new SecurityException("You must have android.permission.WRITE_EXTERNAL_STORAGE to use getFile() with external storage!");
				}

				File root = Environment.getExternalStorageDirectory();

				// external storage will be under Android/data/<package>/files/
				File filesRootDir = new File(root, AndroidUtils.usFormat("Android/data/%s/files/" + relativePath, context.getPackageName()));

				// The mkdirs result is ignored. If it fails the File is still returned and later
				// writes fail.
				filesRootDir.mkdirs(); // create the directories if missing

				result = new File(filesRootDir, fileName);
			} catch (Throwable e) {
				if (L.isEnabled()) {
					L.e(e, "getFile() failed for external memory for file: %s", fileName);
				}
			}
		}

		// Null here means forceInternal, unmounted storage or an external error.
		if (result == null) // forcing internal memory or external failed, so internal it is
		{
			try {
				// Get on internal memory
				result = context.getFileStreamPath(fileName);
			} catch (Throwable e) {
				if (L.isEnabled()) {
					L.e(e, "getFile() failed for internal memory for file: %s", fileName);
				}
			}
		}
		return result;
	}

	/**
	 * Writes data to file with the given name. if the file already exists - overwrites it.
	 * 
	 * @param forceInternalMemory
	 *            use internal memory even if external memory is available
	 * @return true if the file has been written
	 */
	public static boolean writeFile(Context context, String fileName, InputStream is, boolean forceInternalMemory) {
		BufferedOutputStream fos = null;
		File outFile = null;
		try {
			outFile = getFile(context, fileName, forceInternalMemory);

			if (outFile == null) {
				if (L.isEnabled()) {
					L.e("Cannot get access to file %s", fileName);
				}
				return false;
			}

			// Deleting first means the write starts from an empty file rather than overwriting in
			// place.
			if (outFile.exists()) {
				outFile.delete();
			}
			if (!outFile.exists()) {
				if (!outFile.createNewFile()) {
					if (L.isEnabled()) {
						L.es("The file '%s' cannot be created.", fileName);
					}
					return false;
				}
			}

			try {
				fos = new BufferedOutputStream(new FileOutputStream(outFile));
			} catch (IOException e) {
				if (L.isEnabled()) {
					L.e(e, "The file '%s' cannot be created.", fileName);
				}
				return false;
			}

			byte buffer[] = new byte[32 * 1024]; // 32kb
			int len = 0;
			// The input stream is not closed here; the caller owns it.
			while ((len = is.read(buffer)) > 0) {
				fos.write(buffer, 0, len);
			}
			fos.flush();

			if (L.isEnabled()) {
				L.d("The file '%s' has been succesfully written to: %s ", fileName, outFile.getAbsolutePath());
			}

			return true;
		} catch (Exception e) {
			// A partial file is deleted so no truncated file is left behind.
			if (outFile != null) {
				boolean deleted = outFile.delete();
				if (L.isEnabled()) {
					L.e(e, "File '%s' write failed, file " + (deleted ? "was deleted." : "was not deleted."), fileName);
				}
			} else {
				if (L.isEnabled()) {
					L.e(e, "File '%s' write failed, outFile is null!", fileName);
				}
			}
			return false;
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				if (L.isEnabled()) {
					L.e("Could not close output stream when attempted to write file '%s'", fileName);
				}
			}
		}
	}

	/**
	 * Opens a file with the given name. The file is taken from external storage if it is available, otherwise from internal storage.
	 * 
	 * @param forceInternalMemory
	 *            use internal memory even if external memory is available
	 * @return The file InputStream or null if the file does not exist or cannot be read
	 */
	public static InputStream readFile(Context context, String fileName, boolean forceInternalMemory) {
		// The caller must close the returned stream.
		InputStream is = null;

		File file = getFile(context, fileName, forceInternalMemory);
		if (file != null && file.exists()) {
			try {
				is = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				if (L.isEnabled()) {
					L.e(e, "Cannot create FileInputStream for file '%s'.", fileName);
				}
			}
		} else {
			if (L.isEnabled()) {
				L.e("The file '%s' does not exist or cannot be opened.", fileName);
			}
			return null;
		}
		return is;
	}

	/**
	 * Returns a file size. The file is taken from external storage if it is available, otherwise from internal storage.
	 * 
	 * @return size of the file, or -1 if the file handle could not be obtained
	 */
	public static long getFileSize(Context context, String fileName) {
		long fileSize = -1;

		File file = getFile(context, fileName, false);
		if (file == null) {
			return fileSize;
		}
		// A missing file gives 0 here, not -1; -1 only means no handle.
		fileSize = file.length();
		return fileSize;
	}

	/**
	 * Deletes the file matching the file name.
	 * 
	 * @return true if the file has been deleted. false if it does not exist or it cannot be deleted.
	 */
	public static boolean deleteFile(Context context, String fileName) {
		// Only the location getFile resolves now is deleted. If storage availability changed since
		// writing, a copy elsewhere stays.
		File file = getFile(context, fileName, false);
		if (file == null) {
			return false;
		}
		return file.delete();
	}
}
