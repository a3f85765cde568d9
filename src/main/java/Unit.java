// 队伍成员
public final class Unit
{
	// per member: element, then max HP, max MP, attack, defence, magic, resistance, agility (stats 1, 4-10)
	private static final int[][] base = {
		{3, 120, 30, 20, 10, 12, 8, 100},
		{2, 100, 50, 14, 8, 20, 14, 90},
		{4, 140, 36, 16, 14, 14, 12, 80},
		{1, 90, 60, 12, 8, 22, 16, 110}
	};
	// gained per level above 1, in the same order (the element does not change)
	private static final int[][] growth = {
		{0, 20, 5, 4, 2, 2, 2, 5},
		{0, 15, 8, 3, 2, 4, 3, 4},
		{0, 24, 6, 3, 3, 3, 2, 3},
		{0, 14, 9, 2, 2, 4, 3, 6}
	};
	// the stat a buff of Magic_Attr effect 0, 1, 2 raises: attack, defence, agility
	private static final byte[] buffedStat = {6, 7, 10};

	public int energy;
	public int hits;
	public int actionCode;
	public int frame;
	public int unitPosIndex;
	public int moveCounter;
	public int targetIndex;
	public int expGained;
	public boolean levelUp;
	// 0 member, 1 element, 2 experience, 3 level, 4 max HP, 5 max MP, 6 attack, 7 defence, 8 magic,
	// 9 resistance, 10 agility, 11 HP, 12 MP, 13 weapon, 14 armour, 15 accessory
	private int[] stats = new int[17];
	private boolean active = false;
	private boolean done = false;

	public static int getUnitStat(final int enemy, final byte column)
	{
		return GameView.NPC_Attr[enemy & 0xffff][column];
	}

	// list positions are rows of Magic_Attr
	public static int getListEntry(final int member, final int i)
	{
		return i;
	}

	// the member's own magic (Magic_Attr column 0), and the magic its accessory 3 or 4 gives
	public final int[] getItemList()
	{
		final int[] list = new int[GameView.Magic_Attr.length];
		for (int i = 0; i < list.length; i++)
		{
			if (GameView.Magic_Attr[i][0] == this.stats[0] || (this.stats[15] == 3 && i == 20) || (this.stats[15] == 4 && i == 21))
			{
				list[i] = 1;
			}
		}
		return list;
	}

	public final boolean isActive()
	{
		return active;
	}

	public final void setActive(final boolean active)
	{
		this.active = active;
	}

	public final boolean isBusy()
	{
		return done;
	}

	public final void finish(final boolean param)
	{
		this.done = true;
	}

	public final void resetStats()
	{
		for (int i = 0; i < this.stats.length; i++)
		{
			this.stats[i] = 0;
		}
		this.stats[13] = -1;
		this.stats[14] = -1;
		this.stats[15] = -1;
		this.clearState();
	}

	public final void clearState()
	{
		this.done = false;
		this.energy = 0;
		this.hits = 0;
		this.actionCode = 0;
		this.moveCounter = 0;
		this.targetIndex = -1;
		this.expGained = 0;
		this.levelUp = false;
	}

	// start of its turn: nothing is pending yet
	public final void clearTarget()
	{
		this.energy = 0;
		this.actionCode = 0;
	}

	// end of its turn: the time gauge starts again
	public final void deactivate()
	{
		this.moveCounter = 0;
	}

	public final boolean isEmpty()
	{
		return this.energy == 0;
	}

	public final void setLevel(final int member, final int level)
	{
		this.stats[3] = level;
		this.stats[2] = 0;
		this.setSlot(member);
	}

	// the member's stats for its level, HP and MP full
	public final void setSlot(final int member)
	{
		final int level = this.stats[3] - 1;
		this.stats[0] = member;
		this.stats[1] = base[member][0];
		for (int i = 1; i < 8; i++)
		{
			this.stats[i + 3] = base[member][i] + growth[member][i] * level;
		}
		this.stats[11] = this.stats[4];
		this.stats[12] = this.stats[5];
	}

	public final int getStatByte(final byte stat)
	{
		return this.stats[stat];
	}

	public final void setStat(final byte stat, final int value)
	{
		this.stats[stat] = value;
	}

	public final int getElement()
	{
		return this.getStat((byte)1);
	}

	// the stored stat with what the equipment, the accessory and a buff add
	public final int getStat(final byte stat)
	{
		int value = this.stats[stat];
		switch (stat)
		{
		case 1:
			if (this.stats[15] == 0)
			{
				value = 2;
			}
			break;

		case 6:
			value += this.bonus(1);
			break;

		case 8:
			value += this.bonus(2) + (this.stats[15] == 2 ? 100 : 0);
			break;

		case 7:
			value += this.bonus(3);
			break;

		case 9:
			value += this.bonus(4) + (this.stats[15] == 1 ? 50 : 0);
			break;
		}
		if (this.targetIndex >= 0 && buffedStat[GameView.Magic_Attr[this.targetIndex][3]] == stat)
		{
			value = value * (100 + this.hits) / 100;
		}
		return value;
	}

	// column of Arm_Attr and Dress_Attr for the weapon and armour worn
	private int bonus(final int column)
	{
		int value = 0;
		if (this.stats[13] >= 0)
		{
			value += GameView.Arm_Attr[this.stats[13]][column];
		}
		if (this.stats[14] >= 0)
		{
			value += GameView.Dress_Attr[this.stats[14]][column];
		}
		return value;
	}

	// mode 0 damage (negative), 1 heal, 2 buff by value % of the magic in targetIndex
	public final void applyEffect(final int value, final byte mode, final int level)
	{
		switch (mode)
		{
		case 0:
		case 1:
			this.energy = value;
			break;

		case 2:
			this.hits = value;
			this.energy = value;
			break;
		}
	}

	// the damage the member can still take
	public final int absorbDamage(final int damage)
	{
		if (damage > this.stats[11])
		{
			return this.stats[11];
		}
		return damage;
	}

	public final void applyAction(final int action, final int target)
	{
		switch (action)
		{
		case 0:
			this.stats[11] += this.energy;
			if (this.stats[11] < 0)
			{
				this.stats[11] = 0;
			}
			if (this.stats[11] > this.stats[4])
			{
				this.stats[11] = this.stats[4];
			}
			break;

		case 1:
			this.stats[12] -= GameView.Magic_Attr[target][5];
			if (this.stats[12] < 0)
			{
				this.stats[12] = 0;
			}
			break;
		}
	}

	// uses medicine on the member; false when it would do nothing
	public final boolean canEquip(final int medicine)
	{
		final int hp = GameView.Medicine_Attr[medicine][0];
		final int mp = GameView.Medicine_Attr[medicine][1];
		if ((hp == 0 || this.stats[11] >= this.stats[4]) && (mp == 0 || this.stats[12] >= this.stats[5]))
		{
			return false;
		}
		this.stats[11] = hp == -1 ? this.stats[4] : Math.min(this.stats[11] + hp, this.stats[4]);
		this.stats[12] = mp == -1 ? this.stats[5] : Math.min(this.stats[12] + mp, this.stats[5]);
		return true;
	}
}
