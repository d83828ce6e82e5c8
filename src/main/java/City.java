/*
 * Keeps the state of thirteen cities in the static cities array, indexed by city id. loadCity
 * fills a city from its data resource, and readAll and writeAll then restore or store the parts
 * that change in play, so readAll expects every city already loaded. Finished buildings are bits
 * 1, 2, 4, 8 and 16 in buildingFlags, with 16 counted by granaryCount. Queued buildings are
 * SlotEntry nodes in a linked list, each with a turn timer. tick counts these timers and any
 * upgrade down, and moves finished work into buildingFlags or the level.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class City
{
	public int mapX;
	
	public int mapY;
	
	public int level;
	public int owner;
	public int[] attackNeighbors = new int[4];
	public int[] moveTargets = new int[4];
	public int techBuff;
	public int wallHp;
	public int buildingFlags;
	/**
	 * Bits of the types now queued: addSlot sets them, and removeSlot and tick clear them. hasFlag
	 * tests this field together with buildingFlags.
	 */
	public int slotFlags;
	/**
	 * Number of finished type-16 buildings; setFlag sets bit 16 with the first one and clearFlag
	 * clears it with the last.
	 */
	public int granaryCount;
	public int enemyBuildingFlags;
	public int enemyStartGold;
	public int productionDelay;
	public int shotDelay;
	public int aimSpread;
	/**
	 * Head and tail of the build queue, with slotCount as its length; every method that links or
	 * unlinks a node updates all three.
	 */
	public SlotEntry firstSlot;
	public SlotEntry lastSlot;
	public int slotCount;
	public boolean upgrading;
	public int upgradeTimer;
	/**
	 * The index is the city id: loadCity uses it in the resource path, and readAll and writeAll
	 * walk indices 0 to 12 in order.
	 */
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
		// A city already loaded is left as is, and nothing happens if the resource cannot be
		// opened.
		if (cities[index] == null && (stream = Assets.instance
				.openResource((new StringBuffer()).append("/data/c/")
						.append(index).append(".dat").toString())) != null)
		{
			try
			{
				// The reads must follow the resource's field order; on an IOException the city
				// keeps the values read so far and stays in the array.
				cities[index] = new City();
				cities[index].mapX = stream.readInt();
				cities[index].mapY = stream.readInt();
				cities[index].level = stream.readInt();
				cities[index].owner = stream.readInt();
				for (int dir = 0; dir < 4; ++dir)
				{
					cities[index].attackNeighbors[dir] = stream.readInt();
				}

				for (int dir = 0; dir < 4; ++dir)
				{
					cities[index].moveTargets[dir] = stream.readInt();
				}

				cities[index].techBuff = stream.readInt();
				cities[index].wallHp = stream.readInt();
				cities[index].enemyBuildingFlags = stream.readInt();
				cities[index].enemyStartGold = stream.readInt();
				cities[index].productionDelay = stream.readInt();
				cities[index].shotDelay = stream.readInt();
				cities[index].aimSpread = stream.readInt();
			} catch (IOException e)
			{
			}

			Assets.instance.close(stream);
		}

	}

	/**
	 * Levels 1 to 3 give 70, 100 and 140; other levels give 0.
	 */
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
	 * Each built type adds a fixed upkeep, and granaries (16) add 23 apiece. For example, flags
	 * 1|16 with 2 granaries give 37 + 46 = 83.
	 */
	public final int getUpkeep()
	{
		int upkeep = 0;
		if ((buildingFlags & 1) != 0)
		{
			upkeep += 37;
		}

		if ((buildingFlags & 2) != 0)
		{
			upkeep += 42;
		}

		if ((buildingFlags & 4) != 0)
		{
			upkeep += 40;
		}

		if ((buildingFlags & 8) != 0)
		{
			upkeep += 35;
		}

		if ((buildingFlags & 16) != 0)
		{
			upkeep += granaryCount * 23;
		}
		return upkeep;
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
		return null;
	}

	/**
	 * Unknown flags cost 0. Upkeep in getUpkeep is a tenth of these costs: for example 370 gives
	 * 37, and type 16 at 230 gives 23 per granary.
	 */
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

	/**
	 * A fifth of the build cost, for example 370 / 5 = 74 for type 1 and 230 / 5 = 46 for type 16.
	 */
	public static final int getDemolishRefund(final int flag)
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

	public static final int getBuildTurns(final int flag)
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
	 * Each built type counts once, except 16, which counts once per granary.
	 */
	public final int countBuilt()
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
			count += granaryCount;
		}
		return count;
	}

	/**
	 * Capacity shared by built and queued entries and checked by isFull; for example level 1
	 * allows 2, so one built plus one queued fills it.
	 */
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
		return countBuilt() + slotCount >= getMaxSlots();
	}

	public final boolean isEmpty()
	{
		return countBuilt() + slotCount <= 0;
	}

	public final boolean hasFlag(final int flag)
	{
		// 16 never counts as present, so several granaries may be queued or built.
		return flag != 16 ? (slotFlags & flag) != 0
				|| (buildingFlags & flag) != 0 : false;
	}

	/**
	 * Index order is 1, 2, 4, 8 as built, then one entry per granary, then queued entries in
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
			for (int w = 0; w < granaryCount; ++w) {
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

	/**
	 * Appends to the tail and returns true, or returns false with no change when the type is
	 * already built or queued (type 16 excepted) or the city is full.
	 */
	public final boolean addSlot(final int flag, final int timer) {
		if (hasFlag(flag)) {
			return false;
		}
		if (isFull()) {
			return false;
		}
		final SlotEntry entry = new SlotEntry();
		entry.flag = flag;
		// A timer of 0 means "new": the entry takes its turn count from getBuildTurns.
		if (timer == 0) {
			entry.timer = getBuildTurns(flag);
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

	/**
	 * index counts queue entries only, from 0 at the head, unlike getSlotType, which counts built
	 * entries first. An index past the end changes nothing.
	 */
	public final void removeSlot(int index)
	{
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
	 * Each queued timer drops by one, and a node at 0 or below is built through setFlag and
	 * unlinked. prev moves only past nodes that stay, so it is the last kept node when an unlink
	 * happens.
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
				// The unlinked node's next is left intact, so the walk goes on from it.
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
			// Each finished granary adds one to the count.
			++granaryCount;
			buildingFlags |= flag;
		} else {
			buildingFlags |= flag;
		}

	}

	public final void clearFlag(final int flag) {
		if (flag == 16) {
			// The granary bit is cleared only when the last granary goes.
			if (granaryCount > 0) {
				--granaryCount;
				if (granaryCount == 0) {
					buildingFlags &= ~flag;
				}
			}
		} else {
			buildingFlags &= ~flag;
		}
	}

	public final int getUpgradeCost()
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

	public final int getUpgradeRefund() {
		switch (level) {
		case 1:
			return 200;
		case 2:
			return 300;
		}
		return 0;
	}

	public final int getUpgradeTurns() {
		switch (level) {
		case 1:
			return 3;
		case 2:
			return 4;
		}
		return 0;
	}

	public final void startUpgrade() {
		// Starts only below level 3 and when no upgrade is running. For example, level 1 sets
		// upgradeTimer to 3, so the third tick call after this finishes it.
		if (level < 3 && !upgrading) {
			upgrading = true;
			switch (level) {
			case 1:
			case 2:
				upgradeTimer = getUpgradeTurns();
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
			// wallHp is refilled for the new level, for example reaching level 2 sets it to 1300.
			wallHp = getMaxWallHp();
		}

	}

	public final void cancelUpgrade() {
		upgrading = false;
		upgradeTimer = 0;
	}

	/**
	 * For example, 2 granaries with bonus give 37 + 10 = 47.
	 */
	public final int getPopulationCap(boolean bonus) {
		int granaryBonus = 5 * this.granaryCount;
		return bonus ? 37 + granaryBonus : 29 + granaryBonus;
	}

	public final int getMaxWallHp() {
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

	public static final void readAll(final DataInputStream stream) {
		// Writes into the existing objects, so each cities[i] must already be loaded, and the
		// field order matches writeAll. Queued entries are re-added through addSlot, whose checks
		// see the flags and granary count read just above.
		for (int i = 0; i < 13; ++i) {
			City city = cities[i];
			try {
				city.level = stream.readInt();
				city.owner = stream.readInt();
				city.techBuff = stream.readInt();
				city.wallHp = stream.readInt();
				city.buildingFlags = stream.readInt();
				city.granaryCount = stream.readInt();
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
	 * Per city the layout is level, owner, techBuff, wallHp, buildingFlags, granaryCount,
	 * slotCount, then flag/timer pairs, then upgrading and upgradeTimer.
	 */
	public static final void writeAll(final DataOutputStream stream) {
		for (int i = 0; i < 13; ++i) {
			City city = cities[i];
			try {
				stream.writeInt(city.level);
				stream.writeInt(city.owner);
				stream.writeInt(city.techBuff);
				stream.writeInt(city.wallHp);
				stream.writeInt(city.buildingFlags);
				stream.writeInt(city.granaryCount);
				// The count goes before the flag and timer pairs, so readAll knows how many pairs
				// to read.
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
