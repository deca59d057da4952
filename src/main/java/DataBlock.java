/**
 * One archive entry's bytes with a read position, as GameEngine.openEntryReader hands it out.
 */
public class DataBlock
{
	public byte[] data;
	public int position;
	public int entryIndex;
	
	public DataBlock(byte[] data, int entryIndex)
	{
		this.data = data;
		this.entryIndex = entryIndex;
	}
}
