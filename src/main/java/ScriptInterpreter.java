/**
 * Each call to run executes bytecode until an instruction with a negative flag, a wait, or the end
 * of the current segment stops it. Code lives in three parallel byte arrays indexed by pc: a
 * non-zero opFlags byte starts an instruction and names its op, and opcodes and opArgs encode its
 * operands as immediates or register references. Bank 0 is this instance's frame; banks 1 and 2
 * are the static varTable and sharedRegs, shared by every instance. Jumps are relative to the
 * segment start, calls push a packed frame, and the cases from 42 up call the owning BattleScreen.
 */
public final class ScriptInterpreter
{
    /**
     * Bank 2 of every interpreter; being static, values written here persist across instances and
     * segments.
     */
    public static int[] sharedRegs;
    /**
     * Bank 1: two-operand arithmetic and comparison ops store into fixed slots here (op 10 into
     * slot 2 up to op 31 into slot 23); slot 24 is op 38's bound and slot 25 receives op 34's
     * choice.
     */
    private static int[] varTable;
    /**
     * Scratch for the instruction being executed: decoded values, their type bytes and, for
     * register operands, their slots; static, so all instances share them and they hold only the
     * latest instruction.
     */
    private static int[] operands;
    private static byte[] operandTypes;
    private static byte[] operandIndexes;
    private static int operandCount = 0;
    private int[][] banks;
    private int callDepth = 0;
    /**
     * Depth is incremented before each store, so slot 0 stays unused and at most 15 calls can nest
     * within the 16 entries.
     */
    private int[] callStack;
    // frame[0]: current segment, frame[1]: loop counter, frame[2]: restart segment, frame[3]: wait ticks
    private int[] frame;
    private int pc;
    public boolean atEnd;
    private BattleScreen owner;
    private short[] segmentOffsets;
    private byte[] opFlags;
    private byte[] opcodes;
    private byte[] opArgs;
    private boolean running;

    /**
     * Must run before any constructor, since the constructor copies the current varTable and
     * sharedRegs references into its banks; calling it again gives later instances fresh tables
     * while earlier ones keep the old.
     */
    public static void initTables()
    {
        sharedRegs = new int[7];
        varTable = new int[26];
        operands = new int[8];
        operandTypes = new byte[8];
        operandIndexes = new byte[8];
    }

    public ScriptInterpreter(BattleScreen battleScreen)
    {
        this.owner = battleScreen;
        this.frame = new int[8];
        this.banks = new int[3][];
        this.banks[1] = varTable;
        this.banks[2] = sharedRegs;
        // Because the frame is bank 0, scripts can read and write its slots through register
        // operands, which is how frame[2] or the loop counter can be set directly.
        this.banks[0] = this.frame;
        this.callStack = new int[16];
        this.callDepth = 0;
    }

    public final void load(int segmentCount, short[] segmentOffsets, byte[] opFlags, byte[] opcodes, byte[] opArgs)
    {
        this.segmentOffsets = segmentOffsets;
        this.opFlags = opFlags;
        this.opcodes = opcodes;
        this.opArgs = opArgs;
    }

    /**
     * Starts a segment afresh: loop counter cleared, restart target frame[2] set to -1 and call
     * stack emptied; the wait counter frame[3] is left as it is.
     */
    public final void enterSegment(int segment)
    {
        this.frame[0] = segment;
        this.pc = this.segmentOffsets[segment];
        this.frame[1] = 0;
        this.frame[2] = -1;
        this.callDepth = 0;
    }

