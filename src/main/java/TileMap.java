public class TileMap
{
	public int viewX;
	public int viewY;
	public int viewWidth;
	public int viewHeight;
	public int scrollX;
	public int scrollY;
	public int scrollU;
	public int scrollV;
	public int scrollDX;
	public int scrollDY;
	public int offsetX;
	public int offsetY;
	
	public SpriteSheet tileSet;
	public short[] tiles;
	public int[] state;
	
	public TileMap(int width, int height, SpriteSheet tileset, int tw, int th)
	{
		Display2.setTileSize(tw, th);
		
		this.tileSet = tileset;
		// One short per map cell, so a 20 by 15 map holds 300 entries.
		this.tiles = new short[width * height];
		
		state = new int[24];
		// map size in tiles and tile size in pixels
		state[0] = width;
		state[1] = height;
		state[2] = tw;
		state[3] = th;
		state[4] = 0;
		state[5] = 0;
		state[6] = 1;
		state[7] = 1;
		// map size in pixels
		state[8] = width * tw;
		state[9] = height * th;
		state[10] = Integer.MAX_VALUE;
		state[11] = Integer.MAX_VALUE;
	}
}
