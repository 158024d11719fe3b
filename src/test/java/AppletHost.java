import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;
import javax.imageio.ImageIO;

/**
 * Starts an applet for a test as a user would: writes a page and its data file to a new folder and
 * opens the page in the AppletViewer stand-in; then reads the screen, the status line and what the
 * stand-in prints.
 */
class AppletHost
{
    static File folder() throws Exception
    {
        return Files.createTempDirectory( "applet" ).toFile();
    }

    /** Writes the page with the defaults, overridden by name/value pairs, and the data file data.txt. */
    static AppletViewer start( File folder, String code, int width, int height, String[] defaults,
                               String data, String... pairs ) throws Exception
    {
        Map<String,String> params = new LinkedHashMap<String,String>();
        for( int i = 0; i < defaults.length; i += 2 ) params.put( defaults[i], defaults[i+1] );
        for( int i = 0; i < pairs.length; i += 2 ) params.put( pairs[i], pairs[i+1] );
        params.putIfAbsent( "file", "data.txt" );
        StringBuilder page = new StringBuilder( "<applet code=\"" + code + ".class\" width=" + width + " height=" + height + ">\n" );
        for( Map.Entry<String,String> p : params.entrySet() )
            page.append( "<param name=\"" + p.getKey() + "\" value=\"" + p.getValue() + "\">\n" );
        page.append( "</applet>\n" );
        Files.write( new File( folder, "data.txt" ).toPath(), data.getBytes( "ISO-8859-1" ) );
        File file = new File( folder, code + ".html" );
        Files.write( file.toPath(), page.toString().getBytes( "ISO-8859-1" ) );
        return AppletViewer.open( file );
    }

    static void png( File folder, String name, BufferedImage image ) throws Exception
    {
        ImageIO.write( image, "png", new File( folder, name ) );
    }

    static BufferedImage square( Color color )
    {
        BufferedImage image = new BufferedImage( 8, 8, BufferedImage.TYPE_INT_RGB );
        for( int i = 0; i < 64; i++ ) image.setRGB( i % 8, i / 8, color.getRGB() );
        return image;
    }

    /** A 2x2 tile, yellow at its origin and transparent elsewhere, so bgcolor shows beside it. */
    static BufferedImage dottedTile()
    {
        BufferedImage tile = new BufferedImage( 2, 2, BufferedImage.TYPE_INT_ARGB );
        tile.setRGB( 0, 0, Color.YELLOW.getRGB() );
        return tile;
    }

    static final Color EDGE = new Color( 200, 0, 0 ), BG = new Color( 0, 128, 0 );

    /**
     * Whether a frame of an applet with bgcolor "0 128 0", a 3-pixel border "3|200 0 0|out" (or
     * in) and the dotted tile shows the border's light and dark sides and the tile beside bgcolor.
     */
    static boolean framedAndTiled( BufferedImage image, boolean out )
    {
        int top = ( out ? EDGE.brighter() : EDGE.darker() ).getRGB(), bottom = ( out ? EDGE.darker() : EDGE.brighter() ).getRGB();
        return image.getRGB( 0, 0 ) == top && image.getRGB( 2, 2 ) == top
            && image.getRGB( image.getWidth()-1, image.getHeight()-1 ) == bottom
            && image.getRGB( 4, 4 ) == Color.YELLOW.getRGB() && image.getRGB( 5, 4 ) == BG.getRGB();
    }

    /**
     * Of an applet whose page names a missing bgimage and a missing data file, and bgcolor
     * "0 128 0": the status line shows the error and the applet still paints its background.
     */
    static void drawsWithoutItsFiles( AppletViewer viewer ) throws Exception
    {
        assertTrue( viewer.status.getText(), viewer.status.getText().startsWith( "[Error]" ) );
        assertTrue( eventually( 5000, () -> capture( viewer ).getRGB( viewer.applet.getWidth()/2, viewer.applet.getHeight()/2 ) == BG.getRGB() ) );
    }

