/*
 * Builds small programs as parallel lists of op flags, slot types and slot values, loads them into
 * a ScriptInterpreter with segment offsets, and checks the effects in the static varTable,
 * sharedRegs and frame registers. A slot's type is either a literal kind or a register bank, and
 * jump, call and loop targets are counted in slots from the segment's start. Each test resets the
 * tables with initTables before it runs, because they are static and shared.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** The script interpreter's rules, on programs written slot by slot as loadScript hands them over. */
public class ScriptInterpreterTest
{
    /**
     * FRAME, VAR and SHARED serve both as slot types that read or write a register, and as literal
     * bank numbers in op 35 and op 36.
     */
    static final int BYTE = 32, SBYTE = 48, SHORT = 64, INT = 80, FRAME = 0, VAR = 1, SHARED = 2;

    // segments of instructions; an instruction is its op and its slots, each a type and a value
    static class Program
    {
        /**
         * The three lists run in parallel, one entry per slot. flags is 0 except on an
         * instruction's first slot, which holds the op.
         */
        List<Integer> flags = new ArrayList<Integer>(), types = new ArrayList<Integer>(), values = new ArrayList<Integer>();
        List<Integer> starts = new ArrayList<Integer>();

        Program segment()
        {
            starts.add(flags.size());
            return this;
        }

        Program op(int op, int... slots)
        {
            int at = flags.size();
            // An op with no operands still takes one BYTE slot with value 0, because the loop
            // always runs once for i == 0.
            for (int i = 0; i < slots.length || i == 0; i += 2)
            {
                flags.add(0);
                types.add(i < slots.length ? slots[i] : BYTE);
                values.add(i < slots.length ? slots[i + 1] : 0);
            }
            flags.set(at, op);
            return this;
        }

        // the interpreter stops after the last instruction written
        Program stop()
        {
            // Walks back past the operand slots, which have flag 0, to the last instruction's op
            // slot and sets its 0x80 bit.
            int at = flags.size() - 1;
            while (flags.get(at) == 0) at--;
            flags.set(at, flags.get(at) | 0x80);
            return this;
        }

        ScriptInterpreter start(int segment)
        {
            // One offset per segment plus the total slot count as the end, so segment i covers
            // offsets[i] to offsets[i + 1].
            short[] offsets = new short[starts.size() + 1];
            for (int i = 0; i < starts.size(); i++) offsets[i] = (short) (int) starts.get(i);
            offsets[starts.size()] = (short) flags.size();
            ScriptInterpreter s = new ScriptInterpreter(null);
            // The flags array gets one extra trailing byte of 2 after its last slot.
            s.load(starts.size(), offsets, bytes(flags, 1), bytes(types, 0), bytes(values, 0));
            s.enterSegment(segment);
            return s;
        }

        /**
         * Narrows each entry to a byte, so values above 127, such as 200 or 0xF0, are stored as
         * negative bytes and must be read back unsigned.
         */
        static byte[] bytes(List<Integer> list, int extra)
        {
            byte[] b = new byte[list.size() + extra];
            for (int i = 0; i < list.size(); i++) b[i] = (byte) (int) list.get(i);
            if (extra > 0) b[list.size()] = 2;
            return b;
        }
    }

    static int[] vars()
    {
        return (int[]) Harness.get(ScriptInterpreter.class, "varTable");
    }

    @Before
    public void tables()
    {
        ScriptInterpreter.initTables();
    }

    @Test
    public void operandsAreBytesSignedBytesShortsIntsOrRegisters()
    {
        new Program().segment()
            .op(35, VAR, 0, BYTE, 200)
            .op(35, VAR, 1, SBYTE, -5)
            .op(35, VAR, 2, SHORT, 0x01, 0, 0xF0) // 0x01F0: the low byte is unsigned too
            .op(35, VAR, 3, INT, 0x01, 0, 0x02, 0, 0x03, 0, 0x84)
            .op(35, VAR, 4, VAR, 1)
            .start(0).run();
        int[] v = vars();
        assertEquals(200, v[0]);
        assertEquals(-5, v[1]);
        assertEquals(0x01F0, v[2]);
        assertEquals(0x01020384, v[3]);
        assertEquals(-5, v[4]);
    }

    @Test
    public void theStopFlagEndsARunAfterItsInstruction()
    {
        ScriptInterpreter s = new Program().segment()
            .op(35, VAR, 0, BYTE, 1).stop()
            .op(35, VAR, 0, BYTE, 2)
            .start(0);
        s.run();
        assertEquals(1, vars()[0]);
        assertFalse(s.atEnd);
        s.run();
        assertEquals(2, vars()[0]);
        s.run();
        assertTrue(s.atEnd);
    }

