import static org.junit.Assert.*;

import org.junit.Test;

/** Map cells: the isometric grid, blocking, triggers and their states. */
public class MapTest
{
    /**
     * Cell indices are a * 16 + b on this 16-column map: CHEST is cell (17, 11) = 283 and GATE is
     * cell (17, 8) = 280.
     */
    static final int CHEST = 17 * 16 + 11, GATE = 17 * 16 + 8;

    static int[] cellData(Harness h)
    {
        return (int[]) Harness.get(h.map(), "cellData");
    }

    @Test
    public void aCellsCentreLiesInThatCell()
    {
        Harness h = new Harness();
        h.newGame();
        TileMap map = h.map();
        for (int a = 0; a < 24; a++)
        {
            for (int b = 0; b < 16; b++)
            {
                // Adding 16 and 8 moves from the cell's screen origin to its centre, so the pixel
                // falls clearly inside the cell.
                int x = map.cellToScreenX(a, b) + 16, y = TileMap.cellToScreenY(a, b) + 8;
                // pixelToCell packs a into the low 16 bits and b above them; cell (3, 5) gives 3 |
                // 5 << 16 = 327683.
                assertEquals(a | b << 16, map.pixelToCell(x, y));
                assertEquals(a * 16 + b, map.cellIndex(map.pixelToCell(x, y)));
            }
        }
        // The screen's corner lies in no cell, and a point outside the grid gives -1.
        assertEquals(-1, map.pixelToCell(0, 0));
    }

    @Test
    public void aTriggersStateIsHiddenShownOrSwitchedOff()
    {
        Harness h = new Harness();
        h.newGame();
        TileMap map = h.map();
        map.setCellData(2, 2, GATE);     // shows its sprite id + 1
        map.setCellData(1, 3, GATE);     // off, the look kept
        // A trigger's cell data keeps its state in the low bits and adds 64 when it is switched
        // off, so 2 | 64 = 66.
        assertEquals(2 | 64, cellData(h)[GATE]);
        map.setCellData(0, 3, GATE);     // on again
        assertEquals(2, cellData(h)[GATE]);
        map.setCellData(2, 1, GATE);     // hidden
        assertEquals(1, cellData(h)[GATE]);
        map.setCellData(1, 5, GATE);     // a whole state
        assertEquals(5 | 64, cellData(h)[GATE]);
    }

    @Test
    public void aTriggerStartsItsScriptUnlessItIsOffAndHiddenOnesLetThePartyThrough()
    {
        Harness h = new Harness();
        h.newGame();
        TileMap map = h.map();
        // one step short of the gate's centre, walking up-right (direction 3)
        int x = map.cellToScreenX(17, 8) + 16 - 4, y = TileMap.cellToScreenY(17, 8) + 8 + 2;
        // Cleared first so that the next assertion shows canMoveTo itself set the pending script.
        map.script.pending = false;
        assertFalse(map.canMoveTo(x, y, 3));
        assertTrue(map.script.pending);
        map.script.pending = false;
        map.setCellData(1, 3, GATE);
        assertFalse(map.canMoveTo(x, y, 3)); // off: no script, but the gate still stands
        assertFalse(map.script.pending);
        map.setCellData(2, 1, GATE);
        assertTrue(map.canMoveTo(x, y, 3)); // hidden and off: the way is open
    }

    @Test
    public void triggerStatesAreKeptWhenTheMapIsLeftAndEnteredAgain()
    {
        Harness h = new Harness();
        h.newGame();
        h.openChest();
        assertTrue(h.walkUntil(55, h.inState(6), 40)); // the way out
        h.untilState(1, 20);
        assertEquals(0, h.map().getMapId());
        // The save holds 40 trigger states per map, so map 4's second trigger sits at 4 * 40 + 1 =
        // 161.
        assertEquals(2 | 64, h.battle().saveSlotA[4 * 40 + 1]); // the second trigger of map 4, by cell
        h.walkUntil(51, h.inState(6), 30);
        h.untilState(1, 20);
        assertEquals(2 | 64, cellData(h)[CHEST]);
    }
}
