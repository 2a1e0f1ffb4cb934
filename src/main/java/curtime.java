import java.applet.Applet;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Date;
import java.util.StringTokenizer;

/** A simple LED-style digital clock */

public class curtime extends Applet implements Runnable
{
	// control variables
	Thread		kicker;			// driving thread for clock

	/**
	 * -1 means local time; every accepted offset is a whole multiple of 30 minutes, so it never
	 * equals -1.
	 */
	long	timeZone = -1;		// display time in this time zone
								// (for GMT access) OR -1 for normal

	boolean	dstAdjust = true;	//adjust for daylight savings time?

	int		sizeBorder = 6;		// default to fairly thick outer border
	int		sizeStrongBorder = 1;// boarder drawn in Black?

	Color	crBk;				// overall applet background color
	Color	crText;				// general text color
	Color	crBorder;

	Image	imOffScreen;		// back buffer
	Image	imOneDigit;			// single digit from off-screen buffer

	boolean	bMilitaryTime = false;	// do we use 24 hour clock?
	boolean	b24HourTime = false;

	boolean	bShowSeconds = false;	// do we show seconds?

	// data variables
	String	szImageName;		// do we use a real image for the digits?
	int		digitCount = 13;	// digit count in digit image
	Dimension	sizeDigit = new Dimension(16, 25);
	Image	imDigits;			// digits image

	// which segments are lit for each number?
	int		digit_masks[] = {
		0x77, 0x12, 0x5d, 0x5b,
		0x3a, 0x6b, 0x6f, 0x52,
		0x7f, 0x7b,
		0x80,		// this is the colon
		0x7e,		// this is the 'A'
		0x7c,		// this is the 'P'
		0x00 };		// this is a blank space

	// get applet information
	public String getAppletInfo()
	{
		return "curtime Version 2.0 by Sam Example";
	}

	// Initialize the applet.
	// Get all the data from PARAM fields
	// Initialize all variables and user interface.
	public void init()
	{
		// get the name of the image to load
		// if nonexistant, we do it the hard way
		szImageName = getParameter("ImageName");
		if (szImageName != null)
		{
			szImageName = szImageName.trim();		// no leading or trailing blanks
			// a digit count is required if we do an image
			String szDigitCount = getParameter("DigitCount");
			if (szDigitCount != null)
			{
				digitCount = Integer.valueOf(szDigitCount).intValue();
			}
		}

		// get my colors, otherwise, give sane defaults
		String	szColor = getParameter("BackColor");
		// Colours are "r,g,b"; missing parts stay 0, so "255,128" gives (255,128,0). Each part
		// must lie in 0..255 for Color to accept it.
		crBk = (szColor == null) ? Color.black
							: initColor(szColor);

		szColor = getParameter("LEDColor");
		crText = (szColor == null) ? Color.cyan
								: initColor(szColor);

		szColor = getParameter("BorderColor");
		crBorder = (szColor == null) ? Color.lightGray 
								: initColor(szColor);

		// get the border width and strength
		String	szBorderSize = getParameter("BorderWidth");
		if (szBorderSize != null)
			sizeBorder = Integer.valueOf(szBorderSize).intValue();

		szBorderSize = getParameter("StrongBorder");
		// Only the exact value "0" turns the black outline off; a missing value leaves it on.
		sizeStrongBorder = ((szBorderSize != null) && (szBorderSize.compareTo("0") == 0)) ? 0 : 1;

		// get the flag to use military time or not
		szColor = getParameter("MilitaryTime");
		// Only a missing value or "0" means false; any other text, even "false", means true.
		bMilitaryTime = (szColor == null) || (szColor.compareTo("0") == 0) ? false : true;

		szColor = getParameter("24HourTime");
		b24HourTime = (szColor == null) || (szColor.compareTo("0") == 0) ? false : true;

		// get the flag to show seconds
		szColor = getParameter("ShowSeconds");
		bShowSeconds = (szColor == null) || (szColor.compareTo("0") == 0) ? false : true;

		// calculate GMT access parameters
		String	szTZ = getParameter("TimeZone");
		if ((szTZ != null) && (szTZ.length() > 0))
		{
			try
			{
				// first, see if we have a dst toggle...
				if (Character.toUpperCase(szTZ.charAt(0)) == 'N')
				{
					dstAdjust = false;
					szTZ = szTZ.substring(1);
				}

				// next, see if we have a '+' at the right place
				if (szTZ.charAt(0) == '+') szTZ = szTZ.substring(1);

				// now, look for the ':' separating hour and minute
				StringTokenizer	tok = new StringTokenizer(szTZ, ":");

				long	hour, minute = 0, second = 0;

				// get the hour
				hour = Long.valueOf(tok.nextToken()).longValue();

				// see if we need a minute
				if (tok.hasMoreTokens())
				{
					minute = Long.valueOf(tok.nextToken()).longValue();
					// if necessary, flip the sign on the minute
					if (hour < 0) minute = -minute;
				}

				// range check for safety
				if ((hour < -12) || (hour > 12))
					return;

				// to make sure we have a valid multiple of 30
				// minutes (none of the 15 minute interval stuff here)
				if ((minute == 0) || (minute == 30) || (minute == -30))
				{
					// we have data.  set the time
					// work out TZ in milliseconds
					timeZone = ((hour * 60) + minute) * 60 * 1000;
				}
			}
			catch (Exception e)
			{
				return;
			}
		}
	}

