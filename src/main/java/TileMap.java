import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * <p>
 * La classe <code>TileMap</code> è l'elemento che consente la definizione di Mondi di Gioco 
 * basati su "Tile". Il mondo di gioco è costruito secondo i bordi di una griglia rettangolare.
 * Ciascun settore della griglia contiene l'indice di un'immagine "Tile" del tile-set.
 * Le Tiles possono contenere pixel trasparenti, lasciando "inalterato" lo sfondo. 
 * </p>
 * <p>
 * Durante il disegno, solo le Tiles potenzialmente visibili vengono raffigurate: nessuna Tile al di fuori
 * dell'area di visibilità del Mondo di Gioco viene disegnata.
 * </p>
 * <p>
 * Il mondo di gioco definito in una <code>TileMap</code> può essere modificato dinamicamente
 * secondo la necessità dell'applicazione. In particolare, i <em>puntatori dinamici a Tile</em>
 * (<em>dynamic tile pointers</em>, indici negativi nella matrice di posizione) fanno riferimento a una
 * tabella: variando la voce della tabella cambiano tutte le celle che vi puntano, ad esempio per
 * un'animazione.
 * </p>
 */
public class TileMap extends Entity {
    /**
     * Indica il nome base del tile-set utilizzato per la costruzione del Mondo di Gioco.
     */
	private String resourceName;
    /**
     * Indica il numero di colonne della griglia utilizzata per definire il Mondo di Gioco.
     */
	private int columns;
    /**
     * Indica il numero di righe della griglia utilizzata per definire il Mondo di Gioco.
     */
	private int rows;
    /**
     * Indica l'altezza di ogni sotto-immagine Tile, definita sullo sfondo.
     */
	private int tileHeight;
    /**
     * Indica l'indice, nella cache dei frame, del primo frame del tile-set. La Tile con indice
     * <code>n</code> (a partire da 1) corrisponde al frame <code>tileBaseIndex + (n - 1)</code>.
     */
	private int tileBaseIndex;
    /**
     * Indica la larghezza di ogni sotto-immagine Tile, definita sullo sfondo.
     */
	private int tileWidth;
	/**
	 * Numero di indici di Tile disponibili (compreso l'indice 0, che indica una cella vuota).
	 */
	private int tileCount;
	/**
	 * Fornisce, per ciascun'immagine Tile, il valore di spostamento orizzontale della rispettiva sotto-immagine, 
	 * definita sullo sfondo. In relazione alla medesima Tile, il valore di spostamento verticale è contenuto in
	 * <code>tileOffsetY[i]</code> (con <code>i</code>, indice della Tile). 
	 */
	public int[] tileOffsetX;
	/**
	 * Fornisce, per ciascun'immagine Tile, il valore di spostamento verticale della rispettiva sotto-immagine, 
	 * definita sullo sfondo. In relazione alla medesima Tile, il valore di spostamento orizzontale è contenuto in
	 * <code>tileOffsetX[i]</code> (con <code>i</code>, indice della Tile). 
	 */
	public int[] tileOffsetY;
	/**
	 * Tabella dei puntatori dinamici a Tile (la voce 0 non è usata).
	 */
	private int[] dynamicTileTable;
	/**
	 * Numero di voci occupate nella tabella dinamica, compresa la voce 0.
	 */
	private int dynamicTileCount;
	private int drawnCount = 0;
	private int culledCount = 0;
	
	/**
	 * Inizializzazione di una mappa di gioco. Il metodo costruisce al suo interno tutte le strutture
	 * associate all'unità Tile indicata come argomento in input.
	 * @param columns indica il numero di colonne della griglia da adottare per la definizione della 
	 * mappa di gioco.
	 * @param rows indica il numero di righe della griglia da adottare per la definizione della mappa
	 * di gioco.
	 * @param tileSheet {@link Image} che rappresenta l'intera immagine di sfondo della mappa di gioco.
	 * @param columnWidth indica la larghezza della singola sotto-immagine Tile definita all'interno dello
	 * spazio di griglia.
	 * @param rowHeight indica l'altezza della singola sotto-immagine Tile definita all'interno dello spazio
	 * di griglia.
	 * @param resourceName fornisce il nome descrittivo.
	 */
	public TileMap(int columns, int rows, Image tileSheet,int columnWidth, int rowHeight,String resourceName) {
		// An invalid count or tile size in either direction passes -1 as that dimension. Otherwise
		// the size is the cells times the tile size, for example 10 columns of 16 pixels giving
		// 160.
		super((columns < 1) || (columnWidth < 1) ? -1 : columns * columnWidth,
				(rows < 1) || (rowHeight < 1) ? -1 : rows * rowHeight);
		this.resourceName = resourceName;

		// Definizione del numero di righe e di colonne
		this.columns = columns;
		this.rows = rows;

		//Carica tile-set
		this.loadTileSet();
		
		//Crea matrice di posizione
		this.cells = new int[rows][columns];
		// Tile count is the sheet width over the tile width, plus 1 for the empty index 0. For
		// example, a 64-pixel sheet with 16-pixel tiles gives 5 indices, 0 to 4. Only one row of
		// the sheet is counted here.
		this.initLayout(tileSheet, ((PixelBlock)SpriteCache.frames.elementAt(tileBaseIndex)).imageWidth/columnWidth+1, columnWidth,
				rowHeight, true);
	}
	
