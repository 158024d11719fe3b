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

public class TypeText extends Applet implements Runnable{

	Thread t = null;
	boolean suspended = false;
	/**
	 * Offscreen buffer; paint draws everything into og and then copies oi to the screen in one
	 * step, so the text is rebuilt each frame without flicker.
	 */
	Image oi;
	Image bgimage;
	Image photo[];
	int nPhotos=0;
	MediaTracker tracker;
	Graphics og;
	
	int width = 0;
	int height = 0;
	
  int bgr;
  int bgg;
  int bgb;
  		
  int fgr;
  int fgg;
  int fgb;
  
  Color bg;
  Color hc;
  Color fg;
  
  String bgfile;
  boolean loaded = false;
  
  int delay = 100;
  int bgwidth;
  int bgheight;
  /**
   * Number of nested 3D rectangles drawn at the edge; zero draws no border.
   */
  int border = 0;
  Color bordercolor;
  boolean borderout = true;
  /**
   * While true, run stops moving the cursor; mouse movement, the unregistered notice window and
   * mouseExit switch it.
   */
  boolean copyright = false;
  
  //--data
  //---file
  String file;
  String line=null, newline=null;
  String newtext="";
  int idx=0;
  
  String blob[];
  boolean isbegin=false;
  
  //---text
  char NONE='0';
  /**
   * Marker codes stored after '^' in blob; the parser shown only emits BREAK, as the token "^5".
   */
  char LINK='1';
  char COLOR='2';
  char FONT='3';
  char ALIGN='4';
  char BREAK='5';
  char PAUSE='6';
  char IMAGE='7';
  char EFFECT='8';
 	
  /**
   * Y position of the first text line; paint lowers it by one line step each time text reaches
   * bottommargin, which scrolls the text upward.
   */
  int scrollhead = 0;
  	
	//--EMBEDDED data
	Vector vPicFile;
	Vector vPicImage;
	
	Vector vLink;
	Vector vID;
	/**
	 * vRect, vID and vLink work in parallel: a hit in vRect[i] gives vID[i], which indexes the
	 * link URL in vLink.
	 */
	Vector vRect;
	int linkid = -1;
	int overid = -1;
	
	String fontface = "Helvetica";
	int fontsize = 11;
	int fontstyle = Font.PLAIN;
	
	int w = 0;
	int h = 0;
	int d = 0;

  int loading = 1;
  	
	/**
	 * bp is paint's loop index over blob, bptr is the word being typed, and cptr is how many of
	 * its characters are shown.
	 */
	int bp = 0;
	int bptr = 0;
	int cptr = 0;
	
	int vertpos = 0;
	int horipos = 0;
	
	int pause = 2000;
	
	/**
	 * rightmargin and bottommargin are compared directly with x and y positions, so they act as
	 * absolute coordinates, not distances from the right or bottom edge.
	 */
	int leftmargin = 0;
	int rightmargin = 0;
	int topmargin = 0;
	int bottommargin = 0;
	
	/**
	 * Seconds left on the unregistered notice screen; above zero, paint shows only that screen and
	 * a click opens the vendor page.
	 */
	int nBlock=0;
	boolean registered = false;
	
