/*
 * Enemy sprite that advances one step on each updateBounds(0) call. Each step sets visibility
 * against the cached screen size, advances the animation frame and moves speed pixels along one
 * axis, turning within 4 pixels of the bounds. scrollBy shifts the sprite and, when the scroll
 * runs along its axis, its bounds too. The static paused flag halts movement and animation for
 * every instance, while visibility still updates.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite that patrols back and forth between origin and limit along one axis.
 */
public class MovingSprite extends AnimatedSprite {
    private int limit;
    private int origin;
    private boolean movesHorizontally;
    private boolean active;
    private int maxFrame;
    private int speed;
    public int creatureType;
    public static boolean paused = false;
    private boolean loops = true;

    public MovingSprite(Image image, int frameWidth, int frameHeight, int minOffset, int maxOffset, boolean movesHorizontally, String name, int creatureType, int speed) {
        super(image, frameWidth, frameHeight, name);
        this.limit = maxOffset;
        this.origin = minOffset;
        this.movesHorizontally = movesHorizontally;
        this.creatureType = creatureType;
        this.speed = speed;
        // Centres the anchor on the frame, for example at 10,6 for a 20 by 12 frame.
        this.setAnchor(frameWidth / 2, frameHeight / 2);
        this.active = true;
        // Only creature types other than 0, 2 and 3 keep frame looping on.
        if (creatureType == 0 || creatureType == 2 || creatureType == 3) {
            this.loops = false;
        }

        // Index of the last frame, for example 3 for a four-frame strip.
        this.maxFrame = this.getFrameCount() - 1;
    }

    public int updateBounds(int state) {
        switch(state) {
            case 0:
                // Visible when any part overlaps the screen size cached in GameState.screenWidth
                // and GameState.screenHeight.
                if (this.getPosX() + this.getWidth() >= 0 && this.getPosX() < GameState.screenWidth && this.getPosY() + this.getHeight() >= 0 && this.getPosY() < GameState.screenHeight) {
                    this.setVisible(true);
                } else {
                    this.setVisible(false);
                }

                if (!paused) {
                    if (this.active) {
                        this.nextFrame();
                        if (this.movesHorizontally) {
                            // A looping horizontal walker calls nextFrame a second time on
                            // reaching maxFrame, so that frame is passed over while walking. An
                            // inactive horizontal walker is held on that frame instead, in the
                            // branch below.
                            if (this.getFrameIndex() == this.maxFrame && this.loops) {
                                this.nextFrame();
                            }

                            // Orientation 0 walks right and 2 walks left. Example: with limit 100,
                            // width 20 and speed 2, the sprite turns left once posX reaches 76,
                            // since 76 + 20 >= 96.
                            switch(this.getOrientation()) {
                                case 0:
                                    this.translate(this.speed, 0);
                                    if (this.getPosX() + this.getWidth() >= this.limit - 4) {
                                        this.setOrientation(2);
                                    }
                                    break;
                                case 2:
                                    this.translate(-this.speed, 0);
                                    if (this.getPosX() <= this.origin + 4) {
                                        this.setOrientation(0);
                                    }
                            }
                        } else {
                            // Vertical walkers use 0 for up and 3 for down, with the same 4-pixel
                            // margin against origin and limit.
                            switch(this.getOrientation()) {
                                case 0:
                                    this.translate(0, -this.speed);
                                    if (this.getPosY() <= this.origin + 4) {
                                        this.setOrientation(3);
                                    }
                                    break;
                                case 3:
                                    this.translate(0, this.speed);
                                    if (this.getPosY() + this.getHeight() >= this.limit - 4) {
                                        this.setOrientation(0);
                                    }
                            }
                        }
                    } else if (this.movesHorizontally) {
                        this.setFrameIndex(this.maxFrame);
                    }
                }
            // Case 0 falls through here. States 1 and 2 do nothing, and every call returns 0.
            case 1:
            default:
                break;
            case 2:
        }

        return 0;
    }

    public void paintIfVisible(Graphics g) {
        if (this.isVisible()) {
            this.paint(g);
        }

    }

    /**
     * The position always moves. The bounds shift by minOff and maxOff only when the scroll has no
     * part across the sprite's axis (byY 0 for a horizontal walker, byX 0 for a vertical one),
     * since origin and limit are coordinates on that axis.
     */
    public void scrollBy(int byX, int byY, int minOff, int maxOff) {
        if (this.movesHorizontally) {
            this.posX += byX;
            this.posY += byY;
            if (byY == 0) {
                this.limit += maxOff;
                this.origin += minOff;
            }
        } else {
            this.posX += byX;
            this.posY += byY;
            if (byX == 0) {
                this.limit += maxOff;
                this.origin += minOff;
            }
        }

    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getBottom() {
        return this.getPosY() + this.getHeight();
    }

    public void moveDown(int pixels) {
        this.translate(0, pixels);
    }
}
