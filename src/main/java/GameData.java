/*
 * Loads unit types and missile definitions from binary resource files and shares their sprite
 * images. getUnit and getMissile take 1-based ids and turn them into 0-based slots. On a cache
 * miss they call loadUnit or loadMissile, which read fields in a fixed order and pass each sprite
 * record to readSprite. readSprite loads an image at most once per imageSlot into images, so
 * sprites of different units can share one Image. The read order must match the file layout, so
 * adding or reordering a field here means the data files must change with it.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Lazy caches. getUnit and getMissile fill them on first use, and clearCache empties them.
 */
public final class GameData {
    /**
     * Indexed by a sprite's imageSlot, so valid slots run from 1 to 177; slot 0 is never filled.
     */
    public static Image[] images = new Image[178];
    public static UnitType[] units = new UnitType[14];
    public static PlayerState[] missiles = new PlayerState[6];

    /**
     * After this runs, the next getUnit or getMissile reads its file again, and readSprite reloads
     * every image.
     */
    public static final void clearCache() {
        for (int i = 0; i < 14; i++) {
            units[i] = null;
        }
        for (int i = 0; i < 6; i++) {
            missiles[i] = null;
        }
        for (int i = 0; i < 178; i++) {
            images[i] = null;
        }
        System.gc();
    }

    /**
     * 读取精灵数据
     */
    public static final void readSprite(Sprite sprite, DataInputStream dis) {
        try {
            sprite.imageSlot = dis.readInt();
            sprite.imageId = dis.readInt();
            // A record with imageSlot 0 or below consists only of the two ints just read. The
            // remaining sprite fields are neither read nor changed, and the next read starts at
            // the following record.
            if (sprite.imageSlot <= 0) {
                return;
            }
            // The cache is keyed by slot, not by imageId: if two records share a slot, both use
            // the image of whichever loads first.
            if (images[sprite.imageSlot] != null) {
                sprite.image = images[sprite.imageSlot];
            } else {
                images[sprite.imageSlot] = Assets.loadImage("/img/unitMis/" + sprite.imageId + ".png");
                sprite.image = images[sprite.imageSlot];
            }
            sprite.frameWidth = dis.readInt();
            sprite.frameHeight = dis.readInt();
            sprite.frameCount = dis.readInt();
            int frameIndexesLength = dis.readInt();
            // With a length of 0 or less, no index ints follow and frameIndexes keeps its previous
            // value.
            if (frameIndexesLength > 0) {
                sprite.frameIndexes = new int[frameIndexesLength];
                for (int i = 0; i < sprite.frameIndexes.length; i++) {
                    sprite.frameIndexes[i] = dis.readInt();
                }
            }
            sprite.frameTicks = dis.readInt();
            sprite.anchorX = dis.readInt();
            sprite.anchorY = dis.readInt();
            sprite.hitFrame = dis.readInt();
        } catch (IOException error) {
        }
    }

    /**
     * 读取单元属性
     */
    public static final void loadUnit(int id) {
        DataInputStream dis = Assets.instance.openResource("/data/unit_" + id + ".dat");
        if (dis != null) {
            try {
                int typeId = dis.readInt();
                UnitType unitType = new UnitType(typeId);
                unitType.speed = dis.readInt();
                unitType.cost = dis.readInt();
                unitType.labelOffset = dis.readInt();
                unitType.headOffset = dis.readInt();
                unitType.category = dis.readInt();
                unitType.radius = dis.readInt();
                unitType.buildTime = dis.readInt();
                unitType.maxHp = dis.readInt();
                unitType.canCapture = dis.readBoolean();
                unitType.requiredFlags = dis.readInt();
                unitType.population = dis.readInt();
                // Each skill record is eight ints; the seventh is read and discarded so the stream
                // stays aligned.
                for (int i = 0; i < unitType.skills.length; i++) {
                    unitType.skills[i].power = dis.readInt();
                    unitType.skills[i].range = dis.readInt();
                    unitType.skills[i].cooldown = dis.readInt();
                    unitType.skills[i].retryDelay = dis.readInt();
                    unitType.skills[i].action = dis.readInt();
                    unitType.skills[i].spawnId = dis.readInt();
                    dis.readInt();
                    unitType.skills[i].soundId = dis.readInt();
                }
                readSprite(unitType.mainSprite, dis);
                readSprite(unitType.deathSprite, dis);
                for (int i = 0; i < unitType.skillSprites.length; i++) {
                    readSprite(unitType.skillSprites[i], dis);
                }
                // Stored only if the type's own reads succeed (readSprite swallows its own errors),
                // so a failed load leaves the slot null and the next getUnit retries. The stream is
                // closed either way.
                units[id] = unitType;
            } catch (IOException error) {
            }
            // Close the input stream
            Assets.instance.close(dis);
            return;
        }

        // When the resource cannot be opened the slot stays null, so getUnit returns null and
        // tries again on its next call.
        System.out.println("dis = null");
    }

    /**
     * 读取飞行物
     */
    public static final void loadMissile(int index) {
        // Reads mis_<index>.dat into missiles[index]. As with units, a failed read leaves the slot
        // null.
        DataInputStream dis = Assets.instance.openResource("/data/mis_" + index + ".dat");
        if (dis != null) {
            try {
                PlayerState missile = new PlayerState();
                // Four ints come before the flight and end sprite records, in this order.
                missile.hitMode = dis.readInt();
                missile.reach = dis.readInt();
                missile.speed = dis.readInt();
                missile.flightTicks = dis.readInt();
                // 飞行动画
                readSprite(missile.flightSprite, dis);
                // 结束动画
                readSprite(missile.endSprite, dis);
                missiles[index] = missile;
            } catch (IOException error) {
            }

            // Close the input stream
            Assets.instance.close(dis);
        }
    }

    public static final UnitType getUnit(int id) {
        // ids are 1-based: getUnit(1) reads /data/unit_0.dat and caches it in units[0], and valid
        // ids run from 1 to 14.
        id--;
        if (GameData.units[id] == null) {
            GameData.loadUnit(id);
        }
        return GameData.units[id];
    }

    public static final PlayerState getMissile(int id) {
        // ids are 1-based, 1..6 mapping to missiles[0..5].
        id--;
        if (GameData.missiles[id] == null) {
            GameData.loadMissile(id);
        }
        return GameData.missiles[id];
    }

}
