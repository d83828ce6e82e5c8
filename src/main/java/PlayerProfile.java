import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PlayerProfile {
	public static PlayerProfile instance = new PlayerProfile();
	public int money;
	public int food;
	public int wood;
	public int stone;
	public int iron;
	public int population;
	public int turns = 1000;
	public boolean musicEnabled;

	/**
	 * The field order here must match load. Write or save failures are ignored.
	 */
	public final void save() {
		try {
			final ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			final DataOutputStream stream;
			(stream = new DataOutputStream(byteStream)).writeInt(money);
			stream.writeInt(food);
			stream.writeInt(wood);
			stream.writeInt(stone);
			stream.writeInt(iron);
			stream.writeInt(population);
			stream.writeInt(turns);
			stream.writeBoolean(musicEnabled);
			final byte[] data = byteStream.toByteArray();
			stream.close();
			Assets.instance.saveRecord("profile", data);
		} catch (IOException e) {
		}
	}

	public final void load() {
		DataInputStream stream;
		// With no record, current values stay. A short record fills only the fields read before
		// the error.
		if ((stream = Assets.instance.openRecord("profile")) != null) {
			try {
				money = stream.readInt();
				food = stream.readInt();
				wood = stream.readInt();
				stone = stream.readInt();
				iron = stream.readInt();
				population = stream.readInt();
				turns = stream.readInt();
				musicEnabled = stream.readBoolean();
			} catch (IOException e) {
			}
			Assets.instance.close(stream);
		}
	}

	/**
	 * musicEnabled is kept. The reset values are saved at once.
	 */
	public final void reset() {
		food = 0;
		money = 0;
		stone = 0;
		wood = 0;
		population = 0;
		iron = 0;
		turns = 1000;
		save();
	}
}
