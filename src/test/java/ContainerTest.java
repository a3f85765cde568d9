/*
 * Checks the resource containers: BinFileLoader built from a file letter, an entry count and a
 * cache size, its images loaded directly or through the cache, seek giving a stream at an entry,
 * and TextFile reading lines from such a stream and splitting text to a width.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The resource containers (BinFileLoader entries and its image cache) and TextFile's lines. */
public class ContainerTest
{
    @BeforeClass
    public static void device()
    {
        // Creating images needs the emulator device, so it is set up once before any test.
        Harness.setUpDevice();
    }

    @Test
    public void anImageEntryRunsFromItsOffsetToTheNext() throws Exception
    {
        BinFileLoader s = new BinFileLoader('s', 104, 40);
        assertEquals(37, s.getCachedImage(2).getWidth());
        assertEquals(130, s.getCachedImage(2).getHeight());
        assertEquals(7, s.getCachedImage(89).getWidth());
        assertEquals(16, s.getCachedImage(103).getWidth());
        BinFileLoader r = new BinFileLoader('r', 6, 2);
        assertEquals(320, r.loadImage(0).getHeight());
    }

    @Test
    public void theCacheKeepsTheMostRecentlyUsedImages() throws Exception
    {
        BinFileLoader s = new BinFileLoader('s', 104, 40);
        Image first = s.getCachedImage(0);
        Image second = s.getCachedImage(1);
        // Filling the cache to its 40 images, then touching 0 again, leaves 1 as the least
        // recently used.
        for (int id = 2; id < 40; id++) s.getCachedImage(id);
        assertSame(first, s.getCachedImage(0));
        s.getCachedImage(40); // a full cache gives up its least recently used image: 1
        assertSame(first, s.getCachedImage(0));
        assertNotSame(second, s.getCachedImage(1));

        // A cache size of 0 keeps nothing, so each call decodes a new Image.
        BinFileLoader uncached = new BinFileLoader('s', 104, 0);
        assertNotSame(uncached.getCachedImage(5), uncached.getCachedImage(5));
    }

    @Test
    public void seekOpensAnEntryAndTextFilesReadOneAfterAnother() throws Exception
    {
        BinFileLoader t = new BinFileLoader('t', 12, 0);
        t.seek(6);
        TextFile keys = new TextFile(t.getStream());
        // Both TextFiles read one stream, the second starting where the first stopped.
        TextFile play = new TextFile(t.getStream());
        assertEquals("【按键说明】", keys.getLine(0));
        assertEquals(14, keys.lineCount);
        // Index 14 of 14 lines and index -1 are out of range and read as empty.
        assertEquals("", keys.getLine(14));
        assertEquals("", keys.getLine(-1));
        assertEquals("【游戏玩法】", play.getLine(0));
        DataInputStream ending = t.seek(10);
        assertEquals("全剧终", new TextFile(ending).getLine(3));
    }

    @Test
    public void linesAreSplitToAWidthAndPunctuationStaysWithItsLine()
    {
        String text = "甘坤，部落外面不太平，让芝澜和你一起去吧。我会照顾好甘坤的！好的，出发。";
        int limit = MainCanvas.smallFont.stringWidth("甘") * 9 - 1; // eight characters a line
        byte[] plain = TextFile.splitLines(text, limit, 3);
        byte[] punct = TextFile.splitLinesAtPunct(text, limit, 3);
        // The first byte is the line count, then the characters per line: 8 × 4 + 4 = 36, the
        // whole text.
        assertArrayEquals(new byte[] {5, 8, 8, 8, 8, 4}, java.util.Arrays.copyOf(plain, 6));
        assertEquals('，', text.charAt(32)); // where the plain split starts its fifth line
        // Here the fourth line takes nine characters, so the comma at 32 closes it instead of
        // opening the last line, which keeps three.
        assertArrayEquals(new byte[] {5, 8, 8, 8, 9, 3}, java.util.Arrays.copyOf(punct, 6));
    }
}
