/*
 * Tests for the curtime applet that host it the way a browser would and read the time back from
 * the pixels it draws. clock builds each applet in a Frame, with a proxy stub that answers its
 * PARAM lookups, and calls init. tick then waits for a redraw and copies the back buffer into
 * shot, also recording readAt. segmentCells or a colour lookup decodes the cells from shot, and
 * assertShows compares that text with the expected time. Each test must call clock, start and
 * tick, in that order, before it reads anything; close stops every applet built this way.
 */
import static org.junit.Assert.*;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.time.Instant;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.Function;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Drives the applet as a host does and reads the time from the LED cells of its back buffer. */
public class CurtimeTest
{
	// segments a to g (top, upper right, lower right, bottom, lower left, upper left, middle) and
	// the colon, each with a pixel inside it, relative to a line-drawn cell
	static final String SEGMENTS = "abcdefg:";
	/**
	 * Sample points are offsets from a cell's left edge, border + 1 + i * 16, and from the top
	 * border edge.
	 */
	static final int[] SEG_X = { 7, 13, 13, 7, 2, 2, 7, 7 };
	static final int[] SEG_Y = { 3, 6, 17, 21, 17, 6, 12, 8 };
	static final String CHARS = "0123456789:AP ";
	/**
	 * LIT[n] holds the lit segments of CHARS[n], spelled in SEGMENTS order, because segmentCells
	 * builds its key in that order; for example, 2 is "abdeg" and a blank cell is "".
	 */
	static final String[] LIT = { "abcdef", "bc", "abdeg", "abcdg", "bcfg", "acdfg", "acdefg", "abc",
		"abcdefg", "abcdfg", ":", "abcefg", "abefg", "" };
	/**
	 * Captured once, so it keeps the original zone while timeZone temporarily swaps the JVM
	 * default.
	 */
	static final ZoneId LOCAL = ZoneId.systemDefault();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds every applet made by clock, so that close can stop it and dispose of its frame.
	 */
	final List<curtime> clocks = new ArrayList<>();
	BufferedImage shot;		// copy of the back buffer, read at readAt
	long readAt;

	@After
	public void close()
	{
		for (curtime c : clocks)
		{
			c.stop();
			((Window) c.getParent()).dispose();
		}
	}

