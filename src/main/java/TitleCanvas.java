/*
 * Draws a full-screen black title with an optional centred logo and a prompt line. The first key
 * press clears the static active flag and hands control to the MIDlet's startGame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 标题画面: the MIDlet's first screen; a key starts the game
public final class TitleCanvas extends Canvas
{
    static boolean active = true;
    private Gamelet midlet;
    private Image logo;

    public TitleCanvas( Gamelet midlet )
    {
        this.midlet = midlet;
        this.setFullScreenMode( true );
        try
        {
            // If loading fails, logo stays null and paint draws only the background and prompt.
            logo = Image.createImage( "/logo/hotG.png" );
        }
        catch ( Exception e )
        {
        }
    }

    protected final void paint( Graphics g )
    {
        g.setColor( 0x000000 );
        // Clears a fixed 240x320 area, whatever the real screen size.
        g.fillRect( 0, 0, 240, 320 );
        if ( logo != null )
        {
            g.drawImage( logo, 120, 140, Graphics.HCENTER | Graphics.VCENTER );
        }
        g.setColor( 0xFFFFFF );
        g.drawString( "\u6309\u4efb\u610f\u952e\u5f00\u59cb", 120, 260, Graphics.HCENTER | Graphics.TOP );
    }

    protected final void keyPressed( int keyCode )
    {
        // Cleared before startGame runs.
        active = false;
        midlet.startGame();
    }

    // the title screen has nothing to pause
    protected final void hideNotify()
    {
    }
}
