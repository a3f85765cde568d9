/*
 * Drives the game's front-end screens as a mode state machine: title intro, main menu, paged help,
 * scrolling text, credits, confirm dialogs, in-game menus and item lists, with the field and
 * battle work handed to BattleScreen. A mode change is only recorded by setPendingMode.
 * applyPendingMode later commits it, frees what the old mode loaded and loads what the new one
 * needs. Each frame, render draws the current mode, reads MainCanvas.currentKey for that mode's
 * input, and draws any pending message on top. init must run before loadMapData, because
 * loadMapData reads through the loaders that init creates and then fills the shared static data
 * tables.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    private MainCanvas host;
    private BattleScreen sceneRenderer;
    /**
     * Filled by loadData from stream 5 of tinyBin. NPC_Attr holds values read as 32-bit ints;
     * every other *_Attr table holds 16-bit shorts widened to int.
     */
    public static int[][] NPC_Attr;
    public static int[][] Arm_Attr;
    public static int[][] Dress_Attr;
    public static int[][] Ornament_Attr;
    public static int[][] Medicine_Attr;
    public static int[][] Res_Attr;
    public static int[][] Book_Attr;
    public static int[][] NPCMagic_Attr;
    public static int[][] Magic_Attr;
    /**
     * Filled by loadMapData from stream 0 of tinyBin. Each entry is one signed byte, so every
     * value lies in -128..127.
     */
    public static int[] attrBottom;
    public static int[] attrBuild;
    public static int[] offsetX;
    public static int[] offsetY;
    public static int[] buildRows;
    public static int[] buildCols;
    public static int[] buildLayer;
    public static int[] buildFlags;
    public static final String mapNames[] = {
        "\u8fbe\u65e6\u5468\u8fb9", "\u6e2d\u6c34\u6cb3\u7554", "\u6eaa\u5357\u5e73\u539f", "\u571f\u5357\u5468\u8fb9", "\u8fbe\u65e6\u90e8\u843d", "\u6e2d\u6eaa\u6751", "\u571f\u5357\u90e8\u843d", "\u5927\u5e10",
        "\u5175\u8425", "\u5175\u8425", "\u8fbe\u65e6\u7ec3\u529f\u623f", "\u6c11\u5c45", "\u6c11\u5c45", "\u6c11\u5c45", "\u6c11\u5c45", "\u6c11\u5c45",
        "\u6c11\u5c45", "\u5927\u5e10", "\u957f\u8001\u4f4f\u6240", "\u5175\u8425", "\u5175\u8425", "\u7960\u5802", "\u6606\u4ed1\u5c71\u9053", "\u5341\u65b9\u539f",
        "\u6606\u4ed1\u5c71\u9876", "\u738b\u6bcd\u6bbf"
    };
    public static String weaponNames[] = {
        "\u94dc\u5251", "\u9f99\u7eb9\u5251", "\u65a9\u5996\u5251", "\u9752\u9f99\u5251", "\u9e92\u9e9f\u5251", "\u7384\u5929\u7eeb", "\u6df7\u5929\u7eeb", "\u7cbe\u94c1\u73af",
        "\u9f99\u51e4\u73af", "\u65e5\u6708\u73af"
    };
    public static String armorNames[] = {
        "\u7532\u8863", "\u86c7\u76ae\u7532", "\u864e\u76ae\u7532", "\u68d8\u76ae\u7532", "\u9e92\u9e9f\u7532", "\u5929\u8695\u5b9d\u8863", "\u4e03\u5f69\u5b9d\u83b2\u8863", "\u4e94\u8272\u795e\u7fbd\u670d"
    };
    public static String accessoryNames[] = {
        "\u6c34\u7075\u73e0", "\u4e94\u5f69\u6307\u73af", "\u9f99\u9aa8\u9879\u94fe", "\u91d1\u9739\u94c3", "\u6c34\u4e91\u955c"
    };
    public static String medicineNames[] = {
        "\u6b62\u8840\u8349", "\u7280\u89d2", "\u86c7\u80c6", "\u864e\u80c6", "\u9f99\u80c6"
    };
    public static String materialNames[] = {
        "\u4e94\u66dc\u77f3", "\u9f99\u89d2", "\u9e92\u9e9f\u89d2", "\u8d64\u94dc", "\u7d2b\u91d1", "\u51b0\u6676", "\u9f99\u773c", "\u51e4\u773c",
        "\u864e\u76ae", "\u4e91\u77f3", "\u51e4\u7fbd", "\u4f9b\u54c1", "\u624b\u6756", "\u68a7\u6850\u6811\u679d"
    };
    public static String blueprintNames[] = {
        "\u65a9\u5996\u5251\u953b\u9020\u7b26", "\u9752\u9f99\u5251\u953b\u9020\u7b26", "\u9e92\u9e9f\u5251\u953b\u9020\u7b26", "\u6df7\u5929\u7eeb\u953b\u9020\u7b26", "\u9f99\u51e4\u73af\u953b\u9020\u7b26", "\u864e\u76ae\u7532\u953b\u9020\u7b26", "\u9e92\u9e9f\u7532\u953b\u9020\u7b26", "\u795e\u7fbd\u670d\u953b\u9020\u7b26"
    };
    public static String elementNames[] = {
        "\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"
    };
    public static String skillNames[] = {
        "\u9752\u9762\u7360\u7259", "\u7ffb\u6c5f\u8e48\u6d77", "\u77f3\u96e8", "\u7fce\u7fbd\u7eb7\u98de", "\u843d\u96f7\u672f", "\u79fb\u82b1\u63a5\u6728", "\u671b\u6708\u51fb", "\u725b\u5578\u4e5d\u5929",
        "\u91d1\u5149\u4e07\u4e08", "\u788e\u7130\u51fb", "\u6df7\u6c8c\u5492", "\u5e7d\u51a5\u706b\u96e8", "\u51e4\u821e\u7130\u9633"
    };
    public static String partnerNames[] = {
        "\u7518\u5764", "\u829d\u6f9c", "\u5c0f\u8776", "\u661f\u598d"
    };
    public static String enemyNames[] = {
        "\u5c0f\u86c7", "\u5c0f\u72fc", "\u6bd2\u86c7", "\u72fc", "\u5de8\u86c7", "\u9752\u86c7", "\u72fc\u738b", "\u767d\u86c7",
        "\u5e7c\u864e", "\u8001\u864e", "\u571f\u5357\u5b88\u536b", "\u8fbe\u65e6\u5b88\u536b", "\u51e4\u5996", "\u6e14\u96d5", "\u91d1\u9e6b", "\u9b54\u725b",
        "\u7280\u725b", "\u9f99\u725b", "\u9e92\u9e9f", "\u957f\u8001\u7532", "\u957f\u8001", "\u957f\u8001\u4e19", "\u53e4\u8fbe", "\u4ed9\u5c06",
        "\u50f5\u5c38", "\u6492\u9ebb", "\u9b3c\u65b9\u58eb\u5175", "\u5e1d\u62ff", "\u706b\u51e4\u51f0"
    };
    public static String magicNames[] = {
        "\u6012\u543c", "\u9f13\u52a8", "\u65e5\u8f6e\u65a9", "\u865a\u7a7a\u65a9", "\u66b4\u708e\u65a9", "\u72c2\u98ce\u66b4\u96e8", "\u6c34\u7597\u672f", "\u51b0\u5c01\u5492",
        "\u51c0\u6c34\u5ef6\u547d\u672f", "\u6c34\u7075\u795e", "\u571f\u76fe\u672f", "\u6708\u8f6e\u65a9", "\u5c71\u7532\u5492", "\u864e\u54ee\u9f99\u541f", "\u4e07\u517d\u72c2\u5954", "\u85e4\u51fb",
        "\u795e\u98ce\u5492", "\u4e94\u96f7\u8f70\u9876", "\u79fb\u5c71\u672f", "\u91d1\u7532\u5492", "\u52fe\u9b42\u6151\u9b44", "\u4e07\u5ddd\u5954\u6d41"
    };
    /**
     * Frame counter for drawIntroAnim. It climbs from 0, and after 27 it cycles through 24..27.
     * Mode 1 ignores menu keys until it reaches 16.
     */
    private int introStep;
    private Image background;
    /**
     * Static, so it is shared by all instances, and the constructor resets it to -1.
     */
    private static int currentMode;
    /**
     * -1 means no change is pending. Any value of 0 or more is committed by the next
     * applyPendingMode.
     */
    private static int nextMode = -1;
    /**
     * Lets Back keys return to the screen that was shown before the current one.
     */
    static int previousMode = -1;
    /**
     * Shared per-mode animation counter. Its meaning depends on the mode: blink phase (0..7) in
     * mode 0, arrow bounce (-1..3) in mode 4, panel growth in credits, and scroll offset in the
     * scrolling list.
     */
    static int animFrame = 0;
    /**
     * Frame count for the block transition in mode 22. A reset mode switch sets it back to 0.
     */
    static int transitionTick = 0;
    /**
     * Selected main-menu entry (0..4) in mode 1, or the selected help tab (0..2) in mode 4.
     */
    private int menuIndex;
    BinFileLoader rawBin;
    BinFileLoader smallBin;
    BinFileLoader tinyBin;
    /**
     * When false, applyPendingMode only swaps the mode numbers. It then skips freeing, loading and
     * counter resets, so a list screen can be re-entered with its state intact.
     */
    private boolean resetOnSwitch;
    public int pageOffset;
    /**
     * 0 hides the message. Otherwise it counts up once per drawn frame, and the message hides when
     * the count reaches messageDuration.
     */
    private int messageTimer;
    private String messageText;
    /**
     * Wrap table used by drawMessage: entry 0 is the line count and entry i is the character
     * length of line i.
     */
    private byte autoWrapLine[];
    /**
     * A value of -1 keeps the message on screen until clearMessage is called.
     */
    private int messageDuration;
    /**
     * Only showMessage sets this, and nothing in this class sets it back to false. Once any
     * message has been shown, every later mode switch calls clearMessage.
     */
    private boolean showMessage;
    /**
     * Pixel width used to wrap messages. showMessage also passes 170 / 20 = 8 as the third
     * argument to splitLines.
     */
    private static int messageWidth = 170;
    /**
     * Per-tab state for the paged text screens. Each tab has a current page, a total page count, a
     * line count and its text, with 11 lines to a page.
     */
    private int pageCursor[];
    private int pageCounts[];
    private int lineCounts[];
    private TextFile pageData[];
    /**
     * +1 or -1, flipping at the ends so the help-screen arrows bob between -1 and 3 pixels.
     */
    private int scrollStep;
    /**
     * Labels packed four characters each. drawMenuItem takes characters item*4 to item*4+3 for
     * items 2 to 4; items 0 and 1 use their own literals.
     */
    private StringBuffer helpText;
    /**
     * Vertical gap between main-menu entries. It grows by 3 per frame up to 25, so the entries
     * slide apart from a stacked start.
     */
    private int menuSpacing;
    private boolean continueAvailable;
    /**
     * Set when entering mode 0 from the first byte of record 1; the value 1 means true.
     */
    public boolean hasOldSave;
    public int selectedSlot;
    public int menuCursor;
    public int endingIndex;
    public boolean memberLocked;
    public int memberCount;
    public boolean inDetail;
    public int itemIndex;
    /**
     * List kind opened by openItem or openDetail. Kinds 0-5 use the item panel, and kinds 6-9 use
     * the shop list with index kind - 6.
     */
    private int detailKind;
    private int detailArg;
    /**
     * Controls Back in mode 24: 0 or 1 returns to the previous mode, and 2 returns to mode 16.
     * Mode 1 is also passed on as the final flag to canUseItem and drawItemPanel.
     */
    private int detailMode;
    /**
     * Mode 20 selection, set straight from the direction keys: up 0, right 1, down 2, left 3.
     */
    private int menuChoice;
    /**
     * Set when mode 20 is entered from mode 23, or whenever mode 24 is entered. Mode 24 clears it
     * after its first frame of input.
     */
    private boolean m_bGetCheck;
    GameData gameData;
    private String m_introText;
    private Image m_Logo;
    private Image m_logo_last;
    /**
     * Frame counter for mode 121 that wraps at 30 and sets how many progress dots are drawn.
     */
    private int dation;
    private boolean m_isLastScreen;
    private boolean m_exit;

    static {
        MainCanvas.smallFont.stringWidth("\u6b63");
    }

    /**
     * Sets the same defaults on every construction. Because currentMode is static, creating a
     * GameView also resets it to -1, so the first committed switch records -1 as previousMode.
     */
    public GameView(MainCanvas maincanvas)
    {
        introStep = 0;
        m_bGetCheck = false;
        resetOnSwitch = true;
        pageOffset = 0;
        messageTimer = 0;
        messageText = "";
        messageDuration = 10;
        showMessage = false;
        scrollStep = 1;
        helpText = new StringBuffer("\u65e7\u7684\u56de\u5fc6\u65b0 \u6e38\u620f\u66f4\u591a\u6e38\u620f\u5e2e\u52a9\u5173\u4e8e\u9000\u51fa\u6e38\u620f");
        menuSpacing = 0;
        continueAvailable = true;
        hasOldSave = false;
        selectedSlot = 0;
        menuCursor = 0;
        endingIndex = 0;
        memberLocked = false;
        inDetail = false;
        itemIndex = 0;
        detailKind = -1;
        detailArg = -1;
        detailMode = -1;
        menuChoice = 0;
        m_introText = "\u54c6\u5566A\u68a62009\u5e74\u5ea6\u7535\u5f71\u540c\u540d\u624b\u6e38\u706b\u70ed\u4e0a\u5e02\uff0c\u83b7\u5f97\u6e38\u620f\u5b8c\u6574\u7248\uff0c\u53ea\u987b\u6fc0\u6d3b\u8d39\u7528" + 12 + "\u5143\uff0c\u4e00\u6b21\u6fc0\u6d3b\u7ec8\u8eab\u4f7f\u7528\uff08\u9700\u8981\u4f7f\u7528CMWAP\u8054\u7f51\uff0c\u5982\u679c\u60a8\u4ee5\u524d\u6210\u529f\u6fc0\u6d3b\u4e86\u672c\u6e38\u620f\uff0c\u5219\u672c\u6b21\u6fc0\u6d3b\u4e0d\u4f1a\u6536\u8d39\uff09\uff01";
        dation = 0;
        host = maincanvas;
        currentMode = -1;
    }

    /**
     * Creates the BattleScreen and the three resource loaders, then loads the saved record. The
     * small and tiny loaders are closed right after they are built. Any failure becomes a
     * RuntimeException whose message names the loader that failed.
     */
    public final void init()
    {
        sceneRenderer = new BattleScreen(this);
        try {
            smallBin = new BinFileLoader('s', 104, 40);
            smallBin.close();
            tinyBin = new BinFileLoader('t', 12, 0);
            tinyBin.close();
        } catch(Exception exception) {
            throw new RuntimeException((new StringBuffer()).append("create binSmall error:").append(exception.getMessage()).toString());
        }
        try {
            rawBin = new BinFileLoader('r', 6, 2);
        } catch(Exception exception) {
            throw new RuntimeException((new StringBuffer()).append("create binRaw error:").append(exception.getMessage()).toString());
        }
        MainCanvas.loadRecord();
    }

    // Reads the attribute tables.
    private void loadData()
    {
        try
        {
            DataInputStream datainputstream = tinyBin.seek(5);
            int npcRows = datainputstream.readByte();
            int npcCols = datainputstream.readByte();
            NPC_Attr = new int[npcRows][];
            for(int row = 0; row < npcRows; row++)
            {
                NPC_Attr[row] = new int[npcCols];
                for(int col = 0; col < npcCols; col++)
                {
                    // Only the first table stores 32-bit values; the eight tables that follow read
                    // 16-bit shorts.
                    NPC_Attr[row][col] = datainputstream.readInt();
                }
            }

            int armRows = datainputstream.readByte();
            int armCols = datainputstream.readByte();
            Arm_Attr = new int[armRows][];
            for(int row = 0; row < armRows; row++)
            {
                Arm_Attr[row] = new int[armCols];
                for(int col = 0; col < armCols; col++)
                {
                    Arm_Attr[row][col] = datainputstream.readShort();
                }
            }

            int dressRows = datainputstream.readByte();
            int dressCols = datainputstream.readByte();
            Dress_Attr = new int[dressRows][];
            for(int row = 0; row < dressRows; row++)
            {
                Dress_Attr[row] = new int[dressCols];
                for(int col = 0; col < dressCols; col++)
                {
                    Dress_Attr[row][col] = datainputstream.readShort();
                }
            }

            int ornamentRows = datainputstream.readByte();
            int ornamentCols = datainputstream.readByte();
            Ornament_Attr = new int[ornamentRows][];
            for(int row = 0; row < ornamentRows; row++)
            {
                Ornament_Attr[row] = new int[ornamentCols];
                for(int col = 0; col < ornamentCols; col++)
                {
                    Ornament_Attr[row][col] = datainputstream.readShort();
                }
            }

            int medicineRows = datainputstream.readByte();
            int medicineCols = datainputstream.readByte();
            Medicine_Attr = new int[medicineRows][];
            for(int row = 0; row < medicineRows; row++)
            {
                Medicine_Attr[row] = new int[medicineCols];
                for(int col = 0; col < medicineCols; col++)
                {
                    Medicine_Attr[row][col] = datainputstream.readShort();
                }
            }

            int resRows = datainputstream.readByte();
            int resCols = datainputstream.readByte();
            Res_Attr = new int[resRows][];
            for(int row = 0; row < resRows; row++)
            {
                Res_Attr[row] = new int[resCols];
                for(int col = 0; col < resCols; col++)
                {
                    Res_Attr[row][col] = datainputstream.readShort();
                }
            }

            int bookRows = datainputstream.readByte();
            int bookCols = datainputstream.readByte();
            Book_Attr = new int[bookRows][];
            for(int row = 0; row < bookRows; row++)
            {
                Book_Attr[row] = new int[bookCols];
                for(int col = 0; col < bookCols; col++)
                {
                    Book_Attr[row][col] = datainputstream.readShort();
                }
            }

            int npcMagicRows = datainputstream.readByte();
            int npcMagicCols = datainputstream.readByte();
            NPCMagic_Attr = new int[npcMagicRows][];
            for(int row = 0; row < npcMagicRows; row++)
            {
                NPCMagic_Attr[row] = new int[npcMagicCols];
                for(int col = 0; col < npcMagicCols; col++)
                {
                    NPCMagic_Attr[row][col] = datainputstream.readShort();
                }
            }

            int magicRows = datainputstream.readByte();
            int magicCols = datainputstream.readByte();
            Magic_Attr = new int[magicRows][];
            for(int row = 0; row < magicRows; row++)
            {
                Magic_Attr[row] = new int[magicCols];
                for(int col = 0; col < magicCols; col++)
                {
                    Magic_Attr[row][col] = datainputstream.readShort();
                }
            }

            // Closes the stream and the loader once all nine tables are read, so the next seek
            // starts fresh.
            datainputstream.close();
            tinyBin.close();
        }
        catch(Exception exception) { throw new RuntimeException(exception.toString()); }
    }

    /**
     * Closes rawBin, then reads eight arrays from stream 0. Each array is a 16-bit length followed
     * by that many signed bytes, so a length of 5 consumes 2 + 5 bytes. The attribute tables and
     * the script tables are built only after this succeeds, and any read error aborts with a
     * RuntimeException.
     */
    public final void loadMapData()
    {
        rawBin.close();
        try
        {
            DataInputStream datainputstream = tinyBin.seek(0);
            // The length is a signed short, so a stored value above 32767 would be negative and
            // make the allocation throw.
            attrBottom = new int[datainputstream.readShort()];
            for(int index = 0; index < attrBottom.length; index++)
            {
                attrBottom[index] = datainputstream.readByte();
            }

            attrBuild = new int[datainputstream.readShort()];
            for(int index = 0; index < attrBuild.length; index++)
            {
                attrBuild[index] = datainputstream.readByte();
            }

            offsetX = new int[datainputstream.readShort()];
            for(int index = 0; index < offsetX.length; index++)
            {
                offsetX[index] = datainputstream.readByte();
            }

            offsetY = new int[datainputstream.readShort()];
            for(int index = 0; index < offsetY.length; index++)
            {
                offsetY[index] = datainputstream.readByte();
            }

            buildRows = new int[datainputstream.readShort()];
            for(int index = 0; index < buildRows.length; index++)
            {
                buildRows[index] = datainputstream.readByte();
            }

            buildCols = new int[datainputstream.readShort()];
            for(int index = 0; index < buildCols.length; index++)
            {
                buildCols[index] = datainputstream.readByte();
            }

            buildLayer = new int[datainputstream.readShort()];
            for(int index = 0; index < buildLayer.length; index++)
            {
                buildLayer[index] = datainputstream.readByte();
            }

            buildFlags = new int[datainputstream.readShort()];
            for(int index = 0; index < buildFlags.length; index++)
            {
                buildFlags[index] = datainputstream.readByte();
            }

            datainputstream.close();
            tinyBin.close();
        }
        catch(Exception exception) { throw new RuntimeException(exception.toString()); }
        // Runs only after the map arrays are complete; an exception above skips both calls.
        loadData();
        ScriptInterpreter.initTables();
    }

    /**
     * Commits nextMode in three steps. First it frees what modes 4, 8 and 32 loaded. Then it does
     * one-off work for the new mode, such as logos and exiting. Finally it resets the animation
     * counters and does that mode's setup. Nothing happens while nextMode is -1. Callers request a
     * switch through setPendingMode; nothing in this class calls this method, so the owner of the
     * frame loop must.
     */
    public final void applyPendingMode()
    {
        if(nextMode < 0)
        {
            return;
        }
        previousMode = currentMode;
        currentMode = nextMode;
        // Cleared before any work so that a setPendingMode issued during the setup below is kept
        // for the next call instead of being lost.
        nextMode = -1;
        if(showMessage)
        {
            // Any visible message is dismissed on every committed switch, even one that skips
            // resetting.
            clearMessage();
        }
        if(!resetOnSwitch)
        {
            return;
        }
        switch(previousMode)
        {
        default:
            break;

        case 4:
        case 8:
        case 32:
            // Drops the paged text loaded by loadPages when leaving help, scroll or credits.
            // pageData must be non-null here, which holds when the previous mode was entered with
            // a reset.
            pageCursor = null;
            lineCounts = null;
            pageCounts = null;
            for(int index = 0; index < pageData.length; index++)
            {
                pageData[index] = null;
            }

            pageData = null;
            break;
        }
        switch(currentMode)
        {
        default:
            break;

        case 1:
            m_isLastScreen = false;
            m_logo_last = null;
            // Loaded once and kept until mode 16. A failed load is ignored and leaves m_Logo null.
            if(m_Logo == null)
            {
                try
                {
                    m_Logo = Image.createImage("/logo/hotG.png");
                }
                catch(Exception exception) { }
            }
            break;

        case 16:
            m_Logo = null;
            break;

        case 122:
            {
                // wraps the intro text into lines; the result is not kept
                String text = m_introText;
                int length = text.length();
                int lineLength = 6;
                int lineStart = 0;
                int lineCount = 0;
                // Every line except the last holds at least 6 characters, so length / 6 + 2 slots
                // cover slot 0 plus all lines.
                byte lineBreaks[] = new byte[length / 6 + 2];
                while(true)
                {
                    // Greedy wrap: a line starts at 6 characters and grows while 1 more character
                    // still fits in 230 pixels. For a 10-character text whose width never exceeds
                    // 230, lineLength climbs 6, 7, 8, 9, 10; then 10 <= 0 + 10 ends the loop with
                    // lineBreaks = {1, 10}.
                    if(length <= lineStart + lineLength)
                    {
                        lineCount++;
                        lineBreaks[lineCount] = (byte)(length - lineStart);
                        lineBreaks[0] = (byte)lineCount;
                        break;
                    }
                    if(MainCanvas.smallFont.substringWidth(text, lineStart, lineLength + 1) > 230)
                    {
                        lineCount++;
                        lineBreaks[lineCount] = (byte)lineLength;
                        lineStart += lineLength;
                        lineLength = 6;
                        continue;
                    }
                    lineLength++;
                }
                break;
            }

        case 123:
            if(m_logo_last == null)
            {
                try
                {
                    m_logo_last = Image.createImage("/logo/last.png");
                }
                catch(Exception exception) { }
            }
            break;

        case 125:
            // Mode 125 leaves the application through exitToPlatform during the switch itself.
            exitToPlatform();
            break;
        }
        // These resets run for every reset switch. The mode-specific setup below may set the
        // counters again.
        animFrame = 0;
        transitionTick = 0;
        switch(currentMode)
        {
        default:
            break;

        case 0:
            menuIndex = 0;
            // Image 0 of rawBin is the background drawn by drawIntroAnim in modes 0 and 1.
            background = rawBin.loadImage(0);
            introStep = 0;
            // Record 1's first byte equal to 1 marks an existing save, which changes the menu
            // labels and what entries 0 and 1 do.
            hasOldSave = MainCanvas.readFirstByte(1) == 1;
            return;

        case 1:
            if(background == null)
            {
                // Reloads the background only if mode 3 dropped it; the cache is cleared either
                // way.
                background = rawBin.loadImage(0);
            }
            rawBin.clearCache();
            menuIndex = 0;
            menuSpacing = 0;
            // Keeps the intro animation's progress when coming from mode 0, so the menu does not
            // replay it; any other source restarts it.
            introStep = previousMode == 0 ? introStep : 0;
            return;

        case 3:
            background = null;
            clearBins();
            // Mode 3 only frees the title images and queues mode 16, which takes effect on the
            // next applyPendingMode.
            setPendingMode(16, true);
            return;

        case 4:
            pageOffset = 0;
            // pageOffset 0 loads three texts, one per help tab, starting at stream 6.
            loadPages(pageOffset);
            return;

        case 7:
            menuIndex = 0;
            break;

        case 8:
            pageOffset = 3;
            // pageOffset 3 loads one text from stream 9 for the scrolling list.
            loadPages(pageOffset);
            return;

        case 13:
            exitToPlatform();
            return;

        case 16:
            // Both branches leave the switch without further setup.
            if(sceneRenderer.getState() != 1 && sceneRenderer.getState() != 0 || previousMode == 3)
            {
                break;
            }
            return;

        case 20:
            // m_bGetCheck is true only when coming back from mode 23.
            if(previousMode != 23)
            {
                m_bGetCheck = false;
                return;
            }
            m_bGetCheck = true;
            return;

        case 23:
            inDetail = false;
            memberLocked = false;
            menuCursor = 0;
            // Choices 1 and 2 open a list after itemIndex is made valid. Choice 1 uses
            // selectedSlot and choice 2 uses 6 + itemIndex. Choice 3 only gets the resets above.
            switch(menuChoice)
            {
            case 0:
                itemIndex = sceneRenderer.validUnit(itemIndex);
                return;

            case 1:
                itemIndex = sceneRenderer.validUnit(itemIndex);
                sceneRenderer.setVisibleRows(sceneRenderer.visibleRows);
                sceneRenderer.openList(selectedSlot, false);
                return;

            case 2:
                itemIndex = sceneRenderer.validUnit(itemIndex);
                sceneRenderer.setVisibleRows(sceneRenderer.visibleRows);
                sceneRenderer.openList(6 + itemIndex, false);
                break;

            default:
                break;
            }
            return;

        case 24:
            inDetail = true;
            m_bGetCheck = true;
            // Kinds 0-5 open with the flag true and kinds 6-9 with false. Other kinds open
            // nothing.
            switch(detailKind)
            {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                sceneRenderer.setVisibleRows(sceneRenderer.visibleRows);
                sceneRenderer.openList(detailKind, true);
                return;

            case 6:
            case 7:
            case 8:
            case 9:
                sceneRenderer.setVisibleRows(sceneRenderer.visibleRows);
                sceneRenderer.openList(detailKind, false);
                break;

            default:
                break;
            }
            return;

        case 32:
            animFrame = 0;
            pageOffset = 4;
            // pageOffset 4 loads one text from stream 10 for the credits.
            loadPages(pageOffset);
            return;
        }
    }

    /**
     * Builds per-tab paging state, with three tabs for offset 0 and one otherwise. The texts are
     * read back to back from stream 6 + pageOffset. Callers must set the pageOffset field first,
     * because the seek uses the field and not the parameter. Page count is the line count divided
     * by 11, rounded up: 23 lines gives 2 remainder 1, so 3 pages, and 0 lines gives 0 pages.
     */
    private void loadPages(int offset)
    {
        clearBins();
        menuIndex = 0;
        animFrame = 0;
        transitionTick = 0;
        int count = offset != 0 ? 1 : 3;
        try
        {
            pageCursor = new int[count];
            for(int index = 0; index < count; index++)
            {
                pageCursor[index] = 0;
            }

            lineCounts = new int[count];
            pageCounts = new int[count];
            pageData = new TextFile[count];
            tinyBin.seek(6 + pageOffset);
            for(int index = 0; index < pageData.length; index++)
            {
                // Every TextFile reads from the same stream, so each one starts where the previous
                // one ended.
                pageData[index] = new TextFile(tinyBin.getStream());
                lineCounts[index] = pageData[index].lineCount;
                pageCounts[index] = pageData[index].lineCount / 11;
                if(lineCounts[index] % 11 != 0)
                {
                    pageCounts[index]++;
                }
            }

            rawBin.close();
        }
        catch(Exception exception)
        {
            throw new RuntimeException((new StringBuffer()).append("error in change mode:Mode_Help").append(exception).toString());
        }
    }

    private void clearBins()
    {
        rawBin.clearCache();
        smallBin.clearCache();
    }

    public final void requestMode(int mode)
    {
        setPendingMode(mode, true);
    }

    /**
     * Only records the request. A second call before applyPendingMode replaces both the mode and
     * the reset flag of the first.
     */
    public final void setPendingMode(int mode, boolean reset)
    {
        resetOnSwitch = reset;
        nextMode = mode;
    }

    /**
     * Starts the message at timer 1 with a duration of 10. drawMessage shows it for 9 frames: the
     * timer goes 1..9, and at 10 it resets to 0.
     */
    public final void showMessage(String text, int duration)
    {
        showMessage = true;
        messageTimer = 1;
        messageText = text;
        messageDuration = 10;
        // The wrap table is rebuilt here, so drawMessage's read of entry 0 needs this call to have
        // happened since the last clearMessage.
        autoWrapLine = TextFile.splitLines(messageText, messageWidth, messageWidth / 20);
    }

    /**
     * Hides the message at once. showMessage must be called again before it can return.
     */
    public final void clearMessage()
    {
        messageTimer = 0;
        autoWrapLine = null;
        messageDuration = 10;
    }

    private void drawMessage(Graphics graphics)
    {
        if(messageTimer <= 0)
        {
            return;
        }
        rawBin.getCachedImage(5);
        graphics.drawImage(rawBin.currentImage, 120, 129, Graphics.HCENTER | Graphics.TOP);
        if(autoWrapLine[0] == 1)
        {
            drawCenteredText(graphics, messageText, 120, 129 + MessageBox.fontSize + (MessageBox.boxHeight - 20) / 2, 17, 0);
        } else
        {
            int start = 0;
            for(int line = 0; line < 2 && line < autoWrapLine[0]; line++)
            {
                if(line == 0)
                {
                    start = 0;
                } else
                {
                    start += autoWrapLine[line];
                }
                int end;
                if(line + 1 >= autoWrapLine[0])
                {
                    end = messageText.length();
                } else
                {
                    end = start + autoWrapLine[line + 1];
                }
                // Clamps the end so a length table that runs past the text cannot make substring
                // throw.
                if(end >= messageText.length())
                {
                    end = messageText.length();
                }
                graphics.setColor(0xffff00);
                drawCenteredText(graphics, messageText.substring(start, end), 120, (129 + MessageBox.fontSize + (MessageBox.boxHeight / 2) * line) + ((MessageBox.boxHeight / 2 - 20) / 2), 17, 0);
            }

        }
        if(messageDuration == -1)
        {
            return;
        }
        messageTimer++;
        if(messageTimer >= messageDuration)
        {
            messageTimer = 0;
        }
    }

    /**
     * Draws the text in black, centred on x 120 and 5 pixels above y.
     */
    private static void drawCenteredText(Graphics graphics, String text, int x, int y, int anchor, int color)
    {
        graphics.setColor(0);
        graphics.drawString(text, 120, y - 5, Graphics.HCENTER | Graphics.TOP);
    }

    /**
     * Soft-key labels sit in the bottom corners at y 296. Negative key code -6 is handled with the
     * left label and -7 with the right one.
     */
    private static void drawLeftSoftKey(String label, int color)
    {
        MainCanvas.graphics.setColor(color);
        MainCanvas.graphics.drawString(label, 6, 296, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRightSoftKey(String label, int color)
    {
        MainCanvas.graphics.setColor(color);
        MainCanvas.graphics.drawString(label, 234, 296, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Each frame, the first switch draws the three full-screen black dialogs 121, 123 and 124. The
     * second switch handles input and drawing for the other modes. The message overlay is drawn
     * last so it sits above everything else.
     */
    public final void render(Graphics graphics)
    {
        switch(currentMode)
        {
        case 121:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("\u6fc0\u6d3b\u4e2d", 120, 140, Graphics.HCENTER | Graphics.TOP);
            dation++;
            dation %= 30;
            // Draws dation / 5 dots, from 0 to 5, 8 pixels apart from x 103. For example, dation
            // 17 draws three dots at 103, 111 and 119.
            for(int dot = 0; dot < dation / 5; dot++)
            {
                graphics.fillRect(103 + (dot << 3), 165, 2, 2);
            }

            break;

        case 123:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            if(m_logo_last != null)
            {
                graphics.drawImage(m_logo_last, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            graphics.setColor(0xffffff);
            String s1 = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f";
            String s2 = "\u5c3d\u5728\u6e38\u620f\u9891\u9053";
            graphics.drawString("wap.games.example", 120, 165, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s2, 120, 130, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString(s1, 120, 110, Graphics.HCENTER | Graphics.TOP);
            drawLeftSoftKey("\u786e\u8ba4", 0xffffff);
            drawRightSoftKey("\u9000\u51fa", 0xffffff);
            switch(MainCanvas.currentKey)
            {
            case -7:
                MainCanvas.stop();
                break;

            case -6:
                m_isLastScreen = true;
                setPendingMode(13, true);
                break;
            }
            break;

        case 124:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("\u786e\u8ba4\u9000\u51fa\uff1f", 120, 150, Graphics.HCENTER | Graphics.TOP);
            drawLeftSoftKey("\u662f", 0xffffff);
            drawRightSoftKey("\u5426", 0xffffff);
            switch(MainCanvas.currentKey)
            {
            case -7:
                setPendingMode(1, true);
                break;

            case -6:
                setPendingMode(123, true);
                // Overwrites the consumed key with the value that mode 0 treats as no key press.
                MainCanvas.currentKey = 0xfffffff;
                System.out.println("MODE_QUIT_TO_MOREGAME_2==123");
                break;
            }
            break;
        }
        // Lets the confirm path in mode 24 leave the whole mode switch early. That skips
        // confirmListEntry and the panel drawing for the frame, but the message overlay is still
        // drawn.
        keySwitch:
        switch(currentMode)
        {
        default:
            break;

        case 0:
            // Any key reading other than the no-key value leaves the title for the menu.
            if(MainCanvas.currentKey != 0xfffffff)
            {
                setPendingMode(1, true);
            }
            drawIntroAnim(MainCanvas.graphics);
            if(animFrame < 4)
            {
                smallBin.getCachedImage(1);
                MainCanvas.graphics.drawImage(smallBin.currentImage, 120, 286, Graphics.HCENTER | Graphics.TOP);
            }
            // Masked to 0..7, so the prompt image shows for 4 frames and hides for 4.
            animFrame = ++animFrame & 7;
            break;

        case 1:
            drawIntroAnim(graphics);
            if(introStep >= 16)
            {
                switch(MainCanvas.currentKey)
                {
                case -6:
                case -5:
                case Canvas.KEY_NUM5:
                    // Entry 0 goes to mode 3 when a save exists and to mode 8 when it does not.
                    // Entry 1 acts only with a save and then goes to mode 8. Entries 2, 3 and 4 go
                    // to modes 13, 4 and 124.
                    switch(menuIndex)
                    {
                    case 0:
                        setContinueAvailable(!hasOldSave);
                        break;

                    case 1:
                        if(hasOldSave)
                        {
                            setContinueAvailable(true);
                        }
                        break;

                    case 2:
                        setPendingMode(13, true);
                        break;

                    case 3:
                        setPendingMode(4, true);
                        break;

                    case 4:
                        setPendingMode(124, true);
                        break;
                    }
                    break;

                case -2:
                case Canvas.KEY_NUM8:
                    menuIndex = MainCanvas.wrapIncrement(menuIndex, 5, true);
                    break;

                case -1:
                case Canvas.KEY_NUM2:
                    int oldIndex = menuIndex;
                    menuIndex = MainCanvas.wrapDecrement(menuIndex, 5, true);
                    if(oldIndex != menuIndex)
                    {
                    }
                    break;
                }
                String menuText = helpText.toString();
                // Image 62 must be current before drawMenuItem runs, because drawMenuItem draws
                // from smallBin.currentImage.
                smallBin.getCachedImage(62);
                menuSpacing += 3;
                if(menuSpacing > 25)
                {
                    menuSpacing = 25;
                }
                // Draws the entries below the selection from the bottom up, then entries 0 to the
                // selection. The selected entry is drawn last, on top of the entries it overlaps
                // while the spacing is still small.
                for(int item = 4; item > menuIndex; item--)
                {
                    drawMenuItem(graphics, menuText, item);
                }

                for(int item = 0; item <= menuIndex; item++)
                {
                    drawMenuItem(graphics, menuText, item);
                }

                smallBin.getCachedImage(88);
                graphics.drawImage(smallBin.currentImage, 120, 153, Graphics.HCENTER | Graphics.BOTTOM);
            }
            break;

        case 4:
            switch(MainCanvas.currentKey)
            {
            case -7:
                setPendingMode(previousMode, true);
                break;

            case -4:
            case Canvas.KEY_NUM6:
                {
                    int oldTab = menuIndex;
                    menuIndex = MainCanvas.wrapIncrement(menuIndex, 3, false);
                    if(menuIndex != oldTab)
                    {
                        // Switching tabs always opens the new tab on its first page.
                        pageCursor[menuIndex] = 0;
                    }
                    break;
                }

            case -3:
            case Canvas.KEY_NUM4:
                {
                    int oldTab = menuIndex;
                    menuIndex = MainCanvas.wrapDecrement(menuIndex, 3, false);
                    if(menuIndex != oldTab)
                    {
                        pageCursor[menuIndex] = 0;
                    }
                    break;
                }

            case -2:
            case Canvas.KEY_NUM8:
                {
                    int oldPage = pageCursor[menuIndex];
                    pageCursor[menuIndex] = MainCanvas.wrapIncrement(pageCursor[menuIndex], pageCounts[menuIndex], false);
                    if(oldPage != pageCursor[menuIndex])
                    {
                    }
                    break;
                }

            case -1:
            case Canvas.KEY_NUM2:
                {
                    int oldPage = pageCursor[menuIndex];
                    pageCursor[menuIndex] = MainCanvas.wrapDecrement(pageCursor[menuIndex], pageCounts[menuIndex], false);
                    if(oldPage != pageCursor[menuIndex])
                    {
                    }
                    break;
                }
            }
            graphics.setColor(0xe0b634);
            graphics.fillRect(0, 0, 240, 320);
            sceneRenderer.drawPanelBox(graphics, 326, 0, -5);
            smallBin.getCachedImage(76);
            for(int tab = 0; tab < 3; tab++)
            {
                smallBin.getCachedImage(26);
                // Tab centres are 70, 120 and 170. The frame at source x 0 marks the selected tab
                // and the one at 38 marks the others.
                MainCanvas.drawImageClipped(smallBin.currentImage, 45 + tab * 50 + 25 - 19, 8, menuIndex == tab ? 0 : 38, 0, 38, 24);
                smallBin.getCachedImage(27);
                MainCanvas.drawImageClipped(smallBin.currentImage, 45 + tab * 50 + 25 - 15, 12, tab * 29, 0, 29, 15);
            }

            BattleScreen.drawTopBar(graphics, 34, 7);
            graphics.setColor(0xffffff);
            // The up arrow appears only when an earlier page exists, and the down arrow only when
            // a later page exists.
            if(pageCursor[menuIndex] > 0)
            {
                drawCursor(218, 45 - animFrame, 2);
            }
            if(pageCursor[menuIndex] < pageCounts[menuIndex] - 1)
            {
                drawCursor(218, 274 + animFrame, 3);
            }
            int lineY = 44;
            int lineIndex = pageCursor[menuIndex] * 11;
            for(int row = 0; row < 11 && lineIndex < lineCounts[menuIndex]; row++, lineIndex++)
            {
                graphics.drawString(pageData[menuIndex].getLine(lineIndex), 12, lineY - 5, Graphics.TOP | Graphics.LEFT);
                lineY += 20;
            }

            graphics.drawString((new StringBuffer()).append("- ").append(pageCursor[menuIndex] + 1).append("/").append(pageCounts[menuIndex]).append(" -").toString(), 120, 290, Graphics.HCENTER | Graphics.TOP);
            // Reverses direction at the ends: 0→1→2→3, then back down to -1, then up again, so the
            // arrows bob between -1 and 3 pixels.
            if(animFrame > 2)
            {
                scrollStep = -1;
            }
            if(animFrame < 0)
            {
                scrollStep = 1;
            }
            animFrame += scrollStep;
            drawHintIcon();
            break;

        case 8:
            drawScrollingList(graphics);
            break;

        case 9:
            graphics.setColor(0);
            graphics.fillRect(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.drawString("\u662f\u5426\u8fd4\u56de\u4e3b\u83dc\u5355\uff1f", 120, 110, Graphics.HCENTER | Graphics.TOP);
            drawLeftSoftKey("\u662f", 0xffffff);
            drawRightSoftKey("\u5426", 0xffffff);
            switch(MainCanvas.currentKey)
            {
            case -7:
                setPendingMode(33, true);
                break;

            case -6:
                // Leaving for the main menu frees the scene's resources and sets the scene back to
                // state 0 before the menu mode is queued.
                sceneRenderer.releaseAll();
                sceneRenderer.requestState(0);
                setPendingMode(1, true);
                break;
            }
            break;

        case 16:
            // Per-frame order is state update, battle tick, key press, key release, then drawing,
            // so drawing reflects this frame's input.
            sceneRenderer.updateState();
            sceneRenderer.tickBattle();
            sceneRenderer.handleInput(MainCanvas.currentKey);
            sceneRenderer.handleKeyRelease(MainCanvas.pendingKey);
            sceneRenderer.render(graphics);
            break;

        case 20:
            switch(MainCanvas.currentKey)
            {
            case -7:
                setPendingMode(16, true);
                break;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Always true, because menuChoice only takes the values 0 to 3.
                if(menuChoice >= 0 && menuChoice <= 3)
                {
                    setPendingMode(23, true);
                }
                break;

            case -4:
            case Canvas.KEY_NUM6:
                menuChoice = 1;
                break;

            case -3:
            case Canvas.KEY_NUM4:
                menuChoice = 3;
                break;

            case -2:
            case Canvas.KEY_NUM8:
                menuChoice = 2;
                break;

            case -1:
            case Canvas.KEY_NUM2:
                menuChoice = 0;
                break;
            }
            sceneRenderer.map.paint(graphics);
            sceneRenderer.drawMainMenu(graphics, menuChoice);
            break;

        case 22:
            // closing-block transition over the title image
            rawBin.getCachedImage(0);
            MainCanvas.graphics.drawImage(rawBin.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            MainCanvas.graphics.setColor(0);
            boolean flag = true;
            for(int col = 0; col < 9; col++)
            {
                for(int row = 0; row < 11; row++)
                {
                    // Each 30x32 cell shrinks around its centre as the tick grows, and cells with
                    // a smaller col + row shrink first. Cell (0,0) is full until tick 3 and
                    // vanishes at tick 34. Cell (8,10) vanishes at tick 52, which is the first
                    // frame with no block drawn.
                    int blockWidth = (col + row + 30) - transitionTick + 3;
                    int blockHeight = ((col + row + 32) - transitionTick) + 3;
                    if(blockWidth < 0 || blockHeight < 0)
                    {
                        continue;
                    }
                    if(blockWidth > 30)
                    {
                        blockWidth = 30;
                    }
                    if(blockHeight > 32)
                    {
                        blockHeight = 32;
                    }
                    // (30 - blockWidth) >> 1 centres the block in its cell, because subtraction
                    // binds tighter than the shift.
                    MainCanvas.graphics.fillRect(col * 30 + (30 - blockWidth >> 1), (row << 5) + (32 - blockHeight >> 1), blockWidth, blockHeight);
                    flag = false;
                }

            }

            transitionTick++;
            // Mode 0 is queued only after a frame draws no block at all.
            if(flag)
            {
                rawBin.clearCache();
                setPendingMode(0, true);
            }
            break;

        case 23:
            sceneRenderer.handleMenuInput(graphics, menuChoice);
            break;

        case 24:
            switch(MainCanvas.currentKey)
            {
            case -7:
                // Back returns without resetting, so the previous list keeps its state. Detail
                // mode 2 returns to mode 16.
                switch(detailMode)
                {
                case 0:
                case 1:
                    setPendingMode(previousMode, false);
                    break;

                case 2:
                    setPendingMode(16, false);
                    break;
                }
                break;

            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                detailSwitch:
                switch(detailKind)
                {
                // Kinds 0-2 must pass canUseItem. On failure a message shows and the key is
                // dropped; on success they fall through to return to the previous mode and then
                // confirm.
                case 0:
                case 1:
                case 2:
                    if(!sceneRenderer.canUseItem(itemIndex, detailKind, true, detailMode == 1))
                    {
                        showMessage("\u4e0d\u80fd\u88c5\u5907\uff01", 10);
                        break keySwitch;
                    }
                    // fall through

                default:
                    setPendingMode(previousMode, false);
                    break;

                // Kind 3 confirms the entry without leaving the screen.
                case 3:
                    break;

                case 6:
                case 7:
                case 8:
                case 9:
                    // Status 1 or 2 shows a message and drops the key. Any other status returns to
                    // the previous mode with a reset and confirms the entry.
                    switch(sceneRenderer.unitStatus(itemIndex))
                    {
                    case 1:
                        showMessage("\u7b49\u7ea7\u4e0d\u591f\uff01", 10);
                        break;

                    case 2:
                        showMessage("\u7075\u6c14\u4e0d\u8db3\uff01", 10);
                        break;

                    default:
                        setPendingMode(previousMode, true);
                        break detailSwitch;
                    }
                    break keySwitch;
                }
                sceneRenderer.confirmListEntry(detailKind, detailMode);
                break;

            case -2:
            case Canvas.KEY_NUM8:
                {
                    int oldSelected = sceneRenderer.getSelected();
                    sceneRenderer.selectNext();
                    if(oldSelected != sceneRenderer.getSelected())
                    {
                    }
                    break;
                }

            case -1:
            case Canvas.KEY_NUM2:
                {
                    int oldSelected = sceneRenderer.getSelected();
                    sceneRenderer.selectPrevious(true);
                    if(oldSelected != sceneRenderer.getSelected())
                    {
                    }
                    break;
                }
            }

            // Cleared after the first frame's input, so the flag set on entry lasts one frame.
            if(m_bGetCheck)
            {
                m_bGetCheck = false;
            }
            switch(detailKind)
            {
            default:
                break;

            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                sceneRenderer.drawItemPanel(graphics, detailKind, true, detailMode == 1);
                break;

            case 6:
            case 7:
            case 8:
            case 9:
                sceneRenderer.drawShopList(graphics, detailKind - 6);
                break;
            }
            break;

        case 25:
            sceneRenderer.drawEquipPanel(graphics, detailKind, detailArg);
            break;

        case 32:
            drawCredits(graphics);
            break;

        case 33:
            sceneRenderer.drawPauseMenu(graphics);
            break;
        }
        // Drawn after every mode, including the dialogs of the first switch.
        drawMessage(graphics);
    }

    /**
     * introStep / 2 picks the stage, so each stage lasts two frames. Stages 1-5 build the scene,
     * and stages 8, 9, 12 and 13 add image 3 from rawBin. From stage 7 a clip widens image 98 by
     * (137 * (stage - 6)) / 6 pixels: 22 at stage 7 and 137 at stage 12. After step 27 the counter
     * drops back to 24, so stages 12 and 13 repeat.
     */
    private void drawIntroAnim(Graphics graphics)
    {
        MainCanvas.graphics.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
        switch(introStep / 2)
        {
        case 0:
        default:
            break;

        case 1:
            smallBin.getCachedImage(24);
            graphics.drawImage(smallBin.currentImage, 70, 48, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 2:
            smallBin.getCachedImage(25);
            graphics.drawImage(smallBin.currentImage, 111, 68, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 3:
            smallBin.getCachedImage(25);
            graphics.drawImage(smallBin.currentImage, 153, 88, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 4:
            smallBin.getCachedImage(24);
            graphics.drawImage(smallBin.currentImage, 192, 75, Graphics.BOTTOM | Graphics.RIGHT);
            break;

        case 5:
            smallBin.getCachedImage(24);
            graphics.drawImage(smallBin.currentImage, 192, 75, Graphics.BOTTOM | Graphics.RIGHT);
            smallBin.getCachedImage(96);
            graphics.drawImage(smallBin.currentImage, 120, 60, Graphics.HCENTER | Graphics.TOP);
            break;

        case 6:
        case 7:
        case 10:
        case 11:
        case 8:
        case 9:
        case 12:
        case 13:
            if(introStep / 2 == 8 || introStep / 2 == 9 || introStep / 2 == 12 || introStep / 2 == 13)
            {
                rawBin.getCachedImage(3);
                graphics.drawImage(rawBin.currentImage, 120, 0, Graphics.HCENTER | Graphics.TOP);
            }
            smallBin.getCachedImage(24);
            graphics.drawImage(smallBin.currentImage, 192, 75, Graphics.BOTTOM | Graphics.RIGHT);
            smallBin.getCachedImage(97);
            graphics.drawImage(smallBin.currentImage, 120, 60, Graphics.HCENTER | Graphics.TOP);
            break;
        }
        if(introStep / 2 > 6)
        {
            graphics.setClip(91, 117, (137 * (introStep / 2 - 6)) / 6, 27);
            smallBin.getCachedImage(98);
            graphics.drawImage(smallBin.currentImage, 91, 117, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(0, 0, 240, 320);
        }
        introStep++;
        if(introStep > 27)
        {
            introStep = 24;
        }
    }

    /**
     * Picks a strip of image 3 from smallBin that is 11 pixels high. Kinds 0 and 1 are 7 pixels
     * wide, kinds 2-4 are 11, and any other kind gives width 0.
     */
    private void drawCursor(int x, int y, int kind)
    {
        smallBin.getCachedImage(3);
        int srcX = 0;
        int srcWidth = 0;
        switch(kind)
        {
        case 0:
            srcX = 0;
            srcWidth = 7;
            break;

        case 1:
            srcX = 7;
            srcWidth = 7;
            break;

        case 2:
            srcX = 14;
            srcWidth = 11;
            break;

        case 3:
            srcX = 25;
            srcWidth = 11;
            break;

        case 4:
            srcX = 36;
            srcWidth = 11;
            break;
        }
        MainCanvas.drawImageClipped(smallBin.currentImage, 218, y, srcX, 0, srcWidth, 11);
    }

    /**
     * Queues mode 8 when available is true and mode 3 otherwise.
     */
    private void setContinueAvailable(boolean available)
    {
        continueAvailable = available;
        int mode = continueAvailable ? 8 : 3;
        setPendingMode(mode, true);
    }

    public final boolean getContinueAvailable()
    {
        return continueAvailable;
    }

    /**
     * The panel widens 10 pixels per frame up to 250 pixels, which takes 25 frames. Keys and text
     * are handled only after that. Each text line is centred, 22 pixels apart from y 98, inside
     * the panel's clip.
     */
    private void drawCredits(Graphics graphics)
    {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        sceneRenderer.drawPanelBox(graphics, animFrame > 250 ? 250 : animFrame, 0, 35);
        if(animFrame < 250)
        {
            animFrame += 10;
            return;
        }
        switch(MainCanvas.currentKey) {
        case -7:
        case -6:
        case -5:
        case Canvas.KEY_NUM5:
            setPendingMode(1, true);
            break;
        }
        graphics.setClip(10, 47, 220, 230);
        graphics.setColor(0xffff00);
        int y = 98;
        for(int line = 0; line < pageData[0].lineCount; line++)
        {
            graphics.drawString(pageData[0].getLine(line), 120, y - 5, Graphics.HCENTER | Graphics.TOP);
            y += 22;
        }

    }

    /**
     * Scrolls the single loaded text up 2 pixels per frame, starting at y = animFrame + 275. Lines
     * above 27 are skipped and drawing stops past 285. Scrolling ends once animFrame falls below
     * -22 * lines - 225; with 10 lines that is below -445, after 223 frames. The right soft key
     * skips to mode 3.
     */
    private void drawScrollingList(Graphics graphics)
    {
        switch(MainCanvas.currentKey) {
        case -7:
            setPendingMode(3, true);
            break;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        sceneRenderer.drawPanelBox(graphics, 250, 0, 35);
        graphics.setClip(10, 47, 220, 230);
        graphics.setColor(0xffff00);
        int y = animFrame + 35 + 250 - 10;
        for(int line = 0; line < pageData[0].lineCount; line++)
        {
            if(y < 27)
            {
                y += 22;
                continue;
            }
            graphics.drawString(pageData[0].getLine(line), 10, y - 5, Graphics.TOP | Graphics.LEFT);
            y += 22;
            if(y > 285)
            {
                break;
            }
        }

        animFrame -= 2;
        if(animFrame < -22 * pageData[0].lineCount - 250 + 25)
        {
            if(currentMode == 8)
            {
                setPendingMode(3, true);
            } else
            {
                setPendingMode(1, true);
            }
        }
        graphics.setClip(0, 0, 240, 320);
        drawRightBottomKey("\u8df3\u8fc7", 0xffff00);
    }

    /**
     * Draws one menu entry from the strip image the caller made current: source y 0 for the
     * selected entry and 27 otherwise, at y = 150 + menuSpacing * item. The selected entry uses
     * 0xf8f880 and the others 0xe0b880. Entry 1 is dimmed when there is no save, and entry 2 is
     * red. Entries 0 and 1 swap labels with hasOldSave.
     */
    private void drawMenuItem(Graphics graphics, String labels, int item)
    {
        MainCanvas.drawImageClipped(smallBin.currentImage, 43, 150 + menuSpacing * item, 0, 0 + (menuIndex != item ? 27 : 0), 154, 27);
        graphics.setColor(menuIndex != item ? 0xe0b880 : 0xf8f880);
        if(item == 1 && !hasOldSave)
        {
            graphics.setColor(0xe0b880);
        }
        if(item == 2)
        {
            graphics.setColor(0xff0000);
        }
        if(item == 0)
        {
            graphics.drawString(hasOldSave ? "\u65e7\u7684\u56de\u5fc6" : "\u65b0\u6e38\u620f", 120, (150 + menuSpacing * item + 3) - 5 + 8, Graphics.HCENTER | Graphics.TOP);
        } else
        if(item == 1)
        {
            graphics.drawString(hasOldSave ? "\u65b0\u6e38\u620f" : "\u65e7\u7684\u56de\u5fc6", 120, (150 + menuSpacing * item + 3) - 5 + 8, Graphics.HCENTER | Graphics.TOP);
        } else
        {
            // item << 2 is the offset of this entry's four-character label; entry 3 uses
            // characters 12-15.
            graphics.drawSubstring(labels, item << 2, 4, 120, (150 + menuSpacing * item + 3) - 5 + 8, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * Records the kind and argument for drawEquipPanel and queues mode 25.
     */
    public final void openDetail(int kind, int arg)
    {
        detailKind = kind;
        detailArg = arg;
        setPendingMode(25, true);
    }

    /**
     * Records the list kind and return mode, then queues mode 24, whose setup opens the list.
     */
    public final void openItem(int kind, int mode)
    {
        detailKind = kind;
        detailMode = mode;
        setPendingMode(24, true);
    }

    /**
     * Static so it can be drawn without a GameView. It sets the small font itself and clears the
     * whole 240x320 screen.
     */
    public static void drawPausedScreen(Graphics graphics)
    {
        graphics.setFont(MainCanvas.smallFont);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(0xffffff);
        graphics.drawString("\u6e38\u620f\u6682\u505c\u4e2d...", 120, 150, Graphics.HCENTER | Graphics.TOP);
        graphics.drawString("\u7ee7\u7eed\u6e38\u620f", 1, 319, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Bottom-anchored at y 315, 4 pixels above drawPausedScreen's bottom-left label.
     */
    public static void drawLeftBottomKey(String label, int color)
    {
        MainCanvas.graphics.setColor(color);
        MainCanvas.graphics.drawString(label, 7, 315, Graphics.BOTTOM | Graphics.LEFT);
    }

    public static void drawRightBottomKey(String label, int color)
    {
        MainCanvas.graphics.setColor(color);
        MainCanvas.graphics.drawString(label, 231, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Image 4 from smallBin in the bottom-right corner, the same spot as drawRightBottomKey.
     */
    public final void drawHintIcon()
    {
        smallBin.getCachedImage(4);
        MainCanvas.graphics.drawImage(smallBin.currentImage, 231, 315, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Asks the platform to open a web page through the MIDlet's platformRequest and ignores any
     * failure. It then ends the application with notifyDestroyed, whether or not the request
     * succeeded.
     */
    private void exitToPlatform()
    {
        m_exit = false;
        try {
            Gamelet.instance.platformRequest("http://portal.games.example/go/menu");
        } catch(Exception e) {
        }
        m_exit = true;
        Gamelet.instance.notifyDestroyed();
    }

}