	// initColor
	// from the param
	private final Color initColor(String szColors)
	{
		int	red = 0, grn = 0, blu = 0;
		StringTokenizer	tok = new StringTokenizer(szColors, ",");

		// the following can throw an exception if there aren't
		// enough tokens or one of the colors isn't a number;
		// whatever could not be read stays 0
		try {
			red = Integer.valueOf(tok.nextToken()).intValue();
			grn = Integer.valueOf(tok.nextToken()).intValue();
			blu = Integer.valueOf(tok.nextToken()).intValue();
		}
		catch (Exception e) {;}

		// finally, get the color specified
		return new Color(red, grn, blu);
	}

	public void run()
	{
		int		nCurrentSecs;

		// time of the last drawing; starts at an arbitrary date in the past
		Date	dateDraw = new Date(80, 1, 1);
		// time zone offset at the end of that year, used to detect DST
		int		nEOYtoday = (new Date(dateDraw.getYear(), 11, 31)).getTimezoneOffset();
		Date	dateNow = new Date();
		Date	dateSummer = new Date();

		int		x, width=0, height=0;

		// Move processing to lower priority so GUI interactivity is not screwed up
		Thread.currentThread().setPriority(Thread.NORM_PRIORITY-1);

		// if we have a digits image, then work out pixel counts
		if ((szImageName != null) && (imDigits == null))
		{
			try
			{
				// use the ready image method of the image loader
				MediaTracker	mt = new MediaTracker(this);
				Image			image = getImage(getCodeBase(), szImageName);

				// wait for the image to load...
				mt.addImage(image, 0);
				// Blocks this thread until the image loads or fails; on failure sizeDigit keeps
				// its 16x25 default.
				mt.waitForAll();

				// if there were errors, return to defaults, otherwise, size and record
				if (!mt.isErrorAny())
				{
					// The strip holds digitCount cells of equal width; 208 pixels with 13 cells
					// gives 16. A count of 0 throws, the exception is caught, and the 16x25
					// defaults stay.
					sizeDigit.width  = image.getWidth(this)/digitCount;
					sizeDigit.height = image.getHeight(this);
					imOneDigit = createImage(sizeDigit.width, sizeDigit.height);
					imDigits = image;
				}
			} catch (Exception e) {;}

			// without a usable image, draw the digits from line segments
			if (imDigits == null)
				szImageName = null;
		}

		// if we have not yet made an off-screen image buffer, make one
		// size based on digit size
		if (imOffScreen == null)
		{
			// calculate the entire size of the back buffer
			width = ((bMilitaryTime) ? 4 : ((b24HourTime) ? 5 : 7)) * sizeDigit.width + (2 * sizeBorder);
			// Line-drawn digits are shifted one pixel right, so they need extra width.
			if (szImageName == null) width += 2;
			if (bShowSeconds)
				width += ((bMilitaryTime) ? 2 : 3) * sizeDigit.width;

			height = sizeDigit.height + (2 * sizeBorder);
			
//this will force a resize of the window
			resize(new Dimension(width, height));
			imOffScreen = createImage(width, height);

			// paint in the total border
			// first, I need a Graphics Context...
			Graphics	g = imOffScreen.getGraphics();

			// only draw if we have a decent border size
			// go with thick first
			if (sizeBorder != 0)
			{
				// using forced 3D edged rectangles
				// set the overall border color
				g.setColor(crBorder);
				g.fillRect(0, 0, width, height);

				// The bevels are drawn only when the border is wide enough to hold them.
				if (sizeBorder > 1)
					g.draw3DRect(sizeStrongBorder, sizeStrongBorder, width - 1 - (2 * sizeStrongBorder), height - 1 - (2 * sizeStrongBorder), true);

				if (sizeBorder > 2)
					g.draw3DRect(sizeBorder - 1 - sizeStrongBorder, sizeBorder - 1 - sizeStrongBorder, width - (2 * sizeBorder) + 1 + (2 * sizeStrongBorder), height - (2 * sizeBorder) + 1 + (2 * sizeStrongBorder), false);

				// only do the borders second if we have outlines
				if (sizeStrongBorder != 0)
				{
					g.setColor(Color.black);
					g.drawRect(0, 0, width - 1, height - 1);
					g.drawRect(sizeBorder - 1, sizeBorder - 1, width - (2 * sizeBorder) + 1, height - (2 * sizeBorder) + 1);
				}
			}

			// paint in the actual background color
			g.setColor(crBk);
			g.fillRect(sizeBorder, sizeBorder, width - (2 * sizeBorder), height - (2 * sizeBorder));

			// free up the graphics context
			g.dispose();
		}
		else
		{
			// restarted: reuse the size of the existing back buffer
			width = imOffScreen.getWidth(this);
			height = imOffScreen.getHeight(this);
		}

		// stop() sets kicker to null, which ends this loop; a later start() runs a new thread that
		// reuses the existing back buffer.
		while (kicker != null)
		{
			dateNow.setTime(System.currentTimeMillis());	// get the current time
							// see if we're drawing this time through
			nCurrentSecs = dateNow.getSeconds();
			// Draws only when the seconds field changes; the 100 ms sleep catches each change
			// within about a tenth of a second.
			if (nCurrentSecs != dateDraw.getSeconds())
			{
				Graphics		g = imOffScreen.getGraphics();
				g.clipRect(sizeBorder, sizeBorder, width-(2*sizeBorder), height-(2*sizeBorder));
				// From here on, digit coordinates are relative to the inside of the border.
				g.translate(sizeBorder, sizeBorder);

	// adjust dateNow as necessary for different time zones...
				// have we set the timezone?
				if (timeZone != -1)
				{
					// reinterpret the GMT wall-clock time as local time
					String szGMT = dateNow.toGMTString();
					// Stripping the zone makes Date.parse read the GMT wall-clock fields as local
					// time, so the local getters below show GMT plus timeZone.
					if (szGMT.endsWith(" GMT"))
						szGMT = szGMT.substring(0, szGMT.length() - 4);
					dateSummer.setTime(Date.parse(szGMT));

					int dstOffset = 0;

					// adjust for DST, if necessary
					if (dstAdjust)
					{
						// getTimezoneOffset is in minutes west of UTC; during daylight time it is
						// smaller than the end-of-year value, so the difference comes out
						// positive.
						int		nYearOffset = dateNow.getTimezoneOffset();

						// if the EOY offset is MORE to the west than now, then it's now DST
						dstOffset = Math.floorDiv(nEOYtoday - nYearOffset + 29, 30) *30 * 60 * 1000;
					}

					dateNow.setTime(dateSummer.getTime() + timeZone + dstOffset);
				}

				int	curseconds = dateNow.getSeconds();
				int	curminutes = dateNow.getMinutes();
				int	curhours = dateNow.getHours();
				// 0 selects the 'A' cell (11), 1 the 'P' cell (12).
				int	nAMPM = 0;

				// check for seconds -- if off, dim the H and M separators on alternate seconds
				boolean	bShowHMsep = (bShowSeconds || ((curseconds & 0x01) != 0));

				// setup PM is necessary (need to do a conversion if not military time)
				if (!bMilitaryTime && !b24HourTime)
				{
					// 12-hour form: 0 shows as 12 AM, 12 as 12 PM, 13 as 1 PM.
					if (curhours >= 12)
					{
						nAMPM = 1;
						curhours %= 12;
					}

					if (curhours == 0)
						curhours = 12;
				}

				// draw out the time using the image if we got it otherwise, use the defaults
				// first the hours
				drawDigit(g, (curhours - (curhours % 10))/10, 0, 0);
				drawDigit(g, (curhours % 10), sizeDigit.width, 0);

				// figure the X offset for minutes
				x = sizeDigit.width * 2;

				// don't draw the separator if military time
				if (!bMilitaryTime)
				{
					// Without seconds the colon is lit only on odd seconds, so it blinks.
					drawDigit(g, (bShowHMsep) ? 10 : 13, x, 0);
					x += sizeDigit.width;
				}

				// the minutes
				drawDigit(g, (curminutes - (curminutes % 10))/10, x, 0);
				drawDigit(g, (curminutes % 10), x+sizeDigit.width, 0);
				x += sizeDigit.width*2;

				// test for seconds...
				if (bShowSeconds)
				{
					// if we get here, draw the second separator
					if (!bMilitaryTime)
					{
						drawDigit(g, (bShowHMsep) ? 10 : 13, x, 0);
						x += sizeDigit.width;
					}

					// shove up the seconds..
					drawDigit(g, (curseconds - (curseconds % 10))/10, x, 0);
					drawDigit(g, (curseconds % 10), x+sizeDigit.width, 0);
					x += sizeDigit.width*2;
				}

				// draw the AM/PMs...
				if (!b24HourTime)
					drawDigit(g, 11 + nAMPM, x+sizeDigit.width, 0);

				g.dispose();
				// Asks for a paint within 50 ms.
				repaint(50);
				dateDraw.setTime(dateNow.getTime());
			}

			try
			{
				Thread.sleep(100);
			}
			catch (InterruptedException e) { break; }
		}
	}

