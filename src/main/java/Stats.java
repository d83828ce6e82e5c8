/*
 * Holds gold amounts, two int settings and the seconds played for one game. reset sets the
 * starting values. load and save read and write these fields in one fixed order on a stream the
 * caller owns, so they must match each other and the caller's surrounding layout.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Stats {
	public int goldCap;
	public int goldInHand;
	public int unlockedBuildings;
	public int helpShownMask;
	public long secondsPlayed;

	public final void reset() {
		goldCap = 2000;
		goldInHand = 1800;
		unlockedBuildings = 24;
		helpShownMask = 0;
		secondsPlayed = 0L;
	}

	public final void load(DataInputStream stream) {
		try {
			goldCap = stream.readInt();
			goldInHand = stream.readInt();
			unlockedBuildings = stream.readInt();
			helpShownMask = stream.readInt();
			secondsPlayed = stream.readLong();
		} catch (IOException e) {
		}
	}

	public final void save(DataOutputStream stream) {
		try {
			stream.writeInt(goldCap);
			stream.writeInt(goldInHand);
			stream.writeInt(unlockedBuildings);
			stream.writeInt(helpShownMask);
			stream.writeLong(secondsPlayed);
		} catch (IOException e) {
		}
	}

	public final void addGold(int amount) {
		this.goldInHand += amount;
	}
}
