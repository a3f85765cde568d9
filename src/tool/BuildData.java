/*
 * Turns the readable text sources in a source directory into the binary resource files of an
 * output directory. main stores the source directory in the shared static field in, which every
 * reader resolves names against, so it must be set before any reader runs. placeholders writes the
 * image containers, PNGs and silent MIDI tracks; main then fills container t from arrays, dialog
 * and textFile, and container m from map and script. Most readers read through lines, which drops
 * # comments and blank lines; dialog, map and script return null for an absent file, and container
 * writes null as an empty entry.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Builds the game's resource files from the readable sources in src/data (see ../shared/data-formats.md):
 * the image containers s, r, h, f, p, a (blank placeholders), t (tables and texts), m (maps and scripts),
 * the two logos and one silent track per map group.  Usage: java BuildData.java SOURCE_DIR OUT_DIR
 * It is a build tool, not part of the MIDlet.
 */
public class BuildData {
    // script mnemonics -> op of ScriptInterpreter.run
    static final Map<String, Integer> OPS = new HashMap<>();
    static {
        // Pairs of mnemonic and op number, kept as strings and parsed two at a time by the loop
        // below.
        String[] names = {"end", "2", "set", "35", "jumpz", "32", "jumpnz", "33", "jump", "39", "tick", "40",
            "map", "42", "walk", "43", "camera", "45", "face", "46", "say", "47", "battle", "48", "wait", "49",
            "hide", "50", "show", "51", "off", "52", "on", "53", "gain", "54", "join", "55", "leave", "56",
            "put", "57", "remove", "58", "trigger", "61", "battle2", "62", "lose", "63", "ending", "64"};
        // Steps by two: names[i] is the key and names[i + 1] its op, so "say" maps to 47.
        for (int i = 0; i < names.length; i += 2) OPS.put(names[i], Integer.parseInt(names[i + 1]));
    }
    // ops that hand control to the game: the interpreter stops after them
    static final List<Integer> STOPS = List.of(40, 42, 43, 45, 47, 48, 49, 59, 62, 64);

    /**
     * Set once in main; lines, textFile and the builders resolve their file names against it.
     */
    static Path in;

    /**
     * args[0] is the source directory and args[1] the output directory.
     */
    public static void main(String[] args) throws Exception {
        in = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        // The logo subdirectory must exist before placeholders writes any "logo/..." PNG line;
        // createDirectories also creates out itself if needed.
        Files.createDirectories(out.resolve("logo"));
        placeholders(out);

        // Twelve slots, of which 0 to 10 are filled: 0 tiles, 1 to 4 dialogs, 5 tables, 6 to 10
        // texts; slot 11 stays null and becomes an empty entry.
        byte[][] t = new byte[12][];
        t[0] = arrays("tiles.txt");
        for (int g = 0; g < 4; g++) t[1 + g] = dialog("dialog" + g + ".txt");
        t[5] = arrays("tables.txt");
        String[] texts = {"help-keys.txt", "help-play.txt", "help-about.txt", "story.txt", "ending.txt"};
        for (int i = 0; i < texts.length; i++) t[6 + i] = textFile(texts[i]);
        Files.write(out.resolve("t"), container(t));

        // Slots 0 to 25 hold maps and 26 to 29 hold the scripts of the four groups.
        byte[][] m = new byte[30][];
        for (int i = 0; i < 26; i++) m[i] = map("map" + i + ".txt");
        for (int g = 0; g < 4; g++) m[26 + g] = script("script" + g + ".txt");
        Files.write(out.resolve("m"), container(m));
    }

