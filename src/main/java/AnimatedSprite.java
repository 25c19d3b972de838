import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**An animated sprite whose frames are stored as pixel blocks in the
 * {@link SpriteCache sprite cache}. It keeps track of the current frame,
 * the frame order, the orientation (0 to 7) and the collision margins
 * of the sprite.
 */
public class AnimatedSprite extends Entity {

    /**Arbitrary value that callers may use to tag the sprite.
     */
    public int tag;
    
    /**Image passed to the pixel-level collision tests. It is released
     * once the frame strip has been resolved.
     */
    public Image image;
    
    /**DirectGraphics passed to the pixel-level collision tests.
     */
    public DirectGraphics directGraphics;
    
    /**
     * Base name of the cached strip. Its frames are stored in the cache under this name plus a
     * "_0" suffix.
     */
    private String stripKey;
    
    /**The quantity of frames in this animated sprite. That quantity is
     * related to the way the sprite was broken up from the frame strip.
     */
    public int frameCount;
    
    /**Defines the left edge of the region of each frame in the
     * frame strip.
     */
    public int[] srcX;
    
    /**Defines the top edge of the region of each frame in the
     * frame strip.
     */
    public int[] srcY;
    
    /**Defines the width of each frame in the frame strip.
     */
    public int frameWidth;

    /**Defines the height of each frame in the frame strip.
     */
    public int frameHeight;
    
    /**Order of the frames; maps a frame index to the position of
     * the frame in {@link #srcX srcX} and {@link #srcY srcY}.
     */
    public int[] frameOrder;
    

    /**Current frame. Another way of understanding this value is
     * "current index into the frame sequence". 
     */
    private int frameIndex;
    
    /**If <code>true</code>, keeps the current frame order when the frames
     * are built.
     */
    private boolean shuffled;

    /** Position of the anchor point as an (x, y) pair, in frame pixels.
     * The anchor point keeps its place on the screen when the orientation
     * of the sprite changes.
     */
    public int anchorX;
    public int anchorY;
    
    /**Offset of the collision rectangle from the frame rectangle.
     * The coordinates are relative to the upper left corner of the frame rectangle
     * with no transformation applied.
     */
    public int marginLeft;
    public int marginTop;
    
    /**Size of the collision rectangle with no transformation applied.
     */
    public int innerWidth;
    public int innerHeight;
    
    public int orientation;
    
    public int left;
    public int top;
    public int collisionWidth;
    public int collisionHeight;
    
    /**
     * Index of this sprite's first frame in SpriteCache.frames. The current frame is read from
     * stripStart + frameIndex.
     */
    private int stripStart;  /* Start of the sequence in the Vector of frames. */

    
    /**Sprite is constructed from the frames of a cached frame strip.
     * @param image
     * @param width
     * @param height
     * @param stripKey the name of the cached tile strip to associate with this sprite.
     */
    public AnimatedSprite( Image image, int width, int height, String stripKey) {
        super(width, height);
        this.stripKey = stripKey;
        // The strip must be resolved before buildFrames, because the image size is read from the
        // block at stripStart.
        resolveStrip();
        buildFrames(image, width, height, false);
        // The margins must be reset before applyOrientation(0), which copies them into the
        // collision bounds.
        resetMargins();
        applyOrientation(0);
        
        /* Resolve the strip again, which also releases the image. */
        resolveStrip();
    }
    
