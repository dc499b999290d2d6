package com.star.zhenhuisuan.user.crope;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers for the picture picking and cropping screens.
 */
public class ImageUtil {

	/**
	 * Copies everything from input to output. Neither stream is closed.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[8192];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) {
			output.write(buffer, 0, bytesRead);
		}
		output.flush();
	}
}
