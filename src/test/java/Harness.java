import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: a MicroEmulator device with no window and an in-memory record store, set up once, and the game
 * driven as the emulator's loop drives it: MainCanvas made as Gamelet.startGame makes it, paint called frame by
 * frame on an image's Graphics, keys given between frames.  The random numbers are seeded, so a run repeats.
 */
public class Harness
{
    /**
     * the emulator's codes for the soft keys and the directions; the number keys go as their
     * characters, as 53 for key 5
     */
    static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
    static final int NONE = 0x0FFFFFFF;
    /**
     * set by the emulator context below, which opens nothing and returns false
     */
    static String platformRequest; // the last address the game asked the platform to open

    private static boolean deviceReady;

    // once: the device, and the in-memory record store
    static void setUpDevice()
    {
        // DeviceFactory and the record store manager are global; a second setup would replace the
        // store and lose what a test saved before making a new Harness
        if (deviceReady) return;
        deviceReady = true;
        final NoUiDisplayComponent dc = new NoUiDisplayComponent();
        final J2SEInputMethod im = new J2SEInputMethod();
        final J2SEFontManager fm = new J2SEFontManager();
        // an array, so the context made before the display can hand the display out
        final DeviceDisplay[] dd = new DeviceDisplay[1];
        EmulatorContext ctx = new EmulatorContext()
        {
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd[0]; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { platformRequest = url; return false; }
        };
        dd[0] = new J2SEDeviceDisplay(ctx);
        J2SEDevice device = new J2SEDevice();
        // the default device description from the MicroEmulator jar
        device.init(ctx, "org/microemu/device/default/device.xml");
        DeviceFactory.setDevice(device);
        new Common(ctx).setRecordStoreManager(new MemoryRecordStoreManager());
    }

    final MainCanvas canvas;
    final Image screen;

    Harness()
    {
        this(newCanvas());
    }

    // drives a canvas the MIDlet made
    Harness(MainCanvas canvas)
    {
        this.canvas = canvas;
        // the image whose Graphics every frame paints on
        screen = Image.createImage(240, 320);
        set(MainCanvas.class, "random", new Random(7));
    }

    private static MainCanvas newCanvas()
    {
        setUpDevice();
        return new MainCanvas();
    }

    // ---- driving ----

    void frame()
    {
        // one frame is one paint call; the canvas's own thread is not used
        canvas.paint(screen.getGraphics());
    }

    void frames(int count)
    {
        for (int i = 0; i < count; i++) frame();
    }

    // a key pressed and released before one frame
    void tap(int key)
    {
        // pressed and released both before the frame, so the frame sees a tap, not a held key
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        frame();
    }

    void taps(int key, int count)
    {
        for (int i = 0; i < count; i++) tap(key);
    }

    // a key held for some frames
    void hold(int key, int count)
    {
        // held through count frames, then one frame more to let the release be seen
        canvas.keyPressed(key);
        frames(count);
        canvas.keyReleased(key);
        frame();
    }

    interface Condition { boolean holds(); }

    // frames until the condition holds; false when it does not within the limit
    boolean until(Condition condition, int limit)
    {
        // the condition is checked before each frame, so a condition already true costs no frame
        for (int i = 0; i < limit; i++)
        {
            if (condition.holds()) return true;
            frame();
        }
        // one last check after the last frame; with a limit of 0 it is the only one
        return condition.holds();
    }

    boolean untilMode(final int mode, int limit)
    {
        return until(new Condition() { public boolean holds() { return mode() == mode; } }, limit);
    }

    boolean untilState(final int state, int limit)
    {
        // a battle state counts only in mode 16
        return until(new Condition() { public boolean holds() { return mode() == 16 && state() == state; } }, limit);
    }

    // taps a key until the condition holds
    boolean tapUntil(int key, Condition condition, int limit)
    {
        for (int i = 0; i < limit && !condition.holds(); i++)
        {
            tap(key);
            // two frames after every tap before checking again
            frames(2);
        }
        return condition.holds();
    }

    // ---- the usual ways in ----

    // launch, past the press-a-key screen, to the main menu ready for keys
    void toMainMenu()
    {
        untilMode(0, 200);
        tap(53);
        untilMode(1, 5);
        // keys are only taken once introStep reaches 16
        until(new Condition() { public boolean holds() { return (Integer) get(game(), "introStep") >= 16; } }, 40);
    }

