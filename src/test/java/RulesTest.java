/*
 * Checks, against the running MIDlet, how server replies split into pairs, how sheets are cut into
 * frames, how tile maps guard their cells and share animated tiles, which tile a sprite meets
 * first, and how scores are capped and placed. The game starts once for the whole class, so sheets
 * loaded and scores entered in one test stay for the later ones.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, in the parts that hold them; the MIDlet runs so that pictures load.
 */
public class RulesTest extends RunningGame {

    @BeforeClass
    public static void startGame() throws Exception {
        start(true);
    }

    @Test
    public void serverRepliesAreReadOnlyAsEndedPairs() {
        // Pairs are read only up to a closing |, so broken (no =) and tail (no closing bar) are
        // not keys. With 1, getValue's result is compared as text, and with 0 as a number, where x
        // gives null.
        PropertyMap reply = new PropertyMap("ip=127.0.0.1:80/|code=x|url=a=b|broken|place=3|tail=1");
        assertEquals("127.0.0.1:80/", reply.getValue("ip", 1));
        assertNull("not a number", reply.getValue("code", 0));
        assertEquals("split at the first =", "a=b", reply.getValue("url", 1));
        assertFalse(reply.hasKey("broken"));
        assertEquals(3, reply.getValue("place", 0));
        assertFalse("not ended by |", reply.hasKey("tail"));
    }

    @Test
    public void sheetsAreCutByWidthOnceAndMustDivideEvenly() {
        SpriteCache.loadTiles("diament", 9, 9);
        assertFalse("loaded once", SpriteCache.loadTiles("diament", 9, 9));
        SpriteCache.loadTiles("postac", 12, 18);
        assertEquals(15, SpriteCache.indexOfFrame("postac_15") - SpriteCache.indexOfFrame("postac_0"));
        assertEquals(-1, SpriteCache.indexOfFrame("postac_16"));
        assertThrows(IllegalArgumentException.class, () -> SpriteCache.loadTiles("serce", 5, 8));
        assertFalse("no such sheet", SpriteCache.loadTiles("nosuch", 5, 8));
        // The 16 frames of 12 pixels span 192, which holds 19 whole frames 10 wide (190 pixels);
        // the 2 pixels left over make no frame.
        assertEquals("full frames only", 19, new AnimatedSprite(null, 10, 18, "postac").getFrameCount());
    }

    @Test
    public void tileMapsCheckTheirCellsAndShareAnimatedTiles() {
        SpriteCache.loadTiles("klocek", 13, 9);
        AnimatedTile map = new AnimatedTile(100, 20, null, 13, 9, "klocek");
        map.setCell(5, 3, 44);
        map.setCell(6, 3, 29);
        int[] animated = { 26, 27, 4, 29, 42, 44 };
        for (int i = 0; i < animated.length; i++) {
            assertEquals(-(i + 1), map.allocateDynamicTile(animated[i]));
        }
        // Making a tile animated rewrites the cells holding it, so the 44 placed at (5, 3) now
        // reads as its index -6.
        assertEquals(-6, map.getCell(5, 3));
        map.animate(1);
        assertEquals("the coin turns", 45, map.getDynamicTile(-6));
        assertEquals("the fire burns", 30, map.getDynamicTile(-4));
        map.setDynamicTile(-6, 0);
        Image screen = Image.createImage(128, 128);
        map.draw(screen.getGraphics());
        int[] pixel = new int[1];
        // The pixel (71, 31) lies inside cell (5, 3), whose 13 by 9 tile spans x 65 to 77 and y 27
        // to 35; with its animated tile set to 0, that pixel keeps the new image's white.
        screen.getRGB(pixel, 0, 1, 5 * 13 + 6, 3 * 9 + 4, 1, 1);
        assertEquals("an empty animated tile is not drawn", 0xFFFFFFFF, pixel[0]);

        assertThrows(IndexOutOfBoundsException.class, () -> map.setCell(100, 0, 1));
        assertThrows(IndexOutOfBoundsException.class, () -> map.setCell(0, 0, 62));
        assertThrows(IndexOutOfBoundsException.class, () -> map.setCell(0, 0, -7));
        assertThrows(IndexOutOfBoundsException.class, () -> map.fillCells(95, 0, 10, 1, 1));
        assertEquals("a refused fill leaves the map", 0, map.getCell(95, 0));

        // The map is 100 columns of 13, so 1300 pixels wide. From x 0 a move of -4 still covers
        // the 128-pixel screen, but a further +8 would put its left edge at 4.
        assertTrue(map.moveIfInside(-4, 0));
        assertFalse("the map keeps the screen covered", map.moveIfInside(8, 0));
    }

    @Test
    public void aSpriteMeetsTheLowestTileOfTheLeftmostColumnFirst() {
        SpriteCache.loadTiles("klocek", 13, 9);
        SpriteCache.loadTiles("postac", 12, 18);
        TileMap map = new TileMap(10, 10, null, 13, 9, "klocek");
        map.setCell(1, 2, 5);
        map.setCell(1, 3, 6);
        map.setCell(2, 2, 7);
        AnimatedSprite sprite = new AnimatedSprite(null, 12, 18, "postac");
        // At (20, 18) the 12 by 18 sprite spans x 20 to 31 and y 18 to 35, covering columns 1 and
        // 2 and rows 2 and 3. Of the three filled cells it overlaps, column 1 is leftmost and row
        // 3 is its lowest, giving tile 6.
        sprite.setPosition(20, 18);
        Position hit = sprite.collideWithMap(map, false);
        assertEquals(1, hit.getPosX());
        assertEquals(3, hit.getPosY());
        assertEquals(6, hit.getPosZ());
        assertEquals(1, sprite.getTileColumn(map));
        sprite.setPosition(200, 0);
        assertEquals("off the map", -1, sprite.collideWithMap(map, false).getPosZ());
        sprite.setVisible(false);
        assertEquals(0, sprite.collideWithMap(map, false).getPosZ());
    }

    @Test
    public void scoresAreCappedAndEnterTheTableByPlace() throws Exception {
        GameState.score = 99990;
        GameState.addScore(20);
        assertEquals(99999, GameState.score);

        int[] games = { 50, 20, 50 };
        String[] names = { "A", "B", "C" };
        for (int i = 0; i < games.length; i++) {
            GameState.score = games[i];
            main.menu.showMenu();
            shows(main.menu.nickname);
            main.menu.name.setString(names[i]);
            main.menu.commandAction(main.menu.ok, main.menu.nickname);
            main.menu.commandAction(main.menu.no, main.menu.upload);
            shows(main.menu.items);
        }
        String table = "";
        for (int place = 0; place < main.menu.scores.size(); place++) {
            table += ((ListEntry) main.menu.scores.elementAt(place)).name + " ";
        }
        // The second 50 enters below the first and ahead of 20, and the rows not taken read Empty.
        assertEquals("an equal score goes below", "A C B Empty Empty Empty ", table);

        GameState.score = 0;
        main.menu.showMenu();
        Thread.sleep(300);
        assertSame("no place for no points", main.menu.items, current());
    }
}