	/** Creates the applet in a frame with the PARAMs given as name, value pairs and calls init(). */
	curtime clock(String... params) throws Exception
	{
		// Params alternate name, value; a repeated name keeps its last value.
		Map<String, String> map = new HashMap<>();
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		// The code base is the temporary folder, so an image that strip writes there resolves by
		// its bare name.
		URL base = folder.getRoot().toURI().toURL();
		// One proxy serves as both stub and context: getAppletContext returns the proxy itself, an
		// absent PARAM yields null, and every other method returns null.
		Object host = Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, method, args) -> {
				switch (method.getName())
				{
					case "getParameter": return map.get(args[0]);
					case "getCodeBase": return base;
					case "getAppletContext": return proxy;
					case "getImage": return Toolkit.getDefaultToolkit().getImage((URL) args[0]);
					default: return null;
				}
			});
		curtime c = new curtime();
		// The stub is set before init, which reads its PARAMs through getParameter.
		c.setStub((AppletStub) host);
		Frame frame = new Frame();
		frame.add(c);
		frame.pack();
		clocks.add(c);
		c.init();
		return c;
	}

	/** Waits for the clock's next tick, then copies its back buffer. */
	void tick(curtime c) throws InterruptedException
	{
		// Sleeps until 300 ms past the next whole second, giving the per-second redraw time to
		// land; at 12.450 s it sleeps 850 ms, to 13.300 s.
		Thread.sleep(1300 - System.currentTimeMillis() % 1000);
		readAt = System.currentTimeMillis();
		Image buffer = c.imOffScreen;
		// Copying into an INT_RGB image makes the getRGB comparisons exact whatever format the
		// buffer has.
		shot = new BufferedImage(buffer.getWidth(null), buffer.getHeight(null), BufferedImage.TYPE_INT_RGB);
		shot.getGraphics().drawImage(buffer, 0, 0, null);
	}

	/** Reads count line-drawn cells inside a border of the given width. */
	String segmentCells(int count, int border, Color led)
	{
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < count; i++)
		{
			String lit = "";
			for (int k = 0; k < SEGMENTS.length(); k++)
				if (shot.getRGB(border + 1 + i * 16 + SEG_X[k], border + SEG_Y[k]) == led.getRGB())
					lit += SEGMENTS.charAt(k);
			// A pattern that is not in LIT becomes '?'.
			int n = Arrays.asList(LIT).indexOf(lit);
			shown.append(n < 0 ? '?' : CHARS.charAt(n));
		}
		return shown.toString();
	}

	/** The shown text is the time at readAt in the given zone and form, or the second before. */
	void assertShows(String shown, ZoneId zone, Function<LocalTime, String> form)
	{
		// The previous second is accepted because the buffer may hold the drawing made just before
		// readAt's second began.
		LocalTime t = Instant.ofEpochMilli(readAt).atZone(zone).toLocalTime();
		String now = form.apply(t), before = form.apply(t.minusSeconds(1));
		assertTrue(shown + " is neither " + now + " nor " + before, shown.equals(now) || shown.equals(before));
	}

	static String format(LocalTime t, String pattern)
	{
		return t.format(DateTimeFormatter.ofPattern(pattern));
	}

	/** 12-hour HH:MM with A or P. */
	static String twelveHour(LocalTime t)
	{
		// Seven cells: hh, the blinking colon, mm, a blank cell and A or P.
		return format(t, "hh") + colon(t) + format(t, "mm ") + ap(t);
	}

	static String withSeconds(LocalTime t)
	{
		// Ten cells with both colons lit: "hh:mm:ss A".
		return format(t, "hh:mm:ss ") + ap(t);
	}

	/** The colon is lit on odd seconds and blank on even ones. */
	static char colon(LocalTime t)
	{
		// For example, 10:15:07 gives ':'.
		return (t.getSecond() % 2 != 0) ? ':' : ' ';
	}

	static char ap(LocalTime t)
	{
		// Hours 0 to 11 give A and 12 to 23 give P, so 12:30 shows P.
		return (t.getHour() < 12) ? 'A' : 'P';
	}

	void strip(int cellWidth, int cellHeight) throws Exception
	{
		// Thirteen solid cells, for 0 to 9, colon, A and P in CHARS order; the blank has no cell.
		// Each colour is distinct, so one pixel identifies its cell.
		BufferedImage image = new BufferedImage(13 * cellWidth, cellHeight, BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		for (int i = 0; i < 13; i++)
		{
			g.setColor(cellColor(i));
			g.fillRect(i * cellWidth, 0, cellWidth, cellHeight);
		}
		ImageIO.write(image, "png", new File(folder.getRoot(), "digits.png"));
	}

	static Color cellColor(int i)
	{
		// For i from 0 to 12, red runs 20 to 200 and green runs 200 to 80, so no two cells share a
		// colour.
		return new Color(20 + i * 15, 200 - i * 10, 100);
	}

	@Test
	public void defaultPage() throws Exception
	{
		curtime c = clock();
		c.start();
		tick(c);
		assertShows(segmentCells(7, 6, Color.cyan), LOCAL, CurtimeTest::twelveHour);
	}

	@Test
	public void twentyFourHourTime() throws Exception
	{
		curtime c = clock("24HourTime", "1");
		c.start();
		tick(c);
		assertShows(segmentCells(5, 6, Color.cyan), LOCAL,
			t -> format(t, "HH") + colon(t) + format(t, "mm"));
	}

	@Test
	public void militaryTimeKeepsTheRightBorder() throws Exception
	{
		Color green = new Color(0, 128, 0);
		curtime c = clock("MilitaryTime", "1", "ShowSeconds", "1", "BorderWidth", "24", "BorderColor", "0,128,0");
		c.start();
		tick(c);
		// Six cells, with no colons and no A/P.
		assertShows(segmentCells(6, 24, Color.cyan), LOCAL, t -> format(t, "HHmmss"));
		// inside the bevels of the right border, where the unused A/P cell would fall
		for (int x = shot.getWidth() - 22; x < shot.getWidth() - 2; x++)
			for (int y = 24; y < shot.getHeight() - 24; y++)
				assertEquals("pixel " + x + "," + y, green.getRGB(), shot.getRGB(x, y));
	}

	@Test
	public void showSeconds() throws Exception
	{
		curtime c = clock("ShowSeconds", "1");
		c.start();
		tick(c);
		assertShows(segmentCells(10, 6, Color.cyan), LOCAL, CurtimeTest::withSeconds);
	}

	@Test
	public void coloursAndBorder() throws Exception
	{
		curtime c = clock("BackColor", "0,0,128", "LEDColor", "255,128", "BorderColor", "0,128,0",
			"BorderWidth", "10", "StrongBorder", "0");
		c.start();
		tick(c);
		// 7 cells × 16, plus 2, plus 2 × 10 of border gives 134 px; the height is 25 + 20 = 45.
		assertEquals(7 * 16 + 2 + 20, shot.getWidth());
		assertEquals(25 + 20, shot.getHeight());
		// "255,128" gives an LED colour whose missing blue part reads as 0.
		assertShows(segmentCells(7, 10, new Color(255, 128, 0)), LOCAL, CurtimeTest::twelveHour);
		// (10, 10) is the first pixel inside the border; (5, 22) lies within the border band.
		assertEquals(new Color(0, 0, 128).getRGB(), shot.getRGB(10, 10));
		assertEquals(new Color(0, 128, 0).getRGB(), shot.getRGB(5, 22));
		assertNotEquals("no black outline", Color.black.getRGB(), shot.getRGB(0, 0));
	}

	@Test
	public void timeZone() throws Exception
	{
		curtime c = clock("TimeZone", "N-3:30");
		c.start();
		tick(c);
		// The N prefix fixes the offset at −3:30, with no daylight adjustment.
		assertShows(segmentCells(7, 6, Color.cyan), ZoneOffset.ofHoursMinutes(-3, -30), CurtimeTest::twelveHour);

		// a viewer whose offset now lies an hour west of its end-of-year one, as in a southern
		// winter: daylight adjustment takes the whole hour off
		TimeZone viewer = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Volgograd"));
		try
		{
			curtime adjusted = clock("TimeZone", "+2");
			adjusted.start();
			tick(adjusted);
		}
		finally
		{
			// The default is restored before asserting; tick has already stored shot and readAt.
			TimeZone.setDefault(viewer);
		}
		// "+2" with daylight adjustment is expected to display UTC+1.
		assertShows(segmentCells(7, 6, Color.cyan), ZoneOffset.ofHours(1), CurtimeTest::twelveHour);
	}

	@Test
	public void digitImage() throws Exception
	{
		strip(10, 14);
		curtime c = clock("ImageName", "digits.png", "DigitCount", "13");
		c.start();
		tick(c);
		// The image cells set the size: 7 × 10 + 12 = 82 wide and 14 + 12 = 26 high, with no extra
		// 2 px.
		assertEquals(7 * 10 + 12, shot.getWidth());
		assertEquals(14 + 12, shot.getHeight());
		StringBuilder shown = new StringBuilder();
		for (int i = 0; i < 7; i++)
		{
			// Samples the centre of cell i; i = 3 gives (41, 13).
			int rgb = shot.getRGB(6 + i * 10 + 5, 6 + 7);
			int n = 0;
			// When nothing matches, n ends at 13, and only black counts as the blank cell.
			while (n < 13 && cellColor(n).getRGB() != rgb)
				n++;
			// the blank cell 13 is drawn in the background colour
			shown.append((n == 13 && rgb != Color.black.getRGB()) ? '?' : CHARS.charAt(n));
		}
		assertShows(shown.toString(), LOCAL, CurtimeTest::twelveHour);
	}

	@Test
	public void stopThenStart() throws Exception
	{
		curtime c = clock("ShowSeconds", "1");
		c.start();
		tick(c);
		// Kept to check that restarting reuses the same back buffer.
		Image buffer = c.imOffScreen;
		String before = segmentCells(10, 6, Color.cyan);
		c.stop();
		// Waits past another second; identical text shows nothing was redrawn while stopped.
		tick(c);
		assertEquals("not redrawn while stopped", before, segmentCells(10, 6, Color.cyan));
		c.start();
		tick(c);
		assertSame(buffer, c.imOffScreen);
		assertShows(segmentCells(10, 6, Color.cyan), LOCAL, CurtimeTest::withSeconds);
	}

	@Test
	public void timeZoneTextThatLeavesLocalTime() throws Exception
	{
		// An hour out of range, a missing sign or non-numeric text each leave timeZone at −1.
		assertEquals(-1, clock("TimeZone", "13").timeZone);
		assertEquals(-1, clock("TimeZone", "3:15").timeZone);
		assertEquals(-1, clock("TimeZone", "east").timeZone);
		curtime n = clock("TimeZone", "N+5:30");
		// 5.5 h × 3 600 000 ms = 19 800 000; likewise −3.5 h gives −12 600 000.
		assertEquals(19800000, n.timeZone);
		assertFalse(n.dstAdjust);
		curtime minus = clock("TimeZone", "-3:30");
		assertEquals(-12600000, minus.timeZone);
		assertTrue(minus.dstAdjust);
	}

	@Test
	public void flagsOffOnlyForMissingOrZero() throws Exception
	{
		// Any value except exactly "0" sets a flag, so "false" and "00" both count as on.
		assertTrue(clock("MilitaryTime", "false").bMilitaryTime);
		assertFalse(clock("MilitaryTime", "0").bMilitaryTime);
		curtime plain = clock();
		assertFalse(plain.bMilitaryTime);
		assertEquals(1, plain.sizeStrongBorder);
		assertEquals(0, clock("StrongBorder", "0").sizeStrongBorder);
		assertEquals(1, clock("StrongBorder", "00").sizeStrongBorder);
	}

	@Test
	public void unloadableImageFallsBackToLineDrawnDigits() throws Exception
	{
		strip(10, 14);
		curtime missing = clock("ImageName", "none.png");
		curtime zero = clock("ImageName", "digits.png", "DigitCount", "0");
		missing.start();
		zero.start();
		tick(missing);
		// Both the missing file and DigitCount 0 fall back to segments: 7 × 16 + 2 + 12 = 126 px
		// wide.
		assertEquals(7 * 16 + 2 + 12, shot.getWidth());
		assertShows(segmentCells(7, 6, Color.cyan), LOCAL, CurtimeTest::twelveHour);
		tick(zero);
		assertShows(segmentCells(7, 6, Color.cyan), LOCAL, CurtimeTest::twelveHour);
	}
}
