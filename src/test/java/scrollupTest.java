/*
 * Tests the scrollup applet on a 200x200 page whose text rises between margins x 5 to 195 and y 10
 * to 190. Each test waits clear of the unregistered notice, starts the applet with overrides and
 * checks captures or the fields c_blob, bNow_Pause, vID, vRect, initialized, reg_shareware and
 * SW_Count. Movement tests record distinct black boxes through track. The look test starts applets
 * in a loop and closes each one before the next. close halts and disposes one or two viewers after
 * each test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;

public class scrollupTest
{
    /**
     * bgimagetop 0 is the default; the look test compares it with 1.
     */
    static final String[] PARAMS = { "regcode", "unregistered", "loading", "0", "leftmargin", "5", "rightmargin", "195",
        "topmargin", "10", "bottommargin", "190", "fontface", "Dialog", "fontstyle", "0", "fontsize", "14",
        "bgcolor", "255 255 255", "fgcolor", "0 0 0", "highcolor", "255 0 0", "bgimage", "none", "bgimagetop", "0",
        "delay", "20", "step", "2", "border", "0|0 0 0|out", "refresh", "0" };

    /**
     * other is used only by the refresh test, which runs two applets at once.
     */
    AppletViewer viewer, other;

    @After
    public void close() throws Exception
    {
        if( viewer != null ) AppletHost.close( viewer );
        if( other != null ) AppletHost.close( other );
    }

    AppletViewer start( File folder, String data, String... pairs ) throws Exception
    {
        return AppletHost.start( folder, "scrollup", 200, 200, PARAMS, data, pairs );
    }

    scrollup applet() { return (scrollup)viewer.applet; }

    @Test
    public void textRisesFromTheBottomByStepWrappedWithinTheMarginsAndStartsAgain() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        // rightmargin 120 narrows the lines so that the six words wrap; step 4 with delay 10 makes
        // a pass quick.
        viewer = start( AppletHost.folder(), "Hello <break> one two three four five six", "rightmargin", "120", "step", "4", "delay", "10" );
        // Rising text only lowers y, so a box more than 100 pixels below the previous one means
        // the text restarted at the bottom.
        List<Rectangle> seen = AppletHost.track( viewer, 8000, s -> s.size() > 2 && s.get( s.size()-1 ).y > s.get( s.size()-2 ).y + 100 );
        // The first frame must start below row 170, near the bottom margin 190.
        assertTrue( "enters at the bottom: " + seen.get(0), seen.get(0).y > 170 );
        // Boxes clipped by the top or bottom margin are shorter, so only pairs of frames at the
        // tallest height measure movement.
        int full = seen.stream().mapToInt( r -> r.height ).max().getAsInt();
        for( int i = 0; i < seen.size(); i++ )
        {
            Rectangle r = seen.get(i);
            // Every frame stays within the margins, with the right side also inside the narrowed
            // 120.
            assertTrue( "within the margins: " + r, r.x >= 5 && r.x + r.width < 120 && r.y >= 10 && r.y + r.height <= 190 );
            if( i > 0 && r.height == full && seen.get( i-1 ).height == full )
                assertTrue( "moved by step", seen.get( i-1 ).y - r.y > 0 && ( seen.get( i-1 ).y - r.y ) % 4 == 0 );
        }
        // A box taller than 32 pixels shows that the text spans several lines.
        assertTrue( "wrapped: " + full, full > 32 );
    }

    @Test
    public void markupColoursFontsEffectsImagesAndEscapes() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        File folder = AppletHost.folder();
        AppletHost.png( folder, "pic.png", AppletHost.square( Color.MAGENTA ) );
        viewer = start( folder, "<color_255_0_0>red</color> <effect_outline_0_0_255>ring</effect>\n"
            + "<effect_shadow_0_160_0>dark</effect> <image_pic.png> <image_missing.png> <font_Dialog_bold_28>Big</font> <u_65><u_66>", "step", "3" );
        assertTrue( AppletHost.eventually( 10000, () -> {
            BufferedImage image = AppletHost.capture( viewer );
            Rectangle pic = AppletHost.bounds( image, Color.MAGENTA ), black = AppletHost.bounds( image, Color.BLACK );
            // Checks only that each colour, the whole 8x8 image and the larger font appear, since
            // the lines are stacked and not side by side.
            return AppletHost.bounds( image, Color.RED ) != null && AppletHost.bounds( image, Color.BLUE ) != null
                && AppletHost.bounds( image, new Color( 0, 160, 0 ) ) != null && pic != null && pic.width == 8 && pic.height == 8
                && black != null && black.height >= 18;
        } ) );
        assertTrue( Arrays.asList( applet().c_blob ).contains( "AB" ) );
    }

    @Test
    public void alignCentresOrRightAlignsARunAndBreakStartsALine() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        // Spaces inside the color tags let each aligned run take its own colour, so mid is red,
        // end is blue and start is black.
        viewer = start( AppletHost.folder(), "<color_255_0_0> <align_center>mid</align> </color> <color_0_0_255> <align_right>end</align> </color>\n"
            + "<align_left>start</align> <break> next", "step", "3" );
        assertTrue( AppletHost.eventually( 10000, () -> {
            BufferedImage image = AppletHost.capture( viewer );
            Rectangle mid = AppletHost.bounds( image, Color.RED ), end = AppletHost.bounds( image, Color.BLUE );
            Rectangle left = AppletHost.bounds( image, Color.BLACK );
            // mid's centre must be within 4 of 100 and end's right side within 3 of 189. Each run
            // must sit lower than the one before. start must sit at the left margin, and a black
            // box taller than 20 shows "next" on the line after <break>.
            return mid != null && end != null && left != null && Math.abs( mid.x + mid.width/2 - 100 ) <= 4
                && Math.abs( end.x + end.width - 189 ) <= 3 && end.y > mid.y && left.y > end.y && left.x <= 7
                && left.height > 20 && left.y + left.height < 190;
        } ) );
    }

    @Test
    public void pauseHoldsTheTextWhenItsLineReachesTheTop() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        // The pause follows "second", so the hold begins once that line reaches the top.
        viewer = start( AppletHost.folder(), "first <break> second <pause_1200> <break> third", "step", "4" );
        assertTrue( AppletHost.eventually( 8000, () -> applet().bNow_Pause ) );
        Rectangle held = AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK );
        Thread.sleep( 500 );
        assertEquals( held, AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK ) );
        // The held text must begin above row 24, near the top margin 10.
        assertTrue( "held at the top: " + held, held.y < 24 );
        assertTrue( AppletHost.eventually( 2000, () -> !held.equals( AppletHost.bounds( AppletHost.capture( viewer ), Color.BLACK ) ) ) );
    }

    @Test
    public void linkShowsItsUrlInHighcolorAndOpensInItsTarget() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        // The break puts the second link on a lower line; the first link's target is _top.
        viewer = start( AppletHost.folder(), "go <link_target.html_top>here</link> or <break> <link_other.html_news>there</link>",
            "step", "1", "delay", "40" );
        scrollup a = applet();
        assertTrue( AppletHost.eventually( 8000, () -> {
            Rectangle r = AppletHost.link( a.vID, a.vRect, 1 );
            // The second link must end above row 170, so that both links are on screen before the
            // clicks.
            return AppletHost.link( a.vID, a.vRect, 0 ) != null && r != null && r.y + r.height < 170;
        } ) );
        AppletHost.followLinks( viewer, a.vID, a.vRect, "_top" );
    }

    @Test
    public void lookTilesTheImageUnderTheTextOrOverItWithMarginsInBackgroundColour() throws Exception
    {
        // 16000 ms covers two 8000 ms waits in the loop below.
        AppletHost.clearOfNotice( 16000 );
        File folder = AppletHost.folder();
        AppletHost.png( folder, "tile.png", AppletHost.dottedTile() );
        // The large bold "WWW" gives a big black box to sample.
        String text = "<font_Dialog_bold_40>WWW</font>";
        for( String top : new String[]{ "0", "1" } )
        {
            if( viewer != null ) AppletHost.close( viewer );
            viewer = start( folder, text, "bgimage", "tile.png", "bgcolor", "0 128 0", "border", "3|200 0 0|in", "bgimagetop", top );
            assertTrue( "bgimagetop " + top, AppletHost.eventually( 8000, () -> {
                BufferedImage image = AppletHost.capture( viewer );
                Rectangle box = AppletHost.bounds( image, Color.BLACK );
                // The box must lie between rows 20 and 180, clear of the margins and border,
                // before it is sampled.
                if( box == null || box.y < 20 || box.y + box.height > 180 ) return false;
                boolean covered = true, shown = false;
                // Samples even coordinates only, where the tile's yellow pixel falls; & ~1 rounds
                // down, so 37 becomes 36.
                for( int y = box.y & ~1; y < box.y + box.height; y += 2 )
                    for( int x = box.x & ~1; x < box.x + box.width; x += 2 )
                    {
                        covered &= image.getRGB( x, y ) == Color.YELLOW.getRGB();
                        shown |= image.getRGB( x, y ) == Color.BLACK.getRGB();
                    }
                // With bgimagetop 1, every sample must be yellow and pixel (5,5), inside the top
                // margin, must be background colour. With 0, black must show through and the inset
                // frame and tile must be visible.
                return top.equals( "1" ) ? covered && image.getRGB( 5, 5 ) == AppletHost.BG.getRGB() : shown && AppletHost.framedAndTiled( image, false );
            } ) );
        }
        // Each bgimagetop value must still paint the background with both files missing.
        for( String top : new String[]{ "0", "1" } )
        {
            AppletHost.close( viewer );
            viewer = start( folder, "", "bgcolor", "0 128 0", "bgimage", "missing.png", "bgimagetop", top, "file", "missing.txt" );
            AppletHost.drawsWithoutItsFiles( viewer );
        }
    }

    @Test
    public void refreshRereadsTheFileAndItsImages() throws Exception
    {
        AppletHost.clearOfNotice( 12000 );
        File folder = AppletHost.folder();
        AppletHost.png( folder, "pic.png", AppletHost.square( Color.MAGENTA ) );
        viewer = start( folder, "one <image_pic.png>", "refresh", "300", "step", "4" );
        AppletHost.rereads( viewer, folder, () -> applet().c_blob );
    }

    @Test
    public void negativeRefreshRereadsAfterEachPassAndZeroNever() throws Exception
    {
        AppletHost.clearOfNotice( 8000 );
        File each = AppletHost.folder(), never = AppletHost.folder();
        // Step 20 over a 200-pixel height makes a pass short, so refresh -1 rereads soon while
        // refresh 0 keeps "one".
        viewer = start( each, "one", "refresh", "-1", "step", "20", "delay", "10" );
        other = start( never, "one", "refresh", "0", "step", "20", "delay", "10" );
        AppletHost.rereadsAfterPassOnly( each, () -> applet().c_blob, never, () -> ((scrollup)other.applet).c_blob );
    }

    @Test
    public void unregisteredNoticeHasTitleCountdownVendorLinkAndCopyright() throws Exception
    {
        AppletHost.clearOfNotice( 8000 );
        viewer = start( AppletHost.folder(), "text" );
        scrollup a = applet();
        // Waits for initialization, then confirms the page's regcode leaves reg_shareware false.
        assertTrue( AppletHost.eventually( 3000, () -> a.initialized ) );
        assertFalse( a.reg_shareware );
        // Setting SW_Count to 12 starts the notice countdown after notice has halted the applet.
        AppletHost.notice( viewer, () -> a.SW_Count = 12, "scrollup (C) applet-vendor.example 2002" );
    }
}
