import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Per-city state. The 13-entry table is filled lazily by loadCity.
 */
public final class City
{
	public int cityId;
	
	public int regionId;
	
	public int level;
	public int population;
	public int[] troopCounts = new int[4];
	public int[] troopLimits = new int[4];
	public int productionRate;
	public int stock;
	public int buildingFlags;
	public int slotFlags;
	public int workshopCount;
	public int food;
	public int wood;
	public int iron;
	public int gold;
	public int stone;
	/**
	 * Pending builds form a singly linked queue. slotFlags holds the bits of queued entries and
	 * slotCount their number.
	 */
	public SlotEntry firstSlot;
	public SlotEntry lastSlot;
	public int slotCount;
	public boolean upgrading;
	public int upgradeTimer;
	public static City[] cities = new City[13];

	public static final class SlotEntry
	{
		public SlotEntry next;
		public int flag;
		public int timer;
	}

	public static final void loadCity(final int index)
	{
		DataInputStream stream;
		// A city loads only once, and only if its resource opens. On a read error the partly
		// filled city is still kept.
		if (cities[index] == null && (stream = Assets.instance
				.openResource((new StringBuffer()).append("/data/c/")
						.append(index).append(".dat").toString())) != null)
		{
			try
			{
				cities[index] = new City();
				cities[index].cityId = stream.readInt();
				cities[index].regionId = stream.readInt();
				cities[index].level = stream.readInt();
				cities[index].population = stream.readInt();
				for (int slotIndex = 0; slotIndex < 4; ++slotIndex)
				{
					cities[index].troopCounts[slotIndex] = stream.readInt();
				}

				for (int slotIndex = 0; slotIndex < 4; ++slotIndex)
				{
					cities[index].troopLimits[slotIndex] = stream.readInt();
				}

				cities[index].productionRate = stream.readInt();
				cities[index].stock = stream.readInt();
				cities[index].food = stream.readInt();
				cities[index].wood = stream.readInt();
				cities[index].iron = stream.readInt();
				cities[index].gold = stream.readInt();
				cities[index].stone = stream.readInt();
			} catch (IOException e)
			{
			}

			Assets.instance.close(stream);
		}

	}

	public final int getIncome()
	{
		switch (level)
		{
		case 1:
			return 70;
		case 2:
			return 100;
		case 3:
			return 140;
		}

		return 0;
	}

	/**
	 * Each built type adds a fixed amount, and workshops (16) add 23 apiece. For example, flags
	 * 1|16 with 2 workshops give 37 + 46 = 83.
	 */
	public final int getCapacity()
	{
		int troops = 0;
		if ((buildingFlags & 1) != 0)
		{
			troops += 37;
		}

		if ((buildingFlags & 2) != 0)
		{
			troops += 42;
		}

		if ((buildingFlags & 4) != 0)
		{
			troops += 40;
		}

		if ((buildingFlags & 8) != 0)
		{
			troops += 35;
		}

		if ((buildingFlags & 16) != 0)
		{
			troops += workshopCount * 23;
		}
		return troops;
	}

	public static final String getBuildingName(final int flag)
	{
		switch (flag)
		{
		case 1:
			return "\u91cd\u5175\u8425";
		case 2:
			return "\u9053\u89c2";
		case 4:
			return "\u533b\u89c2";
		case 8:
			return "\u94f8\u9020\u573a";
		case 16:
			return "\u7cae\u4ed3";
		}
		// Unknown flags have no name and return null.
		return null;
	}

	public static final int getBuildCost(final int flag)
	{
		switch (flag)
		{
		case 1:
			return 370;
		case 2:
			return 420;
		case 4:
			return 400;
		case 8:
			return 350;
		case 16:
			return 230;
		}
		return 0;
	}

	public static final int getBuildTime(final int flag)
	{
		switch (flag)
		{
		case 1:
			return 74;
		case 2:
			return 84;
		case 4:
			return 80;
		case 8:
			return 70;
		case 16:
			return 46;
		}
		return 0;
	}

	public static final int getFootprint(final int flag)
	{
		switch (flag)
		{
		case 1:
			return 2;
		case 2:
			return 3;
		case 4:
			return 2;
		case 8:
			return 2;
		case 16:
			return 1;
		}
		return 0;
	}

