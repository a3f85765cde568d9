/*
 * Drives the game end to end through Harness, one test per job, by tapping MIDP key codes and
 * stepping frames, then reading private fields by reflection through Harness.get. Codes 48 to 57
 * are the number keys 0 to 9, so 53 is key 5. Positions from h.cell() pack x in the low 16 bits
 * and y above them, so 19 | 11 << 16 is cell (19, 11). Every test after the first starts from new
 * Harness() and reaches the main menu or a new game before acting.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

/** One test a job of ../shared/jobs.md, driving the game as the emulator does. */
public class JobsTest
{
    /**
     * Cell indexes are x * 16 + y, so CHEST is cell (17, 11) at 283 and GATE is cell (17, 8) at
     * 280 in cellData.
     */
    static final int CHEST = 17 * 16 + 11, GATE = 17 * 16 + 8;

    // ---- 1 launch ----
    @Test
    public void launchShowsTheTitleThenLoadsToTheMainMenu() throws Exception
    {
        // This test alone builds the MIDlet itself, so it can check the title screen and the
        // switch to the game canvas.
        Harness.setUpDevice();
        Gamelet midlet = new Gamelet();
        midlet.startApp();
        assertTrue(TitleCanvas.active);
        ((TitleCanvas) Harness.get(midlet, "titleCanvas")).keyPressed(53);
        assertFalse(TitleCanvas.active);
        MainCanvas canvas = (MainCanvas) Harness.get(midlet, "gameCanvas");
        MainCanvas.stop(); // the test draws the frames, not the canvas's thread
        Thread.sleep(200);
        // The game canvas must be the current displayable before the harness starts stepping its
        // frames.
        assertSame(canvas, Display.getDisplay(midlet).getCurrent());

        Harness h = new Harness(canvas);
        // Mode 22 has to come before mode 0, and the magic attribute table must be loaded by then.
        assertTrue(h.untilMode(22, 40));
        assertNotNull(GameView.Magic_Attr);
        assertTrue(h.untilMode(0, 100));
        h.tap(53);
        assertTrue(h.untilMode(1, 3));
    }

    // ---- 2 main menu ----
    @Test
    public void mainMenuMovesWithUpAndDownAndChoosesAnItem()
    {
        Harness h = new Harness();
        h.toMainMenu();
        // Key 8 and DOWN move down and key 2 moves up, so three moves down and one up leave the
        // cursor at 2.
        h.tap(56);
        h.tap(Harness.DOWN);
        h.tap(Harness.DOWN);
        h.tap(50);
        assertEquals(2, Harness.get(h.game(), "menuIndex"));
        // Three UPs from 2 go to 1, then 0, and then wrap to the last item, 4.
        h.tap(Harness.UP);
        h.tap(Harness.UP);
        h.tap(Harness.UP);
        assertEquals(4, Harness.get(h.game(), "menuIndex"));
        h.tap(Harness.SELECT);
        assertTrue(h.untilMode(124, 2));
    }

    // ---- 3 help ----
    @Test
    public void helpHasThreeTabsOfPagesAndGoesBack()
    {
        Harness h = new Harness();
        h.toMainMenu();
        // Three presses of key 8 and then the left soft key open the help screen, mode 4.
        h.taps(56, 3);
        h.tap(Harness.SOFT_LEFT);
        assertTrue(h.untilMode(4, 2));
        int[] pages = (int[]) Harness.get(h.game(), "pageCounts");
        assertEquals(2, pages[0]);
        // The first tab has two pages, so two presses of key 8 still leave its page cursor at 1,
        // the last page.
        h.tap(56);
        h.tap(56);
        assertEquals(1, ((int[]) Harness.get(h.game(), "pageCursor"))[0]);
        // Three presses of key 6 leave the tab index at 2, the last of the three tabs.
        h.tap(54);
        h.tap(54);
        h.tap(54);
        assertEquals(2, Harness.get(h.game(), "menuIndex"));
        h.tap(Harness.SOFT_RIGHT);
        assertTrue(h.untilMode(1, 2));
    }

