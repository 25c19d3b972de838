/*
 * Runs HTTP exchanges on its own thread, with passes five seconds apart. Each pass calls request,
 * which builds the URL and body from hostKnown and GameState.requestType, sends them, reads the
 * reply and parses it with PropertyMap. The first successful reply with an ip key sets host and
 * hostKnown, and from then on passes do the real work instead of the host lookup. Level parts are
 * collected in three byte arrays across passes and written to a record store once all four are in.
 * A score post ends the loop after a single attempt.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Background loop that first asks for a host, then either fetches level parts or posts a score,
 * depending on GameState.requestType.
 */
public class NetworkTask extends Thread
{
	private Main main;
	private HttpConnection connection;
	private InputStream input;
	private OutputStream output;
	private String url, requestBody;
	private String locale = null;
	/**
	 * Read by run at the top of every pass. halt sets it from another thread, so a pass already
	 * under way, including its sleep, still finishes.
	 */
	public volatile boolean finished;
	/**
	 * Set together with host by request when a reply carries an ip key. host is joined directly to
	 * the file name, with no separator added.
	 */
	public boolean hostKnown = false;
	public String host = null;
	public int responseCode;
	/**
	 * Set by request on a non-200 reply. While it is true, run does no work but keeps looping
	 * until finished.
	 */
	public boolean paused = false;
	public String description = null, pendingText = null;
	/**
	 * Level parts gathered across passes of run and cleared when the loop ends.
	 */
	private byte[] headerBytes, planBytes, enemyBytes;
	private final String gameId = "catty", customerId = "publisher";

	public NetworkTask( Main main )
	{
		connection = null;
		input = null;
		output = null;
		finished = false;
		headerBytes = null;
		planBytes = null;
		enemyBytes = null;
		url = null;
		this.main = main;
		locale = System.getProperty( "microedition.locale" );
		responseCode = -1;

		if( locale == null )
			locale = "en-US";
	}

	public void run()
	{
		while( !finished )
		{
			if( !paused )
			{
				try
				{
					// Host lookup: any error is ignored and the pass is retried after the sleep.
					if( !hostKnown )
					{    
						try
						{
							request();							
						}
						catch( Exception e )
						{
							
						}
					}
					else
					{
						try
						{
							if( GameState.requestType == 1 )
							{
								// Level download fetches one file per pass, indexed by
								// GameState.requestStep from 0 to 3.
								GameState.requestType = 1;

								byte[] partData = request();

								// A refused or failed part leaves requestStep at 5 and ends the loop.
								if( paused || partData == null )
								{
									GameState.requestStep = 5;
									break;
								}

								switch( GameState.requestStep )
								{
									// No break here, so the description part is also kept as
									// headerBytes until step 1 replaces it.
									case 0: description = new String( partData );
									case 1: headerBytes = partData;
										break;
									
									case 2: planBytes = partData;
										break;
									
									case 3: enemyBytes = partData;
								}

								GameState.requestStep++;

								// After step 3 the counter reaches 4 and all three arrays are
								// filled, so they are saved.
								if( GameState.requestStep == 4 )
								{
									try
									{
										RecordStore record = RecordStore.openRecordStore( GameState.levelNetStore, true );
										
										int sizeAvailable = record.getSizeAvailable();	
										
										GameState.statusText = "" + sizeAvailable + "wymagam " + (headerBytes.length + planBytes.length + enemyBytes.length);
										
										// A fresh store gives record IDs 1, 2 and 3 in add order,
										// which is why a store that already has records is
										// overwritten at those IDs.
										if( record.getNumRecords() == 0 )
										{
											record.addRecord( headerBytes, 0, headerBytes.length );
											record.addRecord( planBytes, 0, planBytes.length );
											record.addRecord( enemyBytes, 0, enemyBytes.length );
										} else
										{
											record.setRecord( 1, headerBytes, 0, headerBytes.length );
											record.setRecord( 2, planBytes, 0, planBytes.length );
											record.setRecord( 3, enemyBytes, 0, enemyBytes.length );
										}

										record.closeRecordStore();
										// This break and the one in the catch leave the while
										// loop, so the task ends after the save whether or not the
										// store write worked.
										break;
									}
									catch( RecordStoreException e )
									{
										break;
									}
								}
							}
							else if( GameState.requestType == 0 )
							{
								// A score post is tried once, and the loop ends even if it failed.
								request();
								break;
							}
						}
						catch( Exception e )
						{
							break;
						}
					}
					
					// Parts are one pass apart, so the four parts of a download span at least
					// fifteen seconds.
					Thread.sleep( 5000 );
				}
				catch( InterruptedException e )
				{
				}
			}
		}

		headerBytes = null;
		planBytes = null;
		enemyBytes = null;
	}

