package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the android-gif-drawable library's GifDrawable (native decoder, not loadable
 * here): it decodes the GIF's first frame with Android's own decoder and shows it still.
 */
public class GifDrawable extends BitmapDrawable {

	public GifDrawable(byte[] data) throws IOException {
		super(null, decode(data));
	}

	public GifDrawable(File file) throws IOException {
		this(Files.readAllBytes(file.toPath()));
	}

	private static Bitmap decode(byte[] data) throws IOException {
		Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
		if (b == null) {
			throw new IOException("not an image");
		}
		return b;
	}
}