    // ---- 4 new game ----
    @Test
    public void newGameTellsTheStoryThenStartsInTheTribe()
    {
        Harness h = new Harness();
        h.toMainMenu();
        // An existing save puts a continue item first, so key 8 moves down to the new-game item
        // before key 5 chooses it.
        if (h.game().hasOldSave) h.tap(56);
        h.tap(53);
        assertTrue(h.untilMode(8, 2));
        // The right soft key skips the story, and the game then starts in state 1 on map 4 at cell
        // (19, 11).
        h.tap(Harness.SOFT_RIGHT);
        assertTrue(h.untilState(1, 100));
        assertEquals(4, h.map().getMapId());
        assertEquals(19 | 11 << 16, h.cell());
        assertTrue((Boolean) Harness.get(h.battle(), "showMapName"));
    }

    // ---- 5 walk ----
    @Test
    public void walkingMovesTheViewAndStopsAtWaterAndTrees()
    {
        Harness h = new Harness();
        h.newGame();
        h.frames(20);
        int scroll = (Integer) Harness.get(h.map(), "scrollX");
        // Each step with key 7 raises x by one, so (19, 11) becomes (21, 11).
        h.walk(55, 2); // 7: down-left, two cells
        assertEquals(21 | 11 << 16, h.cell());
        assertTrue((Integer) Harness.get(h.map(), "scrollX") < scroll);
        // Only one of the three steps succeeds, so the party stops at (21, 10).
        h.walk(49, 3); // 1: up-left, into the water at (21, 9)
        assertEquals(21 | 10 << 16, h.cell());
        // Keys 9 and 7 together move from (21, 10) to (22, 11).
        h.walk(57, 1);
        h.walk(55, 1);
        assertEquals(22 | 11 << 16, h.cell());
        h.walk(49, 2); // into the tree at (22, 10)
        assertEquals(22 | 11 << 16, h.cell());
    }

    // ---- 6 talk and act ----
    @Test
    public void talkingToTheElderShowsThreeBoxesAndAMemberJoins()
    {
        Harness h = new Harness();
        h.newGame();
        // Key 9 is pressed until a dialog opens, which is state 2.
        assertTrue(h.walkUntil(57, h.inState(2), 30));
        MessageBox box = h.map().dialog;
        assertEquals("长老", speaker(box));
        // Key 5 advances the dialog until the named speaker talks, and SELECT then advances it to
        // the system box.
        assertTrue(h.tapUntil(53, h.speaks("芝澜"), 10));
        assertTrue(h.tapUntil(Harness.SELECT, h.speaks("系统"), 10));
        assertTrue(box.isSpecialEntry());
        // Once the dialog closes and state 1 returns, the new member is active and the party count
        // is 2.
        assertTrue(h.tapUntil(53, h.inState(1), 10));
        h.frames(5);
        assertTrue(h.member(1).isActive());
        assertEquals(2, h.game().memberCount);
        assertEquals("芝澜加入队伍！", h.message());
    }

    @Test
    public void theGuardWalksWaitsMovesTheCameraAndOpensTheGate()
    {
        Harness h = new Harness();
        h.newGame();
        assertTrue(h.walkUntil(49, h.inState(2), 30));
        int from = h.cell();
        boolean placed = false;
        StringBuffer states = new StringBuffer();
        // Over 150 frames, key 5 is tapped whenever a dialog is open, and the test records whether
        // unit 2 was ever placed and the order in which states first appear.
        for (int i = 0; i < 150; i++)
        {
            if (h.state() == 2) h.tap(53);
            h.frame();
            placed |= h.battle().unitActive[2];
            if (states.indexOf("" + h.state()) < 0) states.append(h.state());
        }
        // Non-digit and out-of-range characters are stripped, so the states must first appear in
        // the order 2, 1, 3, 4, 5.
        assertEquals("21345", states.toString().replaceAll("[^1-5]", ""));
        assertTrue(placed);
        assertFalse(h.battle().unitActive[2]);
        // Adding 1 raises only the x half, so the party ends one cell further along x. It must
        // also face direction 3, and the gate must hold state 1 with the 64 bit set.
        assertEquals(from + 1, h.cell());
        assertEquals(3, ((int[]) Harness.get(h.battle(), "facing"))[0]);
        assertEquals(1 | 64, ((int[]) Harness.get(h.map(), "cellData"))[GATE]);
    }