	// Paint the applet...
	public void update(Graphics g)
	{
		// The back buffer covers the whole applet, so skipping the usual background clear avoids
		// flicker.
		paint(g);
	}

	public void paintAll(Graphics g)
	{
		paint(g);
	}

	public void paint(Graphics g)
	{
		if (imOffScreen != null)
			g.drawImage(imOffScreen, 0, 0, this);
	}

	// draw a ready digit on the screen based on the number
	private final void drawDigit(Graphics gDC, int n, int xOff, int yOff)
	{
		// do we have an on image to use?
		if (szImageName != null)
		{
		// need to be alittle tricksy here...
		// this includes:
		// 1. buffer a single digit
		// 2. offset the image when we draw
		// 3. do this for ALL digits including the space
			Graphics g2 = imOneDigit.getGraphics();
			// Cells past the end of the strip are drawn as plain background.
			if (n < digitCount)
				g2.drawImage(imDigits, 0-(n%digitCount)*sizeDigit.width, 0, this);
			else
			{
				g2.setColor(crBk);
				g2.fillRect(0, 0, sizeDigit.width, sizeDigit.height);
			}
			gDC.drawImage(imOneDigit, xOff, yOff, this);
			g2.dispose();
		}
		else
// draw the digit from its line segments
		{
			// n must be 0..13: digits, then colon 10, 'A' 11, 'P' 12, blank 13.
			int	b7seg = digit_masks[n];

			// correct for difference between graphics at 0,0 and image at 1,1
			xOff++;

			// the colon
			setDigitColor(gDC, (b7seg & 0x80) != 0);
			gDC.drawLine(xOff + 6, yOff + 8, xOff + 6, yOff + 9);
			gDC.drawLine(xOff + 6, yOff + 15, xOff + 6, yOff + 16);
			gDC.drawLine(xOff + 7, yOff + 7, xOff + 7, yOff + 10);
			gDC.drawLine(xOff + 7, yOff + 14, xOff + 7, yOff + 17);
			gDC.drawLine(xOff + 8, yOff + 8, xOff + 8, yOff + 9);
			gDC.drawLine(xOff + 8, yOff + 15, xOff + 8, yOff + 16);

			setDigitColor(gDC, (b7seg & 0x40) != 0);
			gDC.drawLine(xOff + 3, yOff + 2, xOff + 12, yOff + 2);
			gDC.drawLine(xOff + 4, yOff + 3, xOff + 11, yOff + 3);
			gDC.drawLine(xOff + 5, yOff + 4, xOff + 10, yOff + 4);

			setDigitColor(gDC, (b7seg & 0x20) != 0);
			gDC.drawLine(xOff + 1, yOff + 2, xOff + 1, yOff + 10);
			gDC.drawLine(xOff + 2, yOff + 3, xOff + 2, yOff + 11);
			gDC.drawLine(xOff + 3, yOff + 4, xOff + 3, yOff + 10);

			setDigitColor(gDC, (b7seg & 0x10) != 0);
			gDC.drawLine(xOff + 12, yOff + 4, xOff + 12, yOff + 10);
			gDC.drawLine(xOff + 13, yOff + 3, xOff + 13, yOff + 11);
			gDC.drawLine(xOff + 14, yOff + 2, xOff + 14, yOff + 10);

			setDigitColor(gDC, (b7seg & 0x08) != 0);
			gDC.drawLine(xOff + 4, yOff + 11, xOff + 11, yOff + 11);
			gDC.drawLine(xOff + 3, yOff + 12, xOff + 12, yOff + 12);
			gDC.drawLine(xOff + 4, yOff + 13, xOff + 11, yOff + 13);

			setDigitColor(gDC, (b7seg & 0x04) != 0);
			gDC.drawLine(xOff + 1, yOff + 14, xOff + 1, yOff + 22);
			gDC.drawLine(xOff + 2, yOff + 13, xOff + 2, yOff + 21);
			gDC.drawLine(xOff + 3, yOff + 14, xOff + 3, yOff + 20);

			setDigitColor(gDC, (b7seg & 0x02) != 0);
			gDC.drawLine(xOff + 12, yOff + 14, xOff + 12, yOff + 20);
			gDC.drawLine(xOff + 13, yOff + 13, xOff + 13, yOff + 21);
			gDC.drawLine(xOff + 14, yOff + 14, xOff + 14, yOff + 22);

			setDigitColor(gDC, (b7seg & 0x01) != 0);
			gDC.drawLine(xOff + 5, yOff + 20, xOff + 10, yOff + 20);
			gDC.drawLine(xOff + 4, yOff + 21, xOff + 11, yOff + 21);
			gDC.drawLine(xOff + 3, yOff + 22, xOff + 12, yOff + 22);
		}
	}

	// set the color to on or off
	private final void setDigitColor(Graphics g, boolean bOn)
	{
		// Unlit segments are painted in the background colour, which erases the previous digit
		// without clearing the cell.
		g.setColor((bOn)?crText:crBk);
	}

	// start and stop the clock thread
	public void start()
	{
		if (kicker == null)
		{
			kicker = new Thread(this);
			kicker.start();
		}
	}

	public void stop()
	{
		if (kicker != null)
		{
			kicker.stop();
			// Clearing the field lets start() create a fresh thread.
			kicker = null;
		}
	}
}
