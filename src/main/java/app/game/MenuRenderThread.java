/*
 * Draws an animated main menu onto a SurfaceView from its own thread. Each frame has a drifting
 * tiled background, two shaded triangles, a logo, a corner image, a column of buttons, an optional
 * status bar with a sweeping fill, and a full-screen black fade overlay. layout() must run before
 * drawing starts, because it creates every Paint and Path and places all items; the bitmaps must
 * be assigned before layout(). handleTouch records a pick, starts a fade to black and posts
 * message 100. Frame updates and setSize share the surface holder's lock.
 */
package app.game;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import app.sync.SaveManager;
import com.pelredex.arrangeescape.MainMenuActivity;
import com.pelredex.arrangeescape.Theme;

public final class MenuRenderThread extends Thread
{
	public int screenWidth, screenHeight;
	private SurfaceHolder surfaceHolder;
	private Handler handler;
	final MainMenuView host;
	/**
	 * finished ends run(); visible false parks the loop in sleep until interrupted; fadingIn and
	 * fadingOut move alpha toward 255 or 0.
	 */
	public boolean visible, started, fadingIn, fadingOut, finished = false, paused = false;
	private Canvas cachedCanvas = null;
	/**
	 * nextFrameTime starts at 0, so the first frame begins immediately.
	 */
	private long frameStart, nextFrameTime;
	
	public Bitmap backgroundTile, logoBitmap, cornerBitmap, buttonBitmap;
	String[] menuItems = { "Play", "Help", "Settings", "About", "Exit" };
	int[] itemY = new int[menuItems.length];
	String selectedLabel = "";
	public String userName;
	/**
	 * -1 means nothing is chosen; handleTouch accepts a new pick only while it is -1.
	 */
	public int selectedIndex = -1;
	/**
	 * animState is the phase of the status bar sweep, cycling 0 through 3.
	 */
	int animState, barInset, barLeft, barRight, scrollStep, itemX, firstItemY, itemSpacing,
		logoX, logoY, cornerX, cornerY, buttonWidth, buttonHeight, statusTextOffset;
	/**
	 * Opacity of the black overlay, clamped by run() to the range 0 to 255.
	 */
	public volatile int alpha;
	int statusBarHeight, barLeftPos, barRightPos;
	Paint itemPaint, textPaint, textShadowPaint, borderPaint,
		barFillPaint, barBackPaint, statusTextPaint, barBorderPaint,
		alphaPaint;
	String statusText;
	/**
	 * Integer division gives 33 ms per frame, slightly over 30 frames per second.
	 */
	private int frameRate = 30, frameDelay = 1000 / frameRate;
	/**
	 * The constructor stores the context on the host view; run() clears it again once finished.
	 */
	public MenuRenderThread( final MainMenuView host, SurfaceHolder surfaceHolder,
		Context context,Handler handler)
	{
		this.host = host;
		this.surfaceHolder = surfaceHolder;
		this.handler = handler;
		this.host.context = context;
	}
	
	/**
	 * Fills the button rect with the given paint, lays the button bitmap over it, strokes a
	 * 2-pixel border, then draws the label. For buttonWidth 200 and a label 80 wide, the text
	 * starts at x + 60. For height 60 and text size 40, the baseline is y + 45.
	 */
	private void drawButton( Canvas c, int x, int y, String label, Paint background
		)
	{
		c.drawRect( x, y, x + buttonWidth, y + buttonHeight, background );
		c.drawBitmap( buttonBitmap, x, y, null );
		c.drawRect( x, y, x + buttonWidth, y + buttonHeight, borderPaint );
		// label shadow, offset by 2 pixels, then the centered label itself
		c.drawText ( label, x + ( buttonWidth - textPaint
			.measureText( label ) ) / 2f + 2, (int) ( y + ( buttonHeight + textPaint
			.getTextSize() ) / 2f * .9 + 2 ), textShadowPaint );
		c.drawText ( label, x +
			( buttonWidth - 
			textPaint.measureText( label ) ) / 2f, (int) ( y + ( buttonHeight +
			textPaint.getTextSize() ) / 2f * .9 ), textPaint );
	}

	public final void setSize( int width, int height )
	{
		// synchronized to make sure these all change atomically
		synchronized ( surfaceHolder )
		{
			if (screenWidth != width || screenHeight != height){
				screenWidth = width;
				screenHeight = height;	
			}
		}
	}