    @Test
    public void theChestGivesItsItemsOnceAndTheTraderTakesOne()
    {
        Harness h = new Harness();
        h.newGame();
        // After the chest opens, the medicine, blueprint and weapon stocks are checked, and the
        // chest's trigger holds 2 | 64.
        h.openChest();
        assertEquals(3, h.stock("medicineStock")[0]);
        assertEquals(1, h.stock("blueprintStock")[0]);
        assertEquals(1, h.stock("weaponStock")[5]);
        assertEquals(2 | 64, ((int[]) Harness.get(h.map(), "cellData"))[CHEST]);
        // With its trigger off, the chest no longer starts a dialog but still blocks the way, so
        // the party stays at (18, 11).
        assertFalse(h.walkUntil(51, h.inState(2), 20)); // switched off, and it blocks
        assertEquals(18 | 11 << 16, h.cell());

        // The trader's dialog takes one medicine, leaving 2 of the 3, and gives one of material 3.
        assertTrue(h.walkUntil(57, h.inState(2), 30));
        h.closeDialog();
        h.frames(5);
        assertEquals(2, h.stock("medicineStock")[0]);
        assertEquals(1, h.stock("materialStock")[3]);
    }

    @Test
    public void aMemberLeavesAndTheGateShowsAgain()
    {
        Harness h = new Harness();
        h.newGame();
        // A member joins first, and after two steps a second dialog with the guard makes that
        // member leave. That leaves one member and clears the gate's cell data to 0.
        h.walkUntil(57, h.inState(2), 30);
        h.closeDialog();
        h.frames(5);
        h.walk(49, 1);
        h.walk(51, 1);
        assertTrue(h.walkUntil(49, h.inState(2), 30));
        h.closeDialog();
        h.frames(5);
        assertFalse(h.member(1).isActive());
        assertEquals(1, h.game().memberCount);
        assertEquals("芝澜离开队伍！", h.message());
        assertEquals(0, ((int[]) Harness.get(h.map(), "cellData"))[GATE]);
    }

    // ---- 7 change map ----
    @Test
    public void theWayOutLeadsToTheFieldsAndBack()
    {
        Harness h = new Harness();
        h.newGame();
        // Walking with key 7 reaches state 6, which loads map 0 at (1, 8). Walking back with key 3
        // returns to map 4 at (22, 11).
        assertTrue(h.walkUntil(55, h.inState(6), 30));
        assertTrue(h.untilState(1, 20));
        assertEquals(0, h.map().getMapId());
        assertEquals(1 | 8 << 16, h.cell());
        assertTrue((Boolean) Harness.get(h.battle(), "showMapName"));
        assertTrue(h.walkUntil(51, h.inState(6), 30));
        assertTrue(h.untilState(1, 20));
        assertEquals(4, h.map().getMapId());
        assertEquals(22 | 11 << 16, h.cell());
    }

    // ---- 8 world overview ----
    @Test
    public void keyZeroShowsTheOverviewInTheFieldsOnly()
    {
        Harness h = new Harness();
        h.newGame();
        // On map 4, key 0 leaves the state at 1 and shows a message. On map 0 it opens state 16,
        // which key 5 closes.
        h.tap(48);
        h.frames(2);
        assertEquals(1, h.state());
        assertEquals("当前不可用！", h.message());
        h.walkUntil(55, h.inState(6), 30);
        h.untilState(1, 20);
        h.tap(48);
        h.frames(2);
        assertEquals(16, h.state());
        h.tap(53);
        h.frames(2);
        assertEquals(1, h.state());
    }

    // ---- 9 random encounter ----
    @Test
    public void walkingInTheFieldsMeetsBeasts()
    {
        Harness h = new Harness();
        h.newGame();
        h.walkUntil(55, h.inState(6), 30);
        h.untilState(1, 20);
        boolean met = false;
        // Keys 7 and 3 alternate, so the party walks back and forth in the fields for up to 20
        // rounds of 40 steps until a battle, state 13, begins.
        for (int i = 0; i < 20 && !met; i++)
            met = h.walkUntil(i % 2 == 0 ? 55 : 51, h.inState(13), 40);
        assertTrue(met);
        int enemy = (Integer) Harness.get(h.battle(), "enemyId");
        // Only enemy ids 0, 1 or 2 may appear here.
        assertTrue(enemy == 0 || enemy == 1 || enemy == 2);
        h.frames(30);
        h.tap(53);
        h.frames(2);
        assertEquals(7, h.state());
    }

