/*
 * Builds images from resources. The constructor must run first: it reads one resource verbatim
 * into the static palette. Each loadImage call copies an image resource into a fresh buffer,
 * adding the fixed signature and splicing in palette, then decodes the bytes with
 * Image.createImage. A failure there prints the exception and returns null.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class PngLoader {

	public ByteArrayOutputStream buffer;
	public static byte[] palette;

	public PngLoader(String resourcePath) {
		try {
			this.buffer = new ByteArrayOutputStream();
			copyResource(resourcePath, true);
			palette = this.buffer.toByteArray();
			this.buffer.close();
		} catch (Exception e) {
		}
	}

	public final Image loadImage(String resourcePath) {
		this.buffer = new ByteArrayOutputStream();
		try {
			copyResource(resourcePath, false);
			Image localImage = Image.createImage(this.buffer.toByteArray(), 0,
					this.buffer.size());
			this.buffer.close();
			return localImage;
		} catch (Exception e) {
			System.out.println(e);
		}
		return null;
	}

	// Copies a resource into the buffer; for an image it first writes the PNG
	// signature and inserts the shared palette after the first 25 bytes
	private final void copyResource(String resourcePath,
			boolean skipInsert) {

		int remaining = 25;

		try {
			InputStream in = getClass().getResourceAsStream(resourcePath);
			if (!(skipInsert))
				this.buffer.write(new byte[] { -119, 80, 78, 71, 13, 10, 26,
						10 });
			int k;
			while ((k = in.read()) >= 0) {
				this.buffer.write(k);
				// remaining counts down from 25 and then stays at -1, so palette is written
				// exactly once, right after the 25th resource byte. With skipInsert true nothing
				// is added.
				if (remaining >= 0)
					--remaining;
				if ((remaining != 0) || (skipInsert))
					continue;
				this.buffer.write(palette, 0,
						palette.length);
				skipInsert = true;
			}
			in.close();

		} catch (IOException e) {
			System.out.println(e);
		}
	}
}
