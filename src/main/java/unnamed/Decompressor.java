/*
 * Inflates a zlib-compressed byte array into a new array, turning bad data and input that ends too
 * early into an IOException.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Unpacks the zlib-packed /action/*.a animation files before AnimationSet parses them.
 */
public class Decompressor {
	public static byte[] decompress(byte[] data) throws IOException {
		Inflater inflater = new Inflater();
		inflater.setInput(data);
		ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
		byte[] buffer = new byte[1024];
		try {
			while (!inflater.finished()) {
				int n = inflater.inflate(buffer);
				// If inflate produced nothing while it needs more input or a dictionary, it cannot
				// progress, so the loop stops here instead of spinning forever.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					throw new IOException("truncated animation data");
				}
				out.write(buffer, 0, n);
			}
		} catch (DataFormatException e) {
			throw new IOException(e.getMessage());
		} finally {
			// The Inflater is ended on every exit path, including the thrown ones.
			inflater.end();
		}
		return out.toByteArray();
	}
}
