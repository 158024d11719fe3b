/*
 * Tests the TypeText applet on a 300x80 page whose margins are x 5 to 295 and y 20 to 75. Each
 * test waits clear of the unregistered notice and starts the applet with overrides. It then
 * follows either the black text's bounds or the fields bptr, scrollhead, blob and t, until typing,
 * wrapping, scrolling, pausing or the look is shown. close halts the animation thread and disposes
 * the viewer after each test.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class TypeTextTest
{
    /**
     * pause 800 is the hold after the text is fully typed; the short-text test expects at least
     * 600 ms of it.
     */
    static final String[] PARAMS = { "regcode", "unregistered", "loading", "0", "leftmargin", "5", "rightmargin", "295",
        "topmargin", "20", "bottommargin", "75", "fontface", "Dialog", "fontstyle", "0", "fontsize", "14",
        "bgcolor", "255 255 255", "fgcolor", "0 0 0", "highcolor", "255 0 0", "bgimage", "none", "delay", "20",
        "pause", "800", "border", "0|0 0 0|out" };

    AppletViewer viewer;

    @After
    public void close() throws Exception
    {
        if( viewer != null ) AppletHost.close( viewer );
    }

    AppletViewer start( File folder, String data, String... pairs ) throws Exception
    {
        return AppletHost.start( folder, "TypeText", 300, 80, PARAMS, data, pairs );
    }

    TypeText applet() { return (TypeText)viewer.applet; }

    /**
     * Builds "word0 word1 … " with a trailing space; for example n = 3 gives "word0 word1 word2 ".
     */
    static String words( int n )
    {
        String text = "";
        for( int i = 0; i < n; i++ ) text += "word" + i + " ";
        return text;
    }

    @Test
    public void typesACharacterAtATimeWithACursorAndBreaksLines() throws Exception
    {
        AppletHost.clearOfNotice( 10000 );
        // delay 80 slows typing so that each character shows in a frame of its own.
        viewer = start( AppletHost.folder(), "abcdefhi <break> jk", "delay", "80" );
        int[] alone = { -1 };
        List<Rectangle> seen = AppletHost.track( viewer, 6000, s -> {
            Rectangle r = s.isEmpty() ? new Rectangle() : s.get( s.size()-1 );
            // A box at most 3 pixels tall near the left margin 5 and the top margin 20 is the
            // cursor alone; alone[0] keeps the index of the latest such frame.
            if( r.x <= 7 && r.height <= 3 && Math.abs( r.y - 20 ) <= 2 ) alone[0] = s.size()-1;
            // Stops once, after that frame, a box taller than 16 appears, meaning the text after
            // <break> has started a second line.
            return alone[0] >= 0 && r.height > 16;
        } ), line = seen.subList( alone[0], seen.size()-1 );
        // The first five frames after the cursor frame must each be wider than the one before,
        // which shows one character per frame.
        for( int i = 1; i < 5; i++ ) assertTrue( "a character at a time: " + seen, line.get(i).width > line.get( i-1 ).width );
        // Every frame of the first line stays above row 24, near the top margin 20.
        for( Rectangle r : line ) assertTrue( "typed on one line: " + seen, r.y + r.height <= 24 );
    }

    @Test
    public void wrapsBeforeTheRightMarginAndScrollsUpAtTheBottomMargin() throws Exception
    {
        AppletHost.clearOfNotice( 10000 );
        viewer = start( AppletHost.folder(), words( 30 ), "delay", "5", "rightmargin", "200" );
        assertTrue( AppletHost.eventually( 8000, () -> {
            Rectangle r = AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK );
            // Fails immediately, rather than waiting, on any text drawn at or right of 200, below
            // row 79 or above row 5.
            assertTrue( "inside the margins: " + r, r == null || r.x + r.width < 200 && r.y + r.height <= 79 && r.y >= 5 );
            // scrollhead below its starting 20 shows scrolling, and text reaching below row 60
            // shows that lines filled the area first.
            return applet().scrollhead < 20 && r != null && r.y + r.height > 60;
        } ) );
    }

    @Test
    public void shortTextPausesWhenTypedThenClearsAndTypesAgain() throws Exception
    {
        AppletHost.clearOfNotice( 10000 );
        viewer = start( AppletHost.folder(), "ab cd" );
        TypeText a = applet();
        // bptr at the last blob index marks the text as fully typed.
        assertTrue( AppletHost.eventually( 5000, () -> a.bptr == a.blob.length-1 ) );
        long done = System.currentTimeMillis();
        Rectangle whole = AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK );
        assertTrue( "typing again", AppletHost.eventually( 3000, () -> a.bptr == 0 ) );
        // The restart must come at least 600 ms after typing ended; the slack under the 800 ms
        // pause allows for polling.
        assertTrue( System.currentTimeMillis() - done >= 600 );
        // After restarting, the text box must shrink below half its full width, which shows that
        // the screen was cleared.
        assertTrue( "cleared", AppletHost.eventually( 1000, () -> AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK ).width < whole.width/2 ) );
        // The same animation thread t is still running, so the restart happens within it.
        assertTrue( a.t.isAlive() );
    }

    @Test
    public void scrolledTextPausesWhenTypedThenStartsAgainFromTheTop() throws Exception
    {
        AppletHost.clearOfNotice( 10000 );
        viewer = start( AppletHost.folder(), words( 40 ), "delay", "5", "pause", "300" );
        TypeText a = applet();
        assertTrue( AppletHost.eventually( 8000, () -> a.bptr == a.blob.length-1 ) );
        assertTrue( a.scrollhead < 20 );
        // bptr below 3 with scrollhead back at 20, the top margin, means typing began again from
        // the top.
        assertTrue( "typing again", AppletHost.eventually( 3000, () -> a.bptr < 3 && a.scrollhead == 20 ) );
    }

    @Test
    public void lookHasBackgroundColourTiledImageFontColourAndBorder() throws Exception
    {
        AppletHost.clearOfNotice( 10000 );
        File folder = AppletHost.folder();
        AppletHost.png( folder, "tile.png", AppletHost.dottedTile() );
        viewer = start( folder, "W", "bgimage", "tile.png", "bgcolor", "0 128 0", "fgcolor", "0 0 255", "fontsize", "24",
            "border", "3|200 0 0|in", "topmargin", "40" );
        assertTrue( AppletHost.eventually( 5000, () -> {
            BufferedImage a = AppletHost.capture( viewer );
            Rectangle text = AppletHost.bounds( a, Color.BLUE );
            return AppletHost.framedAndTiled( a, false ) && text != null && text.height >= 16;
        } ) );
        AppletHost.close( viewer );
        // Reuses the folder, but bgimage and file name files that do not exist.
        viewer = start( folder, "", "bgcolor", "0 128 0", "bgimage", "missing.png", "file", "missing.txt" );
        AppletHost.drawsWithoutItsFiles( viewer );
    }

    @Test
    public void unregisteredNoticeHasTitleCountdownVendorLinkAndCopyright() throws Exception
    {
        AppletHost.clearOfNotice( 8000 );
        viewer = start( AppletHost.folder(), "text" );
        TypeText a = applet();
        assertTrue( AppletHost.eventually( 3000, () -> a.loaded ) );
        assertFalse( a.registered );
        // Setting nBlock to 12 starts the notice countdown after notice has halted the applet.
        AppletHost.notice( viewer, () -> a.nBlock = 12, "TypeText (C) applet-vendor.example 2002" );
    }
}
