/*
 * Drives the game from a thread that repaints about every 70 ms and does all per-frame work inside
 * paint: first a staged loading sequence, then the GameView render cycle, or a paused screen once
 * the canvas has been hidden. Key events are latched into static fields, using 0x0FFFFFFF as the
 * no-key value, and consumed by the next paint. The static drawing helpers use the Graphics that
 * is held only while paint runs. A 913-byte buffer mirrors record 1 of a record store and is read
 * and written as packed little-endian integers.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas implements Runnable
{
    // Members declarations
    static final Font smallFont = Font.getFont( Font.FACE_SYSTEM,
                                    Font.STYLE_PLAIN, Font.SIZE_SMALL );

    public static int currentKey;
    public static int pendingKey;
    public static int releasedKey;
    private static int idleTicks; // Frames since last key press
    private static int keyCode;
    private static GameView game; // MainCanvas -> GameView
    private static boolean stopped; // Flag object stopping command
    private static boolean hidden;
    /**
     * Loading stage: 0, 10, 1, 20, 2 in that order, then a negative value for the normal game
     * cycle.
     */
    private int          loadState = 0;
    public static Graphics graphics;
    private static Sprite        sprite;
    private static Image         blankImage;
    static int            defaultSpeed = 100;
    private static Random        random;

    /**
     * Constructor
     */
    public MainCanvas()
    {
        game = new GameView( this ); // GameView instancing, Note that GameView
                                     // instancing starts in MainCanvas
                                     // constructor
        currentKey = 0x0FFFFFFF;
        pendingKey = 0x0FFFFFFF;
        releasedKey = 0x0FFFFFFF;
        keyCode = 0x0FFFFFFF;

        idleTicks = 0;
        stopped = false;
        this.setFullScreenMode( true );
        random = new Random( System.currentTimeMillis() );
    }

    /**
     * Stop command.
     * Stop the thread.
     */
    public static void stop()
    {
        stopped = true;
    }

    // --------------------- Implementation of Runnable ---------------------

    /**
     * The main loop body.
     * Implementation of Runnable
     */
    public final synchronized void run()
    {
        try
        {
            while ( !stopped )
            {
                // Frame deadline is 70 ms after the frame starts; the loop yields until it passes,
                // so a slow paint only shortens the wait.
                long t = System.currentTimeMillis() + 70L;
                this.repaint(); // Call repaint()
                this.serviceRepaints(); // Paint pending repaint immediately

                while ( t > System.currentTimeMillis() )
                {
                    Thread.yield();
                }
            }
        }
        catch ( Exception e )
        {
            e.printStackTrace();
        }

        // Reached after stop() or an exception; the application is then ended through
        // Gamelet.instance.
        Gamelet.instance.notifyDestroyed();
    }

    // --------------------- Override from Canvas ---------------------

    protected final void showNotify()
    {
    }

    protected final void hideNotify()
    {
        // Paint keeps showing the paused screen until keyCode -6 arrives.
        hidden = true;
    }

    protected final void keyPressed( int keyCode )
    {
        MainCanvas.keyCode = keyCode;
        pendingKey = keyCode;
        idleTicks = 0;
    }

    protected final void keyReleased( int keyCode )
    {
        releasedKey = keyCode;
    }

    /**
     * Main logic loop.
     * Override from Canvas
     */
    public final void paint( Graphics g )
    {
        graphics = g;

        if ( sprite == null )
        {
            blankImage = Image.createImage( 10, 10 );
            sprite = new Sprite( blankImage );
        }

        graphics.setClip( 0, 0, 240, 320 );
        graphics.setFont( smallFont );

        // While paused, every key field is reset each frame so presses made on the paused screen
        // never reach the game.
        if ( hidden )
        {
            GameView.drawPausedScreen( graphics );

            if ( keyCode == -6 )
            {
                hidden = false;
            }

            keyCode = 0x0FFFFFFF;
            releasedKey = 0x0FFFFFFF;
            pendingKey = 0x0FFFFFFF;
            return;
        }

        if ( loadState < 0 ) // Normal game cycle
        {
            game.applyPendingMode(); // 採用最新的狀態
            // keyCode is latched and then reset, so a press is seen as currentKey for one frame
            // only; pendingKey stays set until a release is seen.
            currentKey = keyCode; // 目前的設定
            keyCode = 0x0FFFFFFF; // Reset key
            game.render(graphics); // Main render
            ++idleTicks; // Idle ++
            if ( releasedKey != 0x0FFFFFFF )
            {
                releasedKey = 0x0FFFFFFF; // 沒有任何週邊事件
                pendingKey = 0x0FFFFFFF; // 沒有任何按鍵
            }
        }
        else // Loading process
        {
            try
            {
                graphics.setColor( 0x000000 );
                graphics.fillRect( 0, 0, 240, 320 );
                graphics.setColor( 0xFFFFFF );
                graphics.drawString( "加载中..", 120, 160, Graphics.HCENTER | Graphics.TOP );
                // Each stage runs in its own paint so the loading text is shown between steps: 0
                // goes to 10, 10 loads resources and sets animFrame to 6, 1 counts animFrame down
                // over seven frames to -1, 20 loads map data, and 2 counts transitionTick until it
                // equals 10, then requests mode 22 and switches to the game cycle.
                switch ( loadState )
                {
                    case 0:
                        loadState = 10;
                        break;
                    case 10:
                        GameView.animFrame = 6;
                        game.init(); // Load resources
                        loadState = 1;
                        break;
                    case 1:
                        GameView.animFrame--;
                        if ( GameView.animFrame < 0 ) loadState = 20;
                        break;
                    case 20:
                        game.loadMapData(); // Load map resources
                        loadState = 2;
                        break;
                    case 2:
                        GameView.transitionTick++;
                        if ( GameView.transitionTick == 10 )
                        {
                            System.gc();
                            game.requestMode( 22 );
                            loadState = -100;
                        }
                        break;
                    default:
                        break;
                }
            }
            catch ( Exception e )
            {
                // Any loading failure stops the loop, which ends the application.
                e.printStackTrace();
                stop();
            }

            keyCode = 0x0FFFFFFF;
        }

        // graphics is only valid during paint; clearing it here means the static helpers work only
        // while paint runs.
        graphics = null;
    }

    // --------------------- Methods used by other class ---------------------

    public static void drawImageClipped( Image image, int startX, int startY,
                                              int clipX, int clipY, int clipWidth,
                                              int clipHeight )
    {
        // Shows the clipWidth by clipHeight region at (clipX, clipY) of the image at (startX,
        // startY) by offsetting the image under a clip, then restores the full 240x320 clip.
        graphics.setClip( startX, startY, clipWidth, clipHeight );
        graphics.drawImage( image, startX - clipX, startY - clipY, Graphics.TOP | Graphics.LEFT );
        graphics.setClip( 0, 0, 240, 320 );
    }

    public static void drawSprite( Image image, int x, int y, int anchor )
    {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();

        int spriteX = x;
        int spriteY = y;

        sprite.setImage( image, imageWidth, imageHeight );
        // 0xD keeps the horizontal anchor bits HCENTER, LEFT and RIGHT; e.g. HCENTER with width 20
        // at x = 100 gives spriteX 90, and LEFT keeps x.
        switch ( anchor & 0xD )
        {
            case Graphics.RIGHT:
                spriteX = x - imageWidth;
                break;
            case Graphics.HCENTER:
                spriteX = x - (imageWidth >> 1);
                break;
            default:
        }

        // 0x32 keeps the vertical bits VCENTER, TOP and BOTTOM; TOP keeps y.
        switch ( anchor & 0x32 )
        {
            case Graphics.BOTTOM:
                spriteY = y - imageHeight;
                break;
            case Graphics.VCENTER:
                spriteY = y - (imageHeight >> 1);
                break;
            default:
        }

        // The image is always drawn mirrored; the shared sprite is then reset to the blank image
        // and no transform.
        sprite.setTransform( Sprite.TRANS_MIRROR );
        sprite.setPosition( spriteX, spriteY );
        sprite.paint( graphics );
        sprite.setImage( blankImage, 10, 10 );
        sprite.setTransform( Sprite.TRANS_NONE );
    }

    public static int randomRange( int min, int max )
    {
        // Inclusive range: e.g. min 3, max 5 takes abs(nextInt()) mod 3, giving 0 to 2, then adds
        // 3.
        return (Math.abs( random.nextInt() ) % (max - min + 1)) + min;
    }

    public static int wrapIncrement( int value, int limit, boolean wrapToZero )
    {
        // E.g. value 4, limit 5 gives 5, which reaches the limit and becomes 0 when wrapping or
        // stays at 4 otherwise.
        int newValue = value + 1;
        if ( newValue >= limit )
        {
            newValue = wrapToZero ? 0 : limit - 1;
        }
        return newValue;
    }

    public static int wrapDecrement( int value, int limit, boolean wrapToMax )
    {
        // E.g. value 0 gives -1, which becomes limit - 1 when wrapping or 0 otherwise.
        int newValue = value - 1;
        if ( newValue < 0 )
        {
            newValue = wrapToMax ? limit - 1 : 0;
        }
        return newValue;
    }

    /**
     * Null until loadRecord succeeds; every read and write helper indexes into it.
     */
    private static byte[]        saveData;

    // Save format (913 bytes)
    //   idx = (baseOffset << 4) | byteCount
    //   entry n of idx starts at baseOffset + n * byteCount,
    //   stored little-endian in byteCount bytes
    public static boolean saveRecord()
    {
        try
        {
            RecordStore recStore = RecordStore.openRecordStore( "sdhero_v2", true );
            if ( recStore == null )
            {
                return false;
            }
            // The whole buffer overwrites record 1; any exception returns false.
            recStore.setRecord( 1, saveData, 0, saveData.length );
            if ( recStore != null )
            {
                recStore.closeRecordStore();
            }
            return true;
        }
        catch ( Exception e )
        {
        }
        return false;
    }

    public static void loadRecord()
    {
        try
        {
            RecordStore recStore = RecordStore.openRecordStore( "sdhero_v2", true );
            if ( recStore == null )
            {
                return;
            }
            else if ( recStore.getNumRecords() == 0 )
            {
                saveData = null;
                // A new store gets one zeroed 913-byte record, which becomes record 1 since record
                // IDs start at 1.
                saveData = new byte[913];
                recStore.addRecord( saveData, 0, 913 );
            }
            else
            {
                saveData = null;
                // An existing store supplies record 1 as the buffer; any exception is swallowed
                // and leaves saveData as it was.
                saveData = recStore.getRecord( 1 );
            }

            if ( recStore != null )
            {
                recStore.closeRecordStore();
            }
        }
        catch ( Exception e )
        {
        }
    }

    public static byte readFirstByte( int idxAndWidth )
    {
        // Uses only the base offset of a packed index; the byte count in the low four bits is
        // ignored.
        return saveData[idxAndWidth >> 4];
    }

    public static int readPackedInt( int index, int width )
    {
        int result = 0;
        int byteCount = (index & 0xF);
        // width is reused as the start position: e.g. index (100 << 4) | 2 with entry 3 starts at
        // 100 + 3 * 2 = 106 and combines bytes 106 and 107 little-endian.
        width = (index >> 4) + (width * byteCount);
        // A start at or past 913 gives 0, and bytes beyond the buffer end are skipped.
        if ( width < 913 )
        {
            for ( int i = width, j = 0; i < 913 && j < byteCount; i++, j++ )
            {
                result |= ((0xFF) & saveData[i]) << (j << 3);
            }

            return result;
        }
        else
            return 0;
    }

    public static void writeByte( byte value, int idx )
    {
        int offset = (idx >> 4);
        // Writes at offsets past the buffer are ignored.
        if ( offset < 913 )
        {
            saveData[offset] = value;
        }
    }

    public static void writePackedInt( int value, int idx, int width )
    {
        int byteCount = (idx & 0xF);
        idx = (idx >> 4) + (width * byteCount);
        if ( idx < 913 )
            for ( int i = idx, j = 0; i < 913 && j < byteCount; i++, j++ )
            {
                // Low byte first; bits beyond byteCount bytes are dropped.
                saveData[i] = (byte)((0xFF) & value);
                value = (value >> 8);
            }
    }
}
