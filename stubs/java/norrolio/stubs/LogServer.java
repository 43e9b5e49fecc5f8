/*
 * Stand-in for the https log server that SSLAcceptAllLogSyncUploader posts to, which can't be had
 * here. It serves https on localhost with the JVM's default key store (javax.net.ssl.keyStore; the
 * build makes a certificate for localhost), unzips each body POSTed to /log and answers
 * {"d":true} when the zip's log entry holds a line, else {"d":false}. It prints what it got.
 */
package norrolio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.SSLContext;

import norrolio.common.logger.AndroidRemoteLogger;

public class LogServer {

	private final HttpsServer mServer;
	private final List<String> mReceived = Collections.synchronizedList(new ArrayList<String>());

	public LogServer() throws Exception {
		mServer = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		mServer.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		mServer.createContext("/log", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				List<String> lines = readLogEntry(new ZipInputStream(exchange.getRequestBody()));
				for (String line : lines) {
					System.out.println("log server got: " + line);
				}
				mReceived.addAll(lines);
				byte[] answer = ("{\"d\":" + !lines.isEmpty() + "}").getBytes("UTF-8");
				exchange.sendResponseHeaders(200, answer.length);
				OutputStream out = exchange.getResponseBody();
				out.write(answer);
				out.close();
			}
		});
		mServer.start();
	}

	private static List<String> readLogEntry(ZipInputStream zip) throws IOException {
		List<String> lines = new ArrayList<String>();
		ZipEntry entry;
		while ((entry = zip.getNextEntry()) != null) {
			if (entry.getName().equals(AndroidRemoteLogger.LOG_FILE_NAME)) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(zip, "UTF-8"));
				String line;
				while ((line = reader.readLine()) != null) {
					if (!line.isEmpty()) {
						lines.add(line);
					}
				}
			}
		}
		return lines;
	}

	/**
	 * The upload URL; any other path answers 404.
	 */
	public String getUrl() {
		return "https://localhost:" + mServer.getAddress().getPort() + "/log";
	}

	/**
	 * Every log line received so far.
	 */
	public List<String> getReceived() {
		return mReceived;
	}

	public void stop() {
		mServer.stop(0);
	}
}
