import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Lazy caches. getUnit and getMission fill them on first use, and clearCache empties them.
 */
public final class GameData {
    public static Image[] images = new Image[178];
    public static UnitType[] units = new UnitType[14];
    public static PlayerState[] missions = new PlayerState[6];

    /**
     * The loop bounds must match the array sizes 14, 6 and 178.
     */
    public static final void clearCache() {
        for (int i = 0; i < 14; i++) {
            units[i] = null;
        }
        for (int i = 0; i < 6; i++) {
            missions[i] = null;
        }
        for (int i = 0; i < 178; i++) {
            images[i] = null;
        }
        System.gc();
    }

    /**
     * 读取精灵数据
     */
    public static final void readSlot(Sprite slot, DataInputStream dis) {
        try {
            slot.left = dis.readInt();
            slot.top = dis.readInt();
            if (slot.left <= 0) {
                return;
            }
            if (images[slot.left] != null) {
                slot.image = images[slot.left];
            } else {
                images[slot.left] = Assets.loadImage("/img/unitMis/" + slot.top + ".png");
                slot.image = images[slot.left];
            }
            slot.frameWidth = dis.readInt();
            slot.frameHeight = dis.readInt();
            slot.frameCount = dis.readInt();
            int frameIndexesLength = dis.readInt();
            // With a length of 0 or less, frameIndexes keeps its previous value.
            if (frameIndexesLength > 0) {
                slot.frameIndexes = new int[frameIndexesLength];
                for (int i = 0; i < slot.frameIndexes.length; i++) {
                    slot.frameIndexes[i] = dis.readInt();
                }
            }
            slot.hitPoints = dis.readInt();
            slot.attack = dis.readInt();
            slot.defense = dis.readInt();
            slot.range = dis.readInt();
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
                int index = dis.readInt();
                UnitType unitType = new UnitType(index);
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
                for (int i = 0; i < unitType.skills.length; i++) {
                    unitType.skills[i].power = dis.readInt();
                    unitType.skills[i].range = dis.readInt();
                    unitType.skills[i].cooldown = dis.readInt();
                    unitType.skills[i].retryDelay = dis.readInt();
                    unitType.skills[i].action = dis.readInt();
                    unitType.skills[i].spawnId = dis.readInt();
                    dis.readInt();
                    unitType.skills[i].effectId = dis.readInt();
                }
                readSlot(unitType.mainSprite, dis);
                readSlot(unitType.attackSprite, dis);
                for (int i = 0; i < unitType.stateSprites.length; i++) {
                    readSlot(unitType.stateSprites[i], dis);
                }
                // Stored only after every read succeeds, so a failed load leaves the slot null and
                // the next getUnit retries. The stream is closed either way.
                units[id] = unitType;
            } catch (IOException error) {
            }
            // Close the input stream
            Assets.instance.close(dis);
            return;
        }

        System.out.println("dis = null");
    }

    /**
     * 读取关卡
     */
    public static final void loadMission(int index) {
        // Reads mis_<index>.dat into missions[index]. As with units, a failed read leaves the slot
        // null.
        DataInputStream dis = Assets.instance.openResource("/data/mis_" + index + ".dat");
        if (dis != null) {
            try {
                PlayerState playerState = new PlayerState();
                playerState.capacity = dis.readInt();
                playerState.gold = dis.readInt();
                playerState.buildings = dis.readInt();
                playerState.researched = dis.readInt();
                // 城市列表
                readSlot(playerState.cityList, dis);
                // 资源列表
                readSlot(playerState.resourceList, dis);
                missions[index] = playerState;
            } catch (IOException error) {
            }

            // Close the input stream
            Assets.instance.close(dis);
        }
    }

    public static final UnitType getUnit(int id) {
        // ids are 1-based: id 1 maps to units[0] and unit_0.dat, so valid ids are 1..14. Returns
        // null when loading fails.
        id--;
        if (GameData.units[id] == null) {
            GameData.loadUnit(id);
        }
        return GameData.units[id];
    }

    public static final PlayerState getMission(int id) {
        // ids are 1-based, 1..6 mapping to missions[0..5].
        id--;
        if (GameData.missions[id] == null) {
            GameData.loadMission(id);
        }
        return GameData.missions[id];
    }

}
