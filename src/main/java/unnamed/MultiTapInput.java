/*
 * Builds up to three characters of text from phone-keypad digits, either entering digits directly
 * in fast mode or cycling through each key's letters by repeated taps. A pending letter is written
 * at the cursor without advancing; pressing another digit, '*', deleting, or pausing over a second
 * (checked by checkTimeout) commits it and moves the '_' cursor on. reset chooses the mode and
 * must run before input is used.
 */
package unnamed;

// multi-tap
public final class MultiTapInput {
	public static char[] buffer = new char[16];
	private static int lastKey;
	private static int lastSubKey;
	private static int lastKeyCode;
	private static int lastTime;
	private static int bufferLen;
	private static boolean enabled;
	private static boolean fastMode;
	private static boolean uppercase;
	private static boolean done;
	/**
	 * Each key's letters in tap order; '$' marks where cycling wraps back to the first.
	 */
	private static String mTapChars[] = { " $", "1$", "abc2$", "def3$", "ghi4$", "jkl5$", "mno6$", "pqrs7$", "tuv8$",
			"wxyz9$" };

	public static void reset(int flags) {
		bufferLen = 0;
		lastKey = -1;
		lastSubKey = 0;
		lastKeyCode = 0;
		buffer[0] = '_';
		buffer[1] = '\0';
		buffer[2] = '\0';
		done = false;
		
		switch (flags) {
		case 0:
			enabled = false;
			break;
		case 1:
			enabled = true;
			fastMode = false;
			break;
		case 2:
			enabled = true;
			fastMode = true;
			break;
		default:
			break;
		}
	}

	public static boolean checkTimeout() {
		if (enabled) {
			int elapsed = (int) System.currentTimeMillis() - lastTime;
			if (lastKey >= 0 && elapsed > 1000) {
				appendChar(mTapChars[lastKey].charAt(lastSubKey), true);
			}
		}

		return done;
	}

	public static int handleKey(int key, int keyBits) {
		if (enabled) {
			if (key >= '0' && key <= '9') {
				lastTime = (int) System.currentTimeMillis();
				if (fastMode) {
					appendChar((char) key, true);
				} else {
					// Tapping '2' four times shows a, b, c, then index 3 hits '$' and wraps back
					// to a.
					if(lastKeyCode != key) {
						if (lastKey >= 0) {
						appendChar(mTapChars[lastKey].charAt(lastSubKey), true);
						}
						lastKey = key - '0';
						lastSubKey = 0;
					} else if (lastKey >= 0) {
						lastSubKey++;
						if (mTapChars[lastKey].charAt(lastSubKey) == '$') {
							lastSubKey = 0;
						}
					}

					if (lastKey >= 0) {
						appendChar(mTapChars[lastKey].charAt(lastSubKey), false);
						lastKeyCode = key;
					}
				}
			} else {
				if (key == '*') {
					// A pending letter is committed before the dash, as a different digit does.
					if (lastKey >= 0) {
						appendChar(mTapChars[lastKey].charAt(lastSubKey), true);
					}
					appendChar('-', true);
				}

				// delete the last character, or the pending letter
				if (keyBits == 1) {
					if (bufferLen > 0 || lastKey >= 0) {
						if (lastKey >= 0) {
							appendChar(mTapChars[lastKey].charAt(lastSubKey), true);
						}
						buffer[bufferLen] = '\0';
						bufferLen--;
						lastKey = -1;
						lastSubKey = 0;
						buffer[bufferLen] = '_';
						// Returning 0 tells the caller the delete was consumed.
						keyBits = 0;
						lastKeyCode = 0;
					}
				}
			}
		}

		return keyBits;
	}

	private static void appendChar(char c, boolean newChar) {
		// Three characters plus the cursor fill slots 0 to 3.
		if (bufferLen >= 3) {
			return;
		}

		if (uppercase && c >= 'a' && c <= 'z') {
			// Clearing bit 0x20 turns an ASCII lowercase letter into uppercase.
			c &= ~0x20;
		}

		buffer[bufferLen] = c;

		if (newChar) {
			bufferLen++;
			lastKey = -1;
			lastSubKey = 0;
			lastKeyCode = 0;
			buffer[bufferLen] = '_';
		}
	}
}
