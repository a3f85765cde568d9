/**
 * Holds one unit's battle counters: reset stores the index, loads energy and power through
 * Unit.getUnitStat and zeroes the rest, but with a negative index stores only the index, making
 * isValid false. Energy changes in two steps, addDelta then applyAction(0, …); action 1 subtracts
 * column 3 of the target's GameView.NPCMagic_Attr row from power.
 */
public final class UnitState
{
	public int energy;
	public int power;
	public int frame;
	public int kills;
	public int hits;
	public int level;
	public int score;
	public int pendingDelta;
	private int index;
	private boolean active = false;
	private boolean done = false;

	public final int getIndex() {
		return index;
	}

	public final boolean isValid()
	{
		if (this.index > -1)
			return true;
		else
			return false;
	}

	public final boolean isDone()
	{
		return done;
	}

	public final void finish(final boolean param)
	{
		this.done = true;
	}

	public final void reset(final int index)
	{
		if ((this.index = index) < 0)
		{
			return;
		}
		this.active = false;
		this.done = false;
		this.energy = Unit.getUnitStat(index, (byte)2);
		this.power = Unit.getUnitStat(index, (byte)3);
		this.kills = 0;
		this.hits = 0;
		this.level = 0;
		this.score = 0;
		this.pendingDelta = 0;
	}

	public final void deactivate()
	{
		this.active = false;
	}

	public final void addDelta(int delta,final byte mode)
	{
		// Clamped so energy stops at 0: energy 5 with delta -8 stores -5.
		if (this.energy + delta < 0)
		{
			delta = -this.energy;
		}
		this.pendingDelta = delta;
	}

	public final void applyAction(final int action,final int target)
	{
		switch (action)
		{
		case 0:
			this.energy += this.pendingDelta;
			break;

		case 1:
			this.power -= GameView.NPCMagic_Attr[target][3];
			break;
		}
	}
}