	public void init() {
		super.init();
		
		//get passed parametes		
    String s = getParameter("regcode");
    s.trim();
    s.toUpperCase();
    // registered stays false unless the code is long enough for both three-digit groups and both
    // checks in the branch below pass.
    int crc1 = s.charAt(s.length()-1)-48;
    int crc2 = 999999;
    int crc3 = 999;
		
    //registration code is checked against a checksum of the last two parts of the document host
    if(crc1+4<s.length()) {    	
    	crc2 = new Integer(s.substring(crc1, crc1+3));
    	crc3 = new Integer(s.substring(s.length()-4, s.length()-1));
      String host = this.getDocumentBase().getHost();    
    	host = host.toUpperCase();
    	int nh=0;
    	int cnt=0;
    	if(host.length()>0) {
	    	for(int i=host.length()-1; i>=0;i--) {
	    		if(host.charAt(i)=='.') {
	    			cnt++;
		    		if(cnt>1) {
		    			i=-1;
		    		}
	    		} else if(cnt<2 && (host.charAt(i)>='A') && (host.charAt(i)<='Z')) {
	    			nh+=(host.charAt(i)-'A'+10);
	    		} else if(cnt<2 && (host.charAt(i)>='0') && (host.charAt(i)<='9')) {
	    			nh+=host.charAt(i)-'0';
	    		} 
	    	}
    	} else {
    		// An empty host leaves nh at 0 and sets crc3 to 0.
    		crc3=0;
    	}
    if(crc2==867 && crc3==crc2*nh%1000) {	    	
	    		registered=true;
	    	}
    }

    loading = Integer.parseInt(getParameter("loading"));
        
    leftmargin = Integer.parseInt(getParameter("leftmargin"));
    rightmargin = Integer.parseInt(getParameter("rightmargin"));
    topmargin = Integer.parseInt(getParameter("topmargin"));
    bottommargin = Integer.parseInt(getParameter("bottommargin"));
        
    fontface = getParameter("fontface");
    fontstyle = Integer.parseInt(getParameter("fontstyle"));
    	// Parameter values 1, 2 and 3 map to bold, italic and bold italic; any other number gives
    	// plain.
    	if(fontstyle == 1) {
    		fontstyle = Font.BOLD;
    	} else if(fontstyle == 2) {
    		fontstyle = Font.ITALIC;
    	} else if(fontstyle == 3) {
    		fontstyle = Font.BOLD + Font.ITALIC;
    	} else {
    		fontstyle = Font.PLAIN;
    	}
    
    fontsize = Integer.parseInt(getParameter("fontsize"));
    
    int[] rgb = parseInt(getParameter("bgcolor"));
    bgr = rgb[0];
    bgg = rgb[1];
    bgb = rgb[2];

    rgb = parseInt(getParameter("fgcolor"));
    fgr = rgb[0];
    fgg = rgb[1];
    fgb = rgb[2];
    
    bg = new Color(bgr, bgg, bgb);
    fg = new Color(fgr, fgg, fgb);

    rgb = parseInt(getParameter("highcolor"));
    hc = new Color(rgb[0], rgb[1], rgb[2]);
    
    bgfile = getParameter("bgimage");
    
    delay = Integer.parseInt(getParameter("delay"));
    pause = Integer.parseInt(getParameter("pause"));
    		
    // Expects "width|r g b|OUT or IN", e.g. "2|0 0 0|OUT" becomes {"2","0 0 0","OUT"," "}, a
    // raised two-pixel black border.
    String[] borders = parse(getParameter("border"), "|");
    border = parseInt(borders[0])[0];
   	rgb = parseInt(borders[1]);
   	bordercolor = new Color(rgb[0], rgb[1], rgb[2]);
   	if(borders[2].trim().toUpperCase().startsWith("OUT")) {
   		borderout = true;
   	} else {
   		borderout = false;
   	}
   	    	
    file = getParameter("file");
    
    DataInputStream dis = null;       
  	    	
    //READ TEXT FILE
  	showStatus("Reading TypeText data file " + file + "...");
  	try {
  		URL url = new URL(getDocumentBase(), file);
  		dis = new DataInputStream(url.openStream());
  	} catch (Exception ex) {
  		showStatus("[Error]: Exception: "+ex);
  		stop();
  	}
  	 
  	try {
  		vPicFile = new Vector();
  		vPicImage = new Vector();
  		
  		vLink = new Vector();
  		vID = new Vector();
  		vRect = new Vector();
  		// If the stream could not be opened, dis is null, no lines are read and blob stays null.
  		line = (dis != null) ? dis.readLine() : null;
  		while(line != null) {
  			line.trim();
  			newline="";
	  		// Spaces are put outside each angle bracket so each tag splits off as its own token,
	  		// e.g. "hi<BREAK>you" becomes "hi <BREAK> you".
	  		for(int j=0;j<line.length();j++) {
	  	    if(line.charAt(j)=='<') {
	  	    	newline=newline+" <";
  	    	} else if(line.charAt(j)=='>') {
	  	    	newline=newline+"> ";
	  	    } else {
	  	    	newline=newline+line.charAt(j);
	  	    }
	  	  }
	  	  newline.trim();	  	  
	  	  String tag[] = parse(newline," ");
	
	  		for(int k=0;k<tag.length;k++) {
	  			// A token starting with '<' is a tag; the slice after it removes the brackets and,
	  			// for a closing tag, the slash too.
	  			if(tag[k].charAt(0)=='<') {
		    		if(tag[k].charAt(1) != '/') {
		    			isbegin = true;
		    			tag[k] = tag[k].substring(1,1+tag[k].length()-2);
		    		} else {
		    			isbegin = false;
		    			tag[k] = tag[k].substring(2,2+tag[k].length()-3);
		    		}
		    		
		    		tag[k] = tag[k].trim();
		    		String[] tsplit = parse(tag[k], "_");
		    		tsplit[0] = tsplit[0].toUpperCase();

		    		// Any tag whose first "_" part contains BREAK adds the separate token "^5" to
		    		// the text; other tags add only a space.
		    		if(tsplit[0].indexOf("BREAK")>=0) {
	  					newtext = newtext + "^"+BREAK;
	  				}
	  				newtext=newtext+" ";
  	    		} else {
	  	    	newtext=newtext+tag[k]+" ";
	  	    }
		    }
	  		
  			line = dis.readLine();
  		}
  		newtext.trim();
  		// Because parse adds a trailing " " element, blob always ends with a one-character word,
  		// which the restart test in paint uses as the end of the text.
  		blob = parse(newtext," ");
  		newtext =null;
  		if(dis != null) dis.close();
  	} catch(EOFException eof) {
  		showStatus("[Error]: Exception: "+eof);
  	} catch(IOException ioe) {
  		showStatus("[Error]: Exception: "+ioe);
  	}
		if(dis != null) showStatus("'"+file+"'"+"  file reading done");


		// The offscreen image must match the applet size, since paint fills and copies the area
		// width by height.
		width = size().width;
		height = size().height;
		scrollhead = topmargin;
		horipos = leftmargin;
		vertpos = topmargin;
		resize(this.width, this.height);
		
		this.oi = this.createImage(this.width, this.height);
		this.og = oi.getGraphics();
	}
	
