/*
 * Stand-in for a browser's Java plug-in, the host that the applets were written for; it is not
 * part of the applets. It reads a page, takes its first <applet> tag and that tag's <param> tags,
 * and runs the named applet in a window with a status line under it:
 *
 *     java -cp target/classes AppletViewer examples/TickLeft.html
 *
 * showDocument() prints "showDocument URL TARGET" on standard output in place of opening the page.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer extends Frame implements AppletStub, AppletContext
{
    static final Pattern ATTRIBUTE = Pattern.compile( "([\\w-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))" );

    URL page ;
    Map<String,String> parameters = new HashMap<String,String>();
    Applet applet ;
    Label status = new Label( "" );

    public static void main( String[] args ) throws Exception
    {
        if( args.length != 1 )
        {
            System.err.println( "usage: java -cp target/classes AppletViewer PAGE" );
            System.exit( 2 );
        }
        open( new File( args[0] ) );
    }

    /** Reads the page, shows its applet in a window, then calls init() and start(). */
    static AppletViewer open( File file ) throws Exception
    {
        String html = new String( Files.readAllBytes( file.toPath() ), "ISO-8859-1" );
        String lower = html.toLowerCase();
        int begin = lower.indexOf( "<applet" );
        if( begin < 0 ) throw new IllegalArgumentException( "no <applet> tag in " + file );
        int end = lower.indexOf( '>', begin );
        Map<String,String> tag = attributes( html.substring( begin + 7, end ) );
        int close = lower.indexOf( "</applet", end );
        String body = html.substring( end + 1, close < 0 ? html.length() : close );

        AppletViewer viewer = new AppletViewer();
        viewer.page = file.getAbsoluteFile().toURI().toURL();
        Matcher param = Pattern.compile( "(?i)<param\\b([^>]*)>" ).matcher( body );
        while( param.find() )
        {
            Map<String,String> p = attributes( param.group(1) );
            if( p.containsKey("name") ) viewer.parameters.put( p.get("name").toLowerCase(), p.get("value") );
        }

        String code = tag.get( "code" );
        if( code.endsWith(".class") ) code = code.substring( 0, code.length()-6 );
        int width = Integer.parseInt( tag.get("width") );
        int height = Integer.parseInt( tag.get("height") );
        viewer.applet = (Applet)Class.forName( code ).getDeclaredConstructor().newInstance();
        viewer.applet.setStub( viewer );
        viewer.applet.setPreferredSize( new Dimension( width, height ) );
        viewer.setTitle( "Applet " + code + " - " + file.getName() );
        viewer.add( viewer.applet, BorderLayout.CENTER );
        viewer.add( viewer.status, BorderLayout.SOUTH );
        viewer.addWindowListener( new WindowAdapter()
        {
            public void windowClosing( WindowEvent e )
            {
                viewer.applet.stop();
                viewer.applet.destroy();
                System.exit( 0 );
            }
        } );
        EventQueue.invokeAndWait( () -> { viewer.pack(); viewer.setVisible( true ); } );
        // init() reads size() and calls createImage(), so it waits for the shown applet.
        while( !viewer.applet.isShowing() || viewer.applet.getWidth() != width || viewer.applet.getHeight() != height )
            Thread.sleep( 20 );
        viewer.applet.init();
        viewer.applet.start();
        return viewer;
    }

    static Map<String,String> attributes( String text )
    {
        Map<String,String> map = new HashMap<String,String>();
        Matcher m = ATTRIBUTE.matcher( text );
        while( m.find() )
        {
            String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
            map.put( m.group(1).toLowerCase(), value );
        }
        return map;
    }

    // AppletStub

    public boolean isActive() { return true; }

    public URL getDocumentBase() { return page; }

    public URL getCodeBase()
    {
        // The code base is always the page's own directory, and any codebase attribute on the
        // <applet> tag is ignored, unlike a browser, which resolves it.
        try { return new URL( page, "." ); }
        catch( MalformedURLException e ) { return page; }
    }

    /** Parameter names are looked up ignoring case, as browsers do. */
    public String getParameter( String name ) { return parameters.get( name.toLowerCase() ); }

    public AppletContext getAppletContext() { return this; }

    /**
     * The requested size is ignored and the window keeps its packed size, whereas a browser
     * resizes the applet's area.
     */
    public void appletResize( int width, int height ) { }

    // AppletContext

    public AudioClip getAudioClip( URL url ) { return null; }

    public Image getImage( URL url ) { return Toolkit.getDefaultToolkit().createImage( url ); }

    /**
     * Always gives null, even for the applet this viewer runs, whereas a browser finds applets on
     * the page by their name.
     */
    public Applet getApplet( String name ) { return null; }

    /**
     * Always empty, whereas a browser's list includes every applet on the page, the caller among
     * them.
     */
    public Enumeration<Applet> getApplets() { return Collections.emptyEnumeration(); }

    public void showDocument( URL url ) { showDocument( url, "_self" ); }

    public void showDocument( URL url, String target )
    {
        System.out.println( "showDocument " + url + " " + target );
    }

    public void showStatus( String text ) { status.setText( text ); }

    /**
     * The stream is discarded, so getStream() gives null even for a key just set, unlike a
     * browser, which keeps it for later calls.
     */
    public void setStream( String key, InputStream stream ) { }

    public InputStream getStream( String key ) { return null; }

    public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
