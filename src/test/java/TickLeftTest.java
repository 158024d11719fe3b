/*
 * Drives the TickLeft applet through AppletHost. Each test builds a page from PARAMS plus its own
 * name/value overrides and a data file, opens it, then checks screen captures, the applet's fields
 * and what the viewer prints. Every test first calls clearOfNotice so that its run does not
 * overlap the times the unregistered notice covers the ticker. Only then does it start a viewer,
 * which the @After method halts and disposes. The pixel checks compare exact colours, so PARAMS
 * fixes a white background, black text, red highcolor, no image, no border and refresh 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class TickLeftTest
{
    /**
     * Name/value pairs read two at a time by AppletHost.start, so the array must have even length;
     * a test's own pairs replace entries of the same name. "file" is absent, so start adds
     * data.txt.
     */
    static final String[] PARAMS = { "regcode", "unregistered", "loading", "0", "fontface", "Dialog", "fontstyle", "0",
        "fontsize", "14", "bgcolor", "255 255 255", "fgcolor", "0 0 0", "highcolor", "255 0 0", "bgimage", "none",
        "delay", "20", "step", "2", "border", "0|0 0 0|out", "refresh", "0" };

    /**
     * other is set only by the refresh test, which runs two applets side by side; close handles
     * both.
     */
    AppletViewer viewer, other;

    @After
    public void close() throws Exception
    {
        // The null check covers tests that fail before a viewer is started; AppletHost.close halts
        // the animation thread before disposing.
        if( viewer != null ) AppletHost.close( viewer );
        if( other != null ) AppletHost.close( other );
    }

    /**
     * Fixes the code name "TickLeft", so the page loads TickLeft.class at the given size.
     */
    AppletViewer start( File folder, int width, int height, String data, String... pairs ) throws Exception
    {
        return AppletHost.start( folder, "TickLeft", width, height, PARAMS, data, pairs );
    }

    /**
     * Valid only after start; tests read the applet's fields, such as blob, pausenow, vID and
     * vRect, directly.
     */
    TickLeft applet() { return (TickLeft)viewer.applet; }

    @Test
    public void textEntersAtTheRightMovesLeftByStepAndStartsAgain() throws Exception
    {
        // 10000 ms covers startup plus the 8000 ms that track may spend below, so no notice frame
        // replaces the black text.
        AppletHost.clearOfNotice( 10000 );
        viewer = start( AppletHost.folder(), 300, 40, "Hello", "step", "3" );
        // Text moving left only lowers x, so a new box more than 100 pixels right of the last one
        // means the text has started again at the right.
        List<Rectangle> seen = AppletHost.track( viewer, 8000, s -> s.size() > 2 && s.get( s.size()-1 ).x > s.get( s.size()-2 ).x + 100 );
        // The first distinct frame must begin within the last 30 pixels of the 300-pixel width.
        assertTrue( "enters at the right edge", seen.get(0).x > 270 );
        // A box clipped at either edge is narrower and its x does not follow the text, so only
        // pairs of frames both at full width measure movement.
        int full = seen.stream().mapToInt( r -> r.width ).max().getAsInt();
        for( int i = 1; i < seen.size(); i++ )
            if( seen.get( i-1 ).width == full && seen.get(i).width == full )
            {
                int moved = seen.get( i-1 ).x - seen.get(i).x;
                // A multiple of 3 rather than exactly 3, because captures can miss frames; for
                // example x going from 200 to 191 is 3 steps.
                assertTrue( "moved " + moved, moved > 0 && moved % 3 == 0 );
            }
        Rectangle r = seen.get( seen.size()/2 );
        // Mid-pass, the text's vertical centre must be within 4 pixels of 20, half the 40-pixel
        // height.
        assertTrue( "centred: " + r, Math.abs( r.y + r.height/2 - 20 ) <= 4 );
    }

    @Test
    public void markupColoursFontsEffectsSpacesImagesAndEscapes() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        File folder = AppletHost.folder();
        AppletHost.png( folder, "pic.png", AppletHost.square( Color.MAGENTA ) );
        // The markup covers red colour, a 60-pixel hspace, a blue outline, a green shadow, an 8x8
        // magenta image, a missing image that must not stop drawing, a 28-point bold font, and two
        // u_ escapes.
        viewer = start( folder, 500, 40, "<color_255_0_0>red</color> <hspace_60> <effect_outline_0_0_255>ring</effect>\n"
            + "<effect_shadow_0_160_0>dark</effect> <image_pic.png> <image_missing.png> <font_Dialog_bold_28>Big</font> <u_65><u_66>" );
        assertTrue( AppletHost.eventually( 10000, () -> {
            BufferedImage image = AppletHost.capture( viewer );
            Rectangle red = AppletHost.bounds( image, Color.RED ), blue = AppletHost.bounds( image, Color.BLUE );
            Rectangle green = AppletHost.bounds( image, new Color( 0, 160, 0 ) ), pic = AppletHost.bounds( image, Color.MAGENTA );
            Rectangle black = AppletHost.bounds( image, Color.BLACK );
            // The blue box must start at least 60 pixels after the red one ends, which shows the
            // hspace. The image must be whole and inside the 500 width, and black at least 18
            // pixels tall shows the larger font.
            return red != null && red.x > 0 && blue != null && blue.x - red.x - red.width >= 60 && green != null
                && pic != null && pic.width == 8 && pic.height == 8 && pic.x + 8 < 500 && black.height >= 18;
        } ) );
        // The two escapes are expected to land in blob as the single entry "AB".
        assertTrue( Arrays.asList( applet().blob ).contains( "AB" ) );
    }

    @Test
    public void pauseHoldsTheTickerWhenItsTagReachesTheLeftEdge() throws Exception
    {
        AppletHost.clearOfNotice( 10000 );
        viewer = start( AppletHost.folder(), 300, 40, "wait <pause_1200> here", "step", "4" );
        // Waits on the applet's own pause flag rather than on pixels, so the capture below is
        // taken while it holds.
        assertTrue( AppletHost.eventually( 5000, () -> applet().pausenow ) );
        Rectangle held = AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK );
        // 500 ms is well within the 1200 ms pause, so the black box must not have moved.
        Thread.sleep( 500 );
        assertEquals( held, AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK ) );
        assertTrue( "held at the left edge: " + held, held.x < 12 );
        // The box must move again within 2000 ms, which shows that the pause ends.
        assertTrue( AppletHost.eventually( 2000, () -> !held.equals( AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK ) ) ) );
    }

    @Test
    public void linkShowsItsUrlInHighcolorAndOpensInItsTarget() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        viewer = start( AppletHost.folder(), 300, 40, "go <link_target.html_blank>here</link> or <link_other.html_news>there</link>",
            "step", "1", "delay", "40" );
        TickLeft a = applet();
        assertTrue( AppletHost.eventually( 8000, () -> {
            Rectangle r = AppletHost.link( a.vID, a.vRect, 1 );
            // Both links need hit rectangles, and the second must end left of 280, so that the
            // centres followLinks clicks are visible.
            return AppletHost.link( a.vID, a.vRect, 0 ) != null && r != null && r.x + r.width < 280;
        } ) );
        AppletHost.followLinks( viewer, a.vID, a.vRect, "_blank" );
    }

    @Test
    public void lookHasBackgroundColourTiledImageAndBorder() throws Exception
    {
        AppletHost.clearOfNotice( 10000 );
        File folder = AppletHost.folder();
        AppletHost.png( folder, "tile.png", AppletHost.dottedTile() );
        // A 3-pixel raised border in 200 0 0 over the dotted tile, checked by framedAndTiled with
        // out true.
        viewer = start( folder, 300, 40, "", "bgimage", "tile.png", "bgcolor", "0 128 0", "border", "3|200 0 0|out" );
        assertTrue( AppletHost.eventually( 5000, () -> AppletHost.framedAndTiled( AppletHost.capture( viewer ), true ) ) );
        AppletHost.close( viewer );
        viewer = start( AppletHost.folder(), 300, 40, "", "bgcolor", "0 128 0", "border", "1|200 0 0|in" );
        assertTrue( AppletHost.eventually( 5000, () -> {
            BufferedImage b = AppletHost.capture( viewer );
            // With a 1-pixel inset border, the corner is the darker edge colour and pixel (1,1) is
            // already background.
            return b.getRGB( 0, 0 ) == AppletHost.EDGE.darker().getRGB() && b.getRGB( 1, 1 ) == AppletHost.BG.getRGB();
        } ) );
        AppletHost.close( viewer );
        // Reuses the folder that holds tile.png but names files that are absent.
        viewer = start( folder, 300, 40, "", "bgcolor", "0 128 0", "bgimage", "missing.png", "file", "missing.txt" );
        AppletHost.drawsWithoutItsFiles( viewer );
    }

    @Test
    public void refreshRereadsTheFileAndItsImages() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        File folder = AppletHost.folder();
        AppletHost.png( folder, "pic.png", AppletHost.square( Color.MAGENTA ) );
        viewer = start( folder, 200, 40, "one <image_pic.png>", "refresh", "300", "step", "4" );
        AppletHost.rereads( viewer, folder, () -> applet().blob );
    }

    @Test
    public void negativeRefreshRereadsAfterEachPassAndZeroNever() throws Exception
    {
        AppletHost.clearOfNotice( 8000 );
        File each = AppletHost.folder(), never = AppletHost.folder();
        // Step 10 across a 100-pixel width makes a pass short, so refresh -1 rereads soon; other,
        // with refresh 0, must keep "one".
        viewer = start( each, 100, 40, "one", "refresh", "-1", "step", "10", "delay", "10" );
        other = start( never, 100, 40, "one", "refresh", "0", "step", "10", "delay", "10" );
        AppletHost.rereadsAfterPassOnly( each, () -> applet().blob, never, () -> ((TickLeft)other.applet).blob );
    }

    @Test
    public void unregisteredNoticeHasTitleCountdownVendorLinkAndCopyright() throws Exception
    {
        AppletHost.clearOfNotice( 8000 );
        viewer = start( AppletHost.folder(), 300, 100, "text" );
        TickLeft a = applet();
        // Loads first, then confirms that regcode "unregistered" from PARAMS leaves registered
        // false.
        assertTrue( AppletHost.eventually( 3000, () -> a.loaded ) );
        assertFalse( a.registered );
        // Setting nBlock to 12 starts the notice countdown inside notice, after the animation
        // thread has been halted.
        BufferedImage image = AppletHost.notice( viewer, () -> a.nBlock = 12, "TickLeft (C) applet-vendor.example 2002" );
        // The title's baseline is at height/2-30 = 20; the next line starts below row 23.
        Rectangle title = AppletHost.bounds( image.getSubimage( 0, 0, 300, 23 ), Color.WHITE );
        // The title box must be wider than the midpoint between the 11-point and 14-point widths
        // of the quoted name. For example, with w11 = 60 and w14 = 76, the title must exceed 68.
        int w14 = image.getGraphics().getFontMetrics( new Font( "Helvetica", Font.BOLD, 14 ) ).stringWidth( "\"TickLeft\"" );
        int w11 = image.getGraphics().getFontMetrics( new Font( "Helvetica", Font.BOLD, 11 ) ).stringWidth( "\"TickLeft\"" );
        assertTrue( "title drawn in the 14-point font: " + title, title.width > ( w11 + w14 ) / 2 );
    }
}
