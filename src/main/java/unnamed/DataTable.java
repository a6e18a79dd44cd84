/*
 * Reads a table of numbered entries from a stream: a header whose third field becomes revision,
 * then an entry count, then for each entry an int key, a UTF name, an int value and a UTF text.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataTable {
    public int[] keys;
    public String[] names;
    public int[] values;
    public String[] texts;

	public int revision;
	public int count;

	// returns the number of entries read, or -1 on a read error
	public final int load(DataInputStream dis) {
        int result = -1;

        int entryCount = 0;

            try {
                dis.readUTF();
                dis.readInt();
                revision = dis.readInt();
                dis.readInt();

                entryCount = dis.readInt();
				// The arrays are only reallocated when they would be too small, so they may be
				// longer than count, which alone gives the valid length.
				if(entryCount > count) {
					this.keys = new int[entryCount];
					this.names = new String[entryCount];
					this.values = new int[entryCount];
					this.texts = new String[entryCount];
				}

				count = entryCount;

				for (int i = 0; i < count; i++) {
					keys[i] = dis.readInt();
					names[i] = dis.readUTF();
					values[i] = dis.readInt();
					texts[i] = null;
					texts[i] = dis.readUTF();
				}

                result = entryCount;
            } catch (IOException e) {
            } finally {
                // The stream is closed on success and on failure alike.
                try {
                    dis.close();
                } catch (IOException closeError) {
                }
            }
            return result;
        }
    }
