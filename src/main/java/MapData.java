/*
 * Holds a fixed 9 by 14 byte grid read row by row from /data/map.dat.
 */
import java.io.IOException;
import java.io.DataInputStream;

public final class MapData {
    public byte[][] rows = null;

    // Reads the 9 x 14 byte map grid from /data/map.dat.
    public MapData() {
        // Rows are allocated first, so a missing file leaves all bytes zero.
        rows = new byte[9][];
        for (int row = 0; row < 9; row++) {
            rows[row] = new byte[14];
        }

        DataInputStream stream;
        if ((stream = Assets.instance.openResource("/data/map.dat")) != null) {
            try {
                for (int row = 0; row < 9; row++) {
                    stream.read(rows[row]);
                }
            } catch (IOException e) {
            }
            Assets.instance.close(stream);
        }
    }
}
