/**
 * One row of the highscore table.
 */
public class ListEntry {
    public String name;
    public int score;

    /**
     * MenuScreen stores each row as a UTF name followed by an int score.
     */
    public ListEntry(String name, int score) {
        this.name = name;
        this.score = score;
    }
}