    public final void run()
    {
        // A pending wait consumes the whole call: with frame[3] = 3 the next three calls only
        // count down and the fourth executes again, while atEnd keeps its previous value.
        if (this.frame[3] > 0) {
            this.frame[3] --;
            return;
        }
        this.running = true;
        while (this.running) {
            // A segment ends where the next one starts; reaching it returns without popping the
            // call stack, so a called segment that runs off its end stops the script instead of
            // returning.
            this.atEnd = this.pc >= this.segmentOffsets[this.frame[0] + 1];
            if (this.atEnd) {
                return;
            }
            int pcStart = this.pc;
            byte op = this.opFlags[pcStart];
            int opPc = pcStart;
            ScriptInterpreter self = this;
            operandCount = 0;
            int ip = opPc;
            // decode operands until the next instruction start (non-zero flag)
            do {
                // The instruction's first byte carries its first operand, so each instruction has
                // at least one. Type 32 is an unsigned byte (0..255), 48 a signed byte
                // (-128..127), 64 and 80 big-endian 16- and 32-bit values over the following
                // opArgs bytes; any other type byte is a bank index.
                switch (self.opcodes[ip]) {
                case 32: /* ' ' */
                    operands[operandCount] = 0xff & self.opArgs[ip];
                    operandTypes[operandCount] = self.opcodes[ip];
                    ip ++;
                    break;

                case 48: /* '0' */
                    operands[operandCount] = self.opArgs[ip];
                    operandTypes[operandCount] = self.opcodes[ip];
                    ip ++;
                    break;

                case 64: /* '@' */
                    // Args 0x01, 0x2C give 256 + 44 = 300; the flags at skipped positions are
                    // never checked.
                    operands[operandCount] = ((0xff & self.opArgs[ip]) << 8) + (0xff & self.opArgs[ip + 1]);
                    operandTypes[operandCount] = self.opcodes[ip];
                    ip += 2;
                    break;

                case 80: /* 'P' */
                    operands[operandCount] = ((0xff & self.opArgs[ip]) << 24) + ((0xff & self.opArgs[ip + 1]) << 16) + ((0xff & self.opArgs[ip + 2]) << 8) + (0xff & self.opArgs[ip + 3]);
                    operandTypes[operandCount] = self.opcodes[ip];
                    ip += 4;
                    break;

                default:
                    // register reference: bank index and slot
                    operands[operandCount] = this.banks[self.opcodes[ip]][self.opArgs[ip]];
                    operandTypes[operandCount] = self.opcodes[ip];
                    operandIndexes[operandCount] = self.opArgs[ip];
                    ip ++;
                    break;
                }
                operandCount ++;
            } while (self.opFlags[ip] == 0);
            self.pc = ip;
            // The flag's high bit is a stop marker: a flag byte of -122 (0x86) executes op 6 and
            // then ends this run call, leaving pc at the next instruction for the next call.
            self.running = op > 0;
            switch (op & 0x7f) {
            case 1:
                if (operandCount == 1) {
                    System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
                } else if (operands[1] > 0) {
                    System.out.println("Array_" + operandTypes[0] + "[" + operandIndexes[0] + "] = " + operands[0]);
                }
                break;

            case 2:
                self.pc = self.segmentOffsets[self.frame[0] + 1];
                break;

            case 3:
                // push segment, pc and loop counter packed into one int
                self.callDepth ++;
                // Bits 0-7 hold the segment, 8-15 the loop counter, 16-31 the pc, so segment and
                // counter must stay within 0..255; segment 3, counter 2 and pc 1000 pack to
                // 65536515.
                self.callStack[self.callDepth] = self.frame[0] | self.pc << 16 | self.frame[1] << 8;
                self.frame[0] = operands[0];
                self.pc = self.segmentOffsets[operands[0]];
                self.frame[1] = 0;
                break;

            case 4:
                // A return at depth 0 does nothing. The saved pc already points past the call
                // instruction, so operands[0] lets the caller resume further ahead; the mask also
                // recovers pcs of 32768 and up, which made the packed int negative.
                if (self.callDepth > 0) {
                    self.frame[0] = self.callStack[self.callDepth] & 0xff;
                    self.pc = self.callStack[self.callDepth] >> 16 & 0xffff;
                    self.pc += operands[0];
                    self.frame[1] = self.callStack[self.callDepth] >> 8 & 0xff;
                    self.callDepth --;
                }
                break;

            case 5:
                // Restarts through enterSegment using frame[2] if a script has set it to a
                // non-negative segment, otherwise operand 0; enterSegment then resets frame[2] to
                // -1.
                if (self.frame[2] < 0) {
                    self.enterSegment(operands[0]);
                } else {
                    self.enterSegment(self.frame[2]);
                }
                break;

            case 6:
                self.frame[1] = operands[0];
                break;

            case 7:
                self.frame[1] = 0;
                break;

            case 8:
                // With the counter set to 3 by op 6, the first pass leaves 2 and jumps, the second
                // leaves 1 and jumps, the third leaves 0 and falls through, so the jump is taken
                // twice.
                self.frame[1] --;
                if (self.frame[1] > 0) {
                    self.pc = self.segmentOffsets[self.frame[0]] + operands[0];
                }
                break;

            case 9:
                // Ops 9 to 31 share one shape: with the minimum operand count the result goes to a
                // fixed varTable slot, and with one more operand, which must be a register, it is
                // written to that register instead.
                if (operandCount == 1) {
                    varTable[1] = Math.abs(operands[0]);
                } else {
                    this.banks[operandTypes[1]][operandIndexes[1]] = Math.abs(operands[0]);
                }
                break;

            case 10:
                if (operandCount == 2) {
                    varTable[2] = operands[0] + operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] + operands[1];
                }
                break;

            case 11:
                if (operandCount == 2) {
                    varTable[3] = operands[0] - operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] - operands[1];
                }
                break;

            case 12:
                if (operandCount == 2) {
                    varTable[4] = operands[0] * operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] * operands[1];
                }
                break;

