package norrolio.common.utils;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ApkUtils {

	private static final String ANDROID_MANIFEST_XML_ENTRY = "AndroidManifest.xml";

	/**
	 * quick & dirty check to see if the given file is a valid apk. validation is done by simply checking for the existence of the Android Manifest inside the zip file.
	 */
	public boolean isValidApk(Uri filename) {
		Ln.v("validating file = %s", filename);
		boolean isValidApk = false;
		try {
			// Expects a file URI; File rejects other schemes with IllegalArgumentException, which
			// is not caught here.
			File file = new File(new URI(filename.toString()));
			ZipFile zf = new ZipFile(file);
			// Validity means only that the manifest entry exists; its contents are not examined.
			ZipEntry entry = zf.getEntry(ANDROID_MANIFEST_XML_ENTRY);
			if (entry != null)
				isValidApk = true;
			zf.close();
		} catch (ZipException e) {
			Ln.e(e, "zip exception caught while parsing downloaded apk");
		} catch (IOException e) {
			Ln.e(e, "IO caught while parsing downloaded apk");
		} catch (URISyntaxException e) {
			Ln.e(e, "invalid uri format received");
		}
		return isValidApk;
	}
}
