/*
 * Reads a script's segment table and three code arrays from the loader, gives them to a new
 * ScriptInterpreter, and drives it: tick runs the interpreter once per call while pending is set,
 * and when a segment ends clears the battle flag and pending and requests state 1 from the host.
 * loadScript must precede start, as the interpreter is null until then.
 */
import java.io.DataInputStream;

// 加载脚本并驱动脚本解释器
public final class ScriptRunner
{
    ScriptInterpreter interpreter;
    BattleScreen host;
    private BinFileLoader loader;
    boolean pending = false;
    public int segment = 0;
    private int segmentCount;
    private int codeLength;
    private short[] offsets;
    private byte[] opFlags;
    private byte[] opcodes;
    private byte[] opArgs;

    public ScriptRunner(BattleScreen battleScreen, BinFileLoader binFileLoader)
    {
        this.host = battleScreen;
        this.interpreter = null;
        this.loader = binFileLoader;
    }

    public final void start(int segment)
    {
        this.interpreter.enterSegment(segment);
    }

    public final void tick()
    {
        if ((this.interpreter != null) && (this.pending))
        {
            this.interpreter.run();
            if (this.interpreter.atEnd)
            {
                this.host.setBattleActive(false);
                this.pending = false;
                this.host.requestState(1);
            }
        }
    }

    public final void loadScript(int scriptOffset)
    {
        DataInputStream stream = null;

        try
        {
            // Layout at scriptOffset + 26: an unsigned segment count, count + 1 shorts of offsets
            // whose last is the code length, then flag, type and argument bytes, with one extra
            // flag byte read.
            stream = this.loader.seek(scriptOffset + 26);
        }
        catch (Exception e)
        {
            throw new RuntimeException(e.toString());
        }

        try
        {
            this.segmentCount = stream.readUnsignedShort();
            this.offsets = new short[this.segmentCount + 1];

            for (int idx = 0; idx <= this.segmentCount; idx++)
                this.offsets[idx] = stream.readShort();

            this.codeLength = this.offsets[this.segmentCount];
            this.opFlags = new byte[this.codeLength + 1];
            this.opcodes = new byte[this.codeLength];
            this.opArgs = new byte[this.codeLength];

            stream.readFully(this.opFlags);
            stream.readFully(this.opcodes);
            stream.readFully(this.opArgs);
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex.toString());
        }

        this.loader.close();
        this.interpreter = new ScriptInterpreter(this.host);
        this.interpreter.load(this.segmentCount, this.offsets, this.opFlags, this.opcodes, this.opArgs);
    }
}
