import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Stats {
	public int gold;
	public int score;
	public int hoursLeft;
	public int level;
	public long lastSaveTime;

	/**
	 * Defaults for a new game.
	 */
	public final void reset() {
		gold = 2000;

		gold = 2000;
		score = 1800;
		hoursLeft = 24;
		level = 0;
		lastSaveTime = 0L;
	}

	/**
	 * The read order must match save. On error the remaining fields keep their old values.
	 */
	public final void load(DataInputStream stream) {
		try {
			gold = stream.readInt();
			score = stream.readInt();
			hoursLeft = stream.readInt();
			level = stream.readInt();
			lastSaveTime = stream.readLong();
		} catch (IOException e) {
		}
	}

	public final void save(DataOutputStream stream) {
		try {
			stream.writeInt(gold);
			stream.writeInt(score);
			stream.writeInt(hoursLeft);
			stream.writeInt(level);
			stream.writeLong(lastSaveTime);
		} catch (IOException e) {
		}
	}

	public final void addScore(int amount) {
		this.score += amount;
	}
}
