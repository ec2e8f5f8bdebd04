import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The race track: a grid of 8x8 tiles read from a data file (columns and rows as shorts, then one
 * type byte per cell), drawn into a ring buffer one screen plus a tile in size. A cell's type is
 * also its tileset column.
 */
public final class TileMap {
    public int scrollX;

    public int scrollY;

    public int bufferX;

    public int bufferY;

    public int bufferWidth;

    public int bufferHeight;

    public int mapColumns;

    public int mapWidth;

    public int mapHeight;

    public int[] tiles;

    public Image tileset;

    public Image buffer;

    public Graphics bufferGraphics;

    public int anchor = Graphics.TOP | Graphics.LEFT;

    public TileMap(GameState game, String name, int viewWidth, int viewHeight, Image tileset) {
        LevelReader reader = game.loadData(name);
        mapColumns = reader.readShort();
        int rows = reader.readShort();
        tiles = new int[mapColumns * rows];
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = reader.readByte() & 0xFF;
        mapWidth = mapColumns << 3;
        mapHeight = rows << 3;
        this.tileset = tileset;
        // The view is rounded up to whole tiles, plus one tile for partly visible edges. Widths
        // 233 to 240 all give 248.
        bufferWidth = ((viewWidth + 7) & ~7) + 8;
        bufferHeight = ((viewHeight + 7) & ~7) + 8;
        buffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = buffer.getGraphics();
    }

    /** The type of the tile at tile coordinates; 0 off the map. */
    public int tileAt(int tileX, int tileY) {
        // The row count is taken back from mapHeight, which is rows * 8.
        if (tileX < 0 || tileY < 0 || tileX >= mapColumns || tileY >= mapHeight >> 3)
            return 0;
        return tiles[tileX + tileY * mapColumns] & 0xFF;
    }

    /** Moves the view's top-left to (x, y) in map pixels and redraws the whole buffer. */
    public void setPosition(int x, int y) {
        // The clamp keeps every buffer cell inside the map. With 100 columns and a buffer 248
        // wide, the largest scrollX is 559, and column 69 + 30 = 99 is the last one.
        scrollX = Math.max(0, Math.min(x, mapWidth - bufferWidth + 7));
        scrollY = Math.max(0, Math.min(y, mapHeight - bufferHeight + 7));
        // The whole buffer is redrawn from its corner, so the ring offset starts again at 0.
        bufferX = bufferY = 0;
        for (int row = 0; row < bufferHeight; row += 8)
            for (int column = 0; column < bufferWidth; column += 8) {
                int tile = tiles[(scrollX >> 3) + (column >> 3) + mapColumns * ((scrollY >> 3) + (row >> 3))];
                // The clip limits each draw to one 8x8 cell of the tileset.
                bufferGraphics.setClip(column, row, 8, 8);
                // The low byte of the value picks the tileset column. The bits from 8 up pick the
                // row, times 8. Values read by the constructor are 0 to 255, so they always use
                // the top row.
                bufferGraphics.drawImage(tileset, column - ((tile & 0xFF) << 3), row - (tile >> 5 & 0x7F8), anchor);
            }
    }
}