    // ---- 10 battle ----
    @Test
    public void theTrainersBattleIsWonByAttacking()
    {
        Harness h = new Harness();
        h.newGame();
        // One step with key 7 lines the party up so that walking with key 9 meets the trainer
        // instead of the elder.
        h.walk(55, 1);
        assertTrue(h.walkUntil(57, h.inState(2), 30));
        h.closeDialog();
        assertTrue(h.untilState(13, 10));
        h.frames(30);
        h.tap(53);
        assertTrue(h.fight(300));
        // Stat 2 of the leader must read 40 after the win.
        assertEquals(40, h.member(0).getStat((byte) 2));
        h.frames(20);
        h.tap(53);
        assertTrue(h.untilState(2, 20)); // the script goes on: 教头 speaks again
        assertEquals("教头", speaker(h.map().dialog));
    }

    // ---- 11 field menu ----
    @Test
    public void theStatusPageEquipsAndTakesOffAWeapon()
    {
        Harness h = new Harness();
        h.newGame();
        // The leader's attack is read before equipping, so the weapon's bonus can be checked as a
        // difference.
        int attack = h.member(0).getStat((byte) 6);
        h.tap(53);
        assertTrue(h.untilMode(20, 2));
        h.tap(53);
        assertTrue(h.untilMode(23, 2));
        h.tap(53);
        assertTrue(h.untilMode(24, 2));
        // Key 8 then key 5 equip weapon 0, which sets stat 13 to 0, adds 5 to attack and takes the
        // weapon out of stock.
        h.tap(56);
        h.tap(53);
        assertTrue(h.untilMode(23, 2));
        assertEquals(0, h.member(0).getStat((byte) 13));
        assertEquals(attack + 5, h.member(0).getStat((byte) 6));
        assertEquals(0, h.stock("weaponStock")[0]);
        // Key 0 takes the weapon off, setting stat 13 back to -1 and returning it to stock.
        h.tap(48);
        assertEquals(-1, h.member(0).getStat((byte) 13));
        assertEquals(1, h.stock("weaponStock")[0]);
        h.tap(Harness.SOFT_RIGHT);
        assertTrue(h.untilMode(20, 2));
        h.tap(Harness.SOFT_RIGHT);
        assertTrue(h.untilMode(16, 2));
    }

    // ---- 12 pause menu ----
    @Test
    public void thePauseMenuSavesShowsHelpAndGoesBackToTheMainMenu()
    {
        Harness h = new Harness();
        h.newGame();
        FieldMenuTest.open(h, 52); // forging, left on its button: the pause menu still opens on its first item
        // Four presses of key 8 and two of the right soft key close the field menu back to mode
        // 16, and the left soft key then opens the pause menu, mode 33.
        h.taps(56, 4);
        h.tap(Harness.SOFT_RIGHT);
        h.tap(Harness.SOFT_RIGHT);
        assertTrue(h.untilMode(16, 2));
        h.tap(Harness.SOFT_LEFT);
        assertTrue(h.untilMode(33, 2));
        h.frame();
        assertEquals(0, h.game().menuCursor);
        // The first move down with key 8 chooses save, which writes 1 as the first byte of record
        // area 1.
        h.tap(56);
        h.tap(53);
        h.frame();
        assertEquals("保存成功！", h.message());
        assertEquals(1, MainCanvas.readFirstByte(1));
        // The cursor stays on its item across the save and the help screen, so each later press of
        // key 8 reaches the next item: help at mode 4, then mode 9.
        h.tap(56);
        h.tap(53);
        assertTrue(h.untilMode(4, 2));
        h.tap(Harness.SOFT_RIGHT);
        assertTrue(h.untilMode(33, 2));
        h.tap(56);
        h.tap(53);
        assertTrue(h.untilMode(9, 2));
        h.tap(Harness.SOFT_LEFT);
        assertTrue(h.untilMode(1, 2));
    }

