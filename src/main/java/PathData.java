import java.io.DataInputStream;
import java.io.IOException;

/**
 * Battle field data: terrain, ground seed, per lane the scenery x positions and the resource
 * slots (x, gold). Absent lanes stay null.
 */
public final class PathData {
    public int terrain;
    public int groundSeed;
    public int[][] sceneryX;
    public int[][] slotX;
    public int[][] slotGold;
    public PathData() {
        // These defaults remain when the file is missing.
        terrain = 1;
        groundSeed = 1234;
        sceneryX = new int[5][];
        slotX = new int[5][];
        slotGold = new int[5][];
    }

    // Loads the scenery and resource slot lists of the five lanes for the map id.
    public static final PathData loadPath(int mapId) {
        PathData path = new PathData();
        DataInputStream stream;
        // The layout is terrain and groundSeed ints, then per lane a present flag, a count and
        // count scenery x, then per lane a flag, a count and count (x, gold) pairs.
        if ((stream = Assets.instance.openResource(
                new StringBuffer().append("/data/path/").append(mapId).append(
                        ".dat").toString())) != null) {
            try {
                path.terrain = stream.readInt();
                path.groundSeed = stream.readInt();
                for (int lane = 0; lane < 5; lane++) {
                    // A false flag leaves that lane null, so readers must check for null.
                    if (stream.readBoolean()) {
                        int count = stream.readInt();
                        path.sceneryX[lane] = new int[count];
                        for (int k = 0; k < path.sceneryX[lane].length; k++) {
                            path.sceneryX[lane][k] = stream.readInt();
                        }
                    }

                }
                for (int lane = 0; lane < 5; lane++) {
                    if (stream.readBoolean()) {
                        int count = stream.readInt();
                        path.slotX[lane] = new int[count];
                        path.slotGold[lane] = new int[count];
                        for (int k = 0; k < path.slotX[lane].length; k++) {
                            path.slotX[lane][k] = stream.readInt();
                            path.slotGold[lane][k] = stream.readInt();
                        }
                    }
                }
            } catch (IOException e) {
            }
            // Lanes read before a failure are kept.
            Assets.instance.close(stream);
        }
        return path;
    }
}
