import java.io.DataInputStream;
import java.io.IOException;

/**
 * Per-map path data of five waypoint id groups and five coordinate groups. Absent groups stay
 * null.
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

    // Loads the five waypoint id lists and the five point lists for the map id.
    public static final PathData loadPath(int mapId) {
        PathData path = new PathData();
        DataInputStream stream;
        // The layout is version and checksum ints, then five entries of a present flag, a count
        // and count ids, then five entries of a flag, a count and count x, y pairs.
        if ((stream = Assets.instance.openResource(
                new StringBuffer().append("/data/path/").append(mapId).append(
                        ".dat").toString())) != null) {
            try {
                path.terrain = stream.readInt();
                path.groundSeed = stream.readInt();
                for (int lane = 0; lane < 5; lane++) {
                    boolean present;
                    // A false flag leaves that group null, so readers must check for null.
                    if (present = stream.readBoolean()) {
                        int count = stream.readInt();
                        path.sceneryX[lane] = new int[count];
                        for (int k = 0; k < path.sceneryX[lane].length; k++) {
                            path.sceneryX[lane][k] = stream.readInt();
                        }
                    }

                }
                for (int lane = 0; lane < 5; lane++) {
                    boolean present;
                    if (present = stream.readBoolean()) {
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
            // Groups read before a failure are kept.
            Assets.instance.close(stream);
        }
        return path;
    }
}
