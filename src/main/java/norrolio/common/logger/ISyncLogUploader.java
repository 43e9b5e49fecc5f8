package norrolio.common.logger;

import java.io.File;

/**
 * Uploads a log file on the caller's thread.
 */
public interface ISyncLogUploader {

	/**
	 * @return true only when the server confirmed the upload
	 */
	boolean upload(File file);
}
