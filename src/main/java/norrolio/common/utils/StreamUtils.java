/*
 * Reads a whole stream into memory in 8 KiB chunks and decodes it as UTF-8 only at the end.
 * Decoding once keeps multi-byte characters that are split across reads intact, and an empty
 * stream gives an empty string.
 */
package norrolio.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamUtils {

	/**
	 * Reads the stream to its end as UTF-8 text. The caller closes the stream.
	 */
	public static String readToEnd(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8 * 1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toString("UTF-8");
	}
}
