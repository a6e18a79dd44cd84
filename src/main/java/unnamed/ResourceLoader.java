package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Resource access goes through the MIDlet passed to the constructor, so a ResourceLoader must be
 * created before any static load method is called.
 */
public final class ResourceLoader {
	private static MIDlet midlet;
	private static short tables[];

	public ResourceLoader(MIDlet midlet) {
		ResourceLoader.midlet = midlet;
	}

	private static void readFully(InputStream inputStream, byte buf[], int pos, int len) throws Exception {
		try {
			int count;
			while (len > 0) {
				// A negative read means end of stream; the rest of the buffer keeps its prior
				// contents and the caller is not told.
				if ((count = inputStream.read(buf, pos, len)) < 0) {
					return;
				}
				len -= count;
				pos += count;
			}
		} catch (Exception e) {
		}
	}

	public static byte[] loadBytes(String res, int size) {
		byte output[];

		try {
			InputStream inputStream = midlet.getClass().getResourceAsStream(res);
			output = new byte[size];
			readFully(inputStream, output, 0, size);
			inputStream.close();
		} catch (Exception e) {
			output = null;
		}

		return output;
	}

	public static short[] loadShortArray(String res, int size) {
		short output[];

		byte tmpBuf[] = new byte[2];

		try {
			InputStream inputStream = midlet.getClass().getResourceAsStream(res);
			// Size is a byte count, so an odd size drops the last byte; each pair is read
			// little-endian, low byte first.
			output = new short[size >> 1];
			for (int i = 0; i < size >> 1; i++) {
				readFully(inputStream, tmpBuf, 0, 2);
				output[i] = (short) ((int) (tmpBuf[0] & 0xFF) | (int) ((tmpBuf[1] & 0xFF) << 8));
			}
			inputStream.close();
		} catch (Exception e) {
			output = null;
		}

		return output;
	}

	public static Image loadImage(String res) {
		try {
			return Image.createImage(res);
		} catch (Exception e) {
			return null;
		}
	}

	public static int isqrt(int x) {
		// Zero and negative input both return 1, not 0.
		if (x <= 0) return 1;
		int last = x;
		while (true) {
			// >>> keeps the sum's top bit for x near the largest int.
			int y = (last + x / last) >>> 1;
			// Newton iteration stops once the estimate no longer shrinks; the last shrinking one
			// is the floor of the square root.
			if (y >= last || y <= 0) return last;
			last = y;
		}
	}

	// builds eight 128-entry rows (start value, step, bit mask) plus 8 diagonal values at index 1024
	public static void init() {
		tables = new short[1032];

		short atanData[] = loadShortArray("/atan.bin", 64);
		// Shorts 24..31 of the file fill indices 1024..1031, used by atan2 when both magnitudes
		// are equal.
		System.arraycopy(atanData, 24, tables, 1024, 8);

		int offset = 0;

		for (int row = 0; row < 16; row += 2) {
			fillAtanRow(atanData, atanData[row], offset, atanData[row + 1]);
			offset += 128;
		}

		System.gc();
	}

	private static void fillAtanRow(short data[], int startValue, int offset, int step) {
		int value = startValue;
		int word = 16;
		int bit = 15;

		for (int count = 0; count < 128; count++) {
			// Each entry keeps only the low 9 bits of the running value, so it wraps at 512.
			tables[count + offset] = (short) (value & 0x1ff);
			// Step bits are read most significant first from data[16] on; 128 entries use eight
			// shorts, data[16..23].
			if ((data[word] & 1 << bit) != 0) {
				value += step;
			}
			if (--bit < 0) {
				bit = 15;
				word++;
			}
		}
	}


	public static int atan2(int x, int y) {
		int octant = 0;

		if (x < 0) {
			octant = 512;
			x = -x;
		}
		if (y < 0) {
			octant |= 0x100;
			y = -y;
		}

		int result;

		if (x == y) {
			// Sign bits in octant select one of the 8 diagonal values; octant >> 7 is 0, 2, 4 or 6 here.
			result = tables[1024 + (octant >> 7)];
		} else {

			if (y < x) {
				octant |= 0x80;
				int t = x;
				x = y;
				y = t;
			}

			if (y == 0) {
				result = tables[octant];
			} else {
				// With x < y the ratio (x << 7) / y is in 0..127, so it stays within the row
				// chosen by octant.
				result = tables[((x << 7) / y) + octant];
			}
		}

		// Results are scaled by 8; for example an entry of 64 returns 512.
		return result << 3;
	}


	// second half of the table is the negated first half
	public static int[] loadSinTable() {
		int[] sinTab = new int[512];
		byte raw[] = loadBytes("/sintab.bin", 256);
		int pos = 0;

		for(int half = 0; half < 2; half++) {
			int step = 2;
			int i = 0, j = 0;
			while(i < 256) {
				int v;
				// Index 128 is written as 65536 and reverses the read direction, so the quarter
				// mirrors back down the same bytes.
				if(i == 128) {
					v = 65536;
					step = -step;
				} else 
					v = (int)(raw[j + 0] & 0xFF) | (int)((raw[j + 1] & 0xFF) << 8);
				if(half == 1) v = -v;
				sinTab[pos] = v;
				pos++;
				i++;
				j += step;
			}
		}

		System.gc();

		return sinTab;
	}


	public static Image loadSprite(byte output[], byte spritesData[], int size, int frameNo) {
		int framesLen = (int) (spritesData[4] & 0xff) | (int) ((spritesData[5] & 0xff) << 8);
		// The frame is copied to the offset held in bytes 0..1 of spritesData, overwriting part of
		// a full image buffer before decoding.
		System.arraycopy(spritesData, 8 + framesLen * frameNo, output, (int) (spritesData[0] & 0xff) | (int) ((spritesData[1] & 0xff) << 8), framesLen);
		return Image.createImage(output, 0, size);
	}
}
