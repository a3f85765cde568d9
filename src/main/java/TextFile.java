/*
 * Loads a block of text lines from a stream and splits strings into lines that fit a pixel width
 * in the small font. The constructor reads per-line lengths, builds running offsets, decodes the
 * whole body as UTF-8 and cuts it into lines. The two static splitters return a byte array whose
 * first entry is the line count and whose following entries are the character length of each line.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextFile
{
    public int             lineCount;
    private String[]       lines;

    /**
     * Characters that should not begin a wrapped line; splitLinesAtPunct pulls one onto the end of
     * the line before it.
     */
    private static String punctuation = ".,;。，；？！?!、)]}>）'`”";

    public TextFile( DataInputStream stream ) throws IOException
    {
        lineCount = stream.readUnsignedShort(); // get total lines
        short[] aoffset = new short[lineCount + 1];
        // 先计算每行字符串在全文中的起止位置
        for ( int n = 1; n <= lineCount; n++ )
        {
            short bytes = (short)stream.readUnsignedByte();
            aoffset[n] = (short)(bytes + aoffset[n - 1]);
        }
        // 读入全文长度及全部文本字节
        int stringLength = stream.readInt();
        byte[] temp = new byte[stringLength];
        stream.readFully( temp, 0, stringLength );
        // 将创建的temp转换成新的字符串
        String text = new String( temp, 0, stringLength, "UTF-8" );
        // 准备接受行信息
        lines = new String[lineCount];

        for ( int line = 0; line < lineCount; line++ )
        {
            lines[line] = text.substring( aoffset[line], aoffset[line + 1] );
        }
        System.gc();
    }

    public final String getLine( int index )
    {
        // Out-of-range indexes return an empty string.
        if ( index < 0 || index >= lineCount ) return "";
        return lines[index];
    }

    public static byte[] splitLines( String text, int limitWidth, int defaultLineLength )
    {
        int textLength = text.length();
        int defaultLenth = defaultLineLength;
        int offset = 0;
        int index = 0;
        byte[] result = new byte[(textLength / defaultLineLength) + 2];
        // The start length is not measured; it grows by one while one more character still fits
        // limitWidth. Example: 10 characters at 10 px each, default 4, limit 45 cut at 4 and 4,
        // then 2 remain, giving [3, 4, 4, 2].
        while ( textLength > offset + defaultLenth )
        {
            // Try string of defaultLenth+1 length
            if ( MainCanvas.smallFont.substringWidth( text, offset,
                defaultLenth + 1 ) > limitWidth )
            {
                index++;
                result[index] = (byte)defaultLenth;
                offset += defaultLenth;
                defaultLenth = defaultLineLength;
                continue;
            }
            defaultLenth++;
        }
        index++;
        result[index] = (byte)(textLength - offset);
        result[0] = (byte)index;
        return result;
    }

    public static byte[] splitLinesAtPunct( String text, int limitWidth, int defaultLineLength )
    {
        int textLength = text.length();
        int defaultLenth = defaultLineLength;
        int offset = 0;
        int index = 0;
        byte[] result = new byte[(textLength / defaultLineLength) + 2];
        while ( textLength > offset + defaultLenth )
        {
            // Try string of defaultLenth+1 length
            if ( MainCanvas.smallFont.substringWidth( text, offset,
                defaultLenth + 1 ) > limitWidth )
            {
                // If the character after the cut is punctuation it joins this line, so the final
                // remainder can be empty and is then not counted.
                if ( offset + defaultLenth < textLength
                    && punctuation.indexOf( text.charAt( offset + defaultLenth ) ) >= 0 )
                {
                    defaultLenth = defaultLenth + 1;
                }
                index++;
                result[index] = (byte)defaultLenth;
                offset += defaultLenth;
                defaultLenth = defaultLineLength;
                continue;
            }
            defaultLenth++;
        }
        if ( textLength - offset != 0 )
        {
            index++;
            result[index] = (byte)(textLength - offset);
        }
        result[0] = (byte)index;
        return result;
    }
}
