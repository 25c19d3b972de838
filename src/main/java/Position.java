/**
 * Holder of x, y, optional z and an optional timestamp; the shorter constructors leave the fields
 * they don't take at zero.
 */
public class Position
{
	private long timestamp;
	private int posX, posY, posZ;

	public Position( int x, int y )
	{
		posX = x;
		posY = y;
	}

	public Position( int x, int y, int z )
	{
		posX = x;
		posY = y;
		posZ = z;
	}

	public Position( long ts, int x, int y, int z )
	{
		timestamp = ts;
		posX = x;
		posY = y;
		posZ = z;
	}

	public long getTimestamp()
	{
		return timestamp;
	}

	public int getPosX()
	{
		return posX;
	}

	public int getPosY()
	{
		return posY;
	}

	public int getPosZ()
	{
		return posZ;
	}
}
