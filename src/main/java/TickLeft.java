/*
 * Runs a horizontally scrolling ticker applet. init reads the parameters and a markup text file
 * from the document base, then importTextFile turns each tag into a caret-prefixed token inside
 * blob, with side tables for link URLs, link targets and image file names. A background thread
 * repaints every delay milliseconds and moves tickhead left by step pixels. Each frame, paint
 * walks the tokens while tracking the current font, colour, effect and link, draws into an
 * offscreen image, and records link rectangles that mouseMove and mouseDown hit-test. When the
 * content has scrolled fully past the left edge, tickhead resets to width, and the file may be
 * reloaded on a timer or at each wrap.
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

public class TickLeft extends Applet implements Runnable
{
    /**
     * The animation thread; run keeps looping only while this field still holds the current
     * thread, so stop ends the loop by setting it to null.
     */
    Thread thread = null ;
    boolean suspended = false ;
    /**
     * Double buffer created in init at the applet's size; every frame is composed here and then
     * copied to the screen in one drawImage.
     */
    Image offscreenImage ;
    Image bgimage ;
    MediaTracker tracker ;
    Graphics offscreenGraphics ;
    int width = 0 ;
    int height = 0 ;
    /**
     * Background colour components from the bgcolor parameter, painted under any tiled background
     * image.
     */
    int bgr, bgg, bgb ;
    /**
     * Default text colour; a COLOR end tag restores these values.
     */
    int fgr, fgg, fgb ;
    Color bg, hc, fg ;
    String bgfile ;
    /**
     * Set once the background and inline images have been loaded; until then paint draws nothing,
     * so the loading messages stay visible.
     */
    boolean loaded = false ;
    int delay = 100 ;
    /**
     * Size of one background tile; paint skips tiling while either value is zero.
     */
    int bgwidth, bgheight ;
    /**
     * Border width in pixels, drawn as that many nested 3D rectangles.
     */
    int border = 0 ;
    Color bordercolor ;
    boolean borderout = true ;
    /**
     * While true, run does not advance tickhead; mouseMove sets it to pause scrolling under the
     * pointer, and mouseExit clears it.
     */
    boolean copyright = false ;

    String file ;
    String line = null ;
    String newline = null ;
    /**
     * Collects the tokens of every line of the data file; it is split into blob once reading ends
     * and then cleared.
     */
    String newtext = "" ;
    int idx = 0 ;
    /**
     * Token list walked by paint; plain words alternate with markers such as ^3_Courier_1_14,
     * where the character after the caret is one of the codes below.
     */
    String blob[] = {} ;
    boolean isbegin = false ;
    /**
     * Marker codes, stored as the second character of a token; an end tag is written as caret,
     * code, caret, so paint tests the last character to tell begin from end.
     */
    char LINK = '1' ;
    char COLOR = '2' ;
    char FONT = '3' ;
    char PAUSE = '4' ;
    char IMAGE = '5' ;
    char EFFECT = '6' ;
    char HSPACE = '7' ;
    /**
     * Screen x of the content's start; it begins at width so the text enters from the right edge,
     * then decreases by step each frame.
     */
    int tickhead = 0 ;

    /**
     * Image file names in tag order; an IMAGE token holds the index into this list and into
     * vPicImage.
     */
    Vector vPicFile ;
    Vector vPicImage ;
    /**
     * vLink and vTarget are parallel lists indexed by the number inside a LINK token.
     */
    Vector vLink ;
    Vector vTarget;
    /**
     * vID and vRect are rebuilt on every paint: each visible linked word adds its rectangle and
     * the index of its link, at matching positions.
     */
    Vector vID ;
    Vector vRect;

    Image mypic[] ;
    /**
     * linkid is the link in force while words are drawn, or -1; overid is the link under the
     * mouse, which paint draws in the highlight colour hc.
     */
    int linkid = -1 , overid = -1 ;
    int step = 1 ;

    String fontface = "Helvetica" ;
    int fontsize = 11 ;
    int fontstyle = 0 ;

    /**
     * When 1, loading messages are drawn directly on screen while images load.
     */
    int loading = 1 ;
    /**
     * stime is when the data file was last read; run compares the elapsed time against refresh.
     */
    long stime, etime;
    /**
     * Positive: reload the file after this many milliseconds. Negative: reload each time the
     * ticker wraps. Zero: never reload.
     */
    int refresh = 3000 ;
    /**
     * Gap after each word or image; it is recomputed from the font size as size minus 8 when the
     * size is above 10, otherwise 2, so size 11 gives 3.
     */
    int spacing = 3 ;
    /**
     * True while paint sleeps at a PAUSE marker, which keeps run from moving the text.
     */
    boolean pausenow = false ;
    /**
     * Seconds left in the unregistered notice screen; while it is above zero, paint shows only the
     * notice and mouseDown opens a fixed page.
     */
    int nBlock = 0;
    boolean registered = false;

    /**
     * Every parameter read here is required: a missing one yields null, and the parsing calls then
     * fail with an exception.
     */
    public void init()
    {
        super.init();

        // registration code is checked against the host of the document base
        String regcode = getParameter("regcode");
        regcode.trim();
        regcode.toUpperCase();
        // The last character of the code, read as a digit, gives the offset of a three-digit
        // field; a last character '5' gives offset 5.
        int regcount = (int)(regcode.charAt(regcode.length()-1)-48);
        int regcheck = 999999;
        int regkey = 999;
        // The guard keeps both substrings in range; a shorter code leaves registered false.
        if( regcount+4 <  regcode.length() )
        {
           regcheck = new Integer(regcode.substring(regcount,regcount+3)).intValue();
           // regkey is the three characters just before the last one.
           regkey = new Integer(regcode.substring(regcode.length()-4,regcode.length()-1)).intValue();

           // The host is summed from right to left and the walk stops at its second dot, so only
           // the last two labels count. Letters A to Z add 10 to 35, digits add their value, and
           // other characters are skipped.
           String s = getDocumentBase().getHost().toUpperCase();

           int check = 0;
           int count=0;
           if( s.length() > 0 )
           {
              for(int i=s.length()-1; i>=0; i-- )
              {
                 if( s.charAt(i) == '.')
                 {
                    count++;
                    // Setting i to -1 ends the loop on its next decrement.
                    if( count > 1 ) i=-1;
                 }
                 else if( count<2 && (s.charAt(i) < 'A' || s.charAt(i) > 'Z') )
                 {
                     if( !(s.charAt(i) >= '0' && s.charAt(i) <= '9') ) continue;
                     else check+= s.charAt(i)-'0';
                 }
                 else if( count<2 && s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') check+= s.charAt(i)-'A'+10;
              }
           }
           else regkey = 0;

           // Registration needs the field to equal the fixed constant and regkey to equal that
           // field times the host sum, modulo 1000.
           if( regcheck == 934 && regkey == regcheck*check % 1000 ) registered = true;
        }

        loading = Integer.parseInt( getParameter("loading") );

        fontface = getParameter("fontface");
        // Styles 1, 2 and 3 map to bold, italic and bold italic; any other value gives plain.
        fontstyle = Integer.parseInt( getParameter("fontstyle") );
        if( fontstyle == 1 ) fontstyle = Font.BOLD ;
        else if( fontstyle == 2 ) fontstyle = Font.ITALIC ;
        else if( fontstyle == 3 ) fontstyle = Font.BOLD|Font.ITALIC ;
        else fontstyle = Font.PLAIN ;
        fontsize = Integer.parseInt( getParameter("fontsize") );

        // Colours are written as "R G B", space-separated decimals; fewer than three numbers makes
        // the array indexing throw.
        int[] rgb = parseInt( getParameter("bgcolor") );
        bgr = rgb[0];
        bgg = rgb[1];
        bgb = rgb[2];
        rgb = parseInt( getParameter("fgcolor") );
        fgr = rgb[0];
        fgg = rgb[1];
        fgb = rgb[2];
        bg=new Color(bgr,bgg,bgb);
        fg=new Color(fgr,fgg,fgb);
        rgb = parseInt( getParameter("highcolor") );
        hc = new Color(rgb[0],rgb[1],rgb[2]);

        bgfile = getParameter("bgimage");
        delay = Integer.parseInt( getParameter("delay") );
        step = Integer.parseInt( getParameter("step") );
        // The border parameter has the form "width|R G B|OUT or IN"; "2|0 0 0|OUT" gives two
        // raised rectangles, and any third field not starting with OUT draws them sunken.
        String s[] = parse(getParameter("border"),"|");
        border = (parseInt(s[0]))[0];
        rgb = parseInt(s[1]);
        bordercolor = new Color(rgb[0],rgb[1],rgb[2]);
        if( s[2].trim().toUpperCase().startsWith("OUT") ) borderout = true;
        else borderout = false;
        refresh = Integer.parseInt( getParameter("refresh") );

        file= getParameter("file") ;

        vPicFile = new Vector();
        vPicImage = new Vector();
        vLink = new Vector();
        vTarget = new Vector();
        vID = new Vector();
        vRect = new Vector();

        // Runs before the size is known, because parsing only fills blob and the tables; vPicImage
        // is filled later by preloadAllImages, from run.
        importTextFile(file);

        width = size().width ;
        height = size().height ;
        // Starting at width puts the first token just past the right edge.
        tickhead = width;
        resize( width, height );
        offscreenImage = createImage( width, height );
        offscreenGraphics = offscreenImage.getGraphics();
	}

    /**
     * Rebuilds blob and the file-driven tables from the markup file. If the URL cannot be opened,
     * the error goes to the status line, the animation thread is stopped, and blob keeps its
     * earlier tokens.
     */
    void importTextFile( String file )
    {
        vPicFile.removeAllElements();
        vLink.removeAllElements();
        vTarget.removeAllElements();
        vID.removeAllElements();
        vRect.removeAllElements();

        DataInputStream dis=null;
        showStatus("Reading TickLeft data file "+file+"...");
        try
		{
		    URL url = new URL( getDocumentBase(), file );
		    dis = new DataInputStream( url.openStream() );
    	}
        catch(Exception e)
        {
            showStatus("[Error]: Exception: " + e);
            stop();
            return;
    	}
        try
        {
            String line = dis.readLine();
            while (line != null)
            {
                // decode <u_NNN> character escapes
                int first = 0 ;
                // Traced: "a<u_65>b" appends "a", reads digits "65" up to '>', appends character
                // 65, then resumes one character past the digits, so the result is "aAb".
                int next = line.indexOf("<u_",first);
                if( next >  -1 )
                {
                    String decoded = "", digits="";
                    while( next != -1 && next < line.length() )
                    {
                        // An escape at column 0 has no text before it to copy.
                        if( next>0 ) decoded+=line.substring(first,next);
                        next+=3;
                        while( line.charAt(next)>='0' && line.charAt(next) <='9' )
                        {
                            digits += line.charAt(next);
                            next++;
                        }
                        int code=new Integer(digits).intValue();
                        decoded+=((new Character((char)code)).toString());
                        first = next+1 ;
                        next = first ;
                        digits="";
                        next = line.indexOf("<u_",first);
                    }
                    if( next == -1 )
                    {
                        // Copies the rest of the line after the last escape.
                        decoded+=line.substring(first);
                    }
                    line = decoded ;
                }

                line.trim();
                newline = "";
                // Padding each angle bracket with a space makes every tag its own token when the
                // line is split on spaces; this is why tag fields are joined with underscores.
                for( int i = 0 ; i < line.length(); i++ )
                {
                    if( line.charAt(i) == '<' ) newline += " <" ;
                    else if( line.charAt(i) == '>' ) newline += "> " ;
                    else newline += line.charAt(i) ;
                }
                newline.trim();
                // Runs of spaces collapse here, so the gaps on screen come from spacing, not from
                // the source text.
                String linetmp[] = parse( newline, " " );

                for( int i = 0 ; i< linetmp.length ; i++ )
                {
                    if( linetmp[i].charAt(0) == '<' )
                    {
                        if( linetmp[i].charAt(1) != '/' )
                        {
                            isbegin = true ;
                            // Begin tags drop the first and last character and end tags drop "</"
                            // and ">", so "<COLOR_255_0_0>" becomes "COLOR_255_0_0" and "</COLOR>"
                            // becomes "COLOR".
                            linetmp[i] = linetmp[i].substring( 1, 1+linetmp[i].length()-2 );
                        }
                        else
                        {
                            isbegin = false ;
                            linetmp[i] = linetmp[i].substring( 2, 2+linetmp[i].length()-3 );
                        }
                        linetmp[i] = linetmp[i].trim();
                        // Field 0 is the keyword. It is matched by containment, in the order of
                        // this if-chain, so the first keyword found inside the name wins.
                        String tmp[] = parse( linetmp[i], "_" );
                        tmp[0] = tmp[0].toUpperCase();
                        if( tmp[0].indexOf("LINK") >= 0 )
                        {
                            if( isbegin )
                            {
                                // A LINK tag is "<LINK_url_target>": every field but the first and
                                // last is rejoined with underscores, so "<LINK_a_b.html_blank>"
                                // stores URL "a_b.html" and target "blank".
                                String pref="";
                                pref+=tmp[1];
                                for( int k=2; k<tmp.length-1; k++ ) pref+="_"+tmp[k] ;
                                vLink.addElement( pref );
                                vTarget.addElement( tmp[tmp.length-1] );
                                // The number appended is the index of this link in vLink and
                                // vTarget.
                                newtext += "^" + LINK + "_" + (vLink.size()-1);
                            }
                            else
                            {
                                newtext += "^" + LINK + "^";
                            }
                        }
                        else if( tmp[0].indexOf("COLOR") >= 0 )
                        {
                            if( !isbegin )
                            {
                                newtext += "^" + COLOR +"^";
                            }
                            else
                            {
                                // A COLOR begin tag must carry three fields, red, green and blue.
                                newtext += "^" + COLOR +"_" + tmp[1] +"_" + tmp[2] + "_" + tmp[3] ;
                            }
                        }
                        else if( tmp[0].indexOf("FONT") >= 0 )
                        {
                            if( !isbegin )
                            {
                                newtext += "^" + FONT +"^";
                            }
                            else
                            {
                                // Style names PLAIN, BOLD, ITALIC and BOLDITALIC become AWT
                                // constants, so "<FONT_Courier_bold_14>" becomes
                                // "^3_Courier_1_14".
                                tmp[2] = tmp[2].toUpperCase();
                                newtext += "^" + FONT +"_" + tmp[1] + "_";
                                if( tmp[2].equals("PLAIN") ) newtext += String.valueOf(Font.PLAIN) ;
                                else if( tmp[2].equals("BOLD") ) newtext += String.valueOf(Font.BOLD) ;
                                else if( tmp[2].equals("ITALIC") ) newtext += String.valueOf(Font.ITALIC) ;
                                else if( tmp[2].equals("BOLDITALIC") ) newtext += String.valueOf(Font.BOLD|Font.ITALIC) ;
                                newtext += "_" + tmp[3] ;
                            }
                        }
                        else if( tmp[0].indexOf("PAUSE") >= 0 )
                        {
                            // PAUSE (milliseconds) and HSPACE (pixels) take one field and have no
                            // end form.
                            newtext += "^" + PAUSE +"_" + tmp[1] ;
                        }
                        else if( tmp[0].indexOf("HSPACE") >= 0 )
                        {
                            newtext += "^" + HSPACE +"_" + tmp[1] ;
                        }
                        else if( tmp[0].indexOf("IMAGE") >= 0 )
                        {
                            // The image is only queued by name here; preloadAllImages loads it
                            // under the same index.
                            vPicFile.addElement( tmp[1] );
                            newtext += "^" + IMAGE +"_" + (vPicFile.size()-1);
                        }
                        else if( tmp[0].indexOf("EFFECT") >= 0 )
                        {
                            if( !isbegin )
                            {
                                newtext += "^" + EFFECT +"^";
                            }
                            else
                            {
                                tmp[1] = tmp[1].toUpperCase();
                                // SHADOW becomes effect 1 and OUTLINE becomes effect 2; the three
                                // fields after it give the effect colour.
                                if( tmp[1].equals("SHADOW") )  newtext += "^" + EFFECT +"_1";
                                else if( tmp[1].equals("OUTLINE") )  newtext += "^" + EFFECT +"_2";
                                newtext += "_" + tmp[2] + "_" + tmp[3] + "_" + tmp[4] ;
                            }
                        }
                        // The trailing space keeps this token apart from the next when newtext is
                        // split.
                        newtext += " " ;
                    }
                    else
                    {
                        newtext += linetmp[i] + " " ;
                    }
                }

                line = dis.readLine();
            }

            newtext.trim();
            idx = 0 ;
            // All lines become one token list, so a tag opened on one line stays in force on the
            // following lines.
            blob = parse( newtext, " " );
            newtext = "";
            dis.close();
            dis=null;
		}
		catch(EOFException e)
		{
		    showStatus("[Error]: Exception: " + e);
        }
        catch(IOException e)
        {
            showStatus("[Error]: Exception: " + e);
        }

        showStatus("'"+file+"'"+"  file reading done");
        // Set after every read attempt, so the refresh timer restarts even when reading failed.
        stime = System.currentTimeMillis();
    }


    /**
     * Loads each queued image in turn, registered with the tracker under its own index as ID, and
     * waits for it before the next. It needs tracker, which run creates first. The background
     * image also uses ID 0, so the first inline image shares that ID.
     */
    void preloadAllImages()
	{
        if( vPicFile.size()>0 )
        {
            Graphics g = getGraphics();
            vPicImage.removeAllElements();
            mypic = null;
            mypic = new Image[vPicFile.size()];
            for( int i=0; i<vPicFile.size(); i++ )
            {
                if( loading == 1 )
                {
                    g.setColor(Color.white);
                    g.fillRect(0,0,width,height);
                    g.setColor(Color.black);
                    g.drawString("Loading \"" + vPicFile.elementAt(i) + "\"...",5,30);
                }
                mypic[i] = getImage(getDocumentBase(), (String)vPicFile.elementAt(i));
                tracker.addImage( mypic[i], i );

                waitForImage( i );

                vPicImage.addElement( mypic[i] );
            }
        }
    }

    /**
     * Splits on any character of c; StringTokenizer never returns empty tokens, so "a__b" split on
     * "_" gives two fields, and an empty string gives an empty array.
     */
    String[] parse(String m, String c){
		StringTokenizer st = new StringTokenizer(m, c);
		String s[] = new String[st.countTokens()];
		for(int i = 0; i < s.length; i++){
			s[i] = st.nextToken();
		}
		return s;
	}

	/**
	 * Reads space-separated integers; any non-numeric token throws NumberFormatException.
	 */
	int[] parseInt(String m)
    {
        StringTokenizer st = new StringTokenizer(m, " ");
        int s[] = new int[st.countTokens()];
        for(int i = 0; i < s.length; i++)
        {
            s[i] = Integer.parseInt(st.nextToken());
        }
        return s;
    }

	public void start()
    {
		// Creates a thread only if none is running, so repeated start calls do not stack animation
		// loops.
		if (thread == null)
        {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop()
    {
        if( thread != null )
        {
			// When called from the animation thread itself, as importTextFile does on a read
			// failure, thread.stop ends that thread immediately.
			if (thread.isAlive()) thread.stop();
		}
        thread = null;
    }

	public void run()
    {
        // Loading happens once, on the animation thread; loaded stays true, so a later start goes
        // straight to the loop.
        if( !loaded )
        {
            tracker = new MediaTracker( this );
            // A background name starting with NONE, in any case, means no image; paint tests the
            // same prefix.
            if( !bgfile.trim().toUpperCase().startsWith("NONE") )
            {
                Graphics g = getGraphics();
                if( loading == 1 )
                {
                    g.setColor(Color.white);
                    g.fillRect(0,0,width,height);
                    g.setColor(Color.black);
                    g.drawString("Loading background \"" + bgfile + "\"...",5,30);
                }
                bgimage = getImage( getDocumentBase(), bgfile );
                tracker.addImage( bgimage, 0 );
                waitForImage(0);
                bgwidth = bgimage.getWidth(this);
                bgheight = bgimage.getHeight(this);
            }
            preloadAllImages();
            loaded = true;
        }
        System.gc();

        Graphics g = getGraphics();
        int count1 = 0 ;
        while( Thread.currentThread() == thread )
        {
            // Requests garbage collection once every thousand frames.
            if( count1++ > 1000 )
            {
                count1 = 0 ;
                System.gc();
            }
            paint( g );
            try
            {
                Thread.sleep( delay );
            }
            catch (InterruptedException e)
            {
            }
            // The text stays still while the mouse is over the applet, while the notice or its
            // corner label is due, and right after a pause.
            if( !copyright && !pausenow ) tickhead-=step ;

            // registration code
            if( !registered )
            {
                Date d = new Date() ;
                int nMin = d.getMinutes() ;
                if( (nMin%5) == 0 && (d.getSeconds()<30) )
                {
                    nBlock = 30-d.getSeconds();
                    copyright = true;
                }
                else
                {
                    nBlock = 0;
                    copyright = false;
                }
                d = null ;
            }

            etime = System.currentTimeMillis();
            // Only a positive refresh reloads on a timer; a negative refresh reloads at wrap time
            // in paint instead.
            if( etime-stime > refresh && refresh > 0 )
            {
                importTextFile( file );
                preloadAllImages();
            }
        }
    }

    /**
     * Skips the default background clear, since paint covers the whole area from the offscreen
     * image; this avoids flicker.
     */
    public void update(Graphics g)
    {
        paint(g);
    }

    /**
     * Composes a full frame offscreen and copies it to g. The token walk also rebuilds the link
     * hit-rectangles and may wrap or reload the ticker.
     */
    public void paint(Graphics g)
    {
        if( !loaded ) return;

        if( nBlock > 0 )
        {
            offscreenGraphics.setColor(Color.black) ;
            offscreenGraphics.fillRect(0,0,width, height);
            offscreenGraphics.setColor(Color.white) ;
            String msg1 = "\"TickLeft\"";
            String msg2 = "www.applet-vendor.example" ;
            String msg3 = "Unregistered timeout: "+nBlock;
            String msg[] = new String [] {msg1,msg2,msg3} ;
            int h = height/2-30;
            for(int i=0; i<3; i++)
            {
                if( i == 0 ) offscreenGraphics.setFont(new Font( "Helvetica",Font.BOLD,14));
                else offscreenGraphics.setFont(new Font( "Helvetica",Font.BOLD,11));
                // Centres each line horizontally; lines after the title are drawn in yellow.
                int w = (width-offscreenGraphics.getFontMetrics().stringWidth(msg[i]))/2;
                offscreenGraphics.drawString(msg[i],w,h);
                if( i==0 ) h+= 16;
                else if( i==1 )
                {
                    offscreenGraphics.setColor(Color.yellow);
                    h+= 20;
                }
                else h+=13;
            }
            g.drawImage(offscreenImage,0,0,this);
            return;
        }

        offscreenGraphics.setColor(bg);
        offscreenGraphics.fillRect(0,0,width,height);
        if( !bgfile.trim().toUpperCase().startsWith("NONE") && bgwidth > 0 && bgheight > 0 )
        {
            // Tiles the background from the top-left corner until the area is covered.
            for(int tileY=0; tileY<height-1; tileY+=bgheight)
            {
                for(int tileX=0; tileX<width-1; tileX+=bgwidth)
                {
                    offscreenGraphics.drawImage(bgimage,tileX,tileY,this);
                }
            }
        }
        Font defFont = new Font( fontface, fontstyle, fontsize );
        Font myfont = new Font( fontface, fontstyle, fontsize );
        offscreenGraphics.setFont( myfont );
        int h = offscreenGraphics.getFontMetrics().getHeight();
        int d = offscreenGraphics.getFontMetrics().getDescent();
        // x is the position relative to tickhead, so a token's screen position is x+tickhead; it
        // starts 5 pixels inside the border.
        int x=border+5,y;
        int nFgr=fgr, nFgg=fgg, nFgb=fgb;
        int r2=0,g2=0,b2=0;
        int e=0;
        boolean hasLink = false ;
        int i = 0 ;

        vID.removeAllElements();
        vRect.removeAllElements();

        if( fontsize > 10 ) spacing = fontsize-8 ;
        else spacing = 2 ;

        while( i < blob.length )
        {
            if( blob[i].charAt(0) == '^' )
            {
                if( blob[i].charAt(1) == FONT )
                {
                    // An end marker restores the default font; the next word applies it through
                    // setFont.
                    if( blob[i].charAt(blob[i].length()-1) == '^' )
                    {
                        myfont = defFont ;
                        if( fontsize > 10 ) spacing = fontsize-8 ;
                        else spacing = 2 ;
                    }
                    else
                    {
                        String fonttmp[] = parse( blob[i], "_" );
                        int t=new Integer(fonttmp[3]).intValue();
                        myfont = new Font( fonttmp[1], new Integer(fonttmp[2]).intValue(), t) ;
                        offscreenGraphics.setFont( myfont );
                        if( t > 10 ) spacing = t-8 ;
                        else spacing = 2 ;
                        y = (height + offscreenGraphics.getFontMetrics().getHeight() - 2*offscreenGraphics.getFontMetrics().getDescent()) / 2;
                    }
                }
                else if( blob[i].charAt(1) == COLOR )
                {
                    if( blob[i].charAt(blob[i].length()-1) == '^' )
                    {
                        nFgr=fgr;
                        nFgg=fgg;
                        nFgb=fgb;
                    }
                    else
                    {
                        String rgbtmp[] = parse( blob[i], "_" );
                        nFgr=new Integer(rgbtmp[1]).intValue();
                        nFgg=new Integer(rgbtmp[2]).intValue();
                        nFgb=new Integer(rgbtmp[3]).intValue();
                    }
                }
                else if( blob[i].charAt(1) == EFFECT )
                {
                    if( blob[i].charAt(blob[i].length()-1) == '^' )
                    {
                        e=0;
                    }
                    else
                    {
                        String rtmp[] = parse( blob[i], "_" );
                        e=new Integer(rtmp[1]).intValue();
                        r2=new Integer(rtmp[2]).intValue();
                        g2=new Integer(rtmp[3]).intValue();
                        b2=new Integer(rtmp[4]).intValue();
                    }
                }
                else if( blob[i].charAt(1) == PAUSE )
                {
                    // The pause fires only while the marker sits in the first step pixels at the
                    // left edge; with step 1, that is only when x+tickhead equals 1, so each pass
                    // triggers it once. The sleep blocks whichever thread is painting.
                    if( x+tickhead<=step && x+tickhead > 0 )
                    {
                        pausenow = true ;
                        String ps[] = parse( blob[i], "_" );
                        int pause = new Integer(ps[1]).intValue();
                        try
                        {
                            Thread.sleep( pause );
                        }
                        catch (InterruptedException e2)
                        {
                        }
                        pausenow = false ;
                    }
                }
                else if( blob[i].charAt(1) == HSPACE )
                {
                    String ps[] = parse( blob[i], "_" );
                    int offset = new Integer(ps[1]).intValue();
                    x += offset;
                }
                else if( blob[i].charAt(1) == IMAGE )
                {
                    String ps[] = parse( blob[i], "_" );
                    int j = new Integer(ps[1]).intValue();
                    int iw=-1,ih=-1;
                    // spin until the image reports its size, or that it failed to load
                    while ((iw<0||ih<0) && (checkImage((Image)vPicImage.elementAt(j),this) & ERROR) == 0)
                    {
                       iw = ((Image)vPicImage.elementAt(j)).getWidth(this);
                       ih = ((Image)vPicImage.elementAt(j)).getHeight(this);
                    }
                    // Images are centred vertically; the continue skips the shared i++ below, so
                    // the index is advanced here.
                    offscreenGraphics.drawImage( (Image)vPicImage.elementAt(j), x+tickhead, (height-ih)/2, this );
                    x += iw+spacing;
                    i++ ;
                    continue;
                }
                else if( blob[i].charAt(1) == LINK )
                {
                    linkid = -1 ;
                    if( blob[i].charAt(blob[i].length()-1) == '^' )
                    {
                        hasLink = false ;
                        linkid = -1 ;
                    }
                    else
                    {
                        hasLink = true ;
                        String linktmp[] = parse( blob[i], "_" );
                        // The link index is recorded only when the marker lies within the visible
                        // width; otherwise the following words are underlined but get no hit
                        // rectangle.
                        if( x+tickhead>=0 && x+tickhead < width ) linkid = new Integer(linktmp[1]).intValue();
                    }
                }
            }
            else
            {
                offscreenGraphics.setFont( myfont );
                int w = offscreenGraphics.getFontMetrics().stringWidth(blob[i]);
                h = offscreenGraphics.getFontMetrics().getHeight()  ;
                d = offscreenGraphics.getFontMetrics().getDescent();
                // Centres the text line vertically: with height 30, line height 14 and descent 3,
                // the baseline is (30+14-6)/2 = 19.
                y = (height + h - 2*offscreenGraphics.getFontMetrics().getDescent()) / 2 ;
                if( e==1 )
                {
                    offscreenGraphics.setColor( new Color(r2,g2,b2) );
                    // Shadow draws one copy in the effect colour, offset by one pixel down and
                    // right, under the main text.
                    offscreenGraphics.drawString(blob[i],x+1+tickhead,y+1);
                }
                else if( e==2 )
                {
                    offscreenGraphics.setColor( new Color(r2,g2,b2) );
                    // Outline draws four copies, offset one pixel up, down, left and right, around
                    // the main text.
                    offscreenGraphics.drawString(blob[i],x+tickhead,y-1);
                    offscreenGraphics.drawString(blob[i],x+tickhead,y+1);
                    offscreenGraphics.drawString(blob[i],x-1+tickhead,y);
                    offscreenGraphics.drawString(blob[i],x+1+tickhead,y);
                }

                offscreenGraphics.setColor( new Color(nFgr,nFgg,nFgb) );

                if( hasLink )
                {
                    if( linkid > -1 )
                    {
                        vID.addElement( new Integer(linkid) );
                        // The rectangle reaches one pixel past each side of the word and spans the
                        // line height above the descent.
                        vRect.addElement( new Rectangle(x-1+tickhead,y-h+d,w+2,h) );
                        if( linkid == overid ) offscreenGraphics.setColor(hc) ;
                    }
                    // The underline extends half the spacing beyond each end, so adjacent linked
                    // words show one continuous line.
                    offscreenGraphics.drawLine(x-(spacing>>1)+tickhead,y+1,x+w+(spacing>>1)+tickhead,y+1) ;
                }

                offscreenGraphics.drawString(blob[i],x+tickhead,y);
                x += w+spacing ;
            }
            i++ ;
        }

        // Wraps once the end of the content has moved past the left edge by at least one line
        // height.
        if( (x+tickhead) <= -h )
        {
            tickhead = width;
            if( refresh < 0 )
            {
                importTextFile( file );
                preloadAllImages();
            }
        }

        if( border != 0 )
        {
            offscreenGraphics.setColor(bordercolor) ;
            // Each pass insets the rectangle by one pixel, so border 2 draws rectangles at offsets
            // 0 and 1.
            for( int pw=0; pw < border; pw++ )
                offscreenGraphics.draw3DRect(pw,pw,width-1-pw*2,height-1-pw*2,borderout);
        }

        if( !registered && copyright )
        {
            offscreenGraphics.setFont( new Font( "Helvetica",Font.BOLD,11) );
            String str = "TickLeft (C) applet-vendor.example 2002" ;
            // Places the label at the bottom-right inside the border, drawn in black at four
            // offsets and then in white on top for an outline.
            int w = width - offscreenGraphics.getFontMetrics().stringWidth(str)-3-border;
            int psy = height - border-3;
            offscreenGraphics.setColor(Color.black);
            offscreenGraphics.drawString(str,w,psy-1);
            offscreenGraphics.drawString(str,w,psy+1);
            offscreenGraphics.drawString(str,w-1,psy);
            offscreenGraphics.drawString(str,w+1,psy);
            offscreenGraphics.setColor(Color.white);
            offscreenGraphics.drawString(str,w,psy);
        }

        g.drawImage(offscreenImage,0,0,this);
    }

    /**
     * Polls every 20 ms; passing true makes checkID start any loads not yet begun. It returns once
     * every image under that ID has finished, including ones that failed.
     */
    private void waitForImage( int i )
    {
        while( true )
        {
            if( tracker.checkID( i, true ) ) break;
            try
            {
                Thread.sleep( 20 );
            }
            catch(Exception e)
            {
            }
        }
    }

    public boolean mouseExit(Event evt, int x, int y)
    {
        if( !registered ) showStatus("TickLeft (C) applet-vendor.example 2002");
        else showStatus("");
        copyright = false ;
        repaint();
        return true ;
    }

    public boolean mouseMove(Event evt, int x, int y)
    {
        // Hovering pauses scrolling; the rectangles tested are the ones recorded during the last
        // paint.
        copyright = true ;
        overid = -1 ;
        for(int i=0;i<vRect.size();i++)
        {
            Rectangle r = (Rectangle)vRect.elementAt(i) ;
            if( r.inside(x,y) )
            {
                overid = ((Integer)vID.elementAt(i)).intValue() ;
                // overid indexes vLink, and paint draws that link's words in the highlight colour.
                showStatus( (String)vLink.elementAt(overid) );
                break ;
            }
        }
        if( overid < 0 ) showStatus("");
        return true ;
    }

    public boolean mouseDown(Event evt, int x, int y)
    {
        // While the notice is shown, a click opens a fixed page in a new window instead of
        // following a link.
        if( nBlock > 0 )
        {
            try
            {
                URL url = new URL( getDocumentBase(), "http://www.applet-vendor.example/" );
                getAppletContext().showDocument( url, "_blank" );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
            return true;
        }

        overid = -1 ;
        for(int i=0;i<vRect.size();i++)
        {
            Rectangle r = (Rectangle)vRect.elementAt(i) ;
            if( r.inside(x,y) )
            {
                overid = ((Integer)vID.elementAt(i)).intValue() ;
                break ;
            }
        }
        if( overid > -1 )
        {
            try
            {
                showStatus("Connecting "+vLink.elementAt(overid)+"...");
                URL url = new URL( getDocumentBase(), (String)vLink.elementAt(overid) );
                String target = (String)vTarget.elementAt(overid);
                // The target names self, parent, top and blank, in any case, get a leading
                // underscore to become the standard targets; any other name is passed on as a
                // frame name.
                if( target.equalsIgnoreCase("self") || target.equalsIgnoreCase("parent") || target.equalsIgnoreCase("top") || target.equalsIgnoreCase("blank") ) target = "_" + target ;
                getAppletContext().showDocument( url, target );
            }
            catch( Exception e )
            {
                e.printStackTrace();
            }
        }
        else showStatus("");
        return true ;
    }

}