    /** The distinct bounds of the black pixels in successive frames, until the condition holds. */
    static List<Rectangle> track( AppletViewer viewer, long ms, Predicate<List<Rectangle>> until ) throws Exception
    {
        List<Rectangle> seen = new ArrayList<Rectangle>();
        boolean done = eventually( ms, () -> {
            Rectangle r = bounds( capture( viewer ), Color.BLACK );
            if( r != null && ( seen.isEmpty() || !r.equals( seen.get( seen.size()-1 ) ) ) ) seen.add( r );
            return until.test( seen );
        } );
        assertTrue( "frames " + seen, done );
        return seen;
    }

    /**
     * For a text with two links, to target.html in the given target and to other.html in "news":
     * the pointer over the first puts its URL in the status line and draws it in red (the pages'
     * highcolor), and a click on each shows its page in its target.
     */
    static void followLinks( AppletViewer viewer, Vector ids, Vector rects, String target ) throws Exception
    {
        Rectangle here = built( ids, rects, 0 );
        mouse( viewer, MouseEvent.MOUSE_MOVED, here.x + here.width/2, here.y + here.height/2 );
        assertEquals( "target.html", viewer.status.getText() );
        assertTrue( eventually( 2000, () -> bounds( capture( viewer ), Color.RED ) != null ) );
        String out = printed( () -> {
            for( int id = 0; id < 2; id++ )
            {
                Rectangle r = built( ids, rects, id );
                mouse( viewer, MouseEvent.MOUSE_PRESSED, r.x + r.width/2, r.y + r.height/2 );
            }
        } );
        assertTrue( out, out.contains( "showDocument " + new URL( viewer.page, "target.html" ) + " " + target ) );
        assertTrue( out, out.contains( "showDocument " + new URL( viewer.page, "other.html" ) + " news" ) );
    }

    /**
     * Halts the applet, has it show the notice (show sets its countdown) and paints one frame;
     * the frame has white and yellow lines, a click opens the vendor page and leaving the applet
     * puts the copyright in the status line. Returns the frame.
     */
    static BufferedImage notice( AppletViewer viewer, Action show, String copyright ) throws Exception
    {
        halt( viewer );
        show.run();
        BufferedImage image = new BufferedImage( viewer.applet.getWidth(), viewer.applet.getHeight(), BufferedImage.TYPE_INT_RGB );
        viewer.applet.paint( image.getGraphics() );
        assertNotNull( bounds( image, Color.WHITE ) );
        assertNotNull( bounds( image, Color.YELLOW ) );
        String out = printed( () -> mouse( viewer, MouseEvent.MOUSE_PRESSED, 20, 20 ) );
        assertEquals( "showDocument http://www.applet-vendor.example/ _blank", out.trim() );
        mouse( viewer, MouseEvent.MOUSE_EXITED, 20, 20 );
        assertEquals( copyright, viewer.status.getText() );
        return image;
    }

    /** With refresh 300, a changed data file and image show within a few seconds. */
    static void rereads( AppletViewer viewer, File folder, Supplier<String[]> blob ) throws Exception
    {
        assertTrue( eventually( 5000, () -> bounds( capture( viewer ), Color.MAGENTA ) != null ) );
        png( folder, "pic.png", square( Color.CYAN ) );
        Files.write( new File( folder, "data.txt" ).toPath(), "two <image_pic.png>".getBytes() );
        assertTrue( eventually( 3000, () -> Arrays.asList( blob.get() ).contains( "two" ) ) );
        assertTrue( eventually( 5000, () -> bounds( capture( viewer ), Color.CYAN ) != null ) );
    }