    // from the main menu: a new game, the story skipped, the party on its first map
    void newGame()
    {
        toMainMenu();
        // with a save the menu has an extra entry first; DOWN moves past it to the new game
        if (game().hasOldSave) tap(DOWN);
        tap(53);
        untilMode(8, 5);
        // soft-right skips the story
        tap(SOFT_RIGHT);
        untilState(1, 100);
        frames(4);
    }

    // from the start of a new game, the chest opened: 止血草 x3, 斩妖剑锻造符, 五曜石, 龙角, 玄天绫
    void openChest()
    {
        walkUntil(51, inState(2), 30);
        closeDialog();
        frames(5);
    }

    // a battle as script op 48 starts it, past the enemy card to the time gauges
    void beginBattle(int enemy, int count)
    {
        // beginRound as script op 48 calls it; state 13 is the enemy card, which takes key 5 after
        // 30 frames
        battle().beginRound(enemy, count);
        untilState(13, 10);
        frames(30);
        tap(53);
        untilState(7, 2);
    }

    // the dialog box paged to its end
    void closeDialog()
    {
        // at most 20 pages, two frames a page, stopping as soon as the dialog (state 2) is gone
        for (int i = 0; i < 20 && mode() == 16 && state() == 2; i++)
        {
            tap(53);
            frame();
        }
    }

    // walk (1, 3, 7, 9) a number of cells: four steps a cell, two of them in the frame the key goes down
    void walk(int key, int cells)
    {
        // held frames for a number of cells: one cell holds 2, two cells 6
        hold(key, cells * 4 - 2);
    }

    // walk (1, 3, 7, 9) until something other than walking happens, or the limit
    boolean walkUntil(int key, Condition condition, int limit)
    {
        // held until the condition holds or the limit, then released with one frame after
        canvas.keyPressed(key);
        boolean reached = until(condition, limit);
        canvas.keyReleased(key);
        frame();
        return reached;
    }

    Condition inState(final int state)
    {
        return new Condition() { public boolean holds() { return mode() == 16 && state() == state; } };
    }

    Condition speaks(final String name)
    {
        return new Condition() { public boolean holds() { return state() == 2 && JobsTest.speaker(map().dialog).equals(name); } };
    }

    // a battle fought with the attack command on the first enemy standing: true when it is won
    boolean fight(int turns)
    {
        // 40 frames a turn; key 5 on a member's turn (8) or a target choice (9) attacks the first
        // enemy; stops at victory (14), defeat (12) or on leaving mode 16
        for (int i = 0; i < turns * 40 && state() != 14 && state() != 12 && mode() == 16; i++)
        {
            if (state() == 8 || state() == 9) tap(53);
            else frame();
        }
        return state() == 14;
    }

    // ---- the game's own state ----

    GameView game() { return (GameView) get(MainCanvas.class, "game"); }
    BattleScreen battle() { return (BattleScreen) get(game(), "sceneRenderer"); }
    TileMap map() { return battle().map; }
    int mode() { return (Integer) get(GameView.class, "currentMode"); }
    int state() { return battle().getState(); }
    Unit member(int i) { return ((Unit[]) get(battle(), "party"))[i]; }
    int[] stock(String name) { return (int[]) get(battle(), name); }
    int cell() { return battle().unitPos[0]; }
    /**
     * "" once the message timer has run out, even though the text is kept
     */
    String message() { return (Integer) get(game(), "messageTimer") > 0 ? (String) get(game(), "messageText") : ""; }

    // ---- reflection on private members ----

    static Field field(Class c, String name)
    {
        // private fields of a superclass are found too
        for (; c != null; c = c.getSuperclass())
        {
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e)
            {
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(Object target, String name)
    {
        try
        {
            // a Class reads its static field, anything else the field of that object
            return target instanceof Class ? field((Class) target, name).get(null) : field(target.getClass(), name).get(target);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }

    static void set(Object target, String name, Object value)
    {
        try
        {
            if (target instanceof Class) field((Class) target, name).set(null, value);
            else field(target.getClass(), name).set(target, value);
        }
        catch (IllegalAccessException e)
        {
            throw new RuntimeException(e);
        }
    }
}
