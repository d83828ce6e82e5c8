import java.io.DataInputStream;
import java.io.IOException;

/**
 * Per-map path data of five waypoint id groups and five coordinate groups. Absent groups stay
 * null.
 */
public final class PathData {
    public int version;
    public int checksum;
    public int[][] waypointIds;
    public int[][] pointX;
    public int[][] pointY;
    public PathData() {
        // These defaults remain when the file is missing.
        version = 1;
        checksum = 1234;
        waypointIds = new int[5][];
        pointX = new int[5][];
        pointY = new int[5][];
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
                path.version = stream.readInt();
                path.checksum = stream.readInt();
                for (int group = 0; group < 5; group++) {
                    boolean present;
                    // A false flag leaves that group null, so readers must check for null.
                    if (present = stream.readBoolean()) {
                        int count = stream.readInt();
                        path.waypointIds[group] = new int[count];
                        for (int k = 0; k < path.waypointIds[group].length; k++) {
                            path.waypointIds[group][k] = stream.readInt();
                        }
                    }

                }
                for (int group = 0; group < 5; group++) {
                    boolean present;
                    if (present = stream.readBoolean()) {
                        int count = stream.readInt();
                        path.pointX[group] = new int[count];
                        path.pointY[group] = new int[count];
                        for (int k = 0; k < path.pointX[group].length; k++) {
                            path.pointX[group][k] = stream.readInt();
                            path.pointY[group][k] = stream.readInt();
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