    // ---- 13 continue ----
    @Test
    public void aSavedGameContinuesAfterARestart()
    {
        Harness h = new Harness();
        h.newGame();
        // The state is saved after opening the chest and taking one step, so a restart has cell,
        // HP, stock, a shared register and a trigger state to bring back.
        h.openChest();
        h.walk(57, 1);
        int cell = h.cell();
        int hp = h.member(0).getStat((byte) 11);
        h.tap(Harness.SOFT_LEFT);
        h.untilMode(33, 2);
        h.tap(56);
        h.tap(53);

        h = new Harness(); // the emulator started again: the record store is kept
        h.toMainMenu();
        assertTrue(h.game().hasOldSave);
        h.tap(53);
        assertTrue(h.untilState(1, 60));
        assertEquals(4, h.map().getMapId());
        assertEquals(cell, h.cell());
        // Facing is not kept in the save: it comes back as 0.
        assertEquals(0, ((int[]) Harness.get(h.battle(), "facing"))[0]);
        assertEquals(hp, h.member(0).getStat((byte) 11));
        assertEquals(3, h.stock("medicineStock")[0]);
        assertEquals(1, ScriptInterpreter.sharedRegs[1]);
        assertEquals(2 | 64, ((int[]) Harness.get(h.map(), "cellData"))[CHEST]);
    }

    // ---- 14 ending ----
    @Test
    public void theEndingShowsItsTextThenTheMainMenu()
    {
        Harness h = new Harness();
        h.newGame();
        // Two steps with key 7 and then walking with key 9 reach the dialog that leads to the
        // ending text, mode 32.
        h.walk(55, 2);
        assertTrue(h.walkUntil(57, h.inState(2), 30));
        h.closeDialog();
        assertTrue(h.untilMode(32, 10));
        assertEquals("甘坤踏上了新的旅程。", ((TextFile[]) Harness.get(h.game(), "pageData"))[0].getLine(0));
        h.frames(30);
        h.tap(53);
        assertTrue(h.untilMode(1, 2));
    }

    // ---- 15 pause on hide ----
    @Test
    public void hidingTheGamePausesItUntilTheLeftSoftKey()
    {
        Harness h = new Harness();
        h.newGame();
        // While the canvas is hidden, key 9 neither moves the party nor clears the hidden flag.
        // Only the left soft key clears it, and key 9 then moves from (19, 11) to (19, 12).
        h.canvas.hideNotify();
        h.tap(57);
        h.frames(3);
        assertTrue((Boolean) Harness.get(MainCanvas.class, "hidden"));
        assertEquals(19 | 11 << 16, h.cell());
        h.tap(Harness.SOFT_LEFT);
        assertFalse((Boolean) Harness.get(MainCanvas.class, "hidden"));
        h.walk(57, 1);
        assertEquals(19 | 12 << 16, h.cell());
    }

    // ---- 16 exit ----
    @Test
    public void exitAsksThenShowsMoreGamesWhichOpensThePortal()
    {
        Harness h = new Harness();
        // Gamelet.instance is set before the menu is reached, so the platform request has a MIDlet
        // to go through.
        Gamelet.instance = new Gamelet();
        h.toMainMenu();
        // UP from the first item wraps to the last item, and key 5 chooses it, giving mode 124.
        h.tap(Harness.UP);
        h.tap(53);
        assertTrue(h.untilMode(124, 2));
        h.tap(Harness.SOFT_LEFT);
        assertTrue(h.untilMode(123, 2));
        // The recorded platform request is cleared first, so the assertion sees only the request
        // made by the left soft key.
        Harness.platformRequest = null;
        h.tap(Harness.SOFT_LEFT);
        h.frames(2);
        assertEquals("http://portal.games.example/go/menu", Harness.platformRequest);

        h = new Harness();
        h.toMainMenu();
        h.tap(Harness.UP);
        h.tap(53);
        h.untilMode(124, 2);
        h.tap(Harness.SOFT_LEFT);
        h.untilMode(123, 2);
        // In the second run, the right soft key on the same screen stops MainCanvas instead.
        h.tap(Harness.SOFT_RIGHT);
        assertTrue((Boolean) Harness.get(MainCanvas.class, "stopped"));
    }

    /**
     * Looks up the current speaker's name: messageCodes[groupIndex][itemIndex] gives an index into
     * the box's strings array.
     */
    static String speaker(MessageBox box)
    {
        String[] names = (String[]) Harness.get(box, "strings");
        int[][] codes = (int[][]) Harness.get(box, "messageCodes");
        return names[codes[(Integer) Harness.get(box, "groupIndex")][(Integer) Harness.get(box, "itemIndex")]];
    }
}
