/*
 * Uploads a log file to an HTTPS endpoint. The file is zipped into a randomly named temporary file
 * and posted as the request body. The upload counts as delivered only when the server answers HTTP
 * 200 with a JSON body whose boolean "d" is true. Every failure, including exceptions, is logged
 * and reported as false, and the temporary zip is deleted on the way out.
 */
package norrolio.common.logger;

import android.app.Application;

import com.dalrodex.utils.L;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.UUID;

import norrolio.common.utils.FileUtils;
import norrolio.common.utils.StreamUtils;
import norrolio.common.utils.ZipUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

public class SSLAcceptAllLogSyncUploader implements ISyncLogUploader {

	private Application mContext;
	private final String mUploadUrl;

	public SSLAcceptAllLogSyncUploader(Application context, String uploadUrl) {
		if (context == null || uploadUrl == null) {
			throw new IllegalArgumentException("Arguments must not be null! context = " + context + " uploadUrl = " + uploadUrl);
		}

		if (!uploadUrl.toLowerCase().startsWith("https")) {
			throw new IllegalArgumentException("uploadUrl must start with https");
		}

		this.mContext = context;
		this.mUploadUrl = uploadUrl;

		L.d("Created SSLAcceptAllLogSyncUploader with url: %s", uploadUrl);
	}

	@Override
	public boolean upload(File file) {
		if (file == null) {
			L.e("Log file data cannot be null");
			return false;
		}
		File temp = null;
		FileInputStream toSend = null;
		try {
			// The random UUID name gives each upload its own temp file. Passing false allows
			// external storage when it is mounted, with internal storage as the fallback.
			temp = FileUtils.getFile(mContext, UUID.randomUUID().toString(), false);
			if (temp == null) {
				L.e("Unable to create zip file!");
				return false;
			}
			
			// Zip the local file and send to server
			ZipUtils.CreateZip(file, temp, AndroidRemoteLogger.mLogFileName);

			// An existing zero-length file means CreateZip produced nothing. A missing temp file
			// passes this check, but opening the input stream below then throws, and the catch
			// returns false.
			if (temp.isFile() && temp.length() == 0) {
				L.e("Zip file is empty, ZipUtils.CreateZip() has failed!");
				return false;
			}

			toSend = new FileInputStream(temp);
			HttpPost httpPost = new HttpPost(mUploadUrl);
			httpPost.setEntity(new FileEntity(temp, "binary/octet-stream"));

			DefaultHttpClient httpclient = new DefaultHttpClient();
			HttpResponse response = httpclient.execute(httpPost);
			if (response != null) {
				StatusLine statusLine = response.getStatusLine();
				if (statusLine != null && statusLine.getStatusCode() == 200) {
					HttpEntity responseEntity = response.getEntity();
					if (responseEntity != null) {
						final String content = StreamUtils.readToEnd(responseEntity.getContent());
						L.d("sendLogFile() received response from server: %s", content);
						// Content that is not JSON, or that has no "d" field, throws
						// JSONException, which the outer catch turns into false.
						JSONObject jsonObject = new JSONObject(content);
						if (jsonObject.getBoolean("d")) {
							return true;
						} else {
							L.e("Upload failure, server returned: %s", jsonObject.toString());
							return false;
						}
					} else {
						L.e("Upload failure, response is null!");
						return false;
					}
				} else {
					L.e("Unable to upload, bad http status code: %d", statusLine.getStatusCode());
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			L.e(e, "Unable to upload log file error: %s, errtype: %s", e.getMessage(), e.getClass());
			return false;
		} finally {
			if (toSend != null) {
				try {
					toSend.close();
				} catch (IOException e) {
					L.e(e, "Unable to close file input stream");
				}
			}
			// Runs on every exit path, including the early returns, so no zip is left behind.
			if (temp != null && temp.exists()) {
				temp.delete();
			}

		}
	}
}