	/**
	 * Splits s on any of the delimiter characters and adds one extra " " element at the end, e.g.
	 * parse("a|b","|") gives {"a","b"," "}.
	 */
	String[] parse(String s, String delim) {
	   StringTokenizer st = new StringTokenizer(s, delim);
	   String[] split = new String[st.countTokens()+1];
	   for(int i=0;i<split.length-1;i++) {
	   	split[i] = st.nextToken();
	   }
	   split[split.length-1]=" ";
	   return split;
	}

	/**
	 * Reads space-separated integers, e.g. "255 128 0" gives {255,128,0}; a token that is not a
	 * number throws NumberFormatException.
	 */
	int[] parseInt(String s) {
	   StringTokenizer st = new StringTokenizer(s, " ");
	   int[] i = new int[st.countTokens()];
	   for(int j=0;j<i.length;j++) {
	   	i[j] = Integer.parseInt(st.nextToken());
	   }
	   return i;
	}

  public void start() {
    if (t == null) {
       t = new Thread(this);
       t.start();
    }
    }
  /**
   * Setting t to null also ends run's loop, which only runs while the current thread is t.
   */
  public void stop() {
    if(t != null) {
       if (t.isAlive()) {
	       	t.stop();
       }
    }
    t = null;
    }
  public void run() {
    
  	//LOAD
    if(!loaded) {
      Graphics g = getGraphics();
      tracker = new MediaTracker(this);
      
  		// A bgimage value starting with NONE (any case) skips the background image; otherwise its
  		// size is read after waitForImage has finished with it.
  		if(!bgfile.trim().toUpperCase().startsWith("NONE")) {
	    	if(this.loading==1) {
	        g.setColor(Color.white);
	        g.fillRect(0,0,width,height);
	        g.setColor(Color.black);
	        g.drawString("Loading \""+bgfile+"\"...",5,30);
	      }
	      this.bgimage = getImage(getDocumentBase(), this.bgfile);
	      
	      tracker.addImage(this.bgimage,0);
		   	
				waitForImage(0);

				bgwidth = this.bgimage.getWidth(this);
	    	bgheight = this.bgimage.getHeight(this);
      }

      Image[] photo= null;
      // Each picture gets its own tracker ID equal to its index and is waited for before the next
      // one starts loading.
      if (vPicFile.size()>0) {
      	photo = new Image[vPicFile.size()];
      	
				for(int i=0;i<vPicFile.size();i++) {
					if(this.loading==1) {
			      g.setColor(Color.white);
			      g.fillRect(0,0,width,height);
			      g.setColor(Color.black);
			      g.drawString("Loading \""+vPicFile.elementAt(i)+"\"...",5,30);
			    }
		      photo[i] = getImage(getDocumentBase(), (String)vPicFile.elementAt(i));
		      tracker.addImage(photo[i],i);
	
				 	waitForImage(i);
				 		
					vPicImage.addElement(photo[i]);

		    }
      }
    	
    	loaded = true;
    }
    
    //TypeText GO!            
    System.gc();
    
    Graphics g = getGraphics();
    
    int gc=0;
    // Runs system garbage collection about once every thousand frames.
    while (Thread.currentThread() == t) {
    	if(gc++>1000) {
    		gc=0;
    		System.gc();
    	}
    	
      this.paint(g);
      
    	try { Thread.sleep(this.delay);}
      catch (InterruptedException e) { }
             	
    	// cptr goes up by one character per frame; once it passes the word's length, typing moves
    	// to the next word, except on the last word, which paint handles by restarting.
    	if(!this.copyright) {
    		this.cptr++;
	    	if (this.cptr>blob[this.bptr].length() && !(this.bptr==blob.length-1)) {
	    		this.cptr=0;
	    		this.bptr=(this.bptr+1)%this.blob.length;
	    	}
	    }
	    
	    // When unregistered, the first 30 seconds of every fifth minute show the notice screen,
	    // e.g. at 12:05:12 nBlock becomes 18, and any other time clears it.
	    if(!this.registered) {
	    	Date dt = new Date();
	    	if(dt.getMinutes()%5 == 0 && dt.getSeconds()<30) {
	    		nBlock=30-dt.getSeconds();
	    		this.copyright=true;
	    	} else {
	    		this.nBlock=0;
	    		this.copyright=false;
	    	}
	    	dt = null;
	    }
    }
    }