	/**
	 * Each built type counts once, except 16, which counts once per workshop.
	 */
	public final int countOwnedTypes()
	{
		int count = 0;
		if ((buildingFlags & 4) != 0)
		{
			++count;
		}
		if ((buildingFlags & 8) != 0)
		{
			++count;
		}
		if ((buildingFlags & 2) != 0)
		{
			++count;
		}
		if ((buildingFlags & 1) != 0)
		{
			++count;
		}
		if ((buildingFlags & 16) != 0)
		{
			count += workshopCount;
		}
		return count;
	}

	public final int getMaxSlots()
	{
		switch (level)
		{
		case 1:
			return 2;
		case 2:
			return 3;
		case 3:
			return 5;
		}
		return 0;
	}

	public final boolean isFull()
	{
		// Built plus queued is compared with the level limit. A level outside 1-3 has limit 0, so
		// the city always reads full.
		return countOwnedTypes() + slotCount >= getMaxSlots();
	}

	public final boolean isEmpty()
	{
		return countOwnedTypes() + slotCount <= 0;
	}

	public final boolean hasFlag(final int flag)
	{
		// 16 never counts as present, so several workshops may be queued or built.
		return flag != 16 ? (slotFlags & flag) != 0
				|| (buildingFlags & flag) != 0 : false;
	}

	/**
	 * Index order is 1, 2, 4, 8 as built, then one entry per workshop, then queued entries in
	 * queue order. An index past the end gives 0.
	 */
	public final int getSlotType(int index)
	{
		if ((buildingFlags & 1) != 0) {
			if (index == 0) {
				return 1;
			}
			--index;
		}

		if ((buildingFlags & 2) != 0) {
			if (index == 0) {
				return 2;
			}
			--index;
		}

		if ((buildingFlags & 4) != 0) {
			if (index == 0) {
				return 4;
			}
			--index;
		}

		if ((buildingFlags & 8) != 0) {
			if (index == 0) {
				return 8;
			}
			--index;
		}

		if ((buildingFlags & 16) != 0) {
			for (int w = 0; w < workshopCount; ++w) {
				if (index == 0) {
					return 16;
				}
				--index;
			}
		}

		for (SlotEntry entry = firstSlot; entry != null; --index) {
			if (index == 0) {
				return entry.flag;
			}
			entry = entry.next;
		}
		return 0;
	}

	public final boolean addSlot(final int flag, final int timer) {
		if (hasFlag(flag)) {
			return false;
		}
		if (isFull()) {
			return false;
		}
		final SlotEntry entry = new SlotEntry();
		entry.flag = flag;
		// A timer of 0 means "new": the entry takes its turn count from getFootprint.
		if (timer == 0) {
			entry.timer = getFootprint(flag);
		} else {
			entry.timer = timer;
		}

		if (lastSlot != null) {
			lastSlot.next = entry;
			lastSlot = entry;
		} else {
			firstSlot = entry;
			lastSlot = entry;
		}
		++slotCount;
		slotFlags |= flag;
		return true;
	}

	public final void removeSlot(int index)
	{
		// The index counts only queued entries, with 0 being the head. An out-of-range index
		// changes nothing.
		for (SlotEntry entry = firstSlot, prev = null; entry != null; entry = entry.next, --index)
		{
			if (index > 0)
			{
				prev = entry;
			} else
			{
				--slotCount;
				slotFlags &= ~entry.flag;
				if (prev != null)
				{
					prev.next = entry.next;
					if (prev.next == null)
					{
						lastSlot = prev;
					}
					break;
				}

				firstSlot = entry.next;
				if (firstSlot == null)
				{
					lastSlot = null;
				}
				break;
			}
		}
	}

	/**
	 * Each tick decrements every queued timer. Finished entries become built through setFlag and
	 * are unlinked, and prev stays put so the next entry links correctly.
	 */
	public final void tick()
	{
		SlotEntry entry = firstSlot;
		SlotEntry prev = null;
		while (entry != null) {
			--entry.timer;
			if (entry.timer <= 0) {
				setFlag(entry.flag);
				--slotCount;
				slotFlags &= ~entry.flag;
				if (prev != null) {
					prev.next = entry.next;
					if (prev.next == null) {
						lastSlot = prev;
					}
				} else {
					firstSlot = entry.next;
					if (firstSlot == null) {
						lastSlot = null;
					}
				}
				entry = entry.next;
			} else {
				prev = entry;
				entry = entry.next;
			}
		}

		if (upgrading) {
			--upgradeTimer;
			if (upgradeTimer <= 0) {
				finishUpgrade();
			}
		}
	}

