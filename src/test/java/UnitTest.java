/*
 * Checks Unit's stat rules on members built with member(), which resets stats and then sets a
 * member index and level from the game's loaded tables. Stat numbers are byte ids: getStat
 * includes equipment and buffs, while getStatByte returns the stored value. One test instead runs
 * a real battle through BattleTest.battle and casts from the menu.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The party member's rules: stats for a level, equipment, buffs, damage and healing, medicine, magic. */
public class UnitTest
{
    @BeforeClass
    public static void tables()
    {
        new Harness().untilMode(22, 40); // the game has read its tables
    }

    static Unit member(int member, int level)
    {
        Unit unit = new Unit();
        unit.resetStats();
        unit.setLevel(member, level);
        return unit;
    }

    @Test
    public void aLevelGivesTheMembersBaseAndGrowthWithHPAndMPFull()
    {
        Unit unit = member(1, 3);
        // Max HP rises by 15 and max MP by 8 per level above 1, and current HP starts full.
        assertEquals(2, unit.getStat((byte) 1));   // 芝澜 is water
        assertEquals(130, unit.getStat((byte) 4)); // 100 + 2 x 15
        assertEquals(66, unit.getStat((byte) 5));  // 50 + 2 x 8
        assertEquals(130, unit.getStat((byte) 11));
        unit.setStat((byte) 11, 5);
        // Stat 3 holds the level. After setSlot(1), max HP is 100 + 3 * 15 = 145 and current HP is
        // filled again, while no weapon is equipped (stat 13 is -1).
        unit.setStat((byte) 3, 4);
        unit.setSlot(1); // after a level-up
        assertEquals(145, unit.getStat((byte) 4));
        assertEquals(145, unit.getStat((byte) 11));
        assertEquals(-1, unit.getStat((byte) 13));
    }

    @Test
    public void equipmentAndAccessoriesAddToTheStatsButNotToWhatIsStored()
    {
        Unit unit = member(0, 1);
        unit.setStat((byte) 13, 1); // 龙纹剑: attack +9, magic +2
        unit.setStat((byte) 14, 2); // 虎皮甲: defence +12, resistance +6
        // Stored attack is 20, so the weapon's +9 gives 29. Defence is 10 + 12 = 22, magic 12 + 2
        // = 14 and resistance 8 + 6 = 14.
        assertEquals(29, unit.getStat((byte) 6));
        assertEquals(14, unit.getStat((byte) 8));
        assertEquals(22, unit.getStat((byte) 7));
        assertEquals(14, unit.getStat((byte) 9));
        assertEquals(20, unit.getStatByte((byte) 6));
        // getElement reports the accessory's element, 2, while the stored stat 1 stays 3.
        unit.setStat((byte) 15, 0); // 水灵珠: the element becomes water
        assertEquals(2, unit.getElement());
        assertEquals(3, unit.getStatByte((byte) 1));
        unit.setStat((byte) 15, 1); // 五彩指环: resistance +50
        // Each setStat on slot 15 replaces the accessory, so resistance goes back to 14 + 50 = 64,
        // and magic 14 + 100 = 114 drops that bonus.
        assertEquals(64, unit.getStat((byte) 9));
        unit.setStat((byte) 15, 2); // 龙骨项链: magic +100
        assertEquals(114, unit.getStat((byte) 8));
    }

    @Test
    public void aBuffRaisesItsStatByItsShareUntilItIsCleared()
    {
        Unit unit = member(0, 1);
        unit.targetIndex = 10; // 土盾术: defence
        unit.hits = 0;
        // A 30 share on defence 10 gives 10 * 130 / 100 = 13, attack stays 20, and clearState
        // restores 10.
        unit.applyEffect(30, (byte) 2, 0);
        assertEquals(13, unit.getStat((byte) 7));
        assertEquals(20, unit.getStat((byte) 6));
        unit.clearState();
        assertEquals(10, unit.getStat((byte) 7));
    }

    @Test
    public void castingARoarInBattleRaisesTheCastersAttack()
    {
        Harness h = BattleTest.battle(0, 3);
        int attack = h.member(0).getStat((byte) 6);
        // Key 4 and then key 5 open the magic list, and a second key 5 casts its first entry.
        h.tap(52);
        h.tap(53);
        h.untilMode(24, 2);
        h.tap(53); // 怒吼, the first of the list
        assertTrue(h.untilState(7, 60));
        assertEquals(attack * 130 / 100, h.member(0).getStat((byte) 6));
        // MP drops from the level-1 full 30 to 25.
        assertEquals(25, h.member(0).getStat((byte) 12));
    }

    @Test
    public void damageAndHealingKeepHPWithinZeroAndTheMaximum()
    {
        Unit unit = member(0, 1);
        unit.setStat((byte) 11, 30);
        // absorbDamage returns at most the current HP, 30 here, and returns the full amount, 20,
        // when it fits.
        assertEquals(30, unit.absorbDamage(50));
        assertEquals(20, unit.absorbDamage(20));
        // A 50-point hit on 20 HP leaves 0, not a negative value, and a 500-point heal stops at
        // the maximum of 120.
        unit.applyEffect(-50, (byte) 0, 1);
        unit.applyAction(0, -1);
        assertEquals(0, unit.getStat((byte) 11));
        unit.applyEffect(500, (byte) 1, 0);
        unit.applyAction(0, -1);
        assertEquals(120, unit.getStat((byte) 11));
        unit.setStat((byte) 12, 4);
        // A cost of 6 on 4 MP leaves 0.
        unit.applyAction(1, 2); // 日轮斩 costs 6
        assertEquals(0, unit.getStat((byte) 12));
    }

    @Test
    public void medicineIsUsedOnlyWhereItHelps()
    {
        Unit unit = member(0, 1);
        // canEquip refuses medicine that would not help, and applies it when it does: 100 HP is
        // healed to 120.
        assertFalse(unit.canEquip(0)); // 止血草 on full HP
        unit.setStat((byte) 11, 100);
        assertTrue(unit.canEquip(0));
        assertEquals(120, unit.getStat((byte) 11));
        assertFalse(unit.canEquip(1)); // 犀角 on full MP
        unit.setStat((byte) 11, 1);
        unit.setStat((byte) 12, 1);
        assertTrue(unit.canEquip(4)); // 龙胆: both to full
        assertEquals(120, unit.getStat((byte) 11));
        assertEquals(30, unit.getStat((byte) 12));
    }

    @Test
    public void theMagicListHoldsTheMembersOwnMagicAndWhatItsAccessoryGives()
    {
        Unit unit = member(2, 1);
        int[] list = unit.getItemList();
        // Member 2's own list has exactly entries 10 to 14 set.
        for (int i = 0; i < list.length; i++) assertEquals(i >= 10 && i <= 14 ? 1 : 0, list[i]);
        unit.setStat((byte) 15, 4); // 水云镜: 万川奔流
        assertEquals(1, unit.getItemList()[21]);
        assertEquals(0, unit.getItemList()[20]);
    }
}
