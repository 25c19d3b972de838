/*
 * Shared cache of image frames. Each PNG is loaded from the resource root, wrapped in a 4444 ARGB
 * PixelBlock and added to the static frames Vector under a name, which the loaders check first so
 * that a name is loaded only once. Whole images go in under their file name, and tile strips go in
 * as fileName_0, fileName_1 and so on. frames is null until clearFrames runs, so that call must
 * come first.
 */
import java.util.Vector;

import com.nokia.mid.ui.DirectGraphics;

import javax.microedition.lcdui.Image;

public class SpriteCache
{
	private static String lastName;
	private static Image currentImage;
	public static Vector frames;

	public static void clearFrames()
	{
		frames = new Vector();
		frames.removeAllElements();
	}

	private static boolean containsFrame( String frameName )
	{
		PixelBlock frame = null;

		for( int i = 0; i < frames.size(); i++ )
		{
			if( ( frame = (PixelBlock) frames.elementAt( i ) ) != null && frame.getName().compareTo( frameName ) == 0 )
			{
				frame = null;
				return true;
			}
		}

		frame = null;

		return false;
	}

	/**
	 * Returns the position of the first frame whose name equals frameName exactly, or -1. Null
	 * entries are skipped.
	 */
	public static int indexOfFrame( String frameName )
	{
		PixelBlock frame = null;

		for( int i = 0; i < frames.size(); i++ )
		{
			if( ( frame = (PixelBlock) frames.elementAt( i ) ) != null && frame.getName().compareTo( frameName ) == 0 )
			{
				frame = null;
				return i;
			}
		}

		frame = null;

		return -1;
	}

	
	private static final void addTile( String name, int width, int height )
	{
		lastName = name;

		try
		{
			// the tile index follows the last '_' in the frame name
			int index = Integer.parseInt( name.substring( name.lastIndexOf( '_' ) + 1 ) );
			frames.addElement( new PixelBlock( currentImage, DirectGraphics.TYPE_USHORT_4444_ARGB, name, index, width, height ) );
		}
		catch( Exception e )
		{
		}
	}

	public static boolean loadTiles( String fileName, int tileWidth,int tileHeight )
	{
		// A strip counts as loaded when its first tile name is present.
		if( containsFrame( fileName + "_0" ) ) {
			return false;
		}

		try
		{
			currentImage = Image.createImage( (String.valueOf( new StringBuffer( "/" ).append( fileName ).append( ".png" ) )));
		}
		catch( Exception err )
		{
			// On a load failure nothing is added, as in loadSprite.
			return false;
		}

		// The tile count comes from the width alone: a 64x16 image with 16-pixel tiles gives
		// frames _0 to _3, with indexes 0 to 3. Both sides must divide evenly, or
		// IllegalArgumentException is thrown.
		int numTiles = currentImage.getWidth() / tileWidth;

		if( currentImage.getWidth() % tileWidth == 0 && currentImage.getHeight() % tileHeight == 0 )
		{
			for( int i = 0; i < numTiles; i++ )
				addTile( fileName + '_' + i, tileWidth, tileHeight );
		}
		else
			throw new IllegalArgumentException( "Sprite or TiledLayer " + currentImage.getWidth() + "x" + currentImage.getHeight() );

		currentImage = null;

		return true;
	}

	
	public static boolean loadSprite( String fileName )
	{
		if( containsFrame( fileName ) )
			return false;

		try
		{
			currentImage = Image.createImage( (String.valueOf( new StringBuffer( "/" ).append( fileName ).append( ".png" ) )));

			// The whole image becomes one frame with index 0, named by fileName with no suffix.
			PixelBlock frame = new PixelBlock( currentImage, DirectGraphics.TYPE_USHORT_4444_ARGB, fileName, 	0, currentImage.getWidth(), currentImage.getHeight() );

			frames.addElement( frame );
		}
		catch( Exception err )
		{
			return false;
		}

		currentImage = null;
		return true;
	}
}
