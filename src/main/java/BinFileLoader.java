/*
 * Reads a resource file named by one character: a one-byte entry count, that many big-endian
 * four-byte offsets, then the entry bodies back to back. The constructor parses the offsets and,
 * for a positive index, keeps the first offsets[index] body bytes in memory so entries below index
 * can be decoded as images. The seek method reopens the file to stream any entry. An optional
 * fixed number of cache slots holds decoded images, replacing the least recently used slot when a
 * new image is needed.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class BinFileLoader
{
    private byte[]          data;
    private DataInputStream stream;
    public Image            currentImage;

    private Image[]         imageCache;
    private short[]         cacheKeys;
    /**
     * Recency rank per slot: 0 is the least recently used and imageSlots - 1 the most; clearCache
     * sets them to 0..imageSlots-1.
     */
    private short[]         cacheAge;
    private short           imageSlots;

    private int[]           offsets;
    private int             offsetCount;
    private char            fileId;
    private int             index;
    private int             currentIndex;

    public BinFileLoader( char fileId, int index, int imageSlots ) throws IOException
    {
        this.offsetCount = 0;
        this.index = 0;
        this.imageSlots = 0;
        this.fileId = fileId;
        this.index = index;
        this.imageSlots = (short)imageSlots;
        stream = new DataInputStream( "".getClass().getResourceAsStream( "/" + fileId ) );
        readHeader();
    }

    private void readHeader() throws IOException
    {
        currentIndex = 0;
        offsetCount = stream.readUnsignedByte();
        offsets = new int[offsetCount];
        int i = 0;

        for ( ; i < offsetCount; ++i )
            offsets[i] = stream.readInt();

        if ( index <= 0 ) return;
        // offsets[index] is the byte length of entries 0 to index - 1; the cache arrays are only
        // built on this path.
        data = new byte[offsets[index]];
        stream.readFully( data );

        if ( imageSlots > 0 )
        {
            imageCache = new Image[imageSlots];
            cacheKeys = new short[imageSlots];
            cacheAge = new short[imageSlots];
            clearCache();
        }
        currentIndex = index;
    }

    public final DataInputStream seek( int p_index ) throws IOException
    {
        close();
        stream = new DataInputStream( "".getClass().getResourceAsStream(
            "/" + fileId ) );
        // Skips the header, one count byte plus four bytes per offset, then the body offset: e.g.
        // 5 offsets and offsets[2] = 300 skip 21 + 300 = 321 bytes.
        stream.skipBytes( (offsetCount << 2) + 1 + offsets[p_index] );
        currentIndex = p_index;
        return stream;
    }

    public final void close()
    {
        try
        {
            stream.close();
        }
        catch ( Exception exception )
        {
        }
        stream = null;
    }

    public final DataInputStream getStream()
    {
        currentIndex++;
        return stream;
    }

    final Image loadImage( int p_index )
    {
        Image image = null;

        try
        {
            // An entry ends at the next offset, so p_index must be below offsetCount - 1; an empty
            // entry or any failure gives null.
            int i = offsets[p_index];
            int j = offsets[p_index + 1] - offsets[p_index];
            if ( j == 0 ) return null;
            image = Image.createImage( data, i, j );
        }
        catch ( Exception exception )
        {
        }
        return image;
    }

    public final void clearCache()
    {
        currentImage = null;
        for ( short s = 0; s < imageSlots; s++ )
        {
            cacheKeys[s] = -1;
            cacheAge[s] = s;
            imageCache[s] = null;
        }
    }

    public final Image getCachedImage( int p_id )
    {
        currentImage = null;

        if ( imageSlots > 0 )
        {
            short probe = 0;
            short slot = -1;
            while ( slot < 0 && probe < imageSlots )
                if ( cacheKeys[probe] == p_id )
                    slot = probe;
                else probe++;

            if ( slot < 0 )
            {
                // Not cached: take the least recently used slot
                slot = 0;
                // On a miss, the slot ranked 0 is replaced, with slot 0 as fallback.
                for ( short n = 0; n < imageSlots; n++ )
                    if ( cacheAge[n] == 0 )
                    {
                        slot = n;
                        break;
                    }

                imageCache[slot] = createImage( p_id );
                cacheKeys[slot] = (short)p_id;
            }

            // Mark the slot as most recently used
            short age = cacheAge[slot];
            // Promotes the slot and moves down every slot ranked above it: ranks [0,1,2] with a
            // hit on slot 0 become [3,1,2], then [2,0,1].
            cacheAge[slot] = imageSlots;
            for ( short n = 0; n < imageSlots; n++ )
                if ( cacheAge[n] > age ) cacheAge[n]--;

            currentImage = imageCache[slot];
        }
        else
        {
            currentImage = createImage( p_id );
        }

        return currentImage;
    }

    private Image createImage( int p_index )
    {
        Image image = null;

        try
        {
            int i = offsets[p_index];
            int j = offsets[p_index + 1] - offsets[p_index];
            if ( j == 0 ) return null;
            image = Image.createImage( data, i, j );
        }
        catch ( Exception exception )
        {
        }
        return image;
    }
}
