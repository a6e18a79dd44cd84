// Stand-in for the M3G renderer (JSR 184), which no registry serves: only what the game calls.
package javax.microedition.m3g;

/**
 * A 4x4 matrix, row-major in set and get as in M3G. The game projects balls and cushions through
 * it, so it really computes. post* multiply on the right: M = M * T.
 */
public class Transform {
	private float[] m = new float[16];

	public Transform() {
		setIdentity();
	}

	public void setIdentity() {
		for (int i = 0; i < 16; i++) {
			m[i] = i % 5 == 0 ? 1.0f : 0.0f;
		}
	}

	public void set(float[] matrix) {
		System.arraycopy(matrix, 0, m, 0, 16);
	}

	public void get(float[] matrix) {
		System.arraycopy(m, 0, matrix, 0, 16);
	}

	/** Gauss-Jordan with partial pivoting; a singular matrix throws, as in M3G. */
	public void invert() {
		float[] a = new float[16];
		System.arraycopy(m, 0, a, 0, 16);
		setIdentity();
		for (int c = 0; c < 4; c++) {
			int p = c;
			for (int r = c + 1; r < 4; r++) {
				if (Math.abs(a[r * 4 + c]) > Math.abs(a[p * 4 + c])) {
					p = r;
				}
			}
			if (a[p * 4 + c] == 0.0f) {
				throw new ArithmeticException("singular matrix");
			}
			for (int k = 0; k < 4; k++) {
				float t = a[c * 4 + k];
				a[c * 4 + k] = a[p * 4 + k];
				a[p * 4 + k] = t;
				t = m[c * 4 + k];
				m[c * 4 + k] = m[p * 4 + k];
				m[p * 4 + k] = t;
			}
			float d = a[c * 4 + c];
			for (int k = 0; k < 4; k++) {
				a[c * 4 + k] /= d;
				m[c * 4 + k] /= d;
			}
			for (int r = 0; r < 4; r++) {
				float f = a[r * 4 + c];
				if (r != c && f != 0.0f) {
					for (int k = 0; k < 4; k++) {
						a[r * 4 + k] -= f * a[c * 4 + k];
						m[r * 4 + k] -= f * m[c * 4 + k];
					}
				}
			}
		}
	}

	public void postTranslate(float tx, float ty, float tz) {
		postMultiply(new float[] { 1, 0, 0, tx, 0, 1, 0, ty, 0, 0, 1, tz, 0, 0, 0, 1 });
	}

	/**
	 * Counter-clockwise by angle degrees about the axis (ax, ay, az), which need not be of unit
	 * length. A zero axis leaves the matrix as it is: the game passes one when a bottle has no
	 * velocity.
	 */
	public void postRotate(float angle, float ax, float ay, float az) {
		float len = (float)Math.sqrt(ax * ax + ay * ay + az * az);
		if (len == 0.0f) {
			return;
		}
		float x = ax / len;
		float y = ay / len;
		float z = az / len;
		float c = (float)Math.cos(Math.toRadians(angle));
		float s = (float)Math.sin(Math.toRadians(angle));
		float t = 1.0f - c;
		postMultiply(new float[] {
			t * x * x + c, t * x * y - s * z, t * x * z + s * y, 0,
			t * x * y + s * z, t * y * y + c, t * y * z - s * x, 0,
			t * x * z - s * y, t * y * z + s * x, t * z * z + c, 0,
			0, 0, 0, 1 });
	}

	private void postMultiply(float[] b) {
		float[] r = new float[16];
		for (int i = 0; i < 4; i++) {
			for (int j = 0; j < 4; j++) {
				float sum = 0.0f;
				for (int k = 0; k < 4; k++) {
					sum += m[i * 4 + k] * b[k * 4 + j];
				}
				r[i * 4 + j] = sum;
			}
		}
		m = r;
	}
}