	/**
     * Ricerca nella cache dei frame l'indice del primo frame del tile-set identificato dal nome
     * e azzera il riferimento all'immagine.
     */
	private void loadTileSet(){
		// The tile-set is looked up in the frame cache by the name plus "_0". Every tile frame is
		// read relative to this index.
		tileBaseIndex = SpriteCache.indexOfFrame(resourceName+"_0");		
		tileImage = null;
	}
	
	/**
	 * Returns a negative handle, starting at -1. Every cell currently holding staticTileIndex is
	 * rewritten to point at the handle, so later changes through setDynamicTile affect all of them
	 * at once.
	 */
	public int allocateDynamicTile(int staticTileIndex){
		if (staticTileIndex < 0 || staticTileIndex >= tileCount){
			throw new IndexOutOfBoundsException();
		}
		
		if (dynamicTileTable == null){
			// Entry 0 is reserved so that no handle can be 0, since 0 means an empty cell. The
			// table starts with 4 slots and doubles when full.
			dynamicTileTable = new int[4];
			dynamicTileCount = 1;
		}else if (dynamicTileCount == dynamicTileTable.length){
			int[] dt = new int[dynamicTileTable.length * 2];
			System.arraycopy(dynamicTileTable, 0, dt, 0, dynamicTileTable.length);
			dynamicTileTable = dt;
		}
		
		// The count is bumped only after the entry is stored, so the new handle is -(count - 1).
		dynamicTileTable[dynamicTileCount] = staticTileIndex;
		++dynamicTileCount;
		
		//Assegnamento indiciale
		for(int r = 0; r < cells.length; ++r) {
			int[] row = cells[r];
			for(int c = 0, len = row.length; c < len; ++c) {
				if(row[c] == staticTileIndex)
					row[c] = -(dynamicTileCount - 1);
			}
		}
		
		return -(dynamicTileCount - 1);
	}

	public void setDynamicTile(int dynamicTileIndex, int staticTileIndex){
		if (staticTileIndex < 0 || staticTileIndex >= tileCount){
			throw new IndexOutOfBoundsException();
		}
		// Handles are negative. After negation a valid slot is 1 up to dynamicTileCount - 1.
		dynamicTileIndex = -dynamicTileIndex;
		if (dynamicTileTable == null || dynamicTileIndex <= 0 || dynamicTileIndex >= dynamicTileCount){
			throw new IndexOutOfBoundsException();
		}
		dynamicTileTable[dynamicTileIndex] = staticTileIndex;
	}

	public int getDynamicTile(int dynamicTileIndex){
		dynamicTileIndex = -dynamicTileIndex;
		if (dynamicTileTable == null || dynamicTileIndex <= 0 || dynamicTileIndex >= dynamicTileCount){
			throw new IndexOutOfBoundsException();
		}
		return dynamicTileTable[dynamicTileIndex];
	}
	
	/**
	 * Matrice di posizione. Le varie componenti della matrice contengono gli indici rappresentativi
	 * dei Tile da assegnare in relazione alla riga e alla colonna di riferimento della matrice stessa. Il contenuto
	 * delle componenti è rilevante ai fini della definizione dell'effettivo Mondo di Gioco. 
	 */
	private int[][] cells;
	
	public void setCell(int col, int row, int value){
		if (col < 0 || col >= columns || row < 0 || row >= rows){
			throw new IndexOutOfBoundsException("Blad w: "+col+","+row+","+value);
		}//end if
		// Zero always passes as an empty cell. Positive values must be below tileCount, and
		// negative values must name an allocated dynamic slot.
		if (value > 0){
			if (value >= tileCount){
				throw new IndexOutOfBoundsException("Blad w: "+col+","+row+","+value);
			}
		}else if (value < 0){
			if (dynamicTileTable == null || -value >= dynamicTileCount){
				throw new IndexOutOfBoundsException("Blad w: "+col+","+row+","+value);
			}
		}
		cells[row][col] = value;
	}

	public int getCell(int col, int row){
		if (col < 0 || col >= columns || row < 0 || row >= rows){
			throw new IndexOutOfBoundsException("Podales col="+col+" i row="+row);
		}
		return cells[row][col];
	}
	
