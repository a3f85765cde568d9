/*
 * Loads one isometric map record from a packed binary file and keeps its ground tiles, building
 * layers, script objects and their saved states in parallel per-cell arrays. It then draws the map
 * and answers movement and script queries against it. Ground tiles are pre-rendered into a
 * wrap-around offscreen buffer. redrawArea refills that buffer a strip at a time as
 * scrollHorizontal and scrollVertical move the camera. paint copies the buffer to the screen, then
 * walks the grid drawing layer sprites and the owner's units so that later draws cover earlier
 * ones. The code needs loadMap before prepareObjects, createBuffer before recenter or any fast
 * scroll, and a script runner from startDialog before updateCamera or a script-triggering
 * canMoveTo.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {
	/**
	 * Owner screen; supplies unit positions and flags, save slots, unit drawing and the shared
	 * small image loader.
	 */
	public BattleScreen game;
	public MessageBox dialog;
	public ScriptRunner script;
	/**
	 * Ground tile images; minimap cell images are read from index 95 onward.
	 */
	private BinFileLoader tiles;
	/**
	 * Layer sprite images, indexed by the low 14 bits of a tileLayers entry.
	 */
	private BinFileLoader sprites;
	/**
	 * Map records, one per map id; the same loader is handed to the ScriptRunner.
	 */
	private BinFileLoader mapFile;
	private int entryCount;
	private int objectCount;
	/**
	 * Ground tile per cell, or -1 for none (stored as 255). Every cell array is indexed as major *
	 * columns + minor.
	 */
	private int[] tileIds;
	/**
	 * -1 means no layer. An entry cell holds a plain sprite id. Every other cell of its footprint
	 * holds bit 14 set, the id in the low 14 bits, and the entry cell index from bit 16 up.
	 */
	private int[] tileLayers;
	/**
	 * -1 means no object. An anchor holds the script id in bits 0-7, height in 8-15 and length in
	 * 16-23. Each other cell of the object holds 1 << 30 plus the anchor index, so a right shift
	 * by 30 gives 0 for anchors and 1 for these references.
	 */
	private int[] cellLinks;
	/**
	 * Object state per anchor. The low 6 bits are a state: 1 hides the layer and makes getCellType
	 * return -1, and 2 draws the next sprite id. Bit 6 disables the object's script.
	 */
	private int[] cellData;
	private byte[] tileKinds;
	/**
	 * Layer orientation: 1 swaps footprint width and height and uses the second drawing path;
	 * other values use neither unit test in drawObjectsOnCell.
	 */
	private byte[] tileRotations;
	/**
	 * Entry cells of layer entries in file order; only set between loadMap and prepareObjects,
	 * which drops it.
	 */
	private int[] pendingCells;
	/**
	 * Entry cell from enterMap; prepareObjects passes it to cellToScreenX and cellToScreenY to
	 * place unit 0.
	 */
	private int originX;
	private int originY;
	/**
	 * Camera position in map pixels; toScreenX and toScreenY subtract it.
	 */
	private int scrollX;
	private int scrollY;
	private int viewLeft;
	private int viewTop;
	private int mapPixelWidth;
	private int mapPixelHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * rows sets the horizontal origin (16 * rows) of the isometric projection, while columns is
	 * the stride of every cell array.
	 */
	private int rows;
	public int columns;
	private int cellCount;
	private int mapId;
	/**
	 * One flag per unit slot, cleared at the start of each paintMap; units whose flag is still
	 * clear after the grid walk are drawn last.
	 */
	public boolean[] spriteDrawn;
	/**
	 * When true, paint rescans the visible index range for the current scroll; setViewport clears
	 * these when the whole map fits the view.
	 */
	private boolean needColumnRange;
	private boolean needRowRange;
	private int firstColumn;
	private int firstRow;
	private int lastColumn;
	private int lastRow;
	/**
	 * paintMap starts this many indexes before the first visible column and row, clamped at 0.
	 */
	private int marginX;
	private int marginY;
	/**
	 * Advanced once per updateCamera and wrapped to 0 at 1000; drives the bob of sprites 131 and
	 * 132.
	 */
	private int frameCounter;
	private boolean moved;
	private int animPeriod;
	/**
	 * -1 while idle. Otherwise animTimerA counts 0..7 for sprites 5 and 6, and animTimerB counts
	 * 0..11 for sprite 8.
	 */
	private int animTimerA;
	private int animTimerB;
	
	/**
	 * Ring buffer of pre-drawn ground slots, each 16 by 8 pixels; its logical origin sits at
	 * wrapX, wrapY inside the image.
	 */
	private Image buffer;
	private Graphics bufferGraphics;
	private int bufferWidth;
	private int bufferHeight;
	/**
	 * Screen position of the buffer's logical top-left corner; fast scrolling keeps it within one
	 * slot outside the view edge.
	 */
	private int bufferOffsetX;
	private int bufferOffsetY;
	/**
	 * Pixel offsets of the logical origin inside the buffer, kept in [0, bufferWidth) and [0,
	 * bufferHeight).
	 */
	private int wrapX;
	private int wrapY;
	/**
	 * viewCols counts 8-pixel slot rows (44) and viewRows counts 16-pixel slot columns (19) in the
	 * buffer.
	 */
	private int viewCols;
	private int viewRows;
	/**
	 * Map slot indexes held at the buffer's logical top (tileCol, 8-pixel rows) and left edge
	 * (tileRow, 16-pixel columns).
	 */
	private int tileCol;
	private int tileRow;
	
	/**
	 * Holds MainCanvas.graphics while drawTile points it at the buffer.
	 */
	private Graphics savedGraphics;

	/**
	 * Opens and closes each loader once, then sets mapId to -1 so no map counts as loaded.
	 */
	public TileMap(BattleScreen owner) {
		mapId = 0;
		needColumnRange = true;
		needRowRange = true;
		firstColumn = -1;
		firstRow = -1;
		lastColumn = -1;
		lastRow = -1;
		marginX = 0;
		marginY = 0;
		frameCounter = 0;
		moved = false;
		animPeriod = 6;
		animTimerA = -1;
		animTimerB = -1;
		spriteDrawn = new boolean[4];
		viewLeft = 0;
		viewTop = 0;
		mapPixelWidth = 0;
		mapPixelHeight = 0;
		game = owner;
		try {
			sprites = new BinFileLoader('p', 137, 137);
		} catch (Exception e) {
		}
		sprites.close();
		try {
			tiles = new BinFileLoader('a', 102, 102);
		} catch (Exception e) {
		}
		tiles.close();
		try {
			mapFile = new BinFileLoader('m', 30, 0);
		} catch (Exception e) {
		}
		mapFile.close();
		mapId = -1;
	}

	public final int getMapId() {
		return mapId;
	}

	/**
	 * Creates the script runner and message box on first use and reuses them afterwards, then
	 * loads the same id into both. The runner is built on mapFile, so scripts read from the map
	 * file.
	 */
	public final void startDialog(int textId) {
		if (script == null) {
			script = new ScriptRunner(game, mapFile);
		}
		script.loadScript(textId);
		if (dialog == null) {
			dialog = new MessageBox(game.host.tinyBin);
		}
		dialog.load(textId);
	}

	/**
	 * Drops both dialog objects so the next startDialog rebuilds them; the runner's host link is
	 * cleared before the reference is dropped.
	 */
	public final void release() {
		if (dialog != null) {
			dialog.release();
		}
		if (script != null) {
			script.host = null;
		}
		dialog = null;
		script = null;
		mapId = -1;
		System.gc();
	}

	/**
	 * Only records where to enter. prepareObjects later turns entryRow and entryColumn into unit
	 * 0's position, and resetting frameCounter restarts the bob cycle.
	 */
	public final void enterMap(int mapId, int entryRow, int entryColumn) {
		game.openSubScreen(mapId);
		frameCounter = 0;
		this.mapId = mapId;
		originX = entryRow;
		originY = entryColumn;
	}

	/**
	 * Record layout: row and column counts as bytes. Then, per cell, a ground tile byte (255 for
	 * none), followed by a kind byte only when the tile is present. Then a short count of layer
	 * entries, each a cell short, a layer byte (255 for none) and a rotation byte. Then an
	 * unsigned short count of objects, each a cell, a script id, a skipped byte, a height and a
	 * length. Any read error is rethrown as a RuntimeException carrying its message.
	 */
	public final void loadMap() {
		// Frees the previous map's arrays and clears the loader caches before reading.
		unload();
		try {
			int offset = 0;
			DataInputStream stream = mapFile.seek(offset + mapId);
			rows = stream.readByte();
			columns = stream.readByte();
			cellCount = rows * columns;
			tileIds = new int[cellCount];
			tileLayers = new int[cellCount];
			cellLinks = new int[cellCount];
			cellData = new int[cellCount];
			tileKinds = new byte[cellCount];
			tileRotations = new byte[cellCount];
			// Each cell starts with no layer, no object and state 0; the entry and object loops
			// below overwrite only the cells they name.
			for (int i = 0; i < cellCount; i++) {
				tileIds[i] = stream.readUnsignedByte();
				if (tileIds[i] == 255) {
					tileIds[i] = -1;
				}
				// Only present tiles store a kind byte, so the stream position depends on this
				// test.
				if (tileIds[i] > -1) {
					tileKinds[i] = stream.readByte();
				} else {
					tileKinds[i] = 0;
				}
				tileLayers[i] = -1;
				tileRotations[i] = 0;
				cellLinks[i] = -1;
				cellData[i] = 0;
			}
			entryCount = stream.readShort();
			pendingCells = new int[entryCount];
			for (int i = 0; i < entryCount; i++) {
				pendingCells[i] = stream.readShort();
				int value;
				if ((value = stream.readUnsignedByte()) == 255) {
					value = -1;
				}
				tileLayers[pendingCells[i]] = value;
				tileRotations[pendingCells[i]] = stream.readByte();
			}
			objectCount = stream.readUnsignedShort();
			for (int i = 0; i < objectCount; i++) {
				int cellPos = stream.readUnsignedShort();
				int scriptId = stream.readUnsignedByte();
				stream.readUnsignedByte();
				int height = stream.readUnsignedByte();
				int length = stream.readUnsignedByte();
				// A zero size is read as 1, so every object covers at least its anchor cell.
				if (height == 0) {
					height = 1;
				}
				if (length == 0) {
					length = 1;
				}
				// Example: script 7, height 2, length 3 gives 7 + 512 + 196608 = 197127. The five
				// other cells of the 2 by 3 block get cellPos + 1073741824 (1 << 30).
				cellLinks[cellPos] = scriptId + (height << 8) + (length << 16);
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < length; x++) {
						if (y != 0 || x != 0) {
							cellLinks[cellPos + y * columns
									+ x] = cellPos + 1073741824;
						}
					}
				}
			}
			mapFile.close();
		} catch (Exception e) {
			throw new RuntimeException(new StringBuffer().append("find errs in loadMap").append(
					e.getMessage()).toString());
		}
	}

	/**
	 * Finishes setting up what loadMap read. It spreads each layer over its footprint, sizes the
	 * map in pixels, places unit 0 at the entry cell and loads each anchor's saved state.
	 */
	public final void prepareObjects() {

		{
			for (int i = 0; i < entryCount; i++) {
				int index = this.pendingCells[i];
				// Footprint size comes from the GameView tables; rotation 1 swaps the two
				// dimensions.
				int id = this.tileLayers[index] & 65535;
				int columns = GameView.buildRows[id];
				int rows = GameView.buildCols[id];
				switch (this.tileRotations[index]) {
				case 1:
					columns = GameView.buildCols[id];
					rows = GameView.buildRows[id];
					break;
				}
				// y and x are the far corner of the footprint. Walking back from it marks each
				// footprint cell except the entry cell, which keeps its plain id, so paintMap
				// draws the sprite once. Example: entry 5 in a 10-column map with a 2 by 2
				// footprint gives y 1 and x 6, and marks cells 16, 15 and 6.
				int y = index / this.columns + columns - 1;
				int x = index % this.columns + rows - 1;
				for (int ty = 0; ty < columns; ty++) {
					for (int tx = 0; tx < rows; tx++) {
						if (ty != columns - 1 || tx != rows - 1) {
							this.tileLayers[(y - ty) * this.columns + (x - tx)] = 16384
									| id | index << 16;
						}
					}
				}
			}
			this.pendingCells = null;
			// Example: 10 rows and 12 columns give 16 * 23 = 368 by 8 * 23 = 184 pixels.
			this.mapPixelWidth = 16 * (this.rows + this.columns + 1);
			this.mapPixelHeight = 8 * (this.rows + this.columns + 1);
			// The 16 and 8 offsets put the point inside the entry cell, so pixelToCell maps it
			// back to that same cell.
			this.game.unitX[0] = this.cellToScreenX(this.originX, this.originY) + 16;
			this.game.unitY[0] = cellToScreenY(this.originX, this.originY) + 8;
			this.game.unitPos[0] = this.pixelToCell(this.game.unitX[0],
					this.game.unitY[0]);
			// Maps 0 to 6 own 40 bytes each in saveSlotA from 40 * mapId. Later ids own 20 bytes
			// each in saveSlotB from 20 * (mapId - 7). Anchors take slots in ascending cell order,
			// matching saveObjectStates.
			int idx = 0;
			int size = 20;
			boolean type = true;
			if (this.mapId >= 0 && this.mapId <= 6) {
				size = 40;
				type = false;
			}
			for (int i = 0; i < this.cellCount; i++) {
				if (this.cellLinks[i] < 0) {
					continue;
				}
				int link = this.cellLinks[i] >> 30;
				if (link == 0) {
					int value = type ? this.game.saveSlotB[size * (this.mapId - 7) + idx]
							: this.game.saveSlotA[size * this.mapId + idx];
					this.cellData[i] = value;
					idx++;
				}
			}
		}
	}

	/**
	 * 19 slots of 16 pixels by 44 of 8 pixels make a 304 by 352 buffer, larger than the 240 by 320
	 * screen. The offsets -32 and -16 centre it.
	 */
	public final void createBuffer() {
		this.viewRows = 19;
		this.viewCols = 44;
		this.bufferWidth = this.viewRows << 4;
		this.bufferHeight = this.viewCols << 3;
		this.bufferOffsetX = -1 * ((this.bufferWidth - 240) / 2);
		this.bufferOffsetY = -1 * ((this.bufferHeight - 320) / 2);
		this.wrapX = 0;
		this.wrapY = 0;
		this.tileCol = 0;
		this.tileRow = 0;
		this.buffer = Image.createImage(this.bufferWidth, this.bufferHeight);
		this.bufferGraphics = this.buffer.getGraphics();
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
	}

	/**
	 * Writes states back in the order prepareObjects read them; the byte cast keeps only the low 8
	 * bits of each state.
	 */
	public final void saveObjectStates() {
		int idx = 0;
		int size = 20;
		boolean type = true;
		if (this.mapId >= 0 && this.mapId <= 6) {
			size = 40;
			type = false;
		}
		for (int i = 0; i < this.cellCount; i++) {
			if (this.cellLinks[i] < 0) {
				continue;
			}
			int link = this.cellLinks[i] >> 30;
			if (link == 0) {
				if (!type) {
					this.game.saveSlotA[size * this.mapId + idx] = ((byte) this.cellData[i]);
				} else if (type) {
					this.game.saveSlotB[size * (this.mapId - 7) + idx] = ((byte) this.cellData[i]);
				}
				idx++;
			}
		}
	}

	/**
	 * Clears the view, rescans the visible index ranges when needed, then draws the map.
	 */
	public final void paint(Graphics graphics) {
		graphics.setColor(986895);
		graphics.fillRect(this.viewLeft, this.viewTop, this.viewWidth,
				this.viewHeight);
		if (this.needColumnRange) {
			this.firstColumn = -1;
			this.lastColumn = -1;
			// The first loop index whose diagonal, measured at the view's right edge, reaches the
			// view top gives firstColumn one before it. After that, the first index whose diagonal
			// at the left edge passes the view bottom gives lastColumn.
			int originX = 16 * this.rows;
			for (int i = 0; i <= this.rows; i++) {
				if (this.firstColumn == -1) {
					int diff = 8
							* (this.scrollX + this.viewLeft + this.viewWidth - originX)
							/ 16;
					int position = i * 16 + diff;
					if (position >= this.scrollY + this.viewTop) {
						this.firstColumn = i - 1;
					}
				} else {
					int diff = 8 * (this.scrollX + this.viewLeft - originX)
							/ 16;
					int position = i * 16 + diff;
					if (position >= this.scrollY + this.viewTop
							+ this.viewHeight) {
						this.lastColumn = i;
						break;
					}
				}
			}
			// If no index met a test, the range falls back to the whole map on that side.
			if (this.firstColumn == -1) {
				this.firstColumn = 0;
			}
			if (this.lastColumn == -1) {
				this.lastColumn = this.rows;
			}
		}
		// Same scan for the other axis, with the slope reversed and the edges swapped.
		if (this.needRowRange) {
			this.firstRow = -1;
			this.lastRow = -1;
			int originY = 16 * this.rows;
			for (int i = 0; i <= this.columns; i++) {
				if (this.firstRow == -1) {
					int diff = -8 * (this.scrollX + this.viewLeft - originY)
							/ 16;
					int position = i * 8 * 2 + diff;
					if (position >= this.scrollY + this.viewTop) {
						this.firstRow = i - 1;
					}
				} else {
					int diff = -8
							* (this.scrollX + this.viewLeft + this.viewWidth - originY)
							/ 16;
					int position = i * 8 * 2 + diff;
					if (position >= this.scrollY + this.viewTop
							+ this.viewHeight) {
						this.lastRow = i;
						break;
					}
				}
			}
			if (this.firstRow == -1) {
				this.firstRow = 0;
			}
			if (this.lastRow == -1) {
				this.lastRow = this.columns;
			}
		}
		this.paintMap(graphics);
	}

	/**
	 * Draws the ring buffer four times, offset by one buffer width and height, so the part wrapped
	 * past wrapX or wrapY still fills the screen.
	 */
	private final void paintMap(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.drawImage(this.buffer, this.bufferOffsetX - this.wrapX,
				this.bufferOffsetY - this.wrapY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.buffer, this.bufferOffsetX + this.bufferWidth
				- this.wrapX, this.bufferOffsetY - this.wrapY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.buffer, this.bufferOffsetX - this.wrapX,
				this.bufferOffsetY + this.bufferHeight - this.wrapY, Graphics.TOP | Graphics.LEFT);
		graphics.drawImage(this.buffer, this.bufferOffsetX + this.bufferWidth
				- this.wrapX, this.bufferOffsetY + this.bufferHeight
				- this.wrapY, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < 4; i++) {
			this.spriteDrawn[i] = false;
		}
		int startX = this.firstRow - this.marginY;
		if (startX < 0) {
			startX = 0;
		}
		int startY = this.firstColumn - this.marginX;
		if (startY < 0) {
			startY = 0;
		}

		{
			// Each col step moves the draw point 16 left and 8 down, and each row step starts 16
			// right and 8 down; later cells are drawn over earlier ones.
			for (int row = startX; row < this.lastRow; row++) {
				int drawX = 16 * this.rows - 16 + (row << 4) - (startY << 4);
				int drawY = 0 + (row << 3) + (startY << 3);
				for (int col = startY; col < this.lastColumn; col++) {
					int cellIndex = col * this.columns + row;
					int layerInfo = this.tileLayers[cellIndex];
					// Covered footprint cells (bit 14) are skipped, so each layer sprite is drawn
					// only from its entry cell.
					if (layerInfo >= 0
							&& (this.tileLayers[cellIndex] >> 14 & 1) == 0) {
						int tileId = layerInfo & 16383;
						this.sprites.getCachedImage(tileId + 0);
						int drawPixelX = drawX - GameView.offsetX[tileId];
						int drawPixelY = drawY - GameView.offsetY[tileId];
						int spriteWidth = this.sprites.currentImage.getWidth();
						int spriteHeight = this.sprites.currentImage.getHeight();
						// Draws only when the sprite's box, after scrolling, overlaps the view
						// rectangle.
						if ((drawPixelX - this.scrollX + spriteWidth > this.viewLeft)
								&& (drawPixelX - this.scrollX < this.viewLeft
										+ this.viewWidth)
								&& (drawPixelY - this.scrollY < this.viewTop
										+ this.viewHeight)
								&& (drawPixelY - this.scrollY + spriteHeight > this.viewTop)) {
							boolean visible = true;
							// An object in state 1 hides its layer sprite.
							if (this.cellLinks[cellIndex] > -1) {
								int cellValue = getCellValue(cellIndex);
								int cellFlag = cellValue & 63;
								if (cellFlag == 1) {
									visible = false;
								}
							}
							if (visible) {
								// Cell type 1 draws the sprite before the units behind it; every
								// other type draws those units first so the sprite covers them.
								int layerType = getCellType(cellIndex);
								switch (layerType) {
								case 1:
									this.drawCellSprite(graphics, cellIndex,
											tileId, drawX, drawY);
									this.drawObjectsOnCell(graphics, cellIndex,
											tileId, row, col);
									break;
								default:
									this.drawObjectsOnCell(graphics, cellIndex,
											tileId, row, col);
									this.drawCellSprite(graphics, cellIndex,
											tileId, drawX, drawY);
									break;
								}
							}
						}
					}
					// A unit whose position equals this cell is drawn right after it; the low half
					// of unitPos is compared with col and the high half with row.
					for (int i = 0; i < 4; i++) {
						if (!this.game.unitActive[i]
								|| col != (this.game.unitPos[i] & 65535)
								|| row != this.game.unitPos[i] >> 16) {
							continue;
						}
						this.game.drawUnit(graphics, i);
					}
					drawX -= 16;
					drawY += 8;
				}
			}
			// Any active unit whose flag is still clear is drawn last, on top of the map.
			for (int i = 0; i < 4; i++) {
				if (!this.game.unitActive[i] || this.spriteDrawn[i]) {
					continue;
				}
				this.game.drawUnit(graphics, i);
			}
			// Blacks out the screen outside the view rectangle.
			int rightWidth = 240 - (this.viewLeft + this.viewWidth);
			int bottomHeight = 320 - (this.viewTop + this.viewHeight);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, this.viewTop);
			graphics.fillRect(0, 0, this.viewLeft, 320);
			graphics.fillRect(this.viewLeft + this.viewWidth, 0, rightWidth,
					320);
			graphics.fillRect(0, this.viewTop + this.viewHeight, 240,
					bottomHeight);
		}
	}

	/**
	 * Draws each active, not-yet-drawn unit standing in the strip behind this layer. Its low index
	 * must lie within the footprint depth below col, and its high index within the footprint width
	 * above row. The tables used depend on rotation.
	 */
	private void drawObjectsOnCell(Graphics graphics, int cellIndex,
			int tileId, int row, int col) {
		for (int i = 0; i < 4; i++) {
			if (!this.game.unitActive[i]) {
				continue;
			}
			switch (this.tileRotations[cellIndex]) {
			case 0:
				if ((!this.spriteDrawn[i] && (this.game.unitPos[i] & 65535) < col)
						&& (this.game.unitPos[i] & 65535) >= col
								- GameView.buildLayer[tileId] + 1
						&& this.game.unitPos[i] >> 16 > row
						&& this.game.unitPos[i] >> 16 <= row
								+ GameView.buildCols[tileId] - 1) {
					this.game.drawUnit(graphics, i);
				}
				break;
			case 1:
				if ((!this.spriteDrawn[i] && (this.game.unitPos[i] & 65535) < col)
						&& (this.game.unitPos[i] & 65535) >= col
								- GameView.buildFlags[tileId] + 1
						&& this.game.unitPos[i] >> 16 > row
						&& this.game.unitPos[i] >> 16 <= row
								+ GameView.buildRows[tileId] - 1) {
					this.game.drawUnit(graphics, i);
				}
				break;
			}
		}
	}

	/**
	 * State 2 on the linked object swaps to the next sprite id. Sprites 5, 6, 8, 90 and 91 may
	 * draw a frame from the small loader instead and return without drawing the base sprite.
	 */
	private void drawCellSprite(Graphics graphics, int cellIndex, int tileId,
			int drawX, int drawY) {
		int cellOffsetY = 1;
		int value;
		if ((value = getCellValue(cellIndex)) > -1 && (value & 63) == 2) {
			tileId += cellOffsetY;
		}
		this.sprites.getCachedImage(tileId + 0);
		int shiftX = 0;
		int shiftY = 0;
		switch (this.tileRotations[cellIndex]) {
		case 0:
			switch (tileId) {
			case 5:
				// A one-shot animation starts at random. Sprites 5 and 6 share animTimerA, so
				// starting it on either one animates both.
				if (this.animTimerA == -1 && MainCanvas.randomRange(1, 10) > 9) {
					this.animTimerA = 0;
				}
				if (this.animTimerA >= 0) {
					// The timer divided by 2 picks a frame, so each of the four frames shows for
					// two updateCamera ticks.
					switch (this.animTimerA / 2) {
					case 0:
						this.game.host.smallBin.getCachedImage(14 - 1);
						break;
					case 1:
						this.game.host.smallBin.getCachedImage(14);
						break;
					case 2:
						this.game.host.smallBin.getCachedImage(14 - 1);
						break;
					case 3:
						this.game.host.smallBin.getCachedImage(14 + 2);
						break;
					}
					graphics.drawImage(this.game.host.smallBin.currentImage,
							toScreenX(drawX - GameView.offsetX[tileId],
									false), toScreenY(drawY
									- GameView.offsetY[tileId], false), Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			case 6:
				if (this.animTimerA == -1 && MainCanvas.randomRange(1, 10) > 9) {
					this.animTimerA = 0;
				}
				if (this.animTimerA >= 0) {
					switch (this.animTimerA / 2) {
					case 0:
						this.game.host.smallBin.getCachedImage(13 - 2);
						break;
					case 1:
						this.game.host.smallBin.getCachedImage(13 - 1);
						break;
					case 2:
						this.game.host.smallBin.getCachedImage(13 - 2);
						break;
					case 3:
						this.game.host.smallBin.getCachedImage(13 + 2);
						break;
					}
					graphics.drawImage(this.game.host.smallBin.currentImage,
							toScreenX(drawX - GameView.offsetX[tileId],
									false), toScreenY(drawY
									- GameView.offsetY[tileId], false), Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			case 8:
				if (this.animTimerB == -1 && MainCanvas.randomRange(1, 100) > 95) {
					this.animTimerB = 0;
				}
				if (this.animTimerB >= 0) {
					// animTimerB counts up to 11, giving six frames that alternate between two
					// images, with a 1-pixel shift on the odd ones.
					switch (this.animTimerB / 2) {
					case 0:
					case 2:
					case 4:
						this.game.host.smallBin.getCachedImage(16 + 1);
						break;
					case 1:
					case 3:
					case 5:
						shiftX = 1;
						this.game.host.smallBin.getCachedImage(16 + 2);
						break;
					}
					graphics.drawImage(this.game.host.smallBin.currentImage,
							toScreenX(drawX - GameView.offsetX[tileId],
									false)
									+ shiftX, toScreenY(drawY
									- GameView.offsetY[tileId], false), Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			case 90:
				// Flickers each frame the random test passes, with no timer.
				if (MainCanvas.randomRange(1, 10) > 9) {
					this.game.host.smallBin.getCachedImage(9 + 1);
					graphics.drawImage(this.game.host.smallBin.currentImage,
							toScreenX(drawX - GameView.offsetX[tileId],
									false), toScreenY(drawY
									- GameView.offsetY[tileId], false) + 1,
							Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			case 91:
				if (MainCanvas.randomRange(1, 10) > 9) {
					this.game.host.smallBin.getCachedImage(9);
					graphics.drawImage(this.game.host.smallBin.currentImage,
							toScreenX(drawX - GameView.offsetX[tileId],
									false), toScreenY(drawY
									- GameView.offsetY[tileId], false), Graphics.TOP | Graphics.LEFT);
					return;
				}
				break;
			case 131:
				// Bob in a triangle wave over animPeriod frames. Phases 0 to 5 give x shifts 0, 2,
				// 4, 4, 2, 0. Example: phase 4 takes the else branch, (6 - 1 - 4) << 1 = 2, with y
				// -1 for sprite 131.
				if (this.frameCounter % this.animPeriod < this.animPeriod / 2) {
					shiftX = this.frameCounter % this.animPeriod << 1;
					shiftY = -(this.frameCounter % this.animPeriod);
				} else {
					shiftX = this.animPeriod
							- 1
							- this.frameCounter
							% this.animPeriod << 1;
					shiftY = -(this.animPeriod - 1 - this.frameCounter
							% this.animPeriod);
				}
				break;
			case 132:
				if (this.frameCounter % this.animPeriod < this.animPeriod / 2) {
					shiftX = this.frameCounter % this.animPeriod << 1;
					shiftY = this.frameCounter % this.animPeriod;
				} else {
					shiftX = this.animPeriod
							- 1
							- this.frameCounter
							% this.animPeriod << 1;
					shiftY = this.animPeriod - 1 - this.frameCounter
							% this.animPeriod;
				}
				break;
			}
			graphics.drawImage(this.sprites.currentImage, toScreenX(drawX
					- GameView.offsetX[tileId], false)
					+ shiftX, toScreenY(drawY - GameView.offsetY[tileId],
					false)
					+ shiftY, Graphics.TOP | Graphics.LEFT);
			return;
		// Rotation 1 mirrors the x offsets and draws through MainCanvas.drawSprite. The left edge
		// is reflected about the cell using the sprite width plus 32.
		case 1:
			switch (tileId) {
			case 131:
				if (this.frameCounter % this.animPeriod < this.animPeriod / 2) {
					shiftX = -(this.frameCounter % this.animPeriod) << 1;
					shiftY = -(this.frameCounter % this.animPeriod);
				} else {
					shiftX = -(this.animPeriod - 1 - this.frameCounter
							% this.animPeriod) << 1;
					shiftY = -(this.animPeriod - 1 - this.frameCounter
							% this.animPeriod);
				}
				break;
			case 132:
				if (this.frameCounter % this.animPeriod < this.animPeriod / 2) {
					shiftX = -(this.frameCounter % this.animPeriod) << 1;
					shiftY = this.frameCounter % this.animPeriod;
				} else {
					shiftX = -(this.animPeriod - 1 - this.frameCounter
							% this.animPeriod) << 1;
					shiftY = this.animPeriod - 1 - this.frameCounter
							% this.animPeriod;
				}
				break;
			}
			MainCanvas.drawSprite(
					this.sprites.currentImage,
					toScreenX(GameView.offsetX[tileId]
							- this.sprites.currentImage.getWidth() + drawX
							+ 16 * 2, false)
							+ shiftX,
					toScreenY(drawY - GameView.offsetY[tileId], false)
							+ shiftY, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * With clamp set, the result stays in [-viewLeft, viewLeft + viewWidth]; toScreenY uses
	 * viewTop + viewHeight - 1 as its top bound.
	 */
	public final int toScreenX(int x, boolean clamp) {
		int screenX = x - this.scrollX;
		if (!clamp) {
			return screenX;
		}
		if (screenX > this.viewLeft + this.viewWidth) {
			return this.viewLeft + this.viewWidth;
		}
		if (screenX < -this.viewLeft) {
			return -this.viewLeft;
		}
		return screenX;
	}

	public final int toScreenY(int y, boolean clamp) {
		int screenY = y - this.scrollY;
		if (!clamp) {
			return screenY;
		}
		if (screenY > this.viewTop + this.viewHeight - 1) {
			return this.viewTop + this.viewHeight - 1;
		}
		if (screenY < -this.viewTop) {
			return -this.viewTop;
		}
		return screenY;
	}

	/**
	 * The arguments are ignored: the view is always the full 240 by 320 screen with margins of 20.
	 * Index scanning is switched off on an axis when the map plus two cells fits, meaning rows at
	 * most 13 or columns at most 38.
	 */
	public final void setViewport(int left, int top, int width, int height,
			int marginX, int marginY) {
		this.viewLeft = 0;
		this.viewTop = 0;
		this.viewWidth = 240;
		this.viewHeight = 320;
		this.marginX = 20;
		this.marginY = 20;
		if (16 * (this.rows + 1 + 1) <= this.viewWidth) {
			this.needColumnRange = false;
			this.firstColumn = 0;
			this.lastColumn = this.rows;
		}
		if (8 * (this.columns + 1 + 1) <= this.viewHeight) {
			this.needRowRange = false;
			this.firstRow = 0;
			this.lastRow = this.columns;
		}
	}

	/**
	 * Clamps scrollX to [-viewLeft, mapPixelWidth - viewWidth - viewLeft]. The upper bound is
	 * checked second, so it wins on a map narrower than the view.
	 */
	public final void scrollHorizontal(int dx, boolean fast) {
		int oldX = this.scrollX;
		this.scrollX += dx;
		if (this.scrollX < -this.viewLeft) {
			this.scrollX = -this.viewLeft;
		}
		if (this.scrollX >= this.mapPixelWidth - this.viewWidth - this.viewLeft) {
			this.scrollX = this.mapPixelWidth - this.viewWidth - this.viewLeft;
		}
		// In fast mode the buffer moves with the camera. Whenever an edge enters the view, one
		// 16-pixel column of slots is redrawn on that side and the logical origin shifts by one
		// slot.
		if (fast) {
			int delta = this.scrollX - oldX;
			this.bufferOffsetX -= delta;
			while (this.bufferOffsetX + this.bufferWidth < this.viewLeft
					+ this.viewWidth) {
				this.redrawArea(this.tileCol, this.tileRow + this.viewRows,
						this.viewCols, 1);
				this.bufferOffsetX += 16;
				this.tileRow++;
				this.wrapX += 16;
				this.wrapX %= this.bufferWidth;
			}
			while (this.bufferOffsetX > this.viewLeft) {
				this.redrawArea(this.tileCol, this.tileRow - 1, this.viewCols,
						1);
				this.bufferOffsetX -= 16;
				this.tileRow--;
				this.wrapX -= 16;
				// Adding bufferWidth before the modulo keeps wrapX non-negative.
				this.wrapX += this.bufferWidth;
				this.wrapX %= this.bufferWidth;
			}
		}
	}

	/**
	 * Same as scrollHorizontal for 8-pixel rows, refreshing one row of slots per step.
	 */
	public final void scrollVertical(int dy, boolean fast) {
		int oldY = this.scrollY;
		this.scrollY += dy;
		if (this.scrollY < -this.viewTop) {
			this.scrollY = -this.viewTop;
		}
		if (this.scrollY >= this.mapPixelHeight - this.viewHeight - this.viewTop) {
			this.scrollY = this.mapPixelHeight - this.viewHeight - this.viewTop;
		}
		if (fast) {
			int delta = this.scrollY - oldY;
			this.bufferOffsetY -= delta;
			while (this.bufferOffsetY + this.bufferHeight < this.viewTop
					+ this.viewHeight) {
				this.redrawArea(this.tileCol + this.viewCols, this.tileRow, 1,
						this.viewRows);
				this.bufferOffsetY += 8;
				this.tileCol++;
				this.wrapY += 8;
				this.wrapY %= this.bufferHeight;
			}
			while (this.bufferOffsetY > this.viewTop) {
				this.redrawArea(this.tileCol - 1, this.tileRow, 1,
						this.viewRows);
				this.bufferOffsetY -= 8;
				this.tileCol--;
				this.wrapY -= 8;
				this.wrapY += this.bufferHeight;
				this.wrapY %= this.bufferHeight;
			}
		}
	}

	/**
	 * Returns the low index in the low 16 bits and the high index above them, or -1 off the map.
	 * Example with rows 10 and point (176, 16): screenX is 16. The first loop stops at i 1, giving
	 * low 0. The second needs 32i - 32 >= 16, so it stops at i 2, giving high 1. The result is
	 * 65536.
	 */
	public final int pixelToCell(int x, int y) {
		int screenX = x - 16 * this.rows;
		int screenY = y;
		int col = -1;
		int row = -1;
		for (int i = 0; i <= this.rows; i++) {
			int position = i * 16 + screenX * 8 / 16;
			if (position >= screenY) {
				col = i - 1;
				break;
			}
		}
		for (int i = 0; i <= this.columns; i++) {
			int position = -(screenY * 16 / 8) + (i << 4 << 1);
			if (position >= screenX) {
				row = i - 1;
				break;
			}
		}
		if (col >= 0 && row >= 0) {
			return col | row << 16;
		}
		return -1;
	}

	/**
	 * Inverse of pixelToCell up to the 16 and 8 offset: cellToScreenX(0, 1) with rows 10 is 160,
	 * and cellToScreenY(0, 1) is 8.
	 */
	public final int cellToScreenX(int col, int row) {
		int offset = 0;
		int baseX = 16 * this.rows - 16 + offset;
		offset += col << 4;
		int screenX = baseX - offset;
		screenX += row * 16;
		return screenX;
	}

	public static int cellToScreenY(int col, int row) {
		int offset = 0;
		int baseY = 0 + offset;
		offset += col << 3;
		int screenY = baseY + offset;
		screenY += row * 8;
		return screenY;
	}

	/**
	 * Probes one unitSpeed step ahead: each direction moves y by the speed and x by twice it. A
	 * linked object with an enabled script starts that script and blocks the move. Otherwise layer
	 * types 0, 2, 4 and 5, or ground type 1, block. Any point off the map also blocks.
	 */
	public final boolean canMoveTo(int pixelX, int yBase, int direction) {
		int scriptID = -1;
		int moveY = this.game.unitSpeed;
		int targetY = yBase;
		switch (direction) {
		case 0:
			targetY += moveY;
			pixelX += moveY << 1;
			break;
		case 1:
			targetY += moveY;
			pixelX -= moveY << 1;
			break;
		case 2:
			targetY -= moveY;
			pixelX -= moveY << 1;
			break;
		case 3:
			targetY -= moveY;
			pixelX += moveY << 1;
			break;
		}
		int cell;
		if ((cell = this.pixelToCell(pixelX, targetY)) >= 0) {
			int targetRow = cell & 0xFFFF;
			int targetCol = cell >> 16 & 0xFFFF;
			int cellIndex = this.cellIndex(cell);
			if (targetRow < this.rows && targetRow >= 0
					&& targetCol < this.columns && targetCol >= 0) {
				if (this.cellLinks[cellIndex] >= 0) {
					// A reference cell reads the script id and the disable bit from its anchor.
					if ((this.cellLinks[cellIndex] >> 30) != 0) {
						scriptID = this.cellLinks[this.cellLinks[cellIndex] & 0xFFFF] & 0xFF;
						if ((this.cellData[this.cellLinks[cellIndex] & 0xFFFF] >> 6 & 1) == 1) {
							scriptID = -1;
						}
					} else {
						scriptID = this.cellLinks[cellIndex] & 0xFF;
						if ((this.cellData[cellIndex] >> 6 & 1) == 1) {
							scriptID = -1;
						}
					}
					switch (scriptID) {
					case -1:
						break;
					default:
						// The script receives the probed cell itself, not the anchor.
						this.script.segment = cellIndex;
						this.script.start(scriptID);
						this.script.pending = true;
						new StringBuffer().append("scriptID:").append(scriptID)
								.toString();
						return false;
					}
				}
				int type = getCellType(cellIndex);
				switch (type) {
				case 0:
				case 2:
					return false;
				case 4:
				case 5:
					return false;
				default:
					switch (this.getTileType(cellIndex)) {
					case 1:
						return false;
					default:
						return true;
					}
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Type 2 replaces only the low 6-bit state; value must fit in 6 bits. Value 3 keeps the state
	 * and ORs type in above it. Anything else overwrites both. Example: data 65 with
	 * setCellData(2, 2, i) becomes 64 | 2 = 66.
	 */
	public final void setCellData(int type, int value, int cellIndex) {
		if (type == 2) {
			this.cellData[cellIndex] >>= 6;
			this.cellData[cellIndex] <<= 6;
			this.cellData[cellIndex] |= value;
		} else {
			if (value == 3) {
				this.cellData[cellIndex] = this.cellData[cellIndex] & 63;
				this.cellData[cellIndex] |= type << 6;
			} else {
				this.cellData[cellIndex] = value + (type << 6);
			}
		}
	}

	/**
	 * Returns the object state for a linked cell, following a reference to its anchor, or -1 when
	 * the cell has no object.
	 */
	private int getCellValue(int cellIndex) {
		if (this.cellLinks[cellIndex] > -1) {
			if (this.cellLinks[cellIndex] >> 30 == 1) {
				cellIndex = this.cellLinks[cellIndex] & 0xFFFF;
			}
			return this.cellData[cellIndex];
		}
		return -1;
	}

	public final int getTileType(int cellIndex) {
		int tileId;
		if ((tileId = this.tileIds[cellIndex]) < 0) {
			return -1;
		}
		return GameView.attrBottom[tileId];
	}

	/**
	 * Returns the GameView build attribute of the cell's layer, or -1 when the cell has no layer
	 * or its object is in state 1. For covered cells, the state is read at the layer's entry cell.
	 */
	private int getCellType(int cellIndex) {
		int cellInfo;
		if ((cellInfo = this.tileLayers[cellIndex]) < 0) {
			return -1;
		}
		if (this.cellLinks[cellIndex] > -1) {
			int checkIndex = cellIndex;
			if ((cellInfo >> 14 & 1) > 0) {
				checkIndex = cellInfo >> 16;
			}
			if ((this.cellData[checkIndex] & 63) == 1) {
				return -1;
			}
		}
		return GameView.attrBuild[cellInfo & 16383];
	}

	/**
	 * Advances animation timers, then moves the camera toward the target. The camera steps 10
	 * pixels while the target is 20 or more from the screen centre (120, 160), and closes the gap
	 * exactly when it is nearer. Example: screen x 135 scrolls 15, and screen x 150 scrolls 10.
	 */
	public final void updateCamera( int x, int y ) {
		this.frameCounter++;
		if (this.frameCounter >= 1000) {
			this.frameCounter = 0;
		}
		if (this.animTimerB >= 0) {
			this.animTimerB++;
			if (this.animTimerB > 5 + 6) {
				this.animTimerB = -1;
			}
		}
		if (this.animTimerA >= 0) {
			this.animTimerA++;
			if (this.animTimerA > 7) {
				this.animTimerA = -1;
			}
		}
		int targetY = y;
		int targetX = x;
		this.moved = true;
		int oldX = this.scrollX;
		int oldY = this.scrollY;
		int screenX = toScreenX(targetX, true);
		if (screenX > 120) {
			if (screenX - 120 >= 40 / 2) {
				scrollHorizontal(20 / 2, true);
			} else {
				scrollHorizontal(screenX - 120, true);
			}
		}
		if (screenX < 120) {
			if (120 - screenX >= 40 / 2) {
				scrollHorizontal(-(20 / 2), true);
			} else {
				scrollHorizontal(screenX - 120, true);
			}
		}
		int screenY = toScreenY(targetY, true);
		if (screenY > 160) {
			if (screenY - 160 >= 40 / 2) {
				scrollVertical(20 / 2, true);
			} else {
				scrollVertical(screenY - 160, true);
			}
		}
		if (screenY < 160) {
			if (160 - screenY >= 40 / 2) {
				scrollVertical(-(20 / 2), true);
			} else {
				scrollVertical(screenY - 160, true);
			}
		}
		// moved stays true only when either scroll value changed this tick.
		if (oldX == this.scrollX && oldY == this.scrollY) {
			this.moved = false;
		}
		this.script.tick();
	}

	public final boolean isMoved() {
		return this.moved;
	}

	/**
	 * Inverse of the packing used by pixelToCell: low half times columns plus high half.
	 */
	public final int cellIndex(int cell) {
		return (cell & 0xFFFF) * this.columns + (cell >> 16 & 0xFFFF);
	}

	/**
	 * Draws a minimap. Each cell is a small image 2 pixels right and 1 down per column, and each
	 * row starts 2 left and 1 down. The minimap is centred vertically at 160 - columns. Ground ids
	 * map to seven image groups, selected layer ids add an overlay, and unit 0's cell gets a red
	 * marker.
	 */
	public final void drawTerrain(Graphics graphics) {

		{
			game.host.smallBin.getCachedImage(6);
			for (int x0 = 0; x0 < 16; x0++) {
				graphics.drawImage(game.host.smallBin.currentImage, 0 + x0 * 12,
						120 - 10, Graphics.TOP | Graphics.LEFT);
				graphics.drawImage(game.host.smallBin.currentImage, 0 + x0 * 12,
						160, Graphics.TOP | Graphics.LEFT);
			}
			// Shift binds after subtraction, so this is (320 - 2 * columns) / 2.
			int terrainTop = 320 - (1 * this.columns << 1) >> 1;
			for (int row = 0; row < this.rows; row++) {
				int drawX = 0 + 116 - (row << 1);
				int drawY = terrainTop + row;
				for (int col = 0; col < this.columns; col++) {
					int cellIndex = row * this.columns + col;
					int tileId = this.tileIds[cellIndex];
					int tileType;
					if (tileId >= 1 && tileId <= 2 || tileId >= 11
							&& tileId <= 27) {
						tileType = 0;
					} else if (tileId == 0) {
						tileType = 1;
					} else if (tileId == 35 || tileId >= 44 && tileId <= 59) {
						tileType = 2;
					} else if (tileId >= 28 && tileId <= 34) {
						tileType = 3;
					} else if (tileId >= 63 && tileId <= 87) {
						tileType = 4;
					} else if (tileId >= 60 && tileId <= 62) {
						tileType = 5;
					} else if (tileId >= 3 && tileId <= 10 || tileId >= 36
							&& tileId < 43) {
						tileType = 6;
					} else {
						tileType = -1;
					}
					if (tileType >= 0) {
						tiles.getCachedImage(tileType + 95);
						graphics.drawImage(this.tiles.currentImage, drawX,
								drawY, Graphics.TOP | Graphics.LEFT);
					}
					drawX += 2;
					drawY++;
				}
			}
			for (int row = 0; row < this.rows; row++) {
				int drawX = 0 + 116 - (row << 1);
				int drawY = terrainTop + row;
				for (int col = 0; col < this.columns; col++) {
					int cellIndex = row * this.columns + col;
					int cellInfo = this.tileLayers[cellIndex];
					// A shift by 14 that leaves 0 keeps only entry cells with ids below 16384;
					// covered cells carry bit 14.
					if (cellInfo >= 0 && cellInfo >> 14 == 0) {
						int tileId = cellInfo;
						int cellTile;
						if (tileId == 4 || tileId == 47) {
							cellTile = 0;
						} else if (tileId == 23 || tileId == 44
								|| tileId == 58 || tileId == 80) {
							cellTile = 1;
						} else {
							cellTile = -1;
						}
						if (cellTile >= 0) {
							this.sprites.getCachedImage(cellTile + 133);
							// 4 + 32 is LEFT | BOTTOM, so the overlay stands on the cell point.
							graphics.drawImage(this.sprites.currentImage,
									drawX, drawY + 4 + 1, 4 + 32);
						}
					}
					if ((this.game.unitPos[0] & 65535) == row
							&& this.game.unitPos[0] >> 16 == col) {
						graphics.setColor(16711680);
						graphics.fillRect(drawX + 2, drawY - 2, 4, 8);
					}
					drawX += 2;
					drawY++;
				}
			}
		}
	}

	/**
	 * Frees per-map arrays and the buffer, clears loader caches and resets scroll and view. Range
	 * scanning is switched back on until setViewport runs.
	 */
	public final void unload() {
		tileIds = null;
		tileLayers = null;
		cellLinks = null;
		cellData = null;

		bufferGraphics = null;
		buffer = null;
		savedGraphics = null;

		tileKinds = null;
		tileRotations = null;

		pendingCells = null;
		mapFile.clearCache();
		sprites.clearCache();
		tiles.clearCache();
		scrollX = 0;
		scrollY = 0;
		viewLeft = 0;
		viewTop = 0;
		mapPixelWidth = 0;
		mapPixelHeight = 0;
		viewWidth = 0;
		viewHeight = 0;
		firstColumn = -1;
		firstRow = -1;
		lastColumn = -1;
		lastRow = -1;
		needColumnRange = true;
		needRowRange = true;
		System.gc();
	}

	/**
	 * Rebuilds the whole ring buffer for the current scroll. Example: scrollX 37 gives slot column
	 * 2, bufferOffsetX 32 - 37 = -5 and wrapX 32. Needs createBuffer first.
	 */
	public final void recenter() {
		int newCol = (this.scrollX + this.viewLeft) / 16;
		int newRow = (this.scrollY + this.viewTop) / 8;
		this.bufferOffsetX = (newCol << 4) - this.scrollX;
		this.bufferOffsetY = (newRow << 3) - this.scrollY;
		this.wrapX = newCol << 4;
		this.wrapY = newRow << 3;
		this.wrapX %= this.bufferWidth;
		this.wrapY %= this.bufferHeight;
		this.tileRow = newCol;
		this.tileCol = newRow;
		this.bufferGraphics.setColor(0);
		this.bufferGraphics.fillRect(0, 0, this.bufferWidth, this.bufferHeight);
		this.redrawArea(newRow, newCol, this.viewCols, this.viewRows);
	}

	/**
	 * startX and offsetX select 8-pixel slot rows, and startY and offsetY select 16-pixel slot
	 * columns. Each slot inside the map's pixel bounds is cleared and redrawn under a clip, so
	 * tiles drawn partly outside it touch only that slot.
	 */
	private void redrawArea(int startX, int startY, int offsetX, int offsetY) {
		for (int row = startX; row < startX + offsetX; row++) {
			if (row >= 0 && row <= this.mapPixelHeight / 8) {
				for (int col = startY; col < startY + offsetY; col++) {
					if (col >= 0 && col <= this.mapPixelWidth / 16) {
						int pixelX = col << 4;
						int pixelY = row << 3;
						// Map slots wrap into the buffer by modulo, which lets scrolling reuse the
						// slots that left the view.
						int bufCol = col % this.viewRows;
						int bufRow = row % this.viewCols;
						bufCol <<= 4;
						bufRow <<= 3;
						this.bufferGraphics.setClip(bufCol, bufRow, 16, 8);
						this.bufferGraphics.setColor(0);
						this.bufferGraphics.fillRect(bufCol, bufRow, 16, 8);
						int cell;
						// Each slot covers parts of up to two diamond tiles. Which neighbours
						// those are depends on whether the slot's corner lies on a cell and on the
						// parity of row + col + rows + columns.
						if ((cell = this.pixelToCell(pixelX, pixelY)) < 0) {
							int offsetFlag = row + col + this.rows + this.columns;
							int tileId;
							int cellIndex;
							if ((offsetFlag & 1) != 0) {
								if ((cell = this.pixelToCell(pixelX + 16,
										pixelY + 8)) > -1) {
									cellIndex = (cell & 0xFFFF) * this.columns
											+ (cell >> 16 & 0xFFFF);
									if ((tileId = this.tileIds[cellIndex]) >= 0) {
										this.drawTile(tileId, bufCol, bufRow,
												cellIndex);
									}
								}
							} else {
								if ((cell = this.pixelToCell(pixelX + 16,
										pixelY)) > -1) {
									cellIndex = (cell & 0xFFFF) * this.columns
											+ (cell >> 16 & 0xFFFF);
									if ((tileId = this.tileIds[cellIndex]) >= 0) {
										this.drawTile(tileId, bufCol, bufRow - 8,
												cellIndex);
									}
								}
								if ((cell = this.pixelToCell(pixelX, pixelY + 8)) > -1) {
									cellIndex = (cell & 0xFFFF) * this.columns
											+ (cell >> 16 & 0xFFFF);
									if ((tileId = this.tileIds[cellIndex]) >= 0) {
										this.drawTile(tileId, bufCol - 16,
												bufRow, cellIndex);
									}
								}
							}
						} else {
							int tileId;
							int cellIndex;
							if ((cellIndex = (cell & 0xFFFF) * this.columns
									+ (cell >> 16 & 0xFFFF)) >= this.cellCount) {
								continue;
							}
							int offsetFlag = row + col + this.rows + this.columns;
							if ((offsetFlag & 1) != 0) {
								if ((tileId = this.tileIds[cellIndex]) >= 0) {
									this.drawTile(tileId, bufCol - 16,
											bufRow - 8, cellIndex);
								}
								// The right-hand neighbour is drawn only when index + 1 stays in
								// the same major row.
								if (cellIndex % this.columns < this.columns - 1
										&& (tileId = this.tileIds[cellIndex + 1]) >= 0) {
									this.drawTile(tileId, bufCol, bufRow,
											cellIndex + 1);
								}
							} else if (cellIndex % this.columns < this.columns - 1) {
								if ((tileId = this.tileIds[cellIndex + 1]) >= 0) {
									this.drawTile(tileId, bufCol, bufRow - 8,
											cellIndex + 1);
								}
								if (cellIndex + 1 + this.columns < this.cellCount
										&& (tileId = this.tileIds[cellIndex + 1
												+ this.columns]) >= 0) {
									this.drawTile(tileId, bufCol - 16, bufRow,
											cellIndex + 1 + this.columns);
								}
							}
							this.bufferGraphics.setClip(0, 0, this.bufferWidth,
									this.bufferHeight);
						}
					}
				}
			}
		}
	}

	/**
	 * Kind 0 draws straight into the buffer and kind 1 goes through MainCanvas.drawSprite; other
	 * kinds draw nothing.
	 */
	private void drawTile(int tileId, int drawX, int drawY, int cellIndex) {
		this.tiles.getCachedImage(tileId + 0);
		switch (this.tileKinds[cellIndex]) {
		case 0:
			this.bufferGraphics.drawImage(this.tiles.currentImage, drawX, drawY,
					Graphics.TOP | Graphics.LEFT);
			return;
		case 1:
			// draw through the shared graphics slot so the mirrored draw lands in the buffer
			this.savedGraphics = MainCanvas.graphics;
			MainCanvas.graphics = this.bufferGraphics;
			MainCanvas.drawSprite(this.tiles.currentImage, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			// Restoring the slot sends later drawSprite calls back to the original target.
			MainCanvas.graphics = this.savedGraphics;
		}
	}

	/**
	 * Leaves every field at its default, including null loaders and no spriteDrawn array.
	 */
	public TileMap() {
	}
}
