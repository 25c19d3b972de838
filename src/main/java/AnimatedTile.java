/*
 * Extends TileMap with tile animation driven by step codes and a bounded scroll. animate(1) moves
 * each of the dynamic tile slots -1 to -6 to its next tile in the sheet. animate(0) zeroes phase
 * once four key slots in GameState.keysDown are all up. moveIfInside translates the map only when
 * the result still covers a 128 by 128 area from the origin.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class AnimatedTile extends TileMap {
    public int phase;
    public int frame;
    /**
     * Flipped on every animate(1) call. It starts true, so it is false after an odd number of
     * calls.
     */
    private boolean toggle;

    public AnimatedTile(int width, int height, Image sheet, int tileWidth, int tileHeight, String saveName) {
        super(width, height, sheet, tileWidth, tileHeight, saveName);
        this.toggle = true;
    }

    public void animate(int step) {
        switch(step) {
            case 0:
                // Checks key slots 3 and 4 together with Canvas.KEY_NUM4 and KEY_NUM6, and zeroes
                // phase only when all four are up. Case 0 then falls through to the default break.
                if (!GameState.keysDown[4] && !GameState.keysDown[Canvas.KEY_NUM6] && !GameState.keysDown[3] && !GameState.keysDown[Canvas.KEY_NUM4]) {
                    this.phase = 0;
                }
            default:
                break;
            case 1:
                // Slots -1 and -2 swap between tiles 26 and 27, slot -3 between 4 and 28, and slot
                // -5 between 42 and 43. A slot holding any other value is left alone.
                if (this.getDynamicTile(-1) == 26) {
                    this.setDynamicTile(-1, 27);
                } else if (this.getDynamicTile(-1) == 27) {
                    this.setDynamicTile(-1, 26);
                }

                if (this.getDynamicTile(-2) == 26) {
                    this.setDynamicTile(-2, 27);
                } else if (this.getDynamicTile(-2) == 27) {
                    this.setDynamicTile(-2, 26);
                }

                if (this.getDynamicTile(-3) == 4) {
                    this.setDynamicTile(-3, 28);
                } else if (this.getDynamicTile(-3) == 28) {
                    this.setDynamicTile(-3, 4);
                }

                // Slot -4 runs a six-tile loop. It steps 29, 30 and so on up to 34, then 34 wraps
                // back to 29.
                if (this.getDynamicTile(-4) >= 29 && this.getDynamicTile(-4) < 34) {
                    this.setDynamicTile(-4, this.getDynamicTile(-4) + 1);
                } else if (this.getDynamicTile(-4) == 34) {
                    this.setDynamicTile(-4, 29);
                }

                if (this.getDynamicTile(-5) == 42) {
                    this.setDynamicTile(-5, 43);
                } else if (this.getDynamicTile(-5) == 43) {
                    this.setDynamicTile(-5, 42);
                }

                // Slot -6 loops through 44, 45 and 46, then returns to 44.
                if (this.getDynamicTile(-6) >= 44 && this.getDynamicTile(-6) < 46) {
                    this.setDynamicTile(-6, this.getDynamicTile(-6) + 1);
                } else if (this.getDynamicTile(-6) == 46) {
                    this.setDynamicTile(-6, 44);
                }

                this.toggle = !this.toggle;
        }

    }

    public boolean moveIfInside(int byX, int byY) {
        // All four edges are tested with the offset applied. For example, with posX 0 and width
        // 200, byX -50 gives a left edge of -50 and a right edge of 150, so the move is accepted.
        // byX -80 gives a right edge of 120, which is below 128, so the map does not move.
        if (this.posX + byX <= 0 && this.posY + byY <= 0 && this.posX + this.width + byX >= 128 && this.posY + this.height + byY >= 128) {
            super.translate(byX, byY);
            return true;
        } else {
            return false;
        }
    }
}