    /**
     * Returns null when the file is absent; otherwise it cuts each line at its first '#', trims it
     * and drops empty results, so "walk 3 # go" becomes "walk 3".
     */
    static List<String> lines(String name) throws IOException {
        Path p = in.resolve(name);
        if (!Files.exists(p)) return null;
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(p, StandardCharsets.UTF_8)) {
            int hash = line.indexOf('#');
            line = (hash >= 0 ? line.substring(0, hash) : line).trim();
            if (!line.isEmpty()) result.add(line);
        }
        return result;
    }

    // u8 N, s32 offset[N], payload; entry k is [offset[k], offset[k+1]), a missing entry is empty
    static byte[] container(byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // The count byte is the number of offsets, including the closing end offset. For entries
        // {3 bytes, null, 2 bytes} it writes 4, offsets 0, 3, 3, 5, then the 5 payload bytes.
        o.writeByte(entries.length + 1);
        int offset = 0;
        for (byte[] e : entries) {
            o.writeInt(offset);
            offset += e == null ? 0 : e.length;
        }
        o.writeInt(offset);
        for (byte[] e : entries) if (e != null) o.write(e);
        return bytes.toByteArray();
    }

    // "file s 104" declares a container; "s 28-61 16x16 c0a060" fills entries; "logo/hotG.png 120x60 ..." is a
    // plain PNG; "music 0 1 2" writes silent tracks 0.mid, 1.mid, 2.mid
    static void placeholders(Path out) throws IOException {
        // files maps a container name to its entry array; order keeps declaration order so
        // containers are written as declared. A fill line must follow the file line of its
        // container.
        Map<String, byte[][]> files = new HashMap<>();
        List<String> order = new ArrayList<>();
        for (String line : lines("placeholders.txt")) {
            String[] w = line.split("\\s+");
            if (w[0].equals("file")) {
                files.put(w[1], new byte[Integer.parseInt(w[2])][]);
                order.add(w[1]);
            } else if (w[0].equals("music")) {
                // Each word after "music" names one track written as NAME.mid.
                for (int i = 1; i < w.length; i++) Files.write(out.resolve(w[i] + ".mid"), silentMidi());
            } else if (w[0].contains("/")) {
                // Any first word holding a slash is an output path under out, written as a single
                // PNG rather than a container entry.
                Files.write(out.resolve(w[0]), png(w[1], w[2]));
            } else {
                // "28-61" fills entries 28 to 61 inclusive; "5" has no dash, so from and to are
                // both 5. Each entry gets its own freshly encoded PNG.
                String[] range = w[1].split("-");
                int from = Integer.parseInt(range[0]);
                int to = range.length > 1 ? Integer.parseInt(range[1]) : from;
                for (int k = from; k <= to; k++) files.get(w[0])[k] = png(w[2], w[3]);
            }
        }
        // Before a container is written, every entry it declared must have been filled, or an
        // IllegalStateException names the first gap.
        for (String name : order) {
            byte[][] entries = files.get(name);
            for (int k = 0; k < entries.length; k++)
                if (entries[k] == null) throw new IllegalStateException("no image for " + name + " " + k);
            Files.write(out.resolve(name), container(entries));
        }
    }

    static byte[] png(String size, String colour) throws IOException {
        String[] wh = size.split("x");
        // size is "WxH", so "120x60" gives a 120 by 60 image.
        BufferedImage image = new BufferedImage(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = image.getGraphics();
        // The colour is parsed as hexadecimal RGB; TYPE_INT_RGB ignores any bits above the low 24.
        g.setColor(new Color(Integer.parseInt(colour, 16)));
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    // one track of one silent beat
    static byte[] silentMidi() {
        // A standard MIDI file: a 6-byte header for format 0, one track, 96 ticks per quarter
        // note, then a 4-byte track of a 96-tick delta followed by the end-of-track meta event.
        return new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0};
    }

    // "array NAME LENGTH" then "INDEX[-INDEX] VALUE" lines (s16 length, s8 values; the rest 0), or
    // "table NAME ROWS COLS int|short" then ROWS lines of COLS values (s8 rows, s8 cols, s32 or s16 values)
    static byte[] arrays(String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        List<String> lines = lines(name);
        // Blocks are written back to back with no block count, and a table block reads its row
        // lines directly after its head line.
        for (int i = 0; i < lines.size(); ) {
            String[] head = lines.get(i++).split("\\s+");
            if (head[0].equals("array")) {
                int[] values = new int[Integer.parseInt(head[2])];
                // An array body runs until the next line starting with "array" or "table", or the
                // end of the file.
                while (i < lines.size() && !lines.get(i).startsWith("array") && !lines.get(i).startsWith("table")) {
                    String[] w = lines.get(i++).split("\\s+");
                    String[] range = w[0].split("-");
                    // The last part of the range is its end, so a single index gives a range of
                    // one.
                    int to = Integer.parseInt(range[range.length - 1]);
                    // Indexes not listed stay 0; "3-5 7" sets values 3, 4 and 5 to 7.
                    for (int k = Integer.parseInt(range[0]); k <= to; k++) values[k] = Integer.parseInt(w[1]);
                }
                o.writeShort(values.length);
                // writeByte keeps the low 8 bits, so values outside -128 to 255 wrap.
                for (int v : values) o.writeByte(v);
            } else {
                int rows = Integer.parseInt(head[2]), cols = Integer.parseInt(head[3]);
                o.writeByte(rows);
                o.writeByte(cols);
                for (int r = 0; r < rows; r++) {
                    String[] w = lines.get(i++).split("\\s+");
                    // Each row must hold exactly cols values, or the build stops naming the table
                    // and row.
                    if (w.length != cols) throw new IllegalStateException(head[1] + " row " + r + ": " + w.length + " values");
                    for (String v : w) {
                        // Only "int" gives 4-byte values; any other type word gives 2-byte values.
                        if (head[4].equals("int")) o.writeInt(Integer.parseInt(v));
                        else o.writeShort(Integer.parseInt(v));
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    // "speakers A B C", then "group N" and "SPEAKER: text" lines
    static byte[] dialog(String name) throws IOException {
        List<String> lines = lines(name);
        if (lines == null) return null;
        // The first line must be the speakers line; each name's position in this list is its
        // speaker index.
        List<String> speakers = List.of(lines.get(0).substring("speakers".length()).trim().split("\\s+"));
        List<List<String>> groups = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            // Each "group" line opens a new group; the following lines are appended to the most
            // recent group.
            if (line.startsWith("group")) groups.add(new ArrayList<>());
            else groups.get(groups.size() - 1).add(line);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(speakers.size());
        for (String s : speakers) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            o.writeByte(b.length);
            o.write(b);
        }
        o.writeByte(groups.size());
        for (List<String> group : groups) {
            o.writeByte(group.size());
            for (String item : group) {
                int colon = item.indexOf(':');
                // The speaker is the text before the first colon, so a line "A: hi: there" has
                // speaker A and text "hi: there".
                int speaker = speakers.indexOf(item.substring(0, colon).trim());
                if (speaker < 0) throw new IllegalStateException("unknown speaker in " + item);
                byte[] b = item.substring(colon + 1).trim().getBytes(StandardCharsets.UTF_8);
                o.writeByte(speaker);
                // Names carry an 8-bit byte length, but each line of text carries a 16-bit one.
                o.writeShort(b.length);
                o.write(b);
            }
        }
        return bytes.toByteArray();
    }

    // TextFile: u16 line count, u8 characters per line, s32 byte length, the UTF-8 text; every line is kept
    static byte[] textFile(String name) throws IOException {
        // Reads the file directly rather than through lines, so '#' characters and blank lines
        // stay in the text.
        List<String> lines = Files.readAllLines(in.resolve(name), StandardCharsets.UTF_8);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeShort(lines.size());
        // The per-line count is line.length(), a count of UTF-16 chars rather than bytes; lines
        // are joined with no separator, so these counts are what divide the text again.
        for (String line : lines) o.writeByte(line.length());
        byte[] text = String.join("", lines).getBytes(StandardCharsets.UTF_8);
        o.writeInt(text.length);
        o.write(text);
        return bytes.toByteArray();
    }

    // "size ROWS COLUMNS", "tile CHAR ID KIND", "ground" and ROWS lines of COLUMNS characters,
    // "object A B SPRITE ROTATION", "trigger A B SEGMENT [HEIGHT LENGTH]"; cell index = a * columns + b
    static byte[] map(String name) throws IOException {
        List<String> lines = lines(name);
        if (lines == null) return null;
        Map<Character, int[]> tiles = new HashMap<>();
        ByteArrayOutputStream objects = new ByteArrayOutputStream(), triggers = new ByteArrayOutputStream();
        DataOutputStream ob = new DataOutputStream(objects), tr = new DataOutputStream(triggers);
        int rows = 0, columns = 0, objectCount = 0, triggerCount = 0;
        List<String> ground = new ArrayList<>();
        for (int i = 0; i < lines.size(); i++) {
            String[] w = lines.get(i).split("\\s+");
            switch (w[0]) {
                case "size": rows = Integer.parseInt(w[1]); columns = Integer.parseInt(w[2]); break;
                case "tile": tiles.put(w[1].charAt(0), new int[] {Integer.parseInt(w[2]), Integer.parseInt(w[3])}); break;
                // Takes the next rows lines as the grid and skips past them, so "size" must come
                // before "ground".
                case "ground": ground = lines.subList(i + 1, i + 1 + rows); i += rows; break;
                case "object":
                    // The cell index uses the columns value known at this point, so "size" must
                    // precede objects; with 20 columns, "object 3 5 ..." gives cell 65.
                    ob.writeShort(Integer.parseInt(w[1]) * columns + Integer.parseInt(w[2]));
                    ob.writeByte(Integer.parseInt(w[3]));
                    ob.writeByte(Integer.parseInt(w[4]));
                    objectCount++;
                    break;
                case "trigger":
                    tr.writeShort(Integer.parseInt(w[1]) * columns + Integer.parseInt(w[2]));
                    tr.writeByte(Integer.parseInt(w[3]));
                    // A zero byte sits between the segment number and the height.
                    tr.writeByte(0);
                    // Height and length each default to 1 when omitted.
                    tr.writeByte(w.length > 4 ? Integer.parseInt(w[4]) : 1);
                    tr.writeByte(w.length > 5 ? Integer.parseInt(w[5]) : 1);
                    triggerCount++;
                    break;
                default: throw new IllegalStateException(name + ": " + lines.get(i));
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        o.writeByte(rows);
        o.writeByte(columns);
        for (String row : ground) {
            for (int b = 0; b < columns; b++) {
                // Each grid character is looked up in the tile table; tile[0] is the ID and
                // tile[1] the kind.
                int[] tile = tiles.get(row.charAt(b));
                o.writeByte(tile[0]);
                // An ID of 255 is written alone; any other ID is followed by its kind byte, so
                // rows vary in byte length.
                if (tile[0] != 255) o.writeByte(tile[1]);
            }
        }
        o.writeShort(objectCount);
        o.write(objects.toByteArray());
        o.writeShort(triggerCount);
        o.write(triggers.toByteArray());
        return bytes.toByteArray();
    }

    // "segment N", "LABEL:", and "OP OPERAND..." lines; an operand is a number, a register f3 / v3 / s3
    // (bank 0 / 1 / 2) or @LABEL (16 bits, counted from the segment's start)
    static byte[] script(String name) throws IOException {
        List<String> lines = lines(name);
        if (lines == null) return null;
        // Three parallel lists with one element per slot: a flag, an operand type and a byte
        // value.
        List<Integer> flags = new ArrayList<>(), types = new ArrayList<>(), values = new ArrayList<>();
        // Segment number to the slot index where that segment begins.
        Map<Integer, Integer> starts = new HashMap<>();
        Map<String, Integer> labels = new HashMap<>();
        List<int[]> fixups = new ArrayList<>();
        List<String> fixupLabels = new ArrayList<>();
        int segment = -1, segmentStart = 0, segmentCount = 0;
        for (String line : lines) {
            String[] w = line.split("\\s+");
            if (w[0].equals("segment")) {
                segment = Integer.parseInt(w[1]);
                segmentStart = flags.size();
                starts.put(segment, segmentStart);
                segmentCount = Math.max(segmentCount, segment + 1);
                continue;
            }
            if (w[0].endsWith(":")) {
                // Keys are "segment:label" and values are offsets from the segment's start, so the
                // same label may be reused in another segment; labels before any segment line go
                // under segment -1.
                labels.put(segment + ":" + w[0].substring(0, w[0].length() - 1), flags.size() - segmentStart);
                continue;
            }
            Integer op = OPS.get(w[0]);
            if (op == null) throw new IllegalStateException(name + ": unknown op " + line);
            int at = flags.size();
            for (int k = 1; k < w.length; k++) {
                String a = w[k];
                if (a.startsWith("@")) {
                    // Records the slot index and segment so the label can be resolved later, and
                    // reserves two type-64 slots for it.
                    fixups.add(new int[] {flags.size(), segment});
                    fixupLabels.add(a.substring(1));
                    slots(flags, types, values, 64, 0, 2);
                } else if (a.matches("[fvs]\\d+")) {
                    // The register bank is the letter's index in "fvs": f is 0, v is 1, s is 2.
                    slots(flags, types, values, "fvs".indexOf(a.charAt(0)), Integer.parseInt(a.substring(1)), 1);
                } else {
                    int v = Integer.parseInt(a);
                    // 0 to 255 takes one type-32 slot; -128 to -1 one type-48 slot; 256 to 65535
                    // two type-64 slots; anything else four type-80 slots, so -200 becomes 255,
                    // 255, 255, 56.
                    if (v >= 0 && v <= 255) slots(flags, types, values, 32, v, 1);
                    else if (v >= -128 && v < 0) slots(flags, types, values, 48, v, 1);
                    else if (v > 0 && v <= 65535) slots(flags, types, values, 64, v, 2);
                    else slots(flags, types, values, 80, v, 4);
                }
            }
            if (flags.size() == at) slots(flags, types, values, 32, 0, 1); // at least one slot is always read
            // The op goes into the flag of the instruction's first slot, with 0x80 added for ops
            // in STOPS, so walk (43) becomes 171; every other slot keeps flag 0.
            flags.set(at, op | (STOPS.contains(op) ? 0x80 : 0));
        }
        // Labels are resolved only after every line is read, so a jump may point forward; each
        // reference is looked up in the segment where it appeared.
        for (int i = 0; i < fixups.size(); i++) {
            int[] f = fixups.get(i);
            Integer target = labels.get(f[1] + ":" + fixupLabels.get(i));
            if (target == null) throw new IllegalStateException(name + ": no label " + fixupLabels.get(i));
            // The target offset is split big-endian into the two slots reserved for it.
            int[] b = split(target, 2);
            values.set(f[0], b[0]);
            values.set(f[0] + 1, b[1]);
        }
        int length = flags.size();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(bytes);
        // segmentCount is one more than the highest segment number seen.
        o.writeShort(segmentCount);
        int next = length;
        // One offset per segment plus a final entry holding the total slot count, which ends the
        // last segment.
        short[] offsets = new short[segmentCount + 1];
        offsets[segmentCount] = (short) length;
        for (int s = segmentCount - 1; s >= 0; s--) { // a segment not written is empty: it starts where the next one does
            if (starts.containsKey(s)) next = starts.get(s);
            offsets[s] = (short) next;
        }
        for (short s : offsets) o.writeShort(s);
        for (int f : flags) o.writeByte(f);
        o.writeByte(2); // the flag after the last instruction
        for (int v : types) o.writeByte(v);
        // writeByte keeps the low 8 bits of each value.
        for (int v : values) o.writeByte(v);
        return bytes.toByteArray();
    }

    // one operand: the first slot carries the type
    static void slots(List<Integer> flags, List<Integer> types, List<Integer> values, int type, int v, int count) {
        // Every slot of the operand gets the same type byte and a flag of 0; script later
        // overwrites the flag of an instruction's first slot.
        int[] b = split(v, count);
        for (int k = 0; k < count; k++) {
            flags.add(0);
            types.add(type);
            values.add(b[k]);
        }
    }

    // a value over count slots, big-endian (as ScriptInterpreter.run reads 16 and 32 bits)
    static int[] split(int v, int count) {
        int[] b = new int[count];
        // The low byte goes last; with count 1 the loop is skipped, so only the low byte is kept
        // and -5 becomes 251.
        b[count - 1] = v & 0xFF;
        // The arithmetic shift carries the sign into the upper bytes; split(300, 2) gives {1, 44}.
        int rest = v >> 8;
        for (int k = count - 2; k >= 0; k--) {
            b[k] = rest & 0xFF;
            rest >>= 8;
        }
        return b;
    }
}