    private void resolveStrip() {
        String framesName = stripKey + "_0";
        // The call is repeated after construction, so it has to stay idempotent. It also clears
        // image, which leaves the pixel-level tests with a null image.
        stripStart = SpriteCache.indexOfFrame(framesName);
        /* Release the reference to the image, it is not needed anymore. */
        image = null;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setAnchor(int x, int y) {
        this.anchorX = x;
        this.anchorY = y;
    }
    
    
    /** Gets this sprite's current frame index. The range is <code>[0, 
     * {@link #getFrameCount()} - 1]</code>.
     * @return the current frame index
     */
    public final int getFrameIndex() {
        return frameIndex;
    }

        
    /** Sets this sprite's current frame. If this method is called with a frame outside
     * of the range [0, <code>frameOrder.length-1</code>],
     * an exception is thrown and the current frame is not changed.
     * @param sequenceNumber the new frame index
     * @throws IndexOutOfBoundsException if the index is out of range.
     * */
    public void setFrameIndex(int sequenceNumber) {
        // The check runs against frameOrder.length, not frameCount. The two differ only if a kept
        // shuffled order has a different length.
        if (sequenceNumber < 0 || sequenceNumber >= frameOrder.length) {
            throw new IndexOutOfBoundsException();
        }
        frameIndex = sequenceNumber;
    }

    /**
     * Gets the number of frames in the frame strip.
     * @return number of frames.
     */
    public int getFrameCount() {
        return frameCount;
    }

    /** Sets the current frame of this sprite to the next frame,
     * wrapping if necessary.
     * */
    public void nextFrame() {
        // Wraps around, so with 4 frames index 3 moves to 0. It fails with an ArithmeticException
        // if frameOrder is empty.
        frameIndex = (frameIndex + 1) % frameOrder.length;
    }
    

    /** Paints the current frame of this sprite at its position, using its
     * current orientation.
     * @param g the Graphics object to be used for rendering the sprite
     * @throws NullPointerException if <code>g</code> is <code>null</code>.
     */
    public void paint(Graphics g) {
        if (g == null) {
            throw new NullPointerException();
        }
        if (visible) {
            drawFrame(g);
        }
    }

    private void drawFrame(Graphics g) {
        int orientation = 0;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        // Maps orientations 0 to 7 onto DirectGraphics transforms. Any other value is drawn
        // untransformed, but applyOrientation already rejects such values.
        switch (this.orientation) {
                case 0:
                     orientation = 0;
                    break;

                case 1:
                     orientation = DirectGraphics.FLIP_VERTICAL;
                    break;

                case 2:
                     orientation = DirectGraphics.FLIP_HORIZONTAL;
                    break;

                case 3:
                    orientation = DirectGraphics.ROTATE_180;
                    break;

                case 4:
                    orientation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_270;
                    break;

                case 5:
                    orientation = DirectGraphics.ROTATE_90;
                    break;

                case 6:
                    orientation = DirectGraphics.ROTATE_270;
                    break;

                case 7:
                    orientation = DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.ROTATE_90;
                    break;

                default:
                    break;
            }

            // The frame is read directly by stripStart + frameIndex, and frameOrder is not applied
            // here.
            PixelBlock frame = (PixelBlock)SpriteCache.frames.elementAt(stripStart+frameIndex);
            directGraphics.drawPixels(frame.pixels, true, 0, frame.width, posX, posY, frame.width, frame.height, orientation, DirectGraphics.TYPE_USHORT_4444_ARGB);

       // With GameState.outlineSprites set a white outline of the frame size is drawn around the sprite.
       if (GameState.outlineSprites) {
           g.setColor(255, 255, 255);
           g.drawRect(posX, posY, frameWidth, frameHeight);
       }         
    }
    /**
     * Sets the orientation of the sprite, moving it so that the anchor
     * point stays in place.
     * @param transform the new orientation, from 0 to 7.
     */
    public void setOrientation(int transform) {
        // Throws IllegalArgumentException for values outside 0 to 7, and only after posX and posY
        // have already been moved.
        applyOrientation(transform);
    }

    /**Determines whether this sprite currently occupies the same screen region
     * as another specified animated sprite. The collision test can be set
     * to a simple rectangle intersection test, or a pixel-level collision 
     * detection test can be specified.
     *
     * @param other the other sprite to test for collision with this sprite
     * @param pixelLevel if <code>true</code>, pixel-level collision detection is
     * used; if <code>false</code>, rectangle intersection is used.
     *
     * @return <code>true</code> if this sprite collides with (overlaps) the 
     * other sprite, <code>false</code> otherwise.
     */

    public final boolean collidesWith(AnimatedSprite other, boolean pixelLevel) {
        if (!other.visible || !visible) {
            return false;
        }

        /* Work out the top, bottom, left and right of the two sprites. */
        int otl = other.posX + other.left;
        // These are the collision rectangles in screen coordinates, with the right and bottom
        // edges excluded.
        int otr = otl + other.collisionWidth;
        int otb = other.posY + other.top;
        int otbo = otb + other.collisionHeight;
        int tl = posX + left;
        int tr = tl + collisionWidth;
        int tb = posY + top;
        int tbo = tb + collisionHeight;

        // A cheap rectangle test runs first, so the pixel path is only reached when the rectangles
        // overlap.
        if (!overlaps(otl, otb, otr, otbo, tl, tb, tr, tbo)) {
            return false;
        }

        /* If no pixel detection then no return, otherwise pixel detection */
        if (!pixelLevel) {
            return true;
        }

        /* Clip both collision rectangles to the frame bounds. */
            if (other.left < 0) { otl = other.posX; }
            if (other.top < 0) { otb = other.posY; }
            if (other.left + other.collisionWidth > other.width) { otr = other.posX + other.width; }
            if (other.top + other.collisionHeight > other.height) { otbo = other.posY + other.height; }
            if (left < 0) { tl = posX; }
            if (top < 0) { tb = posY; }
            if (left + collisionWidth > width) { tr = posX + width; }
            if (top + collisionHeight > height) { tbo = posY + height; }
            if (!overlaps(otl, otb, otr, otbo, tl, tb, tr, tbo)) {
                return false;
            }

        int collisionLeft;
        int collisionTop;
        int collisionRight;
        int collisionBottom;
        // Intersection of the two clipped rectangles. For example, edges 10..30 and 20..50 give
        // 20..30.
        collisionLeft = tl >= otl ? tl : otl;  // furthest right of the two left edges
        collisionRight = tr >= otr ? otr : tr;   // furthest left of the two right edges

        collisionTop = tb >= otb ? tb : otb;      // furthest from the top of the two top edges
        collisionBottom = tbo >= otbo ? otbo : tbo;  // furthest from the bottom of the two bottom edges

          int colWidth = Math.abs(collisionRight - collisionLeft);  // width of the intersection rect
           int colHeight = Math.abs(collisionBottom - collisionTop);  // height of the intersection

            // The intersection corner is converted into frame-pixel coordinates of each sprite,
            // taking that sprite's orientation into account.
            return blitRegion(
                // relative intersection point with us as the reference sprite
                mapX(collisionLeft, collisionTop, collisionRight, collisionBottom),
                mapY(collisionLeft, collisionTop, collisionRight, collisionBottom),
                
                // relative intersection point with other as the reference sprite
                other.mapX(collisionLeft, collisionTop, collisionRight, collisionBottom),
                other.mapY(collisionLeft, collisionTop, collisionRight, collisionBottom),
                
                image, orientation,
                other.image, other.orientation,
                colWidth, colHeight, other.directGraphics);
    }

        
    /** Determines in which column of the tile map the left side of the
     * sprite lies.
     * @return the column of the tile map under the left side of the sprite.
     */
    public final int getTileColumn(TileMap tilemap) {
        int mapLeft = tilemap.posX; // included column starts here
        int mapRight = mapLeft + tilemap.width; // excluded column ends right before this point
        int tileWidth = tilemap.getTileWidth();
        // Integer division truncates toward zero. A sprite 1 to tileWidth-1 pixels left of the map
        // still gets column 0.
        return (posX - mapLeft) / tileWidth;
    }

    /** Determines whether this sprite occupies the same space on the screen
     * as a tile map. The collision area test can be set
     * to a simple rectangle test, or a pixel-level collision 
     * detection test can be specified.
     * @param tilemap the other map to test for collision with this sprite
     * @param pixelLevel if <code>true</code>, pixel-level collision detection is
     * used; if <code>false</code>, rectangle intersection is used.
     *
     * @return The column, row and cell of the first non-empty colliding tile.
     * Without a collision the position is (0, 0) with cell 0, or cell -1
     * if the sprite does not overlap the map at all.
     */
    public final Position collideWithMap(TileMap tilemap, boolean pixelLevel) {
        if (!tilemap.visible || !visible) {
            // An invisible sprite or map returns cell 0, which reads the same as "no collision".
            return new Position(0, 0, 0);
        }
        
        int mapLeft = tilemap.posX;
        int mapTop = tilemap.posY;
        int mapRight = mapLeft + tilemap.width; // excluded points
        int mapBottom = mapTop + tilemap.height; // excluded points
        int tileWidth = tilemap.getTileWidth();
        int tileHeight = tilemap.getTileHeight();
        
        int useLeft = posX+left;
        int useTop = posY+top;
        int useRight = useLeft + collisionWidth;      // considers the edge to the right included
        int useBottom = useTop + collisionHeight;    // considers the edge to the bottom included
        
        int validColumns = tilemap.getColumns();
        int validRows = tilemap.getRows();
        // A cell value of -1 means there is no overlap with the map at all, while 0 means an
        // overlap with no solid tile.
        if (!overlaps(mapLeft,mapTop,mapRight,mapBottom, useLeft,useTop,useRight,useBottom)) return new Position(0, 0, -1);
        
        // Determine which tiles of the map could be overlapped
        // by the sprite.
        int fromRow = 0;
        int fromCol = 0;
        // These ranges are clamped to the map. Edges outside the map start at tile 0 or end at the
        // last tile. useRight-1 is used because the right edge is excluded: a sprite ending at x =
        // 32 with 16-pixel tiles stops at column 1, not column 2.
        if (useLeft>mapLeft) {
            fromCol = (useLeft-mapLeft)/tileWidth;
        }
        if (useTop>mapTop) {
            fromRow = (useTop-mapTop)/tileHeight;
        }
        
        int toRow;
        int toCol;
        if (useRight>=mapRight) {
            toCol = validColumns -1;
        } else {
            toCol = (useRight-1-mapLeft)/tileWidth;
        }
        if (useBottom>=mapBottom) {
            toRow = validRows -1;
        } else {
            toRow = (useBottom-1-mapTop)/tileHeight;
        }
        
        // Approximate collision test.
        if (!pixelLevel) {
            // Let the overlap boxes be the collision boxes.
            for (int col=fromCol;col<=toCol;col++) {
                // Columns are scanned left to right and rows bottom to top, so the lowest solid
                // tile in the leftmost column is returned first.
                for (int row=toRow;row>=fromRow;row--) {
                    if (tilemap.getCell(col, row)!=0) {
                        return new Position(col, row, tilemap.getCell(col, row));
                    }
                }
            }
            return new Position(0, 0, 0);
        }
        
        // Pixel-level collision test. Clip the sprite area
        // to the frame bounds.
        if (left<0) {
            useLeft = posX;
        }
        if (top<0) {
            useTop = posY;
        }
        if (left+collisionWidth>width) {
            useRight = posX+width;
        }
        if (top+collisionHeight>height) {
            useBottom = posY+height;
        }
        
        // Check against the new areas
        if (!overlaps(mapLeft,mapTop,mapRight,mapBottom, useLeft,useTop,useRight,useBottom)) return new Position(0, 0, 0);
        
        // Determine again which tiles are overlapped by the clipped area.
        fromCol = 0;
        fromRow = 0;
        if (useLeft>mapLeft) {
            fromCol = (useLeft-mapLeft)/tileWidth;
        }
        if (useTop>mapTop) {
            fromRow = (useTop-mapTop)/tileHeight;
        }
        if (useRight>=mapRight) {
            toCol = validColumns -1;
        } else {
            toCol = (useRight-1-mapLeft)/tileWidth;
        }
        if (useBottom>=mapBottom) {
            toRow = validRows -1;
        } else {
            toRow = (useBottom-1-mapTop)/tileHeight;
        }
        
        // Test each non-empty tile against the part of the sprite
        // it covers.
        int boxOriLeft;
        int boxOriTop;
        int boxOriRight;
        int boxOriBottom;
        int iterPixelX, iterPixelY;
        
        // tileTop, tileLeft and the related edges track the screen bounds of the current cell as
        // the loops advance, which avoids a multiply per cell.
        int tileTop = mapTop+(fromRow*tileHeight);
        int tileBottom = tileTop+tileHeight;
        
        for (int row=fromRow;row<=toRow;row++) {
            int tileLeft = mapLeft+(fromCol*tileWidth);
            int tileRight = tileLeft+tileWidth;
            
            for (int col=fromCol;col<=toCol;col++) {
                int c = tilemap.getCell(col, row);
                if (c!=0) {
                    // The sprite area is intersected with the current tile. The swaps below keep
                    // the box ordered when the two do not overlap.
                    boxOriLeft = useLeft>=tileLeft ? useLeft : tileLeft;
                    boxOriTop = useTop>=tileTop ? useTop : tileTop;
                    boxOriRight = useRight>=tileRight ? tileRight : useRight;
                    boxOriBottom = useBottom>=tileBottom ? tileBottom : useBottom;
                    
                    if (boxOriLeft>boxOriRight) {
                        iterPixelX = boxOriRight;
                        boxOriRight = boxOriLeft;
                        boxOriLeft = iterPixelX;
                    }
                    if (boxOriTop>boxOriBottom) {
                        iterPixelY = boxOriBottom;
                        boxOriBottom = boxOriTop;
                        boxOriTop = iterPixelY;
                    }
                    
                    if (blitRegion( mapX(boxOriLeft, boxOriTop, boxOriRight, boxOriBottom), 
                                                        mapY(boxOriLeft, boxOriTop, boxOriRight, boxOriBottom), 
                                                        tilemap.tileOffsetX[c] + (boxOriLeft - tileLeft),
                                                        tilemap.tileOffsetY[c] + (boxOriTop - tileTop),
                                                        image,
                                                        orientation,
                                                        tilemap.tileImage,
                                                        0,
                                                        boxOriRight-boxOriLeft,
                                                        boxOriBottom-boxOriTop,                                                        
                                                        tilemap.directGraphics)) return new Position(col, row, tilemap.getCell(col, row));
                }
                tileLeft = tileLeft+tileWidth;
                tileRight = tileRight+tileWidth;
            }
            tileTop = tileTop + tileHeight;
            tileBottom = tileBottom + tileHeight;
        }
        return new Position(0, 0, 0);
        
    }

    /*=======================================================================
     * INTERNAL METHODS
     * ======================================================================
     */

    private void buildFrames(Image image, int frameWidth, 
                              int frameHeight, boolean append) {
            
        int frameCountX, frameCountY;         
        // The frame grid is taken from the size of the cached block, so the image parameter is not
        // read. imageWidth is the width of the whole source strip.
        int imageWidth = ((PixelBlock)SpriteCache.frames.elementAt(stripStart)).imageWidth;
        int imageHeight = ((PixelBlock)SpriteCache.frames.elementAt(stripStart)).height;

        frameCountX = imageWidth / frameWidth;
        frameCountY = imageHeight / frameHeight;

        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        // Partial frames at the right or bottom are dropped. A 50x16 strip with 16x16 frames gives
        // 3 frames.
        frameCount = frameCountX * frameCountY;
        srcX = new int[frameCount];
        srcY = new int[frameCount];

        if (!append) {
            frameIndex = 0;
        }
        // A shuffled order is kept, so its length must still match frameCount.
        if (!shuffled) {
            frameOrder = new int[frameCount];
            
        }
        // These loops fill frames row by row, full frames only.
        for (int y = 0, index = 0; y + frameHeight <= imageHeight; y+= frameHeight) {
            for (int x = 0; x + frameWidth <= imageWidth; x+= frameWidth, index++) {
                srcX[index] = x;
                srcY[index] = y;
                if (!shuffled) {
                    frameOrder[index] = index;
                }
            }
        }
    }

    /* Reset the margins so that the collision rectangle covers
    * the whole frame.
    */ 
   private void resetMargins() {
       marginLeft = 0;
       marginTop = 0;
       innerWidth = width;
       innerHeight = height;
   }
   
  
   // True if the rectangle (bl, bb)-(br, bbo) intersects the rectangle (al, ab)-(ar, abo).
   private boolean overlaps(int al, int ab, int ar, int abo, int bl, int bb, int br, int bbo) { 
       // All comparisons are strict, so rectangles that only share an edge do not overlap.
       return (bl < ar && bb < abo && br > al && bbo > ab);
    }
   

    /*
     * x and y are the point translated into the coordinates of a frame of this
     * sprite, x2 and y2 the point translated into the coordinates of the other image.
     * Pixel comparison is not done; the result is always false.
     */
    private boolean blitRegion(
        int x, int y, int x2, int y2, 
        Image me, int thisTrans, 
        Image other, int otherTrans,
        int w, int h,
        DirectGraphics screenGr) {     // Drawing graphics
            
            return false;
    }

        
 /**
  * Converts a screen point into a column of the source frame for the current orientation.
  * Orientations that swap axes read y, and mirrored orientations count from the far edge.
  */
 private int mapX(int x, int y, int u, int v) {

     int l;
        l = 0;
        switch (orientation)      {
            case 0:
            case 1:
                l = x - posX;break;
                case 2:
            case 3:
                l  = posX+width-u;break;

                case 4:
            case 5:
                 l = y - posY;break;

                case 6:
            case 7:
                 l = posY+height-v;break;

            default:
                break;
        }
        // Column offset of the current frame inside the strip.
        l += srcX[frameOrder[frameIndex]];        
        return l;
    }


    private int mapY(int x, int y, int u, int v) {
        int l;
        l = 0;
        switch (orientation)      {
            case 0:
            case 2:
            l = y - posY;
                break;

                        case 1:
                        case 3:
             l = posY+height-v;
                break;
                        case 4:
                        case 6:
             l = x - posX;
                break;
case 5:
case 7:
             l = posX+width-u;
                break;
default:
                break;
         }
        l += srcY[frameOrder[frameIndex]];
        return l;
}


     
        private void applyOrientation(int Trans) {
                           // Shifts the sprite so the anchor keeps its screen position. For
                           // example, with a 16-wide frame and anchorX 3, changing from 0 to 2
                           // maps 3 to 12, so posX decreases by 9.
                           posX += transformX(anchorX, anchorY, this.orientation) - transformX(anchorX, anchorY, Trans);
                           posY += transformY(anchorX, anchorY, this.orientation) - transformY(anchorX, anchorY, Trans);  
 
                        // Bounds are recomputed before the orientation is stored, so that
                        // updateBounds can throw before this.orientation changes.
                        updateBounds(Trans);             
             
        this.orientation = Trans;
    }


     /**
      * Recomputes the collision rectangle and the frame size for an orientation. Orientations 4 to
      * 7 swap width and height, and mirrored axes measure the margin from the opposite edge.
      */
     private void updateBounds(int Trans) {
           switch (Trans) {
            case 0: {
              left = marginLeft;
              top = marginTop;
              collisionWidth = innerWidth;
              collisionHeight = innerHeight;

              width = frameWidth;
             height = frameHeight;
              }; 
              break;
            case 1 : {
               top = ((frameHeight) - (innerHeight + marginTop));
               left = marginLeft;
                collisionWidth = innerWidth;
               collisionHeight = innerHeight;

            width = frameWidth;
            height = frameHeight;

         }; 
         break;

            case 2: {
             left = ((frameWidth) - (marginLeft + innerWidth));
             top = marginTop;

            collisionWidth = innerWidth;
           collisionHeight = innerHeight;

             width = frameWidth;
             height = frameHeight;

            }; 
         break;

            case 3: {
            left = ((frameWidth) - (innerWidth+marginLeft));
            top = ((frameHeight) - (innerHeight+marginTop));

          collisionWidth = innerWidth;
          collisionHeight = innerHeight;

             width = frameWidth;
             height = frameHeight;

        }; break;

            case 4: {
             top = marginLeft;
             left = marginTop;

            collisionHeight = innerWidth;
          collisionWidth = innerHeight;

             height = frameWidth;
            width = frameHeight;
             }; 
         break;

            case 5 : {
              left = ((frameHeight) - (innerHeight+marginTop));
             top = marginLeft;
             
             collisionHeight = innerWidth;
          collisionWidth = innerHeight;

             height = frameWidth;
             width = frameHeight;
           }; 
         break;

            case 6: {
             left = marginTop;
             top = ((frameWidth) - (innerWidth+marginLeft));

             collisionHeight = innerWidth;
          collisionWidth = innerHeight;

             height = frameWidth;
             width = frameHeight;

            }; break;

            case 7: {
             left = ((frameHeight) - (marginTop+innerHeight));
             top = ((frameWidth) - (innerWidth+marginLeft));

             collisionHeight = innerWidth;
        collisionWidth = innerHeight;

             height = frameWidth;
             width = frameHeight;
                }; 
                         break;
            default: {throw new IllegalArgumentException();}
            }
   }

      //recalibrates where the anchor would relocate.
     public int transformX(int ax, int ay, int Trans) {
            int bx = 0;

         switch (Trans) {
       case 0 : {
          bx = (ax);
            }; 
         break;

            case 1 : {
                bx = (ax);
            }; 
         break;

            case 2 : {
                // Mirroring uses frameWidth - a - 1, so pixel 0 maps to the last pixel and the
                // anchor stays on a pixel rather than on an edge.
                bx = (frameWidth - ax - 1);
            }; 
         break;

            case 3: {
                bx = (frameWidth - ax - 1);
            };
        break;

            case 4: {
                bx = (ay);
                }; 
         break;

            case 5: {
                bx = (frameHeight - ay - 1);
            }; 
         break;

            case 6 : {
                bx = (ay);
            }; 
        break;

            case 7 : {
                bx = (frameHeight - ay - 1);
            }; 
        break;

            default: {throw new IllegalArgumentException();
     }
   
   }
   return bx;
}
   
   
   public int transformY(int ax, int ay, int Trans) {
     int by = 0;

        switch (Trans) {
         case 0: {
             by = (ay);
            }; 
         break;

            case 1: {
             by = (frameHeight - ay - 1);
            }; 
         break;

            case 2: {
             by = (ay);
            }; 
         break;

            case 3: {
             by = (frameHeight - ay - 1);
            };
         break;

            case 4: {
             by = (ax);
            }; 
         break;

            case 5: {
             by = (ax);
            }; 
         break;

            case 6: {
             by = (frameWidth - ax - 1);
            }; 
         break;

            case 7: {
             by = (frameWidth - ax - 1);
            }; 
         break;

            default: {throw new IllegalArgumentException();
}
   }
        return by;
}


 }
