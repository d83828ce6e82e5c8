import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Resource streams from the jar and the single record (record 1) of each named record store.
 */
public final class Assets {
    public static Assets instance = new Assets();

    /**
     * Returns null when the resource is missing.
     */
    public final DataInputStream openResource(String path) {
        InputStream stream = getClass().getResourceAsStream(path);
        if (stream == null) {
            return null;
        }
        return new DataInputStream(stream);
    }

    /**
     * Whether the resource exists; the stream opened to find out is closed at once.
     */
    public final boolean hasResource(String path) {
        DataInputStream stream = openResource(path);
        close(stream);
        return stream != null;
    }

    /**
     * Reads record 1 of the store into memory. Returns null when the store or the record is
     * missing.
     */
    public final DataInputStream openRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data;
            try {
                data = store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
            if (data == null) {
                return null;
            }
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Creates the store when needed and writes data as its record 1.
     */
    public final void saveRecord(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers pass whatever an open returned, so null is accepted.
     */
    public final void close(DataInputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Like MainMIDlet.loadImage, but with the full path: null when the image cannot be read.
     */
    public static final Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
        } catch (IOException error) {
            error.printStackTrace();
        }
        return image;
    }
}