  public synchronized void update(Graphics g) {
    paint(g);
    }
  
  /**
   * Layout is rebuilt from the start of blob on each call, using vertpos and horipos as the pen
   * position; a word is drawn only when its y is at or below topmargin.
   */
  public synchronized void paint(Graphics g) {
  	int i,j,k;
  	int n = 0;
  	
  	if (!loaded) return;
  	
  	if (this.nBlock>0) {
  		this.og.setColor(Color.black);
  		this.og.fillRect(0,0,this.width,this.height);
  		
  		this.og.setColor(Color.white);
  		String d[] = new String[4];
  		d[0] = "\"TypeText\"";
  		d[1] = "by";
  		d[2] = "www.applet-vendor.example";
  		d[3] = "Unregistered timeout: "+this.nBlock;
  		// Lines start 30 pixels above the middle and step down 16, 13 and 20 pixels; the last line
  		// is drawn in yellow.
  		n=this.height/2-30;
  		for(k=0;k<d.length;k++) {
  			j = 0;
  			if(k==0) {
  				this.og.setFont(new Font("Helvetica", Font.BOLD, 14));
  			} else {
  				this.og.setFont(new Font("Helvetica", Font.BOLD, 11));
  			}
  			j = (this.width-this.og.getFontMetrics().stringWidth(d[k]))/2;
  			this.og.drawString(d[k], j, n);
  			if(k==0) {
  				n=n+16;
  			} else if(k==2) {
  				this.og.setColor(Color.yellow);
  				n=n+20;
  			} else {
  				n=n+13;
  			}
  		}
  		g.drawImage(this.oi, 0, 0, this);
  		return;
  	}

  	this.og.setColor(this.bg);
		this.og.fillRect(0,0,this.width,this.height);
		
  	// Tiles the background from the top-left corner in steps of the image size until the width and
  	// height are covered.
  	if(!this.bgfile.trim().toUpperCase().startsWith("NONE") && this.bgwidth>0 && this.bgheight>0) {
			for(j=0;j<this.height-1;j += this.bgheight) {
		  	for(i=0;i<this.width-1;i += this.bgwidth) {
		  		this.og.drawImage(this.bgimage, i, j, this);
		  	}
		  }
		}
		
		this.og.setFont(new Font(this.fontface, this.fontstyle, this.fontsize));
		this.og.setColor(new Color(fgr, fgg, fgb));
		
		w=0;
		// Lines are h - d apart, the font height minus its descent.
		h=this.og.getFontMetrics().getHeight();
		d=this.og.getFontMetrics().getDescent();
		
		bp=0;
		char kind=this.NONE;
		
		this.vID.removeAllElements();
		this.vRect.removeAllElements();
		
		this.horipos=this.leftmargin;		
		this.vertpos=this.scrollhead;
		
		while (bp<this.blob.length) {
			kind=this.NONE;
			// A break marker sets horipos to width so the wrap test below moves the pen to a new
			// line; the marker itself is never drawn.
			if(blob[bp].charAt(0)=='^' && blob[bp].charAt(1)==this.BREAK) {
				kind = this.BREAK;
				this.horipos=this.width;
			} 	
			w=this.og.getFontMetrics().stringWidth(blob[bp]);
			// Wraps when the word plus 5 pixels would reach rightmargin, e.g. horipos 180, width
			// 20 and rightmargin 200 give 205 ≥ 200, so it moves to leftmargin on the next line.
			if (this.horipos+w+5>=this.rightmargin) {
				this.horipos=this.leftmargin;
				// Hitting bottommargin moves scrollhead up one line, so the next paint starts one
				// line higher.
				if(this.vertpos+h-d>=this.bottommargin) {
					this.scrollhead = this.scrollhead-(h-d);
					if(bp>=this.blob.length)
						break;
				}
				this.vertpos += h-d;
			}
			if (kind == this.NONE){
				// The word being typed shows its first cptr characters plus an underscore cursor,
				// and horipos does not move past it.
				if(this.bp==this.bptr) {
					if(this.vertpos>=this.topmargin) {
						this.og.drawString(blob[bp].substring(0,cptr)+"_", this.horipos, vertpos);
					}
				} else {
					// Words after the one being typed are not laid out in this frame.
					if (this.bp>=this.bptr) {
						break;
					}
					if(this.vertpos>=this.topmargin) {
						this.og.drawString(blob[bp], this.horipos, vertpos);
					}
					this.horipos += w+3;
				}
	    }
	    this.bp++;
	  }
	  
	  //RESTART IF TEXT FINISHED	
	  if(this.cptr>=blob[this.bptr].length() && this.bp>=this.blob.length && this.bptr==this.blob.length-1) {
		  	try { Thread.sleep(this.pause);}
	      catch (InterruptedException e) { }
		  	this.bptr=0;
		  	this.bp=0;
		  	this.cptr=-1;	  	
		  	this.vertpos=this.topmargin;
		  	this.scrollhead = this.vertpos;
	  }
  	//--BORDER--
  	if (this.border != 0) {
  		this.og.setColor(bordercolor);
  		// Each pass draws a rectangle one pixel further in, so border rectangles fill a band
  		// border pixels wide.
  		for(i=0;i<this.border;i++) {
  			this.og.draw3DRect(i,i,this.width-1-i*2,this.height-1-i*2,this.borderout);
			}
  	}
  	
  	if(!this.registered && this.copyright) {
  		this.og.setFont(new Font("Helvetica", Font.BOLD, 11));
  		String s = "TypeText (C) applet-vendor.example 2002";
  		// The notice is drawn in black at four one-pixel offsets and then in white on top, which
  		// outlines it so it can be read over any background.
  		j = this.width-this.og.getFontMetrics().stringWidth(s)-3-this.border;
  		n = this.height-this.border-3;
  		this.og.setColor(Color.black);
  		this.og.drawString(s, j, n-1);
  		this.og.drawString(s, j, n+1);
  		this.og.drawString(s, j-1, n);
  		this.og.drawString(s, j+1, n);
  		this.og.setColor(Color.white);
  		this.og.drawString(s, j, n);
  	}

  	//--DRAW BUFFERED IMAGE TO SCREEN--
    g.drawImage(this.oi, 0, 0, this);
  }
  