	/**
	 * Hit-tests only the button column's x-range. The loop stops at the first item whose bottom
	 * lies below the touch. The second check rejects touches in the gap above that item. With
	 * itemY {100, 170} and buttonHeight 60, y = 165 stops at item 1 (230 > 165), but 170 < 165
	 * fails, so the touch is ignored.
	 */
	public final boolean handleTouch( MotionEvent e )
	{
		if ( e.getX() > itemX && e.getX() < itemX + buttonBitmap.getWidth() )
		{
			int i;
			for ( i = 0; i < itemY.length; i++ )
				if ( itemY[i] + buttonHeight > e.getY() )
					break;
			if ( i < itemY.length && itemY[i] < e.getY() && selectedIndex == -1 )
			{
				selectedIndex = i;
				selectedLabel = menuItems[i];
				if ( !fadingIn )
				{
					// A fade-in ends a fade-out still running, so the fade reaches black.
					fadingOut = false;
					fadingIn = true;
					
					// selectedIndex is set before the message, so the receiver can read which item
					// was chosen.
					handler.sendEmptyMessage( 100 );
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Derives all geometry from the surface size and the bitmap sizes, then rebuilds every Paint
	 * and Path. It also restarts the overlay at opaque black fading out, which reveals the menu.
	 */
	public final void layout( int width, int height )
	{
		screenWidth = width;
		screenHeight = height;
		
		userName = SaveManager.loadCredentials(host.context);
		// A matching name prefix relabels the fifth item from "Exit" to "Live Edit" for the life
		// of this thread's array.
		if ( userName.startsWith( "Avery'" ) )
			menuItems[ 4 ] = "Live Edit";
				
		// fit a 16:9 area into the surface
		shortSide = screenWidth * 9 / 16;
		// For a 1280x600 surface, shortSide = 720 exceeds 600, so shortSide = 600 and
		// fullWidth = 1066.
		if (shortSide > screenHeight) shortSide = screenHeight;
		fullWidth = shortSide * 16 / 9;

		textPaint = new Paint();

		assets = host.context.getAssets();
		try
		{
			// If the font asset fails to load, the trace is printed and the default typeface
			// stays.
			Typeface t = Typeface.createFromAsset( assets, "Cantarell-Bold.ttf" );
			textPaint.setTypeface( t );
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		// Logo margin is 2.5% of fullWidth; fullWidth 1066 gives 26 pixels.
		logoX = (int) (fullWidth * .025f);
		logoY = logoX;
		cornerX = (int) (fullWidth * .025f);
		// Pins the corner image to the bottom-left with the same margin.
		cornerY = screenHeight - cornerX - cornerBitmap.getHeight();
		
		bgOffsetX = 0;
		bgOffsetY = 0;
		
		buttonWidth = buttonBitmap.getWidth();

		buttonHeight = buttonBitmap.getHeight();
		itemSpacing = (int) (shortSide * .025f);
		// Centres the button column, counting one spacing per item. Height 600, buttons 60 high
		// and spacing 15 with 5 items give (600 - 375) / 2 = 112.
		firstItemY = ( screenHeight - menuItems.length * ( buttonHeight +
			itemSpacing ) ) / 2;
		// Right-aligns the button column, leaving the 2.5% margin.
		itemX = (int) ( screenWidth - fullWidth * .025f - buttonWidth );

		borderPaint = new Paint();
		borderPaint.setColor(Theme.solidBlack);
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(2);

		itemPaint = new Paint();
		itemPaint.setColor(Theme.blueTint);

		textPaint.setColor(Theme.white);
		textPaint.setTextSize( shortSide * .09f );
		textPaint.setAntiAlias(true);

		textShadowPaint = new Paint(textPaint);
		textShadowPaint.setColor(Theme.blackAlt);

		// Overlay starts fully opaque and fades out from the first frame.
		fadingOut = true; fadingIn = false;
		alpha = 255; alphaPaint = new Paint(); alphaPaint.setColor(Color.WHITE);
		alphaPaint.setAlpha(alpha);

		for ( int i = 0; i < menuItems.length; i++ )
			itemY[i] = firstItemY + ( itemSpacing + buttonHeight ) * i;

		statusBarHeight = (int) (shortSide * .09f);
		scrollStep = (int) (fullWidth * .06f);
		// The bar is inset 20% of fullWidth on each side. Width 1280 with fullWidth 1066 gives an
		// inset of 213, a bar from 213 to 1067, and a scrollStep of 63.
		barInset = (int) (fullWidth * .2f);
		barLeft = barInset;
		barRight = screenWidth - barInset;
		barLeftPos = barLeft; barRightPos = barRight;
		// Distance of the status text baseline above the bottom edge.
		statusTextOffset = (int) (shortSide * .045f * .63f);
		animState = 0;

		barFillPaint = new Paint(); barFillPaint.setColor(Theme.secondaryBlue);
		barBackPaint = new Paint(); barBackPaint.setColor(Theme.secondaryDark);
		barBorderPaint = new Paint(); 
		barBorderPaint.setColor(Theme.secondaryBlack);
		barBorderPaint.setStrokeWidth(2); barBorderPaint.setStyle(Paint.Style.STROKE);

		statusTextPaint = new Paint(textPaint);
		statusTextPaint.setTextSize( shortSide * .045f );

		pathLeftWidth = (int) ( 0.66f * fullWidth );
		pathRightWidth = (int) ( 0.69f * fullWidth );
		pathLeftHeight = (int) ( 0.73f * shortSide );
		pathRightHeight = (int) ( 0.83f * shortSide );
		
		highlightPaint = new Paint();
		highlightPaint.setARGB( 100, 0, 0, 0 );
		highlightPaint.setAntiAlias( true );
		
		shadowPaint = new Paint();
		shadowPaint.setARGB( 160, 0, 0, 0 );
		shadowPaint.setAntiAlias( true );
		
		// Triangle across the top-left corner, drawn lighter.
		leftPath = new Path();
		leftPath.moveTo( 0, 0 );
		leftPath.lineTo( pathLeftWidth, 0 );
		leftPath.lineTo( 0, pathLeftHeight );
		leftPath.lineTo( 0, 0 );
		leftPath.close();
		
		// Four-sided band along the left triangle's long edge, drawn darker.
		rightPath = new Path();
		rightPath.moveTo( pathLeftWidth, 0 );
		rightPath.lineTo( pathRightWidth, 0 );
		rightPath.lineTo( 0, pathRightHeight );
		rightPath.lineTo( 0, pathLeftHeight );
		rightPath.lineTo( pathLeftWidth, 0 );
		rightPath.close();

		// The asset manager is needed only while loading the font.
		assets = null;
	}

	AssetManager assets; 
	int pathLeftWidth, pathRightWidth, pathLeftHeight, pathRightHeight, shortSide,
		fullWidth;
	Paint highlightPaint, shadowPaint;
	Path leftPath, rightPath;
	public float bgOffsetX, bgOffsetY, tileX, tileY;
	/**
	 * Renders frames until finished is set, pacing each frame by frameDelay. It advances the
	 * background drift, the fade and the bar sweep under the holder lock, then draws when a canvas
	 * was obtained.
	 */
	@Override
	public final void run()
	{
		Canvas c;
		while ( !finished ) {
			// wait for the next frame slot
			while ( System.currentTimeMillis() < nextFrameTime );
			frameStart = System.currentTimeMillis();
			nextFrameTime = frameStart + frameDelay;
			// A very long sleep, about 11.6 days; only an interrupt from another thread wakes it,
			// and continue re-checks visibility.
			if ( !visible ) {
				try {
					Thread.sleep(999999999);
				} catch ( InterruptedException e ) {
				}
				continue;
			}
			try
			{
				// lockCanvas can return null; state still advances but nothing is drawn.
				cachedCanvas = surfaceHolder.lockCanvas( null );
				synchronized ( surfaceHolder )
				{
					// The background drifts 1 pixel left and 2 pixels down per frame.
					bgOffsetX += -1;
					bgOffsetY += 2;
					
					if ( fadingOut ) {
						// Steps of 30 take alpha from 255 to 0 in 9 frames.
						alpha -= 30;
						if ( alpha <= 0 ) { alpha = 0; fadingOut = false; }
						alphaPaint.setAlpha(alpha);
					}
					if ( fadingIn ) {
						alpha += 30;
						if ( alpha >= 255 ) { alpha = 255; fadingIn = false; }
						alphaPaint.setAlpha(alpha);
					}
					// status bar fill sweeps right, back left, then the right edge sweeps left and back
					if (animState == 0) {
						barLeftPos += scrollStep;
						if (barLeftPos > barRight) {
							barLeftPos = barRight;
							animState++;
						}
					}
					else if (animState == 1) {
						barLeftPos -= scrollStep;
						if (barLeftPos < barLeft) {
							barLeftPos = barLeft;
							animState++;
						}
					}
					else if (animState == 2) {
						barRightPos -= scrollStep;
						if (barRightPos < barLeft) {
							barRightPos = barLeft;
							animState++;
						}
					}
					else if (animState == 3) {
						barRightPos += scrollStep;
						if (barRightPos > barRight) {
							barRightPos = barRight;
							animState = 0;
						}
					}
	
					c = cachedCanvas;
					if ( c != null )
					{
						// REPLACE resets any earlier clip to the full surface.
						c.clipRect( 0, 0, screenWidth, screenHeight, 
							Region.Op.REPLACE );
	
						c.drawARGB( 255, 0, 0, 0 );
	
						// Pulls each offset back by whole tiles until it is not positive, so
						// tiling begins at or before the surface edge.
						while ( bgOffsetX > 0 )
							bgOffsetX -= backgroundTile.getWidth();
						while ( bgOffsetY > 0 )
							bgOffsetY -= backgroundTile.getHeight();

						for ( tileX = bgOffsetX; tileX < screenWidth; 
							tileX += backgroundTile.getWidth() )
						{
							c.drawBitmap( backgroundTile, tileX, bgOffsetY, 
								null );
							for ( tileY = bgOffsetY; tileY < screenHeight; 
								tileY += backgroundTile.getHeight() )
							{
								c.drawBitmap( backgroundTile, tileX, tileY, 
									null );
							}
						}

						c.drawPath( leftPath, highlightPaint );
						c.drawPath( rightPath, shadowPaint );
						c.drawBitmap( logoBitmap, logoX, logoY, null );
						c.drawBitmap( cornerBitmap, cornerX, cornerY, null );

						// The selected item gets the translucent highlight fill instead of the
						// blue tint.
						for ( int i = 0; i < menuItems.length; i++ )
							if ( i == selectedIndex )
								drawButton( c, itemX, 
									itemY[i], menuItems[i], highlightPaint );
							else
								drawButton( c, itemX, 
									itemY[i], menuItems[i], itemPaint );

						// The status text is re-read from the activity each frame; an empty string
						// hides the whole bar.
						statusText = ( (MainMenuActivity) host.context ).statusText;
						
						if ( !statusText.equals( "" ) ) {
							c.drawRect( barLeft, 
								screenHeight - statusBarHeight, barRight, 
								screenHeight, barBackPaint );
							// The fill spans barLeftPos to barRightPos, which the sweep phases
							// move between barLeft and barRight.
							c.drawRect( barLeftPos, 
								screenHeight - statusBarHeight, barRightPos, 
								screenHeight, barFillPaint );
							// text centered in the bar
							c.drawText( statusText, barLeft + ( barRight - barLeft -
								statusTextPaint.measureText( statusText ) ) / 2, 
								screenHeight - statusTextOffset, statusTextPaint );
							c.drawLine( barLeft, screenHeight - 
								statusBarHeight, barRight, 
								screenHeight - statusBarHeight, barBorderPaint );
							c.drawLine( barLeft, 
								screenHeight - statusBarHeight, barLeft, 
								screenHeight, barBorderPaint );
							c.drawLine( barRight, 
								screenHeight - statusBarHeight, barRight, 
								screenHeight, barBorderPaint );
						}
						// The overlay is drawn last, so the fade covers everything.
						if ( alpha != 0 )
							c.drawARGB( alphaPaint.getAlpha(), 0, 0, 0 );
					}
				}
			}
			finally
			{
				// Posting in finally releases the canvas even if drawing throws.
				if ( cachedCanvas != null )
				{
					surfaceHolder.unlockCanvasAndPost( cachedCanvas );
					cachedCanvas = null;
				}
			}
		}
		// Drops the host's context reference once the loop ends.
		host.context = null;
	}
}