	/**
	 * Thread.start can run only once per object, so a second begin throws
	 * IllegalThreadStateException.
	 */
	public void begin()
	{
		finished = false;
		paused = false;
		start();
	}

	public void halt()
	{
		finished = true;
	}

	// percent-encodes a value for an application/x-www-form-urlencoded body
	private static String encodeFormValue( String value )
	{
		// Each byte of the platform-default encoding is kept if it is an ASCII letter, a digit,
		// '-', '_' or '.'. Any other byte is written as '%' and two upper-case hex digits: for a
		// space, 0x20 >> 4 = 2 and 0x20 & 0xF = 0, so "a b" becomes a%20b.
		StringBuffer encoded = new StringBuffer();
		byte[] bytes = value.getBytes();

		for( int i = 0; i < bytes.length; i++ )
		{
			// Masking turns bytes above 127 into 128–255 instead of negatives, so both hex lookup
			// indexes stay in 0–15.
			int ch = bytes[i] & 0xFF;

			if( ( ch >= 'a' && ch <= 'z' ) || ( ch >= 'A' && ch <= 'Z' ) || ( ch >= '0' && ch <= '9' ) || ch == '-' || ch == '_' || ch == '.' )
				encoded.append( (char) ch );
			else
				encoded.append( '%' ).append( "0123456789ABCDEF".charAt( ch >> 4 ) ).append( "0123456789ABCDEF".charAt( ch & 0xF ) );
		}

		return encoded.toString();
	}

