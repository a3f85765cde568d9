/*
 * Checks MainCanvas's packed save record. An area code is (offset << 4) | width, entries are
 * little-endian and sit at offset + index * width, and width-2 areas read back signed through
 * BattleScreen. Both tests work on the one record that loadRecord prepares before the class runs.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record's packing: areas named (offset << 4) | width, little-endian entries, signed areas. */
public class SaveTest
{
    @BeforeClass
    public static void record()
    {
        Harness.setUpDevice();
        MainCanvas.loadRecord();
    }

    /**
     * readSaveValue is private and static, so it is reached by reflection and invoked with a null
     * receiver.
     */
    static int readSaveValue(int area, int index) throws Exception
    {
        Method m = BattleScreen.class.getDeclaredMethod("readSaveValue", int.class, int.class);
        m.setAccessible(true);
        return (Integer) m.invoke(null, area, index);
    }

    @Test
    public void entriesArePackedLittleEndianAtTheirAreasOffset()
    {
        // 132 is 8 << 4 | 4, so the value spans bytes 8 to 11 with 0x04 first. Byte 8 alone then
        // reads 0x04, and bytes 9 to 10 read 0x0203.
        MainCanvas.writePackedInt(0x01020304, 132, 0); // offset 8, 4 bytes
        assertEquals(0x01020304, MainCanvas.readPackedInt(132, 0));
        assertEquals(0x04, MainCanvas.readPackedInt(8 << 4 | 1, 0));
        assertEquals(0x0203, MainCanvas.readPackedInt(9 << 4 | 2, 0));
        // 2450 is 153 << 4 | 2, so index 3 starts at 153 + 3 * 2 = 159, whose byte is the low half
        // 0x34.
        MainCanvas.writePackedInt(0x1234, 2450, 3); // offset 153 + 3 x 2
        assertEquals(0x34, MainCanvas.readPackedInt(159 << 4 | 1, 0));
        MainCanvas.writeByte((byte) 7, 17);
        assertEquals(7, MainCanvas.readPackedInt(17, 0));
        assertEquals(7, MainCanvas.readFirstByte(17));
        // 8529 is 533 << 4 | 1, and 533 + 379 = 912 is the record's last byte.
        MainCanvas.writePackedInt(5, 8529, 379); // the last byte of the 913
        assertEquals(5, MainCanvas.readPackedInt(8529, 379));
        MainCanvas.writePackedInt(5, 8529, 380); // past the end: nothing
        assertEquals(0, MainCanvas.readPackedInt(8529, 380));
    }

    @Test
    public void areasEndingInTwoHoldSignedValues() throws Exception
    {
        // 274 is 17 << 4 | 2. The raw read gives 0xFFFF, while readSaveValue sign-extends it to
        // -1.
        MainCanvas.writePackedInt(-1, 274, 13); // a member's weapon: none
        assertEquals(0xFFFF, MainCanvas.readPackedInt(274, 13));
        assertEquals(-1, readSaveValue(274, 13));
        // 4049 has width 1, so -3 is stored as the byte 253 and read back unsigned.
        MainCanvas.writePackedInt(-3, 4049, 0); // a trigger state, one byte, unsigned
        assertEquals(253, readSaveValue(4049, 0));
    }
}