            case 13:
                if (operandCount == 2) {
                    // A zero divisor here or in op 14 throws ArithmeticException out of run.
                    varTable[5] = operands[0] / operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] / operands[1];
                }
                break;

            case 14:
                if (operandCount == 2) {
                    varTable[6] = operands[0] % operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] % operands[1];
                }
                break;

            case 15:
                if (operandCount == 2) {
                    // Op 15 stores 1 for equal operands; ops 16 to 19 store 1 for less-than,
                    // greater-than, at-most and at-least respectively, so op 16 with 3 and 5
                    // stores 1.
                    varTable[7] = operands[0] != operands[1] ? 0 : 1;
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] != operands[1] ? 0 : 1;
                }
                break;

            case 16:
                if (operandCount == 2) {
                    varTable[8] = operands[0] >= operands[1] ? 0 : 1;
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] >= operands[1] ? 0 : 1;
                }
                break;

            case 17:
                if (operandCount == 2) {
                    varTable[9] = operands[0] <= operands[1] ? 0 : 1;
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] <= operands[1] ? 0 : 1;
                }
                break;

            case 18:
                if (operandCount == 2) {
                    varTable[10] = operands[0] > operands[1] ? 0 : 1;
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] > operands[1] ? 0 : 1;
                }
                break;

            case 19:
                if (operandCount == 2) {
                    varTable[11] = operands[0] < operands[1] ? 0 : 1;
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] < operands[1] ? 0 : 1;
                }
                break;

            case 20:
                if (operandCount == 3) {
                    // Stores 1 when operands[0] lies in the inclusive range
                    // operands[1]..operands[2]: 4 in 2..4 gives 1, 5 gives 0.
                    varTable[12] = operands[1] > operands[0] || operands[0] > operands[2] ? 0 : 1;
                } else {
                    this.banks[operandTypes[3]][operandIndexes[3]] = operands[1] > operands[0] || operands[0] > operands[2] ? 0 : 1;
                }
                break;

            case 21:
                if (operandCount == 2) {
                    varTable[13] = Math.min(operands[0], operands[1]);
                } else {
                    varTable[13] = Math.min(Math.min(operands[0], operands[1]), operands[2]);
                }
                break;

            case 22:
                if (operandCount == 2) {
                    varTable[14] = Math.max(operands[0], operands[1]);
                } else {
                    varTable[14] = Math.max(Math.max(operands[0], operands[1]), operands[2]);
                }
                break;

            case 23:
                if (operandCount == 2) {
                    varTable[15] = operands[0] & operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] & operands[1];
                }
                break;

            case 24:
                if (operandCount == 2) {
                    varTable[16] = operands[0] | operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] | operands[1];
                }
                break;

            case 25:
                if (operandCount == 2) {
                    varTable[17] = operands[0] ^ operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] ^ operands[1];
                }
                break;

            case 26:
                if (operandCount == 2) {
                    varTable[18] = operands[0] & ~operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] & ~operands[1];
                }
                break;

            case 27:
                if (operandCount == 1) {
                    varTable[19] = ~operands[0];
                } else {
                    this.banks[operandTypes[1]][operandIndexes[1]] = ~operands[0];
                }
                break;

            case 28:
                if (operandCount == 2) {
                    varTable[20] = operands[0] << operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] << operands[1];
                }
                break;

            case 29:
                if (operandCount == 2) {
                    varTable[21] = operands[0] >> operands[1];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] >> operands[1];
                }
                break;

            case 30:
                if (operandCount == 2) {
                    // Extracts 4-bit group n: 0x1234 with n = 1 is shifted right by 4 and masked,
                    // giving 3.
                    varTable[22] = operands[0] >>> (operands[1] << 2) & 0xf;
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = operands[0] >>> (operands[1] << 2) & 0xf;
                }
                break;

            case 31:
                if (operandCount == 2) {
                    varTable[23] = MainCanvas.randomRange(operands[0], operands[1]);
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = MainCanvas.randomRange(operands[0], operands[1]);
                }
                break;

            case 32:
                // Op 32 branches on zero or negative and op 33 on positive, to segment start plus
                // operands[1], so op 33 after a comparison result of 1 branches.
                if (operands[0] <= 0) {
                    self.pc = self.segmentOffsets[self.frame[0]] + operands[1];
                }
                break;

            case 33:
                if (operands[0] > 0) {
                    self.pc = self.segmentOffsets[self.frame[0]] + operands[1];
                }
                break;

            case 34:
                // Picks operands[1] for a positive condition and operands[2] otherwise.
                varTable[25] = operands[0] <= 0 ? operands[2] : operands[1];
                break;

            case 35:
                if (operandCount == 2) {
                    // The two-operand form writes to the register named by operand 0, ignoring its
                    // decoded value; the three-operand form takes operand values as bank and slot,
                    // so the target can be computed at run time.
                    this.banks[operandTypes[0]][operandIndexes[0]] = operands[1];
                } else {
                    this.banks[operands[0]][operands[1]] = operands[2];
                }
                break;

            case 36:
                if (operandCount == 2) {
                    // Indirect read: operand values give bank and slot, and the value lands in
                    // varTable slot 0 or in the register given as third operand.
                    varTable[0] = this.banks[operands[0]][operands[1]];
                } else {
                    this.banks[operandTypes[2]][operandIndexes[2]] = this.banks[operands[0]][operands[1]];
                }
                break;

            case 37:
                varTable[24] = operands[0];
                break;

            case 38:
                if (operandCount == 2) {
                    // The two-operand form jumps when operands[0] is below the op 37 bound; the
                    // three-operand form falls through only when operands[0] < bound <=
                    // operands[1], so with 2 and 5 a bound of 3 falls through and 2 jumps.
                    if (operands[0] < varTable[24]) {
                        self.pc = self.segmentOffsets[self.frame[0]] + operands[1];
                    }
                    break;
                }
                if (operands[0] >= varTable[24] || operands[1] < varTable[24]) {
                    self.pc = self.segmentOffsets[self.frame[0]] + operands[2];
                }
                break;

            case 39:
                self.pc = self.segmentOffsets[self.frame[0]] + operands[0];
                break;

            case 40:
                // The wait is checked only at the top of run, so instructions after this one keep
                // executing in this call unless this flag byte also stops the loop.
                this.frame[3] = operands[0];
                break;

            case 42:
                this.owner.setBattleActive(true);
                this.owner.map.script.pending = false;
                this.owner.startBattle(operands[0], operands[1], operands[2]);
                break;

            case 43:
                this.owner.setBattleActive(true);
                this.owner.map.script.pending = false;
                // Other operand counts only set the battle flag and clear the pending flag.
                if (operandCount == 2) {
                    this.owner.setAttackDir(operands[0], operands[1]);
                }
                if (operandCount == 3) {
                    this.owner.setTargetPos(operands[0], operands[1], operands[2]);
                }
                break;

            case 44:
                this.owner.placeUnit(operands[0], operands[1]);
                break;

            case 45:
                this.owner.setBattleActive(true);
                this.owner.map.script.pending = false;
                this.owner.startTarget(operands[0], operands[1]);
                break;

            case 46:
                if (operandCount == 2) {
                    this.owner.setFacing(operands[0], operands[1]);
                } else {
                    this.owner.setLeaderFacing(operands[0]);
                }
                break;

            case 47:
                this.owner.setBattleActive(true);
                this.owner.map.script.pending = false;
                this.owner.notifyPress(operands[0]);
                break;

            case 48:
                this.owner.setBattleActive(true);
                this.owner.map.script.pending = false;
                this.owner.beginRound(operands[0], operands[1]);
                break;

            case 49:
                this.owner.setBattleActive(true);
                this.owner.map.script.pending = false;
                this.owner.startWait(operands[0]);
                break;

            case 50:
                if (operandCount == 2) {
                    this.owner.placeBattle(operands[0], operands[1], 2, 1);
                } else {
                    this.owner.moveBattle(2, 1);
                }
                break;

            case 51:
                if (operandCount == 2) {
                    this.owner.placeBattle(operands[0], operands[1], 2, 0);
                } else {
                    this.owner.moveBattle(2, 0);
                }
                break;

            case 52:
                if (operandCount == 2) {
                    this.owner.placeBattle(operands[0], operands[1], 1, 3);
                } else {
                    this.owner.moveBattle(1, 3);
                }
                break;

            case 53:
                if (operandCount == 2) {
                    this.owner.placeBattle(operands[0], operands[1], 0, 3);
                } else {
                    this.owner.moveBattle(0, 3);
                }
                break;

            case 54:
                // Operand 0 fills the upper 16 bits: 2 and 5 combine to 131077.
                this.owner.gainItems((operands[0] << 16) + operands[1], operands[2]);
                break;

            case 55:
                if (operandCount == 2) {
                    this.owner.recruitUnit(operands[0], operands[1]);
                } else {
                    this.owner.recruitUnitSingle(operands[0]);
                }
                break;

            case 56:
                this.owner.dismissUnit(operands[0]);
                break;

            case 57:
                this.owner.setUnitPos(operands[0], operands[1], operands[2]);
                break;

            case 58:
                this.owner.clearUnit(operands[0]);
                break;

            case 59:
                this.owner.setBattleActive(false);
                this.owner.map.script.pending = false;
                if (operandCount == 2) {
                    this.owner.showScreen(operands[0], operands[1]);
                } else {
                    this.owner.setStage(operands[0]);
                }
                break;

            case 61:
                if (operandCount == 4) {
                    this.owner.placeBattle(operands[0], operands[1], operands[2], operands[3]);
                } else {
                    this.owner.moveBattle(operands[0], operands[1]);
                }
                break;

            case 62:
                this.owner.setBattleActive(true);
                this.owner.map.script.pending = false;
                if (operandCount < 2) {
                    this.owner.startRound();
                } else {
                    this.owner.beginLosableRound(operands[0], operands[1]);
                }
                break;

            case 63:
                this.owner.addStock(operands[0], operands[1], operands[2]);
                break;

            case 64:
                this.owner.setBattleActive(false);
                this.owner.map.script.pending = false;
                this.owner.startEnding(operands[0]);
                break;
            }
        }
    }

}