    /** Of two applets showing "one", refresh -1 rereads "two" after a pass and refresh 0 never. */
    static void rereadsAfterPassOnly( File each, Supplier<String[]> eachBlob, File never, Supplier<String[]> neverBlob ) throws Exception
    {
        Files.write( new File( each, "data.txt" ).toPath(), "two".getBytes() );
        Files.write( new File( never, "data.txt" ).toPath(), "two".getBytes() );
        assertTrue( eventually( 3000, () -> Arrays.asList( eachBlob.get() ).contains( "two" ) ) );
        Thread.sleep( 1000 );
        assertEquals( Arrays.asList( "one" ), Arrays.asList( neverBlob.get() ) );
    }

    /** Waits until the next ms milliseconds keep clear of the unregistered notice. */
    static void clearOfNotice( long ms ) throws InterruptedException
    {
        while( noticeWithin( ms ) ) Thread.sleep( 500 );
    }

    static boolean noticeWithin( long ms )
    {
        long now = System.currentTimeMillis();
        for( long t = now; t < now + ms + 1000; t += 200 )
        {
            Date d = new Date( t );
            if( d.getMinutes() % 5 == 0 && d.getSeconds() < 30 ) return true;
        }
        return false;
    }

    static BufferedImage capture( AppletViewer viewer )
    {
        try { return new Robot().createScreenCapture( new Rectangle( viewer.applet.getLocationOnScreen(), viewer.applet.getSize() ) ); }
        catch( Exception e ) { throw new RuntimeException( e ); }
    }

    /** The bounds of the pixels of that colour, or null when there are none. */
    static Rectangle bounds( BufferedImage image, Color color )
    {
        Rectangle r = null;
        for( int y = 0; y < image.getHeight(); y++ )
            for( int x = 0; x < image.getWidth(); x++ )
                if( image.getRGB( x, y ) == color.getRGB() )
                {
                    if( r == null ) r = new Rectangle( x, y, 1, 1 );
                    else r.add( new Rectangle( x, y, 1, 1 ) );
                }
        return r;
    }

    /** The hit rectangle of a link in the last frame drawn, from the applet's parallel vectors. */
    static Rectangle link( Vector ids, Vector rects, int id )
    {
        Object[] i = ids.toArray(), r = rects.toArray();
        for( int k = 0; k < Math.min( i.length, r.length ); k++ )
            if( ((Integer)i[k]).intValue() == id ) return (Rectangle)r[k];
        return null;
    }

    /** The link's hit rectangle, waiting out a frame whose rectangles are being rebuilt. */
    static Rectangle built( Vector ids, Vector rects, int id ) throws InterruptedException
    {
        Rectangle[] r = new Rectangle[1];
        eventually( 1000, () -> ( r[0] = link( ids, rects, id ) ) != null );
        return r[0];
    }

    static boolean eventually( long ms, BooleanSupplier condition ) throws InterruptedException
    {
        for( long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep( 10 ) )
            if( condition.getAsBoolean() ) return true;
        return condition.getAsBoolean();
    }

    interface Action { void run() throws Exception; }

    /** What the action printed on standard output. */
    static String printed( Action action ) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut( new PrintStream( bytes, true ) );
        try { action.run(); }
        finally { System.setOut( out ); }
        return bytes.toString();
    }

    static void mouse( AppletViewer viewer, int id, int x, int y )
    {
        viewer.applet.dispatchEvent( new MouseEvent( viewer.applet, id, System.currentTimeMillis(), 0, x, y, id == MouseEvent.MOUSE_PRESSED ? 1 : 0, false ) );
    }

    /**
     * Ends the applet's animation thread the way its own loop allows, by clearing its thread
     * field; the applets' stop() uses Thread.stop(), which can kill the thread inside an AWT lock.
     */
    static void halt( AppletViewer viewer ) throws Exception
    {
        for( Field field : viewer.applet.getClass().getDeclaredFields() )
            if( field.getType() == Thread.class )
            {
                Thread thread = (Thread)field.get( viewer.applet );
                field.set( viewer.applet, null );
                if( thread != null ) thread.join( 5000 );
            }
    }

    static void close( AppletViewer viewer ) throws Exception
    {
        halt( viewer );
        viewer.dispose();
    }
}
