/*
 * Stand-in for the android-gif-drawable class pl.droidsonroids.gif.GifDrawable, whose native
 * library cannot load here: Android's own ImageDecoder decodes the GIF (an animated drawable where
 * the platform animates, else its first frame), and the length of one loop is read from the GIF's
 * frame delays.
 */
package pl.droidsonroids.gif;

import android.graphics.ImageDecoder;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.DrawableWrapper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;

public class GifDrawable extends DrawableWrapper {
	private final int duration;

	public GifDrawable(String filePath) throws IOException {
		this(Files.readAllBytes(new File(filePath).toPath()));
	}

	private GifDrawable(byte[] gif) throws IOException {
		super(ImageDecoder.decodeDrawable(ImageDecoder.createSource(ByteBuffer.wrap(gif))));
		duration = loopDuration(gif);
		if (getDrawable() instanceof Animatable) {
			((Animatable) getDrawable()).start();
		}
	}

	/** Length of one loop in milliseconds: the sum of the frame delays. */
	public int getDuration() {
		return duration;
	}

	public void stop() {
		if (getDrawable() instanceof Animatable) {
			((Animatable) getDrawable()).stop();
		}
	}

	/** Stops and lets go of the decoded frames; the drawable draws nothing afterwards. */
	public void recycle() {
		stop();
		if (getDrawable() instanceof BitmapDrawable) {
			((BitmapDrawable) getDrawable()).getBitmap().recycle();
		}
		setDrawable(null);
	}

	/** Walks the GIF blocks and adds up the delays (1/100 s) of the graphic control extensions. */
	private static int loopDuration(byte[] b) {
		int ms = 0;
		try {
			int p = 13 + colorTable(b[10]);
			while (b[p] != 0x3B) {
				if (b[p] == 0x21) { // extension: label, then data sub-blocks
					if ((b[p + 1] & 0xFF) == 0xF9) {
						ms += ((b[p + 4] & 0xFF) | (b[p + 5] & 0xFF) << 8) * 10;
					}
					p += 2;
				} else { // image: descriptor, local colour table, LZW code size, then data sub-blocks
					p += 11 + colorTable(b[p + 9]);
				}
				while (b[p] != 0) {
					p += (b[p] & 0xFF) + 1;
				}
				p++;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// a file cut short: the delays read so far
		}
		return ms;
	}

	private static int colorTable(byte flags) {
		return (flags & 0x80) != 0 ? 3 << ((flags & 7) + 1) : 0;
	}
}
