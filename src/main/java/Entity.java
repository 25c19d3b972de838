/**
 * Base for on-screen objects: holds a position, a size and a visibility flag that starts true. The
 * position changes through setPosition or translate, and the width and height setters reject
 * negative values.
 */
public abstract class Entity
{
	public boolean visible = true;
	public int posX, posY, width, height;

	/**
	 * Goes through the setters, so a negative w or h throws IllegalArgumentException here.
	 */
	public Entity( int w, int h )
	{
		setWidth( w );
		setHeight( h );
	}

	public void setPosition( int x, int y )
	{
		posX = x;
		posY = y;
	}

	public void translate( int offsetX, int offsetY )
	{
		posX += offsetX;
		posY += offsetY;
	}

	public final int getPosX()
	{
		return posX;
	}

	public final int getPosY()
	{
		return posY;
	}

	public final int getWidth()
	{
		return width;
	}

	public final int getHeight()
	{
		return height;
	}

	public void setVisible( boolean b )
	{
		visible = b;
	}

	public final boolean isVisible()
	{
		return visible;
	}

	public void setWidth( int w )
	{
		if( w < 0 )
			throw new IllegalArgumentException();

		width = w;
	}

	public void setHeight( int h )
	{
		if( h < 0 )
			throw new IllegalArgumentException();

		height = h;
	}
}
