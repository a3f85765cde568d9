/*
 * Reads each built resource file as the game reads it: every entry of the six image files decodes,
 * every name list has its table row, the dialog groups name valid speakers, and a map and the
 * first script group load with the expected bytes. One Harness is shared by all tests and run once
 * up to mode 22 before any of them, and the tests read the game's tables and its tinyBin through
 * it.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The built resource files, each kind of entry read as the game reads it. */
public class DataFilesTest
{
    static Harness h;

    @BeforeClass
    public static void loaded()
    {
        h = new Harness();
        h.untilMode(22, 40);
    }

    @Test
    public void everyImageEntryIsAnImage() throws Exception
    {
        char[] files = {'s', 'r', 'h', 'f', 'p', 'a'};
        // Each letter is paired with its entry count; a cache of 0 makes every entry decode from
        // the file.
        int[] counts = {104, 6, 91, 57, 137, 102};
        for (int i = 0; i < files.length; i++)
        {
            BinFileLoader loader = new BinFileLoader(files[i], counts[i], 0);
            for (int k = 0; k < counts[i]; k++) assertNotNull(files[i] + " " + k, loader.getCachedImage(k));
        }
    }

    @Test
    public void theTablesHaveARowForEveryName()
    {
        assertEquals(GameView.enemyNames.length, GameView.NPC_Attr.length);
        assertEquals(GameView.weaponNames.length, GameView.Arm_Attr.length);
        assertEquals(GameView.armorNames.length, GameView.Dress_Attr.length);
        assertEquals(GameView.accessoryNames.length, GameView.Ornament_Attr.length);
        assertEquals(GameView.medicineNames.length, GameView.Medicine_Attr.length);
        assertEquals(GameView.materialNames.length, GameView.Res_Attr.length);
        assertEquals(GameView.blueprintNames.length, GameView.Book_Attr.length);
        assertEquals(GameView.skillNames.length, GameView.NPCMagic_Attr.length);
        assertEquals(GameView.magicNames.length, GameView.Magic_Attr.length);
        // Enemy row 0 has 14 columns.
        assertEquals(14, GameView.NPC_Attr[0].length);
        assertEquals(95, GameView.attrBottom.length);
        assertEquals(133, GameView.buildRows.length);
        for (int member = 0; member < 4; member++)
        {
            boolean first = false;
            // A Magic_Attr row whose column 0 is the member and column 1 is 1 is magic that member
            // has at level 1.
            for (int[] magic : GameView.Magic_Attr) first |= magic[0] == member && magic[1] == 1;
            assertTrue("member " + member + " has magic at level 1", first);
        }
    }

    @Test
    public void theDialogGroupsNameTheirSpeakers()
    {
        MessageBox box = new MessageBox(h.game().tinyBin);
        box.load(0);
        String[] speakers = (String[]) Harness.get(box, "strings");
        int[][] codes = (int[][]) Harness.get(box, "messageCodes");
        assertEquals("系统", speakers[0]);
        assertEquals(15, codes.length);
        for (int[] group : codes)
        {
            assertTrue(group.length > 0);
            // Every speaker index in a group must point into the names read from the dialog file.
            for (int speaker : group) assertTrue(speaker >= 0 && speaker < speakers.length);
        }
        box.selectGroup(0);
        assertEquals("长老", JobsTest.speaker(box));
    }

    @Test
    public void theMapsAndTheScriptGroupLoad() throws Exception
    {
        BinFileLoader m = new BinFileLoader('m', 30, 0);
        // seek returns a stream placed at the entry, so readByte gives its first bytes.
        java.io.DataInputStream map = m.seek(4);
        assertEquals(24, map.readByte());
        assertEquals(16, map.readByte());
        map = m.seek(0);
        assertEquals(16, map.readByte());

        ScriptRunner runner = new ScriptRunner(null, m);
        runner.loadScript(0);
        short[] starts = (short[]) Harness.get(runner, "offsets");
        // offsets holds one more start than there are scripts, so the group has 41, each running
        // from its start to the next.
        assertEquals(41, starts.length - 1);
        byte[] flags = (byte[]) Harness.get(runner, "opFlags");
        byte[] values = (byte[]) Harness.get(runner, "opArgs");
        int newGame = starts[25];
        // The flag byte is signed, so & 0xFF is needed to compare it with 42 | 0x80 = 170.
        assertEquals(42 | 0x80, flags[newGame] & 0xFF); // the new game changes map, then stops
        assertEquals(4, values[newGame]);
        assertEquals(19, values[newGame + 1]);
        assertEquals(11, values[newGame + 2]);
        // Script 40 is empty: its start equals the next one.
        assertEquals(starts[41], starts[40]); // after a load: nothing to do
    }
}
