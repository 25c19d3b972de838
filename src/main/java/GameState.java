/*
 * Static state shared by the whole game: screen and request steps, score, lives and level
 * counters, key buffers, indexed UI text, record store names and the tone sounds. addScore caps
 * the score. hexToBytes turns hex text into the bytes that loadSounds feeds to Sound. The play,
 * stop and vibrate helpers check the user's sound, music and vibra settings before using the
 * device.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;

public class GameState {
    public static int timeout = 700;
    public static boolean muted = false;
    /**
     * Selects what GameCanvas paints: 0 intro, 1 level loading, 2 play, 3 high scores, 4 level
     * end, 5 download. -1 is used while the menu screens are up, and the canvas draws nothing for
     * it.
     */
    public static int screenState = 0;
    public static boolean timerStopped = false;
    public static boolean frozen = false;
    public static boolean soundsOn = true;
    public static boolean musicOn = true;
    public static boolean vibraOn = true;
    public static boolean levelChanged = false;
    public static int loadedLevel = -1;
    /**
     * -1 means no upload answer has arrived yet.
     */
    public static int scorePlace = -1;
    public static boolean gameCompleted = false;
    public static int lives = 3;
    public static int score = 0;
    public static int maxLives = 3;
    public static int bonus = 0;
    public static int combo = 0;
    public static int highScore = 0;
    public static int savedLevel = 0;
    public static int startScore = 0;

    /**
     * The score saturates at 99999, so 99990 plus 100 gives 99999 and the value never exceeds five
     * digits.
     */
    public static void addScore(int gained) {
        score += gained;
        if (score >= 99999) {
            score = 99999;
        }

    }

	public static Main	midlet;
	
	public static String statusText = "";
	
	public static String playerName = "";
	
	public static int	screenHeight, screenWidth;
	
	public static long	spriteMillis, paintMillis, updateMillis;
	
	/**
	 * The canvas reads these by fixed index, so entries must keep their positions.
	 */
	public static final String[] uiStrings =
	{ "Menu", "Continue", "New game", "Load game", "Settings", "Highscores", "About", "Help", "Exit", "Sounds", "Vibra", "Light", "Back", "Music", "Enter your nickname:", "Highscores", "Ok", "Empty", "Download levels", ":: Highscores ::", "0%", "25%", "50%", "75%", "Completed!", "Connection problem", "Upload best", "Menu (bonus game)", "Bonus game", "Bonus game", "No levels currently available. Please download bonus levels first.", "Error", "You can`t start bonus game while playing standard game", "You can`t start standard game while playing bonus game", "Cancel", "Please wait...", "Loading level: ", "Loading bonus level: ", "Congratulations! You have", "found Catty`s sister.", "Little Molly is now safe", "and your mission is over!", "Game over", "Uploading score...", "please wait", "Score uploaded !", "See all statistics at", "wap.example" };
	
	public static final String[] hintStrings =
	{ "Shoot bonus! Press 5", "Walking through fire", "60 seconds bonus!", "Creatures killed", "Creatures frozen for: 15", "Higher jumps bonus", "Timeout!", "Autosaving...", "Bonus life!", "Time: ", "Lifes: ", "Points: ", "Continue!", "Yes", "No", "Online scoring", "Do you want to upload your score?" };
	
	public static final String
			continueStore = new String( "rms_continue" ),
			continueNetStore = new String( "rms_continue_net" ),
			levelNetStore = new String( "rms_level_net" ),
			settingsStore = new String( "rms_settings" ),
			highscoreStore = new String( "rms_highscore" );
	
	public static final String[] actionNames =
	{ "highscore", "download" };
	
	public static int 		requestType = 0;
	
	public static final String[] levelFiles =
	{ "desc.txt", "header40.dat", "plan40.dat", "enemy40.dat" };
	
	/**
	 * Steps 0 to 3 show the progress bar at 0, 25, 50 and 75 percent. Step 4 shows completion, and
	 * step 5 shows a connection error.
	 */
	public static int		requestStep = 0;
	
	public static final int[]	progressSteps =
	{ 25, 50, 75, 100 };

	public static int 		uploadScore;
	public static boolean 	nameSaved = true, loading = false, debugMode = false;
	/**
	 * GameCanvas.run sleeps about 1000 / tickMillis milliseconds per frame. freezeSeconds is
	 * compared with the minute count in GameTimer.
	 */
	public static int freezeSeconds = 15, tickMillis = 1000;
	public static boolean 	outlineSprites = false, outlineTiles = false, soundMuted = false;
	
	public static int checkpoint = 0, levelNumber = 1, worldNumber = 1;
	/**
	 * Indexed by absolute key code. GameCanvas.run swaps keysDown and keysPrevious every frame.
	 */
	public static boolean[] keysDown = new boolean[128], keysPrevious = new boolean[128], keysHeld = new boolean[128];

	public static Sound[] sounds;
	
	// sprite sizes of the creatures
	public static final short[][] tileSizes =
	{ //
			{ 20, 12 }, //
			{ 19, 11 }, //
			{ 9, 16 }, //
			{ 11, 19 }, //
			{ 14, 16 }, //
			{ 14, 8 }, //
			{ 16, 12 } //
	};
	
	// strings describing creatures sprites
	public static final String creatureNames[] =
	{ //
			"pszczola", "oko", "jedynka", "pirania", //
			"alien", "meduza", "sowa" //
	};

	public static byte[] hexToBytes( String s )
	{
		// Reads two characters per byte, high nibble first. A character outside 0-9 is treated as
		// upper-case A-F, so callers upper-case the text first. Example: "3F" gives 3 * 16 + 15 =
		// 63. The length must be even, because with an odd length the last pass reads past the end
		// and throws.
		byte[] b = new byte[s.length() / 2];

		int intValue = 0;
		for( int p = 0; p < s.length(); p += 2 )
		{
			intValue = 0;
			//add second nibble 
			char c = s.charAt( p + 1 );
			if( c >= '0' && c <= '9' )
			{
				intValue += c - 48;
			}
			else
			{
				intValue += c - 65 + 10;
			}

			//add first nibble 
			c = s.charAt( p );
			if( c >= '0' && c <= '9' )
			{
				intValue += ( c - 48 ) * 16;
			}
			else
			{
				intValue += ( c - 65 + 10 ) * 16;
			}

			b[p / 2] = (byte) intValue;
		}

		return b;
	}

	/**
	 * Builds the 12 tones at gain 255. This must run before any play or stop call, since those
	 * index sounds directly and would fail on a null array.
	 */
	public static void loadSounds()
	{
		sounds = new Sound[12];

		sounds[0] = new Sound( hexToBytes( "024A3A80400096DCA2D700".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[0].setGain( 255 );

		sounds[1] = new Sound( hexToBytes( "024A3A804000961CA35400".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[1].setGain( 255 );

		sounds[2] = new Sound( hexToBytes( "024A3A804000D0D6146284E86A0000".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[2].setGain( 255 );

		sounds[3] = new Sound( hexToBytes( "024A3A804000D7D2C2B02B026800".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[3].setGain( 255 );

		sounds[4] = new Sound( hexToBytes( "024A3A804000F0D6146A86A86A869000".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[4].setGain( 255 );

		sounds[5] = new Sound( hexToBytes( "024A3A804001F5926986986A8698A22C49CA1C61AA1A619A1A4000".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[5].setGain( 255 );

		sounds[6] = new Sound( hexToBytes( "024A3A804000F097D4E31427431400".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[6].setGain( 255 );

		sounds[7] = new Sound( hexToBytes( "024A3A804000872866C72866C000".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[7].setGain( 255 );

		sounds[8] = new Sound( hexToBytes( "024A3A80400076125EE000".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[8].setGain( 255 );

		sounds[9] = new Sound( hexToBytes( "024A3A804000961462872800".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[9].setGain( 255 );

		sounds[10] = new Sound( hexToBytes( "024A3A8040006A71280000".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[10].setGain( 255 );

		sounds[11] = new Sound( hexToBytes( "024A3A80404184E44604E04604E05A46245A06205A04E0464000".toUpperCase() ), Sound.FORMAT_TONE );
		sounds[11].setGain( 255 );
	}
	
	public static void playMusic( int id )
	{
		// Music plays only while GameState.musicOn is set, not just when sound is on.
		if( GameState.musicOn )
		{
			// A muted state blocks all output, and an empty slot is skipped.
			if( !soundMuted && sounds[id] != null )
				sounds[id].play( 1 );
		}
	}

	public static void playSound( int id )
	{
		// Playback and stopping are both gated by GameState.soundsOn as well as the mute flag.
		if( GameState.soundsOn )
		{
			if( !soundMuted && sounds[id] != null )
				sounds[id].play( 1 );
		}
	}

	public static void stopSound( int id )
	{
		if( GameState.soundsOn )
		{
			if( !soundMuted && sounds[id] != null )
				sounds[id].stop();
		}
	}

	public static final void vibrate( int duration )
	{
		try
		{
			// Vibrates with frequency 1 for the given duration. Any IllegalStateException from
			// startVibra is ignored.
			if( GameState.vibraOn )
			{
				DeviceControl.startVibra( 1, duration );
			}
		}
		catch( IllegalStateException e )
		{
		}
	}
}