	public void fillCells(int col, int row, int numCols, int numRows, int value){
		// The whole rectangle must lie inside the grid. Zero-width or zero-height fills are
		// allowed as long as col and row are in range.
		if (col < 0 || col >= columns
				|| row < 0 || row >= rows
				|| numCols < 0 || col + numCols > columns
				|| numRows < 0 || row + numRows > rows
				){
			throw new IndexOutOfBoundsException("Blad w: "+col+","+row+","+numCols+","+numRows+","+value);
		}
		if (value > 0){
			if (value >= tileCount){
				throw new IndexOutOfBoundsException("Blad w: "+col+","+row+","+numCols+","+numRows+","+value);
			}
		}else if (value < 0){
			if (dynamicTileTable == null || -value >= dynamicTileCount){
				throw new IndexOutOfBoundsException("Blad w: "+col+","+row+","+numCols+","+numRows+","+value);
			}
		}
		
		// The value is validated once before the loop, so a rejected fill leaves the grid
		// unchanged.
		for (int i = row; i < row + numRows; i++){
			for (int j = col; j < col + numCols; j++){
				cells[i][j] = value;
			}
		}//end for
	}
	
	public final int getTileWidth(){
        return this.tileWidth;
    }//end getTileWidth
	
	public final int getTileHeight(){
        return this.tileHeight;
    }//end getTileHeight
	
	
	public final int getColumns(){
		return columns;
	}
	
    public final int getRows(){
        return rows;
    }//end getRows
    
    public Image tileImage;
    public DirectGraphics directGraphics;

    public final void draw(Graphics g){
    	if (g == null){
			throw new NullPointerException();
		}
		
		if(super.visible){
	    	int _y = this.posY;
			for(int r = 0; r < cells.length; ++r) {
				int _x = this.posX;
				for(int c = 0, len = cells[r].length; c < len; ++c) {
					int cell = cells[r][c];
					// Cells holding 0 are skipped, but the position still advances so that the
					// columns stay aligned.
					if(cell != 0) {
						if (cell < 0){
							// Dynamic cells are resolved through the table on every draw, which
							// lets animation take effect without touching the grid.
							cell = getDynamicTile(cell);
						}
						
						// Tiles are culled against the bounds read from GameState. The minus-one
						// margin keeps tiles that partly overlap the left or top edge.
						// A dynamic cell may resolve to the empty index 0, which is not drawn.
						if(cell != 0 && _x >= -tileWidth - 1 && _x < GameState.screenWidth && _y >= -tileHeight - 1 && _y < GameState.screenHeight) {
							DirectGraphics dg = DirectUtils.getDirectGraphics(g);
							// Tile index n maps to frame tileBaseIndex + n - 1, because index 0
							// has no frame.
							PixelBlock f = (PixelBlock) SpriteCache.frames.elementAt(tileBaseIndex + (cell-1));
							dg.drawPixels(f.pixels, true, 0, f.width, _x, _y, f.width, f.height, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
							dg = null;
							// When GameState.outlineTiles is set, each drawn tile also gets a white
							// outline.
							if(GameState.outlineTiles) {
								g.setColor(255,255,255);
								g.drawRect(_x, _y, f.width, f.height);
								f = null;
							}
							++drawnCount;
						} else {
							++culledCount;
						}
					}
					_x += this.tileWidth;
				}
				_y += this.tileHeight;
			}
			// Counters are cleared at the end of every frame, so they hold values only while the
			// draw is running.
			drawnCount = 0;
			culledCount = 0;
		}
	}//end draw
	
	
	/**
     * Determines the pixel offset of each tile, given the width and height of
     * the tile; the size of the tile sheet is taken from its first cached frame.
     * @param tileSheet the tile sheet image (not used)
     * @param indexCount the number of tile indices, including the empty index 0
     * @param tileWidth the width in pixels of the tiles inside tileSheet
     * @param tileHeight the height in pixels of the tiles inside tileSheet
     * @param keepCells when false, all cells and the dynamic tile table are cleared
     */
	private void initLayout(Image tileSheet, int indexCount,  int tileWidth,
			int tileHeight, boolean keepCells) {
		
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;

		int sheetWidth = ((PixelBlock)SpriteCache.frames.elementAt(tileBaseIndex)).imageWidth;
		int sheetHeight = ((PixelBlock)SpriteCache.frames.elementAt(tileBaseIndex)).height;
		
		this.tileCount = indexCount;

		// Note the +1 to jump across tile 0
		tileOffsetX = new int[tileCount];
		tileOffsetY = new int[tileCount];

		// Reset only happens when keepCells is false. The loops reuse the rows and columns fields
		// as counters, so afterwards they hold the last grid size walked rather than the values
		// set by the constructor.
		if (!keepCells){
		// Resetowanie/czyszczenie "buforu"
		for (rows = 0; rows < cells.length; rows++) {
			int len = cells[rows].length;
			for (columns = 0; columns < len; ++columns) {
				this.cells[rows][columns] = 0;
			}
		}
		
			// CZysci dynamic tile table
			this.dynamicTileTable = null;
		}
		
		//"Tablice offsetowe" - this.tileOffsetX & this.tileOffsetY
		
		int index = 1;
		// Offsets fill from index 1 so that index 0 stays the empty cell. A sheet taller than one
		// tile row yields more entries than tileCount and overruns the arrays.
		for (int y = 0; y < sheetHeight; y += tileHeight) {
			for (int x = 0; x < sheetWidth; x += tileWidth) {
				tileOffsetX[index] = x;
				tileOffsetY[index] = y;
				index++;
			}
		}
	
	}
	
}
