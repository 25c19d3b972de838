/**
 * Global game settings and counters shared through static fields.
 */
public class GameState {
    public static int timeout = 700;
    public static boolean muted = false;
    public static int screenState = 0;
    public static boolean timerStopped = false;
    public static boolean frozen = false;
    public static boolean soundsOn = true;
    public static boolean musicOn = true;
    public static boolean vibraOn = true;
    public static boolean levelChanged = false;
    public static int loadedLevel = -1;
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
     * The score is capped at 99999. Negative gains are not bounded, and a huge positive gain can
     * overflow before the check.
     */
    public static void addScore(int gained) {
        score += gained;
        if (score >= 99999) {
            score = 99999;
        }

    }
}
