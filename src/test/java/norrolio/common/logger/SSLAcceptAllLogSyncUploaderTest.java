/*
 * Checks that SSLAcceptAllLogSyncUploader.upload answers false in three cases, all served by the
 * LogServer stub. The first is a file in which the server finds no log line, the second a path the
 * server does not handle, and the third a server that has stopped. None of these failures may
 * delete the file given to upload, and a plain http URL is refused when the uploader is built.
 */
package norrolio.common.logger;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;

import norrolio.common.utils.FileUtils;
import norrolio.stubs.LogServer;

@RunWith(RobolectricTestRunner.class)
public class SSLAcceptAllLogSyncUploaderTest {

	@Test
	public void anUnconfirmedUploadABadStatusOrNoServerAnswerFalse() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The file holds one JSON line and is not empty, so it can only fail here because of the
		// path or the stopped server.
		FileUtils.writeFile(app, "entry.txt", new ByteArrayInputStream("{\"MS\":\"x\"}\n".getBytes("UTF-8")), true);
		File entry = app.getFileStreamPath("entry.txt");
		File empty = app.getFileStreamPath("empty.txt");
		// The file is empty, so the server finds no line and answers {"d":false}.
		assertTrue(empty.createNewFile());
		LogServer server = new LogServer();
		try {
			assertFalse(new SSLAcceptAllLogSyncUploader(app, server.getUrl()).upload(empty));
			// Only /log has a handler, so this path fails on its status.
			assertFalse(new SSLAcceptAllLogSyncUploader(app, server.getUrl().replace("/log", "/other")).upload(entry));
		} finally {
			server.stop();
		}
		// After stop, nothing listens on the port, so the connection itself fails.
		assertFalse(new SSLAcceptAllLogSyncUploader(app, server.getUrl()).upload(entry));
		// Failed uploads must leave both files in place.
		assertTrue(empty.exists() && entry.exists());
	}

	@Test
	public void aNonHttpsUrlIsRefused() {
		try {
			new SSLAcceptAllLogSyncUploader(RuntimeEnvironment.getApplication(), "http://localhost/log");
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}
}