	public final void setFlag(final int flag) {
		if (flag == 16) {
			// Each finished workshop adds one to the count.
			++workshopCount;
			buildingFlags |= flag;
		} else {
			buildingFlags |= flag;
		}

	}

	public final void clearFlag(final int flag) {
		if (flag == 16) {
			// The workshop bit is cleared only when the last workshop goes.
			if (workshopCount > 0) {
				--workshopCount;
				if (workshopCount == 0) {
					buildingFlags &= ~flag;
				}
			}
		} else {
			buildingFlags &= ~flag;
		}
	}

	public final int getMaxHealth()
	{
		switch (level)
		{
			case 1:
			{
				return 600;
			}
			case 2:
			{
				return 850;
			}
		}
		return 0;
	}

	public final int getMaxStorage() {
		switch (level) {
		case 1:
			return 200;
		case 2:
			return 300;
		}
		return 0;
	}

	public final int getMaxLevelTime() {
		switch (level) {
		case 1:
			return 3;
		case 2:
			return 4;
		}
		return 0;
	}

	/**
	 * Level 1 takes 3 ticks to upgrade and level 2 takes 4. Level 3 and an upgrade already running
	 * are ignored.
	 */
	public final void startUpgrade() {
		if (level < 3 && !upgrading) {
			upgrading = true;
			switch (level) {
			case 1:
			case 2:
				upgradeTimer = getMaxLevelTime();
				break;
			default:
				upgrading = false;
				upgradeTimer = 0;
			}

		}
	}

	public final void finishUpgrade() {
		if (upgrading) {
			switch (level) {
			case 1:
				level = 2;
				break;
			case 2:
				level = 3;
				break;
			}
			upgrading = false;
			upgradeTimer = 0;
			// stock is set from the new level, for example reaching level 2 sets it to 1300.
			stock = getUpgradeTime();
		}

	}

	public final void cancelUpgrade() {
		upgrading = false;
		upgradeTimer = 0;
	}

	/**
	 * For example, 2 workshops with bonus give 37 + 10 = 47.
	 */
	public final int getRewardFor(boolean bonus) {
		int workshopBonus = 5 * this.workshopCount;
		return bonus ? 37 + workshopBonus : 29 + workshopBonus;
	}

	public final int getUpgradeTime() {
		final int level = this.level;
		if (level == 1) {
			return 1000;
		}

		if (level == 2) {
			return 1300;
		}
		return level == 3 ? 1800 : 0;
	}

	public static final void clearAll() {
		for (int i = 0; i < cities.length; ++i) {
			cities[i] = null;
		}

	}

	/**
	 * All 13 cities must already be loaded. Fields are read in writeAll's order. Both slot ints
	 * are read before addSlot runs, so a rejected slot keeps the stream aligned. Slots are
	 * appended to any queue already present.
	 */
	public static final void readAll(final DataInputStream stream) {
		for (int i = 0; i < 13; ++i) {
			City city = cities[i];
			try {
				city.level = stream.readInt();
				city.population = stream.readInt();
				city.productionRate = stream.readInt();
				city.stock = stream.readInt();
				city.buildingFlags = stream.readInt();
				city.workshopCount = stream.readInt();
				final int slotTotal = stream.readInt();
				for (int slotIndex = 0; slotIndex < slotTotal; ++slotIndex) {
					city.addSlot(stream.readInt(), stream.readInt());
				}
				city.upgrading = stream.readBoolean();
				city.upgradeTimer = stream.readInt();
			} catch (IOException e) {

			}
		}
	}

	/**
	 * Per city the layout is level, population, productionRate, stock, buildingFlags,
	 * workshopCount, slotCount, then flag/timer pairs, then upgrading and upgradeTimer.
	 */
	public static final void writeAll(final DataOutputStream stream) {
		for (int i = 0; i < 13; ++i) {
			City city = cities[i];
			try {
				stream.writeInt(city.level);
				stream.writeInt(city.population);
				stream.writeInt(city.productionRate);
				stream.writeInt(city.stock);
				stream.writeInt(city.buildingFlags);
				stream.writeInt(city.workshopCount);
				stream.writeInt(city.slotCount);
				for (SlotEntry entry = city.firstSlot; entry != null; entry = entry.next) {
					stream.writeInt(entry.flag);
					stream.writeInt(entry.timer);
				}

				stream.writeBoolean(city.upgrading);
				stream.writeInt(city.upgradeTimer);
			} catch (IOException e) {
			}
		}
	}
}