	public byte[] request() throws IOException
	{
		byte[] data = null;

		if( hostKnown )
		{
			// With a known host, the URL is the host followed by either the level file for
			// requestStep or scores.php. Any other requestType leaves just the host.
			url = new StringBuffer().append( "http://" ).append( host ).toString();

			if( GameState.requestType == 1 )
				url = new StringBuffer().append( url ).append( GameState.levelFiles[ GameState.requestStep ] ).toString();
			else if( GameState.requestType == 0 )
				url = new StringBuffer().append( url ).append( "scores.php" ).toString();
		}
		else
			url = "http://games.example/host.php";

		try
		{
			connection = (HttpConnection) Connector.open( url );

			// A level part is a plain request with no body and the default method. The host lookup
			// and score posts are POSTs with a form body.
			if( ( GameState.requestType == 1 ) && hostKnown )
			{
				connection.setRequestProperty( "Content-Type", "text/plain" );
				connection.setRequestProperty( "Accept-Language", locale );
				connection.setRequestProperty( "Connection", "close" );
				connection.setRequestProperty( "User-Agent", System.getProperty( "microedition.platform" ) );
			}
			else
			{
				connection.setRequestMethod( HttpConnection.POST );
				connection.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
				connection.setRequestProperty( "Accept-Language", locale );
				connection.setRequestProperty( "Accept", "application/octet-stream" );
				connection.setRequestProperty( "Connection", "close" );
				connection.setRequestProperty( "User-Agent", System.getProperty( "microedition.platform" ) );
			}

			if( hostKnown )
			{
				if( GameState.requestType == 0 )
				{
					// Once nameSaved is true, posts send the top entry of the menu score list
					// instead of uploadScore and playerName. The flag is set after every score
					// body is built.
					if( GameState.nameSaved )
					{
						requestBody = new StringBuffer().append( "action=highscore&" ).append( "points=" ).append( ( (ListEntry) main.menu.scores.elementAt( 0 ) ).score ).append( "&name=" ).append( encodeFormValue( ( (ListEntry) main.menu.scores.elementAt( 0 ) ).name.trim() ) ).append( "&game=" ).append( gameId ).append( "&customer=" ).append( customerId ).append( "&a=" ).append( 120934 ).toString();
					}
					else
					{
						requestBody = new StringBuffer().append( "action=highscore&" ).append( "points=" ).append( GameState.uploadScore ).append( "&name=" ).append( encodeFormValue( GameState.playerName.trim() ) ).append( "&game=" ).append( gameId ).append( "&customer=" ).append( customerId ).append( "&a=" ).append( 120934 ).toString();
					}

					GameState.nameSaved = true;
				}
			}
			else
				requestBody = new StringBuffer().append( "game=" ).append( gameId ).append( "&customer=" ).append( customerId ).append( "&a=" ).append( 120934 ).toString();

			if( ( GameState.requestType != 1 ) || !hostKnown )
			{
				byte[] bodyBytes = requestBody.getBytes();
				// Content-Length counts the bytes of the body, not its characters.
				connection.setRequestProperty( "Content-Length", Integer.toString( bodyBytes.length ) );

				output = ( (OutputConnection) connection ).openOutputStream();
				output.write( bodyBytes );
				output.close();
			}

			if( connection.getResponseCode() == HttpConnection.HTTP_OK )
			{
				input = ( (InputConnection) connection ).openDataInputStream();

				long contentLength = ( (ContentConnection) connection ).getLength();

				int s;

				// getLength gives -1 when the length is unknown, so the body is then read one byte
				// at a time until the end of the stream.
				if( contentLength == -1 )
				{
					ByteArrayOutputStream bb = new ByteArrayOutputStream();

					while( ( s = input.read() ) != -1 )
					{
						bb.write( s );
					}

					data = bb.toByteArray();
					bb.close();
				}
				else
				{
					// If the stream ends early, the rest of data stays zero.
					data = new byte[(int) contentLength];
					// A reply may arrive in several reads; they go on until contentLength bytes.
					for( int n = 0; n < data.length && ( s = input.read( data, n, data.length - n ) ) != -1; n += s );
				}				

				// Every reply, level parts included, is parsed as key/value text. Absent keys
				// leave the matching fields unchanged.
				PropertyMap map = new PropertyMap( new String( data ) );

				if( map.hasKey( "ip" ) )
				{
					host = (String) map.getValue( "ip", 1 );
					hostKnown = true;
					// A lookup reply returns null, so the caller gets no data from it.
					data = null;
				}

				if( map.hasKey( "code" ) )
					responseCode = (Integer) map.getValue( "code", 0 );

				if( map.hasKey( "place" ) )
					GameState.scorePlace = (Integer) map.getValue( "place", 0 );

				map = null;
			}
			else
			{
				// The level branch of run sees paused and treats this as a failed part.
				paused = true;
				GameState.requestStep = 5;
			}
		}
		catch( Exception e )
		{
			// Returns whatever data holds at that point, which is null unless the body was already
			// read. The finally block still runs first.
			return data;
		}
		finally
		{
			// Streams and connection are closed and cleared on every path. A close that throws
			// IOException leaves the method through its throws clause.
			if( input != null )
			{
				input.close();
				input = null;
			}

			if( output != null )
			{
				output.close();
				output = null;
			}

			if( connection != null )
			{
				connection.close();
				connection = null;
			}

			System.gc();
		}

		return data;
	}
}