  /**
   * Restarts typing and, when unregistered, puts the notice in the status bar.
   */
  public boolean mouseExit(Event e, int x, int y) {
  	if(!this.registered) {
  		showStatus("TypeText (C) applet-vendor.example 2002");
  	} else {
  		showStatus("");
  	}
  	this.copyright=false;	
  	this.repaint();
  	return true;
  }
  
  /**
   * Pauses typing while the pointer is over the applet and shows the URL of the link rectangle
   * under it, if any.
   */
  public boolean mouseMove(Event e, int x, int y) {
  	this.copyright=true;
  	this.overid=-1;
  	for(int i=0;i<this.vRect.size();i++) {
  		if(((Rectangle)this.vRect.elementAt(i)).inside(x,y)==true) {
  			this.overid = (Integer)this.vID.elementAt(i);
  			this.showStatus((String)this.vLink.elementAt(this.overid));
  			break; 
  		}
  	}
  	if(this.overid<0) {
  		this.showStatus("");
  	}
  	return true;
  }
  
  public boolean mouseDown(Event e, int x, int y) {
  	// While the notice screen is up, a click opens the vendor page in a new window and does
  	// nothing else.
  	if(this.nBlock>0) {
  		try {
	  		URL targetURL = new URL(getDocumentBase(), "http://www.applet-vendor.example/"); 
	  		getAppletContext().showDocument(targetURL, "_blank");
  		} catch(Exception ex) {
	    	ex.printStackTrace();
	  	}
	  	
	  	return true;
  	}

  	this.overid=-1;
  	for(int i=0;i<this.vRect.size();i++) {
  		if(((Rectangle)this.vRect.elementAt(i)).inside(x,y)==true) {
  			this.overid = (Integer)this.vID.elementAt(i);
  			break; 
  		}
  	}

  	if(this.overid>-1) {
	  	try {
	  		showStatus("Connecting " + this.vLink.elementAt(this.overid)+"...");
	  		URL targetURL = new URL(getDocumentBase(), (String)this.vLink.elementAt(this.overid)); 
	  		getAppletContext().showDocument(targetURL);
	  	} catch(Exception ex) {
	    	ex.printStackTrace();
	  	}
	  } else {
	  	showStatus("");
	  }
	  
  	return true;
  }
  
  /**
   * Checks every 20 ms, with loading started by the first check, until the tracker reports that
   * the images under ID i have finished.
   */
  private void waitForImage(int i) {
		while(true) {
			if(tracker.checkID(i, true)) {
				break;
			}
	  	try { Thread.sleep(20);}
    	  catch (Exception e) { }
    }
  }
}