    @Test
    public void arithmeticAndComparisonsGoToTheirVariableOrANamedRegister()
    {
        new Program().segment()
            .op(10, BYTE, 7, BYTE, 5)                // v2 = 12
            .op(11, BYTE, 7, BYTE, 9, SHARED, 0)     // s0 = -2
            .op(12, BYTE, 6, BYTE, 7, FRAME, 5)      // f5 = 42
            .op(13, FRAME, 5, BYTE, 5, VAR, 20)      // v20 = 8
            .op(14, BYTE, 17, BYTE, 5)               // v6 = 2
            .op(15, BYTE, 3, BYTE, 3)                // v7 = 1: equal
            .op(16, BYTE, 3, BYTE, 4)                // v8 = 1: less
            .op(19, BYTE, 3, BYTE, 4)                // v11 = 0: not greater
            .op(20, BYTE, 5, BYTE, 1, BYTE, 9)       // v12 = 1: within
            .op(30, SHORT, 0x12, 0, 0x34, BYTE, 1)   // v22 = digit 1 of 0x1234
            .op(22, BYTE, 3, BYTE, 9, BYTE, 4)       // v14 = 9
            .start(0).run();
        int[] v = vars();
        assertEquals(12, v[2]);
        assertEquals(-2, ScriptInterpreter.sharedRegs[0]);
        assertEquals(8, v[20]);
        assertEquals(2, v[6]);
        assertEquals(1, v[7]);
        assertEquals(1, v[8]);
        assertEquals(0, v[11]);
        assertEquals(1, v[12]);
        assertEquals(3, v[22]);
        assertEquals(9, v[14]);
    }

    @Test
    public void jumpsCountFromTheSegmentsStart()
    {
        // Segment 0 holds a single one-slot op, so segment 1 starts at slot 1 of the whole
        // program, but its jump targets still count from 0.
        Program p = new Program().segment().op(2).segment()
            .op(32, BYTE, 0, BYTE, 4)       // 0: zero, so on to 4
            .op(35, VAR, 0, BYTE, 1)        // 2: skipped
            .op(33, BYTE, 1, BYTE, 8)       // 4: positive, so on to 8
            .op(35, VAR, 0, BYTE, 2)        // 6: skipped
            .op(32, BYTE, 1, BYTE, 13)      // 8: positive, no jump
            .op(39, BYTE, 13)               // 10: on to 13
            .op(35, VAR, 0, BYTE, 3)        // 11: skipped
            .op(35, VAR, 1, BYTE, 4);       // 13
        ScriptInterpreter s = p.start(1);
        s.run();
        // Only the last instruction runs: v0 stays 0 and v1 becomes 4, and running off the
        // segment's end sets atEnd.
        assertEquals(0, vars()[0]);
        assertEquals(4, vars()[1]);
        assertTrue(s.atEnd);
    }

    @Test
    public void aCallRunsAnotherSegmentAndReturnsPastTheCall()
    {
        ScriptInterpreter s = new Program()
            .segment().op(3, BYTE, 1).op(35, VAR, 0, BYTE, 9).op(35, VAR, 1, BYTE, 5)
            .segment().op(35, VAR, 2, BYTE, 7).op(4, BYTE, 2) // returns 2 slots past the call
            .start(0);
        s.run();
        int[] v = vars();
        // The called segment sets v2, and the return skips the v0 = 9 instruction but still runs
        // v1 = 5.
        assertEquals(7, v[2]);
        assertEquals(0, v[0]);
        assertEquals(5, v[1]);
    }

    @Test
    public void aLoopRepeatsWhileItsCounterLasts()
    {
        new Program().segment()
            .op(6, BYTE, 4)                       // 0: counter 4
            .op(10, VAR, 0, BYTE, 3, VAR, 0)      // 1: v0 += 3
            .op(8, BYTE, 1)                       // 4: back to 1 while the counter stays above 0
            .start(0).run();
        // The body adds 3 once for each count of the counter 4, giving 12.
        assertEquals(12, vars()[0]);
    }

    @Test
    public void aWaitSkipsTicks()
    {
        ScriptInterpreter s = new Program().segment()
            .op(40, BYTE, 2).stop()
            .op(35, VAR, 0, BYTE, 1)
            .start(0);
        // The first run executes the wait and stops, the next two runs are the two skipped ticks,
        // and only the fourth run reaches v0 = 1.
        s.run();
        s.run();
        s.run();
        assertEquals(0, vars()[0]);
        s.run();
        assertEquals(1, vars()[0]);
    }

    @Test
    public void registersAreReachedByBankAndIndex()
    {
        new Program().segment()
            .op(35, BYTE, 2, BYTE, 4, BYTE, 11)   // sharedRegs[4] = 11
            .op(36, BYTE, 2, BYTE, 4, FRAME, 6)   // frame[6] = sharedRegs[4]
            .op(10, FRAME, 6, BYTE, 1, VAR, 9)    // v9 = frame[6] + 1
            .op(36, BYTE, 1, BYTE, 9)             // v0 = v9
            .start(0).run();
        // The value 11 travels from sharedRegs[4] into frame[6], gains 1 into v9, and is copied
        // from v9 to v0 by op 36 with no destination slot.
        assertEquals(11, ScriptInterpreter.sharedRegs[4]);
        assertEquals(12, vars()[9]);
        assertEquals(12, vars()[0]);
    }
}
