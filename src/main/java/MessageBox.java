/*
 * Loads groups of text items from the loader and shows them a page of two lines at a time. Each
 * item carries a code indexing a label table; items whose label equals one fixed string are drawn
 * as a centred panel, the rest as a name tag over a bottom text area. draw and handleKey need load
 * and then selectGroup first, and after release load must run again.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// 通用消息框
public final class MessageBox
{
	private String[] strings;
	private String[][] messages;
	private int[][] messageCodes;
	private int[] messageLengths;
	private int messageCount = 0;
	private BinFileLoader loader;
	/**
	 * Split of the current item: element 0 is read as the line count and element k as the
	 * character length of line k.
	 */
	private byte[] lineLengths;
	private int groupIndex = 0;
	private static int padding = 10;
	private static int maxWidth = 200;
	public static int fontSize = 9;
	private int itemIndex = 0;
	private int lineStart = 0;
	public static int boxHeight = 56;
	private int baseY = 322;
	private int lineOffset = 0;
	private int linesPerPage = 2;
	private int textX = 12;
	private static int boxPadding = 8;

	public MessageBox(final BinFileLoader binFileLoader)
	{
		try
		{
			this.loader = binFileLoader;
		}
		catch (Exception ex)
		{
		}
	}

	public final void release()
	{
		this.strings = null;
		this.messages = null;
		this.messageCodes = null;
		this.messageLengths = null;
		this.lineLengths = null;
		System.gc();
	}

	/**
	 * type picks the length prefix: 1 signed byte, 2 signed short, 4 int, 11 and 12 unsigned byte
	 * and short, any other value one byte; on a read error the message is printed and the empty
	 * string returned.
	 */
	private static String readString(final DataInputStream dataInputStream,final int type)
	{
		String string = "";
		try
		{
			int len=1;
			switch(type){
				case 1:len=dataInputStream.readByte();break;
				case 2:len=dataInputStream.readShort();break;
				case 4:len=dataInputStream.readInt();break;
				case 11:len=dataInputStream.readUnsignedByte();break;
				case 12:len=dataInputStream.readUnsignedShort();break;
			}
			final byte[] buf = new byte[len];
			dataInputStream.readFully(buf, 0, buf.length);
			string = new String(buf, 0, buf.length,"UTF-8");
		}
		catch (Exception ex)
		{
			System.out.println("Err in Reading Strings" + ex.getMessage());
		}
		return string;
	}

	public final void load(final int seek)
	{
		try
		{
			// Data starts one byte past seek: a count and that many byte-prefixed labels, a group
			// count, then per group an item count and pairs of label code byte and short-prefixed
			// text; counts above 127 read as negative and end in a RuntimeException.
			final DataInputStream loader = this.loader.seek(seek + 1);

			this.strings = new String[loader.readByte()];
			for (int i = 0; i < this.strings.length; ++i)
			{
				this.strings[i] = MessageBox.readString(loader,1);
			}

			this.messageLengths = new int[this.messageCount = loader.readByte()];
			this.messages = new String[this.messageCount][];
			this.messageCodes = new int[this.messageCount][];

			for (int k = 0; k < this.messageCount; ++k)
			{
				this.messageLengths[k] = loader.readByte();
				this.messageCodes[k] = new int[this.messageLengths[k]];
				this.messages[k] = new String[this.messageLengths[k]];

				for (int l = 0; l < this.messageLengths[k]; ++l)
				{
					this.messageCodes[k][l] = loader.readByte();
					this.messages[k][l] = MessageBox.readString(loader,2);
				}
			}
		}
		catch (Exception ex)
		{
			throw new RuntimeException(ex.toString());
		}
	}

	public final void selectGroup(final int groupIndex)
	{
		this.itemIndex = (this.lineStart = (this.lineOffset = 0));
		this.lineLengths = TextFile.splitLinesAtPunct(this.messages[this.groupIndex = groupIndex][this.itemIndex], MessageBox.maxWidth, MessageBox.padding);
	}

	public final void draw(final Graphics g)
	{

		if (this.isSpecialEntry())
		{
			// With boxHeight 56 the panel top is (320 - 66) >> 1 = 127, and line i is drawn at 131
			// + 28 * i.
			int y = 320 - MessageBox.boxHeight - 10;
			y = y >> 1;
			g.setColor(6834720);
			g.fillRect(0, y, 240, MessageBox.boxHeight + 10);
			BattleScreen.drawFrame(g, -5, y, 250, MessageBox.boxHeight + 10);
			int sub = 0;
			for (int i = 0; i < this.linesPerPage; ++i)
			{
				// Lines are cut by offsets: with lineLengths {3, 10, 8, 5} the first page shows
				// characters 0-10 and 10-18; after one key press lineOffset is 18, the single
				// remaining line runs to the end of the text and the second row is empty.
				sub = ( i == 0 ) ? this.lineOffset : (sub + this.lineLengths[this.lineStart + i]);
				int end = ( this.lineStart + i + 1 >= this.lineLengths[0] ) ? this.messages[this.groupIndex][this.itemIndex].length() : sub + this.lineLengths[this.lineStart + i + 1];
				if (end >= this.messages[this.groupIndex][this.itemIndex].length())
				{
					end = this.messages[this.groupIndex][this.itemIndex].length();
				}
				g.setColor(16776960);
				g.drawString(this.messages[this.groupIndex][this.itemIndex].substring(sub, end), this.textX, y + 5 + MessageBox.boxHeight / this.linesPerPage * i + (MessageBox.boxHeight / this.linesPerPage - 20) / 2 - 5, Graphics.TOP | Graphics.LEFT);
			}
		}
		else
		{
			// With the defaults this is 322 + 5 - 56 - 8 - 20 - 10 = 233, the top of the 90 by 30
			// name tag.
			int y = this.baseY + 5 - MessageBox.boxHeight - MessageBox.boxPadding - 20 - 10;
			final int left = 8;
			int boxW = 90;
			int boxH = 30;
			g.setColor(5055505);
			g.fillRoundRect(left , y , boxW , boxH , 2, 2);
			g.setColor(5055505);
			g.fillRoundRect(left + 1, y + 1, boxW - 2, boxH - 2, 2, 2);
			g.setColor(16743743);
			g.fillRoundRect(left + 2, y + 2, boxW - 4, boxH - 4, 2, 2);
			g.setColor(16743743);
			g.fillRoundRect(left + 3, y + 3, boxW - 6, boxH - 6, 2, 2);
			g.setColor(11096088);
			g.fillRoundRect(left + 4, y + 4, boxW - 8, boxH - 8, 2, 2);
			g.setColor(11096088);
			g.fillRoundRect(left + 5, y + 5, boxW - 10, boxH - 10, 2, 2);
			g.setColor(16777215);
			g.drawString(this.strings[this.messageCodes[this.groupIndex][this.itemIndex]], left + boxW / 2, this.baseY + 5 - MessageBox.boxHeight - MessageBox.boxPadding - 20 - 10 + 5 - 5 + 4, Graphics.HCENTER | Graphics.TOP);
			int sub = 0;
			for (int i = 0; i < this.linesPerPage; ++i)
			{
				sub = ( i == 0 ) ? this.lineOffset : (sub + this.lineLengths[this.lineStart + i]);
				int end = ( this.lineStart + i + 1 >= this.lineLengths[0] ) ? this.messages[this.groupIndex][this.itemIndex].length() : sub + this.lineLengths[this.lineStart + i + 1];
				if (end >= this.messages[this.groupIndex][this.itemIndex].length())
				{
					end = this.messages[this.groupIndex][this.itemIndex].length();
				}
				g.setColor(0);
				g.drawString(this.messages[this.groupIndex][this.itemIndex].substring(sub, end), this.textX, this.baseY - MessageBox.boxHeight / 2 * (this.linesPerPage - i) + (MessageBox.boxHeight / 2 - 20) / 2 - 5, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public final boolean handleKey(final int key)
	{
		switch (key)
		{
		case -6:
		case -5:
		case Canvas.KEY_NUM5:
			// The old offset is kept so a failed advance can be undone; the loop adds the lengths
			// of this page's lines, moving lineOffset to the next page's first character.
			final int old = this.lineOffset;
			for (int i = 1; i <= this.linesPerPage; ++i)
			{
				if (this.lineStart + i < this.lineLengths[0])
				{
					this.lineOffset += this.lineLengths[this.lineStart + i];
				}
			}
			this.lineStart += this.linesPerPage;
			if (this.lineStart >= this.lineLengths[0])
			{
				// Past the last item the page change is undone and true returned, so the last page
				// stays on screen; otherwise the next item is split and shown from its start.
				if (++this.itemIndex >= this.messages[this.groupIndex].length)
				{
					--this.itemIndex;
					this.lineStart -= this.linesPerPage;
					this.lineOffset = old;
					return true;
				}
				this.lineOffset = 0;
				this.lineLengths = TextFile.splitLinesAtPunct(this.messages[this.groupIndex][this.itemIndex], MessageBox.maxWidth, MessageBox.padding);
				this.lineStart = 0;
			}
			return false;
		}
		return false;
	}

	public final boolean isSpecialEntry()
	{
		return this.strings[this.messageCodes[this.groupIndex][this.itemIndex]].equals("\u7cfb\u7edf");
	}
}
