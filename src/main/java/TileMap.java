/**
 * Sets up a tile map: the constructor first has GameEngine create buffers for the tile size, then
 * allocates one short per tile and a 24-entry settings array holding tile counts, tile size,
 * entries 4 to 7 as 0, 0, 1, 1, pixel size (20 tiles of 16 pixels gives 320) and Integer.MAX_VALUE
 * in entries 10 and 11.
 */
public class TileMap
{
	public int bufferX;
	public int bufferY;
	public int originX;
	public int originY;
	public int leftWidth;
	public int rightWidth;
	public int topHeight;
	public int bottomHeight;
	public int alignedLeft;
	public int alignedTop;
	public int alignedRight;
	public int alignedBottom;
	
	public SpriteSheet tileSet;
	public short[] tiles;
	public int[] settings;
	
	public TileMap(int width, int height, SpriteSheet tileset, int tw, int th)
	{
		GameEngine.createBuffers(tw, th);
		
		this.tileSet = tileset;
		this.tiles = new short[width * height];
		
		settings = new int[24];
		// map size in tiles and tile size in pixels
		settings[0] = width;
		settings[1] = height;
		settings[2] = tw;
		settings[3] = th;
		settings[4] = 0;
		settings[5] = 0;
		settings[6] = 1;
		settings[7] = 1;
		// map size in pixels
		settings[8] = width * tw;
		settings[9] = height * th;
		settings[10] = Integer.MAX_VALUE;
		settings[11] = Integer.MAX_VALUE;
	}
}
