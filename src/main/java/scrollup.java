/*
 * Scrolls marked-up text, images and links upward inside the applet. init reads the applet
 * parameters and calls importTextFile, which turns the markup file into the token array c_blob.
 * run then loads the background and inline images through a MediaTracker and loops: it calls
 * paint, sleeps delay ms and lowers yoffset by speed. paint walks c_blob on every frame, lays it
 * out into an offscreen image and records each visible link word's rectangle in vRect/vID, which
 * mouseMove and mouseDown hit-test. When the text has scrolled off the top, yoffset jumps back to
 * bottommargin, and the file is reloaded on a timer (refresh > 0) or on each wrap (refresh < 0).
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Event;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.URL;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class scrollup extends Applet implements Runnable
{
	Thread thread = null;
	boolean suspended = false;
	/**
	 * offscreenImage is the double buffer, created in init at the applet's size; paint draws
	 * everything into it and then copies it to the screen in one step.
	 */
	Image offscreenImage, bgimage, photos[];
	int p_iCount = 0;
	MediaTracker tracker;
	Graphics offscreenGraphics;
	/**
	 * width and height are read once in init, so later resizes are not reflected. fgR/fgG/fgB hold
	 * the default text colour, which a closing colour tag restores.
	 */
	int width=0, height=0, bgR, bgG, bgB, fgR, fgG, fgB;
	Color bgColor, hilightColor, fgColor;
	String bgfile;
	boolean initialized = false;
	int delay = 100, bgwidth, bgheight, border = 0;
	Color borderColor;
	boolean b_3drectout = true;
	boolean copyright = false;
	/**
	 * c_text collects the encoded tokens of every line of the file and is split into c_blob only
	 * after the whole file is read.
	 */
	String file, c_line = null, newline = null, c_text = "";
	int c_OffState = 0;
	String []c_blob = {};
	boolean begin = false;
	/**
	 * Each encoded tag token is '^' followed by one of these marker chars, and paint dispatches on
	 * charAt(1) against them.
	 */
	char LINK = '1', COLOR = '2', FONT = '3', ALIGN = '4', BREAK = '5', PAUSE = '6',	IMAGE = '7', EFFECT = '8';
	/**
	 * yoffset is added to every y coordinate. It starts at bottommargin, so the text begins below
	 * the visible band, and each frame lowers it by speed.
	 */
	int yoffset = 0;
	/**
	 * vPicFile/vPicImage are indexed by the id in IMAGE tokens, and vLink/vTarget by the id in
	 * LINK tokens. vID/vRect are parallel lists rebuilt on every paint, with one entry per drawn
	 * link word.
	 */
	Vector vPicFile, vPicImage, vLink, vTarget, vID, vRect;
	Image mypic[];
	/**
	 * i_currentID is the id of the open link during layout, or -1 when no link is open or it is
	 * off the visible band. i_overID is the link under the mouse, which is drawn in hilightColor.
	 */
	int i_currentID = -1, i_overID = -1;
	int speed = 1;
	String fontface = "Helvetica";
	int fontsize = 11;
	int fontstyle = 0;							

	/**
	 * loading == 1 paints a "Loading" message while images load. refresh > 0 reloads after that
	 * many ms, refresh < 0 reloads at each wrap, and 0 never reloads.
	 */
	int loading = 1, refresh = 30000;
	long oldtime, newtime;

	int spacing = 3;
	int leftmargin = 0, rightmargin = 0, topmargin = 0, bottommargin = 0;
	/**
	 * With bgimagetop > 0, the background image is tiled over the text after layout rather than
	 * under it, and the margins are masked with bgColor.
	 */
	int bgimagetop = 0;
	/**
	 * True while a PAUSE sleep is in progress; run skips the scroll step while it is set.
	 */
	boolean bNow_Pause = false;

	// shareware part
	boolean reg_shareware = false;
	/**
	 * Seconds left on the full-screen notice. While it is above zero, paint shows only the notice
	 * and mouseDown opens a fixed page.
	 */
	int SW_Count = 0;	// [seconds]

	/**
	 * Each numeric parameter goes through Integer.parseInt, so a parameter that is absent or not
	 * numeric throws here and the applet never finishes init.
	 */
	public void init() {
		super.init();

		// shareware part
		String key = getParameter("regcode");
		key.trim();
		key.toUpperCase();
		int cd = key.charAt( key.length()-1 ) - '0';
		int cr = 999999;
		int mind = 999;
		if( (cd+4) < key.length() )
		{
			int mx = new Integer( key.substring( cd, cd+3 ) );
			int kd = new Integer( key.substring( key.length()-4, key.length()-1 ) );
			String dd = getDocumentBase().getHost().toUpperCase();
			int tt = 0, llx = 0;
			if( dd.length() > 0 )
			{
				for( int k = dd.length()-1; k >= 0; k-- )
				{
					if( dd.charAt(k) == '.' )
					{
						llx++;
						if( llx > 1 )
							k = -1;
					} else {
						if( llx < 2 && dd.charAt(k) >= 'A' && dd.charAt(k) <= 'Z' )
							tt += (dd.charAt(k)-'A'+10);
						else if( llx < 2 && dd.charAt(k) >= '0' && dd.charAt(k) <= '9' )
							tt += (dd.charAt(k)-'0');
					}
				}
			} else kd = 0;
			if( mx == 393 && kd == ( mx*tt%1000 ) )
				reg_shareware = true;
		}
		// shareware part

		loading = Integer.parseInt( getParameter("loading") );
		leftmargin = Integer.parseInt( getParameter("leftmargin") );
		rightmargin = Integer.parseInt( getParameter("rightmargin") );
		topmargin = Integer.parseInt( getParameter("topmargin") );
		bottommargin = Integer.parseInt( getParameter("bottommargin") );
		fontface = getParameter("fontface");
		fontstyle = Integer.parseInt( getParameter("fontstyle") );
		// The fontstyle parameter 1, 2 or 3 maps to bold, italic or both; any other value gives
		// plain.
		if( fontstyle == 1 )
			fontstyle = Font.BOLD;
		else if( fontstyle == 2 )
			fontstyle = Font.ITALIC;
		else if( fontstyle == 3 )
			fontstyle = Font.BOLD|Font.ITALIC;
		else fontstyle = Font.PLAIN;
		fontsize = Integer.parseInt( getParameter("fontsize") );

		// Colours are three space-separated integers, e.g. "255 0 0" gives {255,0,0}. Fewer than
		// three numbers throws an ArrayIndexOutOfBoundsException.
		int[] ccarr = parseInt( getParameter("bgcolor") );
		bgR = ccarr[0];
		bgG = ccarr[1];
		bgB = ccarr[2];

		ccarr = parseInt( getParameter("fgcolor") );
		fgR = ccarr[0];
		fgG = ccarr[1];
		fgB = ccarr[2];

		bgColor = new Color( bgR, bgG, bgB );
		fgColor = new Color( fgR, fgG, fgB );

		ccarr = parseInt( getParameter("highcolor") );
		hilightColor = new Color( ccarr[0], ccarr[1], ccarr[2]  );

		bgfile = getParameter("bgimage");

		bgimagetop = Integer.parseInt( getParameter("bgimagetop") );

		delay = Integer.parseInt( getParameter("delay") );

		speed = Integer.parseInt( getParameter("step") );

		// The border parameter holds three "|"-separated fields: width, colour triple, and "OUT"
		// for a raised edge (anything else gives sunken). For example, "2|0 0 0|OUT" draws two
		// black raised rings.
		String[] br = parse( getParameter("border"), "|" );
		ccarr = parseInt( br[0] );
		int[] crr = parseInt( br[1] );
		border = ccarr[0];
		borderColor = new Color( crr[0], crr[1], crr[2] );

		if( br[2].trim().toUpperCase().startsWith("OUT") )
			b_3drectout = true;
		else
			b_3drectout = false;

		refresh = Integer.parseInt( getParameter("refresh") );

		file = getParameter("file");

		vPicFile = new Vector();
		vPicImage = new Vector();
		vLink = new Vector();
		vTarget = new Vector();
		vID = new Vector();
		vRect = new Vector();

		// Must run after the vectors above are created, because importTextFile clears them.
		importTextFile( file );

		width = size().width;
		height = size().height;
		yoffset = bottommargin;
		// The buffer is created at the current size, and paint assumes this exact size for every
		// fill and tile loop.
		resize( width, height );
		offscreenImage = createImage( width, height );
		offscreenGraphics = offscreenImage.getGraphics();
	}

	/**
	 * Turns the markup file into c_blob. Plain words stay as they are. Tags become "^" plus a
	 * marker char (LINK, COLOR, ...) plus "_"-separated arguments, and closing tags become
	 * "^X^", e.g. "<color_255_0_0>" becomes "^2_255_0_0".
	 */
	void importTextFile( String fname )
	{
		// Clearing these restarts link and image ids at 0 on a reload. vPicImage is cleared later,
		// in preloadAllImages, so the old images stay usable until then.
		vPicFile.removeAllElements();
		vLink.removeAllElements();
		vTarget.removeAllElements();
		vID.removeAllElements();
		vRect.removeAllElements();
		DataInputStream dis = null;

		showStatus("Reading scrollup data file " + fname + "...");
		try
		{
			// A relative file name resolves against the page's document base.
			URL url = new URL( getDocumentBase(), fname );
			dis = new DataInputStream( url.openStream() );
		}
		catch( Exception e )
		{
			showStatus("[Error]: Exception: " + e );
			// On an open failure the animation thread is stopped, and c_blob keeps its previous
			// contents.
			stop();
			return;
		}
		try
		{
			String c_line = dis.readLine();
			while( c_line != null )
			{
				int head = 0;
				// "<u_NNN>" escapes become the char with decimal code NNN; the head++ after the
				// digits skips the closing '>'. For example, "a<u_65>b" gives idx 1, decoded "a",
				// digits "65", char 'A', then the tail "b", so the result is "aAb".
				int idx = c_line.indexOf("<u_", head );
				if( idx > -1 )
				{
					String decoded = "";
					String digits = "";
					while( idx != -1 && idx < c_line.length() )
					{
						if( idx > 0 )
							decoded += c_line.substring( head, idx );

						head = idx+3;
						while( c_line.charAt(head) >= '0' && c_line.charAt(head) <= '9' )
						{
							digits += c_line.charAt(head);
							head++;
						}
						int code = new Integer( digits );
						decoded += (new Character((char) code )).toString();
						head++;
						digits = "";
						idx = c_line.indexOf("<u_", head );
					}
					if( idx == -1 )
					{
						decoded += c_line.substring( head );
					}
					c_line = decoded;
				}
				c_line.trim();

				// pad '<' and '>' with spaces so that every tag becomes its own token
				newline = "";
				for( int m = 0; m < c_line.length(); m++ )
				{
					if( c_line.charAt(m) == '<' )
						newline += " <";
					else if( c_line.charAt(m) == '>' )
						newline = newline + ">" + " ";
					else newline += c_line.charAt(m);
				}
				newline.trim();

				// Tags become separate tokens because of the padding, so tag arguments are joined
				// with "_" and cannot contain spaces.
				String []tokens = parse(newline," ");
				
				for( int i = 0; i < tokens.length; i++ ) 
				{
					if( tokens[i].charAt(0) == '<') // found the openning bracket for special keyword parsing
					{
						if( tokens[i].charAt(1) != '/') // no '/' after '<': opening tag
						{						
							// begin records whether the tag opens or closes. For "<color_1_2_3>"
							// the strip keeps "color_1_2_3", and for "</color>" it keeps "color".
							begin = true;

							// strip the bracket off
							tokens[i] = tokens[i].substring( 1, 1 + tokens[i].length() - 2);
						}
						else
						{
							begin = false;

							// strip the bracket off
							tokens[i] = tokens[i].substring( 2, 2 + tokens[i].length() - 3);
						}

						tokens[i] = tokens[i].trim();
						// For example, "color_255_0_0" becomes {"COLOR","255","0","0"}; only the
						// tag name is upper-cased, so arguments such as file names keep their
						// case.
						String []parts = parse( tokens[i], "_" );
						parts[0] = parts[0].toUpperCase();
	
						// indexOf matches the keyword anywhere in the tag name, so the first
						// branch in this order that matches wins.
						if( parts[0].indexOf("LINK") >= 0 )
						{
							if( begin == true )
							{
								// Middle parts are rejoined with "_" so a URL may contain
								// underscores, and the last part is the target. For example,
								// "link_a_b.html_blank" gives the URL "a_b.html" and the target
								// "blank".
								String linkText = parts[1];
								for( int j = 2; j < parts.length-1; j++ )
									linkText = linkText + "_" + parts[j];

								vLink.addElement( linkText );
								vTarget.addElement( parts[parts.length-1] );
								// The token stores the link's index in vLink/vTarget, which paint
								// later passes to vID.
								c_text += "^" + LINK + "_" + Integer.toString( vLink.size()-1 );
							} else c_text += "^" + LINK + "^";
						}
						else if( parts[0].indexOf("COLOR") >= 0 )
						{
							if( begin == false )
								c_text += "^" + COLOR + "^";
							else c_text = c_text + "^" + COLOR + "_" + parts[1] + "_" + parts[2] + "_" + parts[3];
						}
						else if( parts[0].indexOf("FONT") >= 0 )
						{
							if( begin == false )
								c_text += "^" + FONT + "^";
							else 
							{
								parts[2] = parts[2].toUpperCase();
								// Only PLAIN, BOLD, ITALIC and BOLDITALIC map to a style number.
								c_text += "^" + FONT + "_" + parts[1] + "_";
								if( parts[2].equals("PLAIN") )
									c_text += String.valueOf(Font.PLAIN);
								else if( parts[2].equals("BOLD") )
									c_text += String.valueOf(Font.BOLD);
								else if( parts[2].equals("ITALIC") )
									c_text += String.valueOf(Font.ITALIC);
								else if( parts[2].equals("BOLDITALIC") )
									c_text += String.valueOf(Font.BOLD|Font.ITALIC);
								// The size always comes last. A style name outside the four known
								// ones leaves an empty style field between the underscores.
								c_text += "_" + parts[3];
							}
						}
						else if( parts[0].indexOf("ALIGN") >= 0 )
						{
							if( begin == false )
								c_text += "^" + ALIGN + "^";
							else
							{
								parts[1] = parts[1].toUpperCase();
								// An unknown alignment word emits no token.
								if( parts[1].equals( "LEFT" ) )
									c_text = c_text + "^" + ALIGN + "_0";
								else if( parts[1].equals( "RIGHT" ) )
									c_text = c_text + "^" + ALIGN + "_1";
								else if( parts[1].equals( "CENTER" ) )
									c_text = c_text + "^" + ALIGN + "_2";
							}
						}
						else if( parts[0].indexOf("BREAK") >= 0 )
							c_text = c_text + "^" + BREAK;
						else if( parts[0].indexOf("PAUSE") >= 0 )
							c_text = c_text + "^" + PAUSE + "_" + parts[1];
						else if( parts[0].indexOf("IMAGE") >= 0 )
						{
							// Images have no closing form. Every image tag adds a new entry, even
							// for a repeated file name, so ids follow the order in the file.
							vPicFile.addElement( parts[1] );
							c_text = c_text + "^" + IMAGE + "_" + Integer.toString( vPicFile.size()-1 );
						}
						else if( parts[0].indexOf("EFFECT") >= 0 )
						{
							if( begin == false )
								c_text += "^" + EFFECT + "^";
							else
							{
								parts[1] = parts[1].toUpperCase();
								// SHADOW maps to effect 1 and OUTLINE to effect 2; the three
								// shadow colour values follow in either case.
								if( parts[1].equals( "SHADOW" ) )
									c_text += "^" + EFFECT + "_1";
								else if( parts[1].equals( "OUTLINE" ) )
									c_text += "^" + EFFECT + "_2";

								c_text += "_" + parts[2] + "_" + parts[3] + "_" + parts[4];
							}			
						}
						// The trailing space makes each tag its own element when c_text is split
						// into c_blob.
						c_text += " ";
					} else c_text += tokens[i]+" ";
				}
				c_line = dis.readLine();
			}
			c_text.trim();
			// c_blob is replaced only after the whole file has been read, so paint never sees a
			// half-built token list.
			c_OffState = 0;
			c_blob = parse( c_text, " " );
			c_text = "";
			dis.close();
			dis = null;
		} 
		catch( EOFException e ){ showStatus("[Error]: Exception: " + e ); }
		catch( IOException e ){ showStatus("[Error]: Exception: " + e ); }

		showStatus("'" + fname + "'" + "  file reading done");

		// Restarts the refresh timer from the moment of this load.
		oldtime = System.currentTimeMillis();
	}

	/**
	 * Loads each vPicFile entry in order, blocking until the MediaTracker reports it done, and
	 * appends it to vPicImage so IMAGE ids index it directly. It relies on tracker, which run
	 * creates before the first call.
	 */
	void preloadAllImages()
	{
		if( vPicFile.size() > 0 )
		{
			// The loading message is drawn straight to the screen, because the buffer is not shown
			// yet.
			Graphics g = getGraphics();
			vPicImage.removeAllElements();
			mypic = null;
			mypic = new Image[ vPicFile.size() ];
			for( int i = 0; i < vPicFile.size(); i++ )
			{
				if( loading == 1 )
				{
					g.setColor( Color.white );
					g.fillRect(0,0,width,height);
					g.setColor( Color.black );
					g.drawString("Loading \"" + vPicFile.elementAt(i) + "\"...",5,30); 
				}
				mypic[i] = getImage( getDocumentBase(), (String)(vPicFile.elementAt(i)) );
				tracker.addImage( mypic[i], i );
				waitForImage( i );
				vPicImage.addElement( mypic[i] );
			}
		}
	}

	/**
	 * StringTokenizer treats every char of s2 as a delimiter and skips empty runs, so "a__b" split
	 * on "_" gives {"a","b"}, and an empty string gives an empty array.
	 */
	String[] parse( String s1, String s2 )
	{
		StringTokenizer st = new StringTokenizer(s1,s2);
		String ret[] = new String[ st.countTokens() ];
		for( int i = 0; i < ret.length; i++ )
			ret[i] = st.nextToken();
		return ret;
	}

	/**
	 * Splits on spaces and parses each piece, so any non-numeric piece throws a
	 * NumberFormatException.
	 */
	int[] parseInt( String s1 )
	{
		StringTokenizer st = new StringTokenizer(s1," ");
		int ret[] = new int[ st.countTokens() ];
		for( int i = 0; i < ret.length; i++ )
			ret[i] = Integer.parseInt( st.nextToken() );
		return ret;
	}

	/**
	 * Creating the thread only when none exists keeps a repeated start from running two animation
	 * loops.
	 */
	public void start()
	{
		if( thread == null )
		{
			thread = new Thread( this );
			thread.start();
		}
	}

	public void stop()
	{
		if( (thread != null) && ( thread.isAlive() ) )
			thread.stop();
		// Clearing the field also ends run's loop, which checks that the current thread is still
		// this one.
		thread = null;
	}

	public void run()
	{
		// initializing
		if( initialized == false )
		{
			// The tracker is created here rather than in init, so preloadAllImages must run after
			// this point.
			tracker = new MediaTracker(this);
			// A bgimage value starting with "NONE" (any case) disables the background image.
			if( bgfile.trim().toUpperCase().startsWith("NONE") == false )
			{
				Graphics g = getGraphics();
				if( loading == 1 )
				{
					g.setColor( Color.white );
					g.fillRect(0,0,width,height);
					g.setColor( Color.black );
					g.drawString("Loading \"" + bgfile + "\"...",5,30);
				}
				bgimage = getImage( getDocumentBase(), bgfile );
				tracker.addImage( bgimage, 0 );
				waitForImage( 0 );
				// These stay -1 if the image failed to load, and paint's > 0 checks then skip
				// tiling.
				bgwidth = bgimage.getWidth( this );
				bgheight = bgimage.getHeight( this );
			}
			preloadAllImages();
			initialized = true;
		}
		System.gc();


		int i_GCCount = 0;
		// One screen Graphics is fetched for the whole loop and passed straight to paint.
		Graphics g = getGraphics();

		// start
		while( Thread.currentThread() == thread )
		{
			// Forces a garbage collection roughly every thousand frames.
			if( i_GCCount++ > 1000 ) { i_GCCount = 0; System.gc(); }
			paint( g );
			try { Thread.sleep( delay ); } catch( InterruptedException e ) {};
			if( copyright == false && bNow_Pause == false )
				yoffset -= speed;

			// shareware part
			if( reg_shareware == false )
			{
				Date dd = new Date();
				// The notice runs during the first 30 seconds of every fifth minute, and SW_Count
				// counts down the rest; for example, 12 seconds past the minute gives 18.
				if( (dd.getMinutes()%5)==0 && dd.getSeconds()<30 )
				{
					SW_Count = 30-dd.getSeconds();
					copyright = true;
				} else {
					SW_Count = 0;
					copyright = false;
				}
				dd = null;
			}
			// shareware part

			newtime = System.currentTimeMillis();
			// Reloads once more than refresh ms have passed since the last importTextFile, which
			// resets oldtime.
			if( (newtime-oldtime) > refresh && refresh > 0 )
			{
				importTextFile( file );
				preloadAllImages();
			}			
		}
	}

	public void update( Graphics g )
	{
		paint( g );
	}

	public void paint( Graphics g )
	{
		// Nothing is drawn until run has finished loading the images.
		if( initialized == false )
			return;

		// shareware part
		if( SW_Count > 0 )
		{
			offscreenGraphics.setColor( Color.black );
			offscreenGraphics.fillRect( 0,0, width, height );
			offscreenGraphics.setColor( Color.white );
			String[] regmsg = { "\"scrollup\"", "by", "www.applet-vendor.example", "Unregistered timeout: "+SW_Count };
			// The four notice lines are centred horizontally, starting 30 px above the middle; the
			// title uses a 14 pt font and the rest 11 pt.
			int yyy = height/2-30;
			for( int rr = 0; rr < regmsg.length; rr++ )
			{
				if( rr == 0 )
					offscreenGraphics.setFont( new Font( "Helvetica",1,14));
				else offscreenGraphics.setFont( new Font( "Helvetica",1,11));
				int ppp = (width - offscreenGraphics.getFontMetrics().stringWidth( regmsg[rr] ) )/2;
				offscreenGraphics.drawString( regmsg[rr], ppp, yyy );
				if( rr == 0 ) yyy += 16;
				else if( rr == 2 ) { offscreenGraphics.setColor( Color.yellow ); yyy += 20; }
				else yyy += 13;
			}
			g.drawImage(offscreenImage,0,0,this);
			return;
		}
		// shareware part


		offscreenGraphics.setColor( bgColor );
		offscreenGraphics.fillRect( 0, 0, width, height );

		// With bgimagetop == 0, the background is tiled under the text, stepping by the image size
		// until it covers the applet.
		if( bgimagetop == 0 && bgfile.trim().toUpperCase().startsWith("NONE") == false && bgwidth > 0 && bgheight > 0 )
			for( int tileY = 0; tileY < height-1; tileY += bgheight )
				for( int tileX = 0; tileX < width-1; tileX += bgwidth )
					offscreenGraphics.drawImage( bgimage, tileX, tileY, this );

		Font c_Font = new Font( fontface, fontstyle, fontsize );
		// c_Font changes with FONT tags, and originalFont is what a closing FONT tag restores.
		Font originalFont = new Font( fontface, fontstyle, fontsize );
		offscreenGraphics.setFont( c_Font );
		
		// The line advance is height minus descent; for example, a font of height 14 with descent
		// 3 moves down 11 px per line.
		int lineHeight = offscreenGraphics.getFontMetrics().getHeight();
		int lineDescent = offscreenGraphics.getFontMetrics().getDescent();
		int currenty = topmargin, currentx = leftmargin;

		// color info
		int gRed = fgR, gGreen = fgG, gBlue = fgB;

		// shadow info
		int lShadowR = 0, lShadowG = 0, lShadowB = 0, effect = 0; // effect = 1, 2

		// linking info
		int isLink = 0;

		int i;
		// Link rectangles are rebuilt each frame because every word moves as yoffset changes.
		vID.removeAllElements();
		vRect.removeAllElements();
		// The word gap is fontsize - 8 above 10 pt, otherwise 2; for example, 14 pt gives 6 px.
		spacing = fontsize > 10 ? fontsize-8 : 2;
		for( i = 0; i < c_blob.length; i++ )
		{
			if( c_blob[i].charAt(0) == '^' )
			{
				if( c_blob[i].charAt(1) == BREAK )
				{
					currenty += lineHeight - lineDescent;
					currentx = leftmargin;
				}
				else if( c_blob[i].charAt(1) == FONT )
				{
					// A closing token ends with '^'. The restored font takes effect when the next
					// word sets it on the graphics.
					if( c_blob[i].charAt(c_blob[i].length()-1) == '^' )
					{
						c_Font = originalFont;
						spacing = fontsize > 10 ? fontsize-8 : 2;
					} else {
						String[] fn = parse( c_blob[i], "_" );
						int fsize = new Integer( fn[3] );
						c_Font = new Font( fn[1], new Integer( fn[2] ), fsize );
						offscreenGraphics.setFont( c_Font );
						spacing = fsize > 10 ? fsize-8 : 2;
						// Moves the baseline by the difference between the new font's line advance
						// and the current one, e.g. 20 - 11 = +9, so larger text does not overlap
						// the line above.
						currenty += offscreenGraphics.getFontMetrics().getHeight() - offscreenGraphics.getFontMetrics().getDescent() -lineHeight+lineDescent;
					}
				}
				else if( c_blob[i].charAt(1) == COLOR )
				{
					if( c_blob[i].charAt(c_blob[i].length()-1) == '^' )
					{
						gRed = fgR;
						gGreen = fgG;
						gBlue = fgB;
					} else {
						String[] col = parse( c_blob[i], "_" );
						gRed = new Integer(col[1]);
						gGreen = new Integer(col[2]);
						gBlue = new Integer(col[3]);
					}
				}
				else if( c_blob[i].charAt(1) == ALIGN )
				{
					// A closing align ends the aligned run by starting a new line at the left
					// margin.
					if( c_blob[i].charAt(c_blob[i].length()-1) == '^' )
					{
						currentx = leftmargin;
						currenty += lineHeight - lineDescent;
					}
					else
					{
						currenty += lineHeight - lineDescent;
						String[] align = parse( c_blob[i], "_" );
						int alignment = new Integer(align[1]);
						if( alignment == 0 ) // left align
							currentx = leftmargin;
						else {
							// Measures the run up to the closing ALIGN token: each word or image
							// width plus 3 px. Right: currentx = rightmargin-len-border-3. Center with
							// margins 10 and 190 and len 80: 10+(180-80)/2 = 60. A run as wide as
							// the applet falls back to the left margin.
							int len = 0;
							int idxtmp = i+1;
							while( idxtmp < c_blob.length && c_blob[idxtmp].equals("^" + ALIGN + "^") == false )
							{
								if( c_blob[idxtmp].startsWith("^" + IMAGE) )
								{
									String[] img = parse( c_blob[idxtmp], "_" );
									len += (( (Image) vPicImage.elementAt(new Integer(img[1])) ).getWidth( this ))+3;
								}
								else if( c_blob[idxtmp].charAt(0) != '^' )
									len += offscreenGraphics.getFontMetrics().stringWidth( c_blob[idxtmp] )+3;
								idxtmp++;
							}
							if( len+border >= width )
								currentx = leftmargin;
							else if( alignment == 1 ) // right align
								currentx = rightmargin - len - border - 3;
							else if( alignment == 2 ) // center align
								currentx = leftmargin + (rightmargin-leftmargin-len)/2;
						}
					}		
				}
				else if( c_blob[i].charAt(1) == EFFECT )
				{
					if( c_blob[i].charAt(c_blob[i].length()-1) == '^' )
						effect = 0;
					else {
						String[] sh = parse( c_blob[i], "_" );
						effect = new Integer(sh[1]);
						lShadowR = new Integer(sh[2]);
						lShadowG = new Integer(sh[3]);
						lShadowB = new Integer(sh[4]);
					}
				}
				else if( c_blob[i].charAt(1) == PAUSE )
				{
					// Fires only while the line's baseline lies within one scroll step below
					// topmargin+lineHeight-lineDescent, so each pause tag triggers once per
					// pass. The sleep runs inside paint, so the display freezes for that many
					// milliseconds.
					if( currenty+yoffset <= topmargin+lineHeight-lineDescent && currenty+yoffset > topmargin+lineHeight-lineDescent-speed )
					{
						bNow_Pause = true;
						String[] pause = parse( c_blob[i], "_" );
						int ms = new Integer(pause[1]);
						try{ Thread.sleep( ms ); } catch( InterruptedException e ){};
						bNow_Pause = false;
					}
				}
				else if( c_blob[i].charAt(1) == IMAGE )
				{
					// The token holds the image's index in vPicImage.
					String[] img = parse( c_blob[i], "_" );
					int id = new Integer(img[1]);
					int iw = -1, ih = -1;
					// Width and height are -1 until known, and stay -1 for an image that failed to
					// load. Images were preloaded, so this normally exits at once.
					while( ( iw < 0 || ih < 0 ) && ( checkImage( (Image) vPicImage.elementAt(id), this ) & ERROR ) == 0 )
					{
						iw = ( (Image) vPicImage.elementAt(id) ).getWidth( this );
						ih = ( (Image) vPicImage.elementAt(id) ).getHeight( this );
					}
					// The image is drawn when its top and bottom lie between topmargin and
					// bottommargin. When the margins are masked afterwards, it is drawn
					// unconditionally and the mask hides the overflow.
					if( bgimagetop > 0 || bgfile.trim().toUpperCase().startsWith("NONE") || ( ( currenty-lineHeight+2*lineDescent+yoffset >= topmargin &&
						currenty-lineHeight+2*lineDescent+yoffset+ih <= bottommargin ) ) )
						offscreenGraphics.drawImage( (Image) vPicImage.elementAt(id), currentx,
							currenty-lineHeight+2*lineDescent+yoffset, this );
					// After the image, x moves past it and y drops by ih minus one line advance,
					// so the next break lands just below the image.
					currentx += iw+spacing;
					currenty += ih-lineHeight+lineDescent;
				}
				else if( c_blob[i].charAt(1) == LINK )
				{
					i_currentID = -1;
					if( c_blob[i].charAt(c_blob[i].length()-1) == '^' )
					{
						isLink = 0;
						i_currentID = -1;
					}
					else {
						isLink = 1;
						String[] lk = parse( c_blob[i], "_" );
						// A link gets an id only while its line is inside the visible band, so
						// off-band link words get no hit rectangle.
						if( currenty+yoffset >= topmargin && currenty+yoffset < bottommargin)
							i_currentID = new Integer(lk[1]).intValue();
					}
				}
			}
			else {
				// rightmargin and bottommargin are x and y coordinates, not widths. A word
				// wraps when its width plus 5 px plus the border reaches rightmargin.
				if( currentx+offscreenGraphics.getFontMetrics().stringWidth( c_blob[i] )+5+border >= rightmargin )
				{
					currentx = leftmargin;
					currenty += lineHeight - lineDescent;
				}
				// The font is set per word because a closing FONT tag only changes c_Font.
				offscreenGraphics.setFont( c_Font );
				int wordWidth = offscreenGraphics.getFontMetrics().stringWidth( c_blob[i] );
				// Later breaks use the metrics of the most recent word's font.
				lineHeight = offscreenGraphics.getFontMetrics().getHeight();
				lineDescent = offscreenGraphics.getFontMetrics().getDescent();
				// Words are drawn only inside the band, unless the margins are masked afterwards
				// anyway.
				if( bgimagetop > 0 || bgfile.trim().toUpperCase().startsWith("NONE") || ( currenty+yoffset >= topmargin && currenty+yoffset <= bottommargin ) )
				{
					// A shadow draws the word once at +1,+1; an outline draws it at the four 1 px
					// neighbours before the main colour goes on top.
					if( effect == 1 )
					{
						offscreenGraphics.setColor( new Color(lShadowR,lShadowG,lShadowB));
						offscreenGraphics.drawString( c_blob[i], currentx+1, currenty+1+yoffset );
					}
					else if( effect == 2 )
					{
						offscreenGraphics.setColor( new Color(lShadowR,lShadowG,lShadowB));
						offscreenGraphics.drawString( c_blob[i], currentx,   currenty-1+yoffset );
						offscreenGraphics.drawString( c_blob[i], currentx,   currenty+1+yoffset );
						offscreenGraphics.drawString( c_blob[i], currentx-1, currenty+yoffset   );
						offscreenGraphics.drawString( c_blob[i], currentx+1, currenty+yoffset   );
					}
					offscreenGraphics.setColor( new Color(gRed, gGreen, gBlue) );
					if( isLink != 0 )
					{
						if( i_currentID > -1 )
						{
							vID.addElement( new Integer(i_currentID) );
							// The hit rectangle spans from the top of the line to the bottom of
							// the descent, padded by 1 px on each side of the word.
							vRect.addElement( new Rectangle( currentx-1, currenty+yoffset-lineHeight+lineDescent, wordWidth+2, lineHeight ) );
							if( i_currentID == i_overID )
								offscreenGraphics.setColor( hilightColor );
						}
						// The underline sits 1 px below the baseline and extends half a word gap
						// past each end.
						offscreenGraphics.drawLine( currentx-spacing/2, currenty+yoffset+1, currentx+wordWidth+spacing/2, currenty+yoffset+1 );
					}
					offscreenGraphics.drawString( c_blob[i], currentx, currenty+yoffset );
				}
				currentx += wordWidth+spacing;
			}
		}
		// Once the last baseline is more than a line above topmargin, the text restarts from the
		// bottom; with refresh < 0, the file is reloaded on each such pass.
		if( currenty+yoffset <= topmargin-lineHeight )
		{
			yoffset = bottommargin;
			if( refresh < 0 )
			{
				importTextFile( file );
				preloadAllImages();
			}
		}

		// draw 3D rect border
		if( border != 0 )
		{
			offscreenGraphics.setColor( borderColor );
			for( int br = 0; br < border; br++ )
				offscreenGraphics.draw3DRect( br, br, width-1-br*2, height-1-br*2, b_3drectout );
		}
		// Paints over the areas above topmargin and below bottommargin, hiding anything laid out
		// there.
		if( bgimagetop > 0 || bgfile.trim().toUpperCase().startsWith("NONE") )
		{
			offscreenGraphics.setColor( bgColor );
			offscreenGraphics.fillRect( 0, 0, width, topmargin );
			offscreenGraphics.fillRect( 0, bottommargin, width, height );		
		}
		// With bgimagetop > 0, the background is tiled on top of the laid-out text.
		if( bgimagetop > 0 && bgfile.trim().toUpperCase().startsWith("NONE") == false && bgwidth > 0 && bgheight > 0 )
			for( int tileY = 0; tileY < height-1; tileY += bgheight )
				for( int tileX = 0; tileX < width-1; tileX += bgwidth )
					offscreenGraphics.drawImage( bgimage, tileX, tileY, this );

		// shareware part
		if( reg_shareware == false && copyright == true )
		{
			// The credit line sits in the bottom-right corner inside the border, drawn in white
			// over a 1 px black outline.
			offscreenGraphics.setFont( new Font("Helvetica",1,11));
			String asdf = "scrollup (C) applet-vendor.example 2002";
			int ppp = width - offscreenGraphics.getFontMetrics().stringWidth( asdf ) - 3 - border;
			int fff = height - border - 3;
			offscreenGraphics.setColor( Color.black );
			offscreenGraphics.drawString( asdf, ppp, fff-1 );
			offscreenGraphics.drawString( asdf, ppp, fff+1 );
			offscreenGraphics.drawString( asdf, ppp-1, fff );
			offscreenGraphics.drawString( asdf, ppp+1, fff );
			offscreenGraphics.setColor( Color.white );
			offscreenGraphics.drawString( asdf, ppp, fff );
		}
		// shareware part

		g.drawImage(offscreenImage,0,0,this);
	}

	public boolean mouseExit(Event e, int x, int y)
	{
		if( reg_shareware == false )
			showStatus("scrollup (C) applet-vendor.example 2002");
		else showStatus("");
		copyright = false;
		repaint();

		return true;
	}

	/**
	 * Finds the first recorded rectangle containing the pointer and shows its URL in the status
	 * bar. The highlight appears on the next paint through i_overID.
	 */
	public boolean mouseMove(Event e, int x, int y)
	{
		copyright = true;
		i_overID = -1;
		for( int i = 0; i < vRect.size(); i++ )
		{
			if( ( (Rectangle) vRect.elementAt(i) ).inside(x,y) )
			{
				i_overID = ( (Integer) vID.elementAt(i) ).intValue();
				showStatus( (String) vLink.elementAt( i_overID ) );
				break;
			}
		}
		if( i_overID < 0 )
			showStatus("");

		return true;
	}

	/**
	 * While the notice is shown, a click opens a fixed page in a new window. Otherwise a click
	 * follows the link under the pointer.
	 */
	public boolean mouseDown(Event e, int x, int y)
	{
		// shareware part
		if( SW_Count > 0 )
		{
			try
			{
				URL url = new URL( getDocumentBase(), "http://www.applet-vendor.example/" );
				getAppletContext().showDocument( url, "_blank" );
			} catch ( Exception q ) { q.printStackTrace(); }
			return true;
		}
		// shareware part

		i_overID = -1;
		for( int i = 0; i < vRect.size(); i++ )
		{
			if( ( (Rectangle) vRect.elementAt(i) ).inside(x,y) )
			{
				i_overID = ( (Integer) vID.elementAt(i) ).intValue();
				break;
			}
		}
		if( i_overID > -1 )
		{
            try
            {
				showStatus("Connecting " + vLink.elementAt( i_overID ) + "...");
                URL url = new URL( getDocumentBase(), (String) vLink.elementAt(i_overID) );
				String target = (String) vTarget.elementAt(i_overID);
				// Bare target names such as "blank" gain a leading "_" ("_blank"); any other name
				// passes through as a frame name.
				if( target.equalsIgnoreCase("self") || target.equalsIgnoreCase("parent") ||
					target.equalsIgnoreCase("top") || target.equalsIgnoreCase("blank") )
					target = "_" + target;

                getAppletContext().showDocument( url, target );
            } catch ( Exception ee ) { ee.printStackTrace(); }
		}
		else showStatus("");

		return true;
	}

    /**
     * Polls every 20 ms. checkID with true starts loading the image and returns true once loading
     * has ended, whether it succeeded or failed.
     */
    private void waitForImage(int id)
    {
		while( ! tracker.checkID( id, true) )
		{
			try { Thread.sleep(20); } catch(Exception e) {}
        }
    }
}
