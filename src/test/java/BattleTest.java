/*
 * Drives battles through Harness: each test starts a new game, enters a battle with beginBattle or
 * by walking into a scripted one, taps keypad codes between frames, then checks the battle state,
 * the on-screen message, the stocks and the members' Unit stats. Key 53 (the 5 key) confirms
 * throughout, 56 and 50 step down and up a list, and soft right backs out. Private BattleScreen
 * methods are reached through call, and the seeded random numbers in Harness make damage and drops
 * repeat from run to run.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.Test;

/** Battles: the commands, victory and defeat, and the damage, element and encounter rules behind them. */
public class BattleTest
{
    // a new game, then a battle up to the member's first turn
    static Harness battle(int enemy, int count)
    {
        Harness h = new Harness();
        h.newGame();
        h.beginBattle(enemy, count);
        // Fails the calling test unless the member's turn, state 8, comes within 300 frames.
        assertTrue(h.untilState(8, 300));
        return h;
    }

    static UnitState[] enemies(Harness h)
    {
        // enemies is a private field of BattleScreen, so it is read by reflection.
        return (UnitState[]) Harness.get(h.battle(), "enemies");
    }

    static Object call(Object target, String name, int... args) throws Exception
    {
        // Only the target's own class is searched, and the first method getDeclaredMethods lists
        // with the right name and argument count is used, so overloads of one arity are not told
        // apart.
        for (Method m : target.getClass().getDeclaredMethods())
        {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length)
            {
                m.setAccessible(true);
                Object[] values = new Object[args.length];
                // Each int is boxed to an Integer, which invoke unboxes again for int parameters.
                for (int i = 0; i < args.length; i++) values[i] = args[i];
                return m.invoke(target, values);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void victoryGivesExperienceALevelAndADrop()
    {
        Harness h = battle(0, 3);
        assertTrue(h.fight(300));
        Unit leader = h.member(0);
        assertEquals(2, leader.getStat((byte) 3)); // 3 x 20 x 2 = 120 experience, 96 for level 2
        // The 24 left over is 120 less the 96 that level 2 took.
        assertEquals(24, leader.getStat((byte) 2));
        assertTrue(leader.levelUp);
        // Max HP 140 is member 0's base 120 plus its growth of 20 for one level above the first.
        assertEquals(140, leader.getStat((byte) 4));
        int[] medicine = h.stock("medicineStock");
        assertEquals(1, medicine[0] + medicine[2]); // 小蛇 drops 止血草 or 蛇胆
        h.frames(20);
        // After 20 frames a confirm leaves the result screen for state 1, the state newGame waits
        // for with the party on its map.
        h.tap(53);
        assertTrue(h.untilState(1, 3));
    }

    @Test
    public void magicChecksLevelAndMagicPowerAndHitsOneOrAll()
    {
        Harness h = battle(0, 3);
        // Key 4 then confirm takes the magic command, whose list is mode 24.
        h.tap(52);
        h.tap(53);
        assertTrue(h.untilMode(24, 2));
        h.tap(56); // 鼓动 needs level 3
        h.tap(53);
        assertEquals("等级不够！", h.message());
        h.taps(56, 4); // 狂风暴雨, on all enemies
        h.tap(53);
        assertTrue(h.untilState(10, 3));
        assertTrue(h.untilState(7, 60));
        // Every enemy has dropped below 35 energy, so the single cast reached all three.
        for (UnitState enemy : enemies(h)) assertTrue(enemy.energy < 35);
        // 18 of the 30 MP a level-1 member 0 starts with are left.
        assertEquals(18, h.member(0).getStat((byte) 12));

        // With MP at 11, the spell five places down the list costs more than the member has.
        h.member(0).setStat((byte) 12, 11);
        assertTrue(h.untilState(8, 300));
        h.tap(52);
        h.tap(53);
        h.untilMode(24, 2);
        h.taps(56, 5);
        h.tap(53);
        assertEquals("灵气不足！", h.message());
        h.taps(50, 3); // 日轮斩 chooses its one enemy first
        h.tap(53);
        // State 9 is the target choice this spell needs before it plays in state 10.
        assertTrue(h.untilState(9, 3));
        h.tap(53);
        assertTrue(h.untilState(10, 2));
    }

    @Test
    public void medicineHealsAMemberOnceItHelpsAndWhileThereIsStock()
    {
        Harness h = new Harness();
        h.newGame();
        h.stock("medicineStock")[0] = 2;
        h.beginBattle(0, 1);
        h.tap(49); // key 1: the first medicine on the first member, who is unhurt
        assertEquals("不能再用啦！", h.message());
        // At 20 HP the first herb adds 50.
        h.member(0).setStat((byte) 11, 20);
        h.tap(49);
        assertEquals(70, h.member(0).getStat((byte) 11));
        assertTrue(h.untilState(8, 300));
        h.tap(54); // the item command
        h.tap(53);
        assertTrue(h.untilMode(24, 2));
        h.tap(53);
        assertTrue(h.untilMode(25, 2));
        h.tap(53);
        // 70 + 50 reaches exactly the level-1 maximum of 120; canEquip caps the sum there.
        assertEquals(120, h.member(0).getStat((byte) 11));
        assertEquals(0, h.stock("medicineStock")[0]);
        h.tap(53);
        assertEquals("数量不足！", h.message());
        // Backing out twice returns to state 8 in mode 16, so an unused item command does not
        // spend the turn.
        h.tap(Harness.SOFT_RIGHT);
        h.tap(Harness.SOFT_RIGHT);
        assertTrue(h.untilMode(16, 2));
        assertEquals(8, h.state());
    }

    @Test
    public void theEnemyAttacksAndCastsItsSpell()
    {
        Harness h = new Harness();
        h.newGame();
        h.beginBattle(2, 1); // 毒蛇, who knows 青面獠牙
        boolean attacked = false, cast = false;
        // At most 3000 frames, stopping once both a plain attack and the spell have been seen.
        for (int i = 0; i < 3000 && !(attacked && cast); i++)
        {
            if (h.state() == 8)
            {
                h.tap(56); // pass
                h.tap(53);
            }
            h.frame();
            // An actor whose upper 16 bits are 1 is how this test recognises the enemy's turn.
            if (h.state() == 10 && (Integer) Harness.get(h.battle(), "actor") >> 16 == 1)
            {
                int hp = h.member(0).getStat((byte) 11);
                int magic = (Integer) Harness.get(h.battle(), "magicId");
                // HP is read before the action plays and compared once the gauges, state 7,
                // return.
                assertTrue(h.untilState(7, 60));
                assertTrue(h.member(0).getStat((byte) 11) < hp);
                // magicId 0 counts as the attack and 65536, 1 << 16, as the spell.
                attacked |= magic == 0;
                cast |= magic == 65536;
            }
        }
        assertTrue(attacked && cast);
    }

    @Test
    public void defeatEndsTheGameAtTheMainMenu()
    {
        Harness h = battle(11, 1);
        // At 1 HP the member falls to the first blow.
        h.member(0).setStat((byte) 11, 1);
        assertFalse(h.fight(300));
        // State 12 is the defeat fight stops on; after its screen a confirm leads to mode 1, the
        // main menu toMainMenu also waits for.
        assertEquals(12, h.state());
        h.frames(12);
        h.tap(53);
        assertTrue(h.untilMode(1, 2));
    }

    @Test
    public void aScriptedBattleThatIsLostReturnsToTheMap()
    {
        Harness h = new Harness();
        h.newGame();
        // Key 7 for one cell, then key 1 until the dialog, state 2, that leads into the scripted
        // fight.
        h.walk(55, 1);
        assertTrue(h.walkUntil(49, h.inState(2), 30));
        h.closeDialog();
        assertTrue(h.untilState(13, 10));
        h.member(0).setStat((byte) 11, 1);
        h.frames(30);
        h.tap(53);
        assertFalse(h.fight(300));
        assertTrue(h.untilState(2, 10)); // 武士: 你还差得远呢
        // This loss does not end the game: play resumes on the map with shared register 6 at 0 and
        // the dialog on group 10.
        assertEquals(0, ScriptInterpreter.sharedRegs[6]);
        assertEquals(10, Harness.get(h.map().dialog, "groupIndex"));
    }

    @Test
    public void damageFollowsAttackDefenceAndTheElementCycle() throws Exception
    {
        Harness h = battle(1, 1); // 小狼: metal, defence 7
        BattleScreen b = h.battle();
        // fire attacks metal: (20 * 125 - 7 * 100) * (140 + 0..10) / 10000
        int damage = (Integer) call(b, "calcDamage", 0, 0, 1);
        // 1800 × 140 / 10000 = 25 and 1800 × 150 / 10000 = 27 bound the random part.
        assertTrue(damage >= 25 && damage <= 27);
        // metal attacks fire: (16 * 125 - 10 * 100) * (60 + 0..10) / 10000
        damage = (Integer) call(b, "calcDamage", 0, 0, 0);
        // (2000 − 1000) × 60..70 / 10000 gives 6 or 7; member 0 is fire, element 3 in Unit's
        // table, with defence 10.
        assertTrue(damage >= 6 && damage <= 7);
        // 金 beats 木, 木 土, 土 水, 水 火, 火 金
        int[][] beats = {{0, 1}, {1, 4}, {4, 2}, {2, 3}, {3, 0}};
        for (int[] pair : beats)
        {
            // In each pair the first element gets 140 against the second, the second only 60 back,
            // and the relation reads 0.
            assertEquals(140, call(b, "elementBonus", pair[0], pair[1]));
            assertEquals(60, call(b, "elementBonus", pair[1], pair[0]));
            assertEquals(0, call(b, "elementRelation", pair[0], pair[1]));
        }
        // Metal against water lies outside the cycle: a neutral 100 and relation -1.
        assertEquals(100, call(b, "elementBonus", 0, 2));
        assertEquals(-1, call(b, "elementRelation", 0, 2));
        h.member(0).setStat((byte) 6, 0); // a blow always does at least 1
        assertEquals(1, call(b, "calcDamage", 0, 0, 1));
    }

    @Test
    public void encountersAreBeastsOfTheRegionNoStrongerThanTheLeaderAllows() throws Exception
    {
        Harness h = new Harness();
        h.newGame();
        for (int i = 0; i < 30; i++)
        {
            int enemy = (Integer) call(h.battle(), "pickEncounter", 0);
            assertTrue(enemy == 0 || enemy == 1 || enemy == 2); // of {0, 1, 2, 3, 8}, level 3 at most
        }
        // At level 20 the leader lets the stronger beast 8 appear within 60 draws.
        h.member(0).setStat((byte) 3, 20);
        boolean strong = false;
        for (int i = 0; i < 60; i++) strong |= (Integer) call(h.battle(), "pickEncounter", 0) == 8;
        assertTrue(strong);
    }
}
