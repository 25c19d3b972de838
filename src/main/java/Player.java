/*
 * Player sprite that turns GameState key state into frame changes and moves with bounds checks.
 * handleInput type 0 handles walking, the idle animation and the debug keys, and type 2 shows the
 * jump or fall frame. startJump marks where a jump begins, and tryMove keeps the sprite at
 * non-negative coordinates and inside 128 pixels of width.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class Player extends AnimatedSprite
{
	private boolean mirrored;
	private Main main;
	public boolean jumping, falling;
	/**
	 * Static, so one flag is shared by every Player, and each constructor sets it back to true.
	 */
	public static boolean alive;
	public int jumpStartY, jumpHeight;
	private int actionType, tickCounter = 0, animStep = 0;
	public boolean fireProof, canShoot, frozen, hoverOn, slowOn;
	private boolean halfTick = true;

	public Player( Main main, Image image, int tileW, int tileH, String spriteName )
	{
		super( image, tileW, tileH, spriteName );
		this.main = main;
		mirrored = false;
		setAnchor( tileW / 2, tileH / 2 );
		// jumpHeight cycles 32, 42, 58 and back to 32 on key 42; 42 and 58 also allow cancelling
		// a jump with key 2 or 56.
		jumpHeight = 32;
		alive = true;
		fireProof = false;
		hoverOn = false;
		canShoot = false;
		frozen = false;
	}

	public void handleInput( int type )
	{
		switch( type )
		{
			case 0:
			{
				// keysDown is indexed both by small codes and by Canvas key codes up to KEY_NUM8
				// (56), so it needs at least 57 entries.
				if( GameState.keysDown[4] || GameState.keysDown[Canvas.KEY_NUM6] )
				{
					if( mirrored )
					{
						setOrientation( 0 );

						if( getFrameIndex() > 3 )
							setFrameIndex( 0 );

						if( jumping==false )
							nextFrame();
					}
					else
					{
						// The walk uses frames 0–3 here. A frame in 4–12 is reset to 0 before
						// stepping, a step that lands on 4 goes back to 0, and no step is made
						// while jumping.
						setOrientation( 0 );

						if( getFrameIndex() >= 4 && getFrameIndex() <= 12 )
							setFrameIndex( 0 );

						if( jumping==false )
						{
							nextFrame();
						}

						if( getFrameIndex() == 4 )
							setFrameIndex( 0 );
					}
				}
				else
					if( GameState.keysDown[3] || GameState.keysDown[Canvas.KEY_NUM4] )
					{
						if( mirrored )
						{
							// Here the walk uses frames from 4 up. A frame in 0–3 moves to 4, and
							// a step that lands on 0 goes back to 4.
							setOrientation( 2 );

							if( getFrameIndex() >= 0 && getFrameIndex() <= 3 )
								setFrameIndex( 4 );

							if( jumping==false )
								nextFrame();

							if( getFrameIndex() == 0 )
								setFrameIndex( 4 );
						}
						else
						{
							setOrientation( 2 );

							if( getFrameIndex() >= 4 && getFrameIndex() <= 12 )
								setFrameIndex( 0 );

							if( jumping==false )
								nextFrame();

							if( getFrameIndex() == 4 )
								setFrameIndex( 0 );
						}
					}
					else
						if( GameState.keysDown[2] || GameState.keysDown[Canvas.KEY_NUM8] )
						{
							if( jumping==true && ( jumpHeight == 42 || jumpHeight == 58 ) )
								jumping = false;
						}
						else
							if( ( jumping==false && main.ticker.idleTimer < 0 ) )
							{
								// idle animation advances every second call
								if( halfTick )
								{
									if( getFrameIndex()<=3 )
									{
										setFrameIndex( 6 );
									}

									// animStep moves on every tenth counted tick and wraps after
									// 6. Because tickCounter starts at 0, the first counted tick
									// already moves it to 1, which shows frame 8 and plays sound
									// 7.
									if( tickCounter % 10 == 0 )
									{
										animStep++;

										if( animStep == 7 )
											animStep = 0;

										switch( animStep )
										{
											case 0:
												setFrameIndex( 6 );
												break;

											case 1:
												setFrameIndex( 8 );
												GameState.playSound( 7 );
												break;

											case 3:
												setFrameIndex( 10 );
												break;

											case 5:
												setFrameIndex( 12 );
												GameState.playSound( 6 );
												break;
										}
									}

									// Steps 0, 1 and 3 flip between a frame pair (6/7, 8/9,
									// 10/11). Step 5 counts 12 through 15 and back to 12, and
									// steps 2, 4 and 6 show frame 0.
									switch( animStep )
									{
										case 0:
											if( getFrameIndex() == 6 )
											{
												setFrameIndex( 7 );
											}
											else
												if( getFrameIndex() == 7 )
												{
													setFrameIndex( 6 );
												}
											break;

										case 1:
											if( getFrameIndex() == 8 )
											{
												setFrameIndex( 9 );
											}
											else
												if( getFrameIndex() == 9 )
												{
													setFrameIndex( 8 );
												}
											break;

										case 2:
											setFrameIndex( 0 );
											break;

										case 3:
											if( getFrameIndex() == 10 )
											{
												setFrameIndex( 11 );
											}
											else
												if( getFrameIndex() == 11 )
												{
													setFrameIndex( 10 );
												}
											break;

										case 4:
											setFrameIndex( 0 );
											break;

										case 5:
											if( getFrameIndex() < 15 )
											{
												setFrameIndex( getFrameIndex()+1 );
											}
											else
												if( getFrameIndex() == 15 )
												{
													setFrameIndex( 12 );
												}
											break;

										case 6:
											setFrameIndex( 0 );
											break;
									}

									tickCounter++;
								}
								halfTick=!halfTick;
							}
							else
								if( jumping==false )
									setFrameIndex( 0 );

				// Debug keys act only on the call where the key goes down. If both go down
				// together, only the pound key is handled.
				if( GameState.keysDown[Canvas.KEY_POUND] && !GameState.keysPrevious[Canvas.KEY_POUND] )
				{
					if( GameState.debugMode )
					{
						fireProof = !fireProof;
						hoverOn = !hoverOn;
						slowOn = !slowOn;
					}
				} else
					if( GameState.keysDown[Canvas.KEY_STAR] && !GameState.keysPrevious[Canvas.KEY_STAR] && GameState.debugMode )
					{
						if( jumpHeight == 32 )
							jumpHeight = 42;
						else if( jumpHeight == 42 )
							jumpHeight = 58;
						else if( jumpHeight == 58 )
							jumpHeight = 32;
					}
			}
			break;

			case 2:
			{
				// If both flags are set, frame 5 wins because it is set last.
				if( falling || jumping)
				{
					if( jumping )
						setFrameIndex( 4 );

					if( falling )
						setFrameIndex( 5 );
				}
			}
			break;
		}
	}

	public int getBottom()
	{
		return getPosY()+getHeight();
	}

	public void startJump( int id )
	{
		jumping = true;
		// Remembers the height where the jump began.
		jumpStartY = getPosY();
		falling = false;

		if( mirrored )
		{
			setFrameIndex( 4 );
		}
		else
		{
			setFrameIndex( 0 );
		}

		actionType = id;
	}
	
	public void translate(int dx, int dy) {
		super.translate( dx, dy );
	}
	
	public boolean tryMove( int dx , int dy )
	{
		// Example: posX 3 with dx -5 fails the test, so the sprite moves by -3 to x 0, dy is
		// dropped and true is returned. Any other out-of-range move leaves the sprite in place and
		// returns false.
		if( !( posX + dx >= 0 && posY + dy >= 0 && posX + width + dx <= 128 ) )
		{
			// clamp to the left edge when moving left past it
			if( dx < 0 && posX + dx < 0 )
			{
				super.translate( -posX, 0 );
				return true;
			}
			return false;
		}
		else
		{
			super.translate( dx, dy );
			return true;
		}
	}
}
