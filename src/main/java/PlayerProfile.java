/*
 * Holds win, loss and draw counts for two sides, a rating that starts at 1000 and an unlock flag,
 * shared through the static instance. save writes the fields to a byte array in a fixed order and
 * stores it as the record named "profile". load reads them back in the same order, so the two
 * methods must change together.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerProfile {
	public static PlayerProfile instance = new PlayerProfile();
	public int leftWins;
	public int rightWins;
	public int leftLosses;
	public int rightLosses;
	public int leftDraws;
	public int rightDraws;
	public int rating = 1000;
	public boolean duelUnlocked;

	public final void save() {
		try {
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream stream;
			(stream = new DataOutputStream(byteStream)).writeInt(leftWins);
			stream.writeInt(rightWins);
			stream.writeInt(leftLosses);
			stream.writeInt(rightLosses);
			stream.writeInt(leftDraws);
			stream.writeInt(rightDraws);
			stream.writeInt(rating);
			stream.writeBoolean(duelUnlocked);
			final byte[] data = byteStream.toByteArray();
			stream.close();
			Assets.instance.saveRecord("profile", data);
		} catch (IOException e) {
		}
	}

	public final void load() {
		DataInputStream stream;
		// Without a stored record the fields keep their current values. After a failed read, the
		// fields read before the failure keep their new values.
		if ((stream = Assets.instance.openRecord("profile")) != null) {
			try {
				leftWins = stream.readInt();
				rightWins = stream.readInt();
				leftLosses = stream.readInt();
				rightLosses = stream.readInt();
				leftDraws = stream.readInt();
				rightDraws = stream.readInt();
				rating = stream.readInt();
				duelUnlocked = stream.readBoolean();
			} catch (IOException e) {
			}
			Assets.instance.close(stream);
		}
	}

	/**
	 * duelUnlocked is kept. The reset values are saved at once.
	 */
	public final void reset() {
		rightWins = 0;
		leftWins = 0;
		rightLosses = 0;
		leftLosses = 0;
		rightDraws = 0;
		leftDraws = 0;
		rating = 1000;
		save();
	}
}
