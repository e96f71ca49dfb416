/*
 * Walks the main menu, settings, help, pause and the in-game menu with Phone's key presses. Also
 * checks that settings and an unfinished game outlive a restart of the MIDlet. The arrow Y changes
 * over time after a key, so glide samples it for a second to catch every value on the way.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Main menu, in-game menu, pause, settings, help and exit */
public class MenuTest
{
	MainCanvas c;

	@Before
	public void menu() throws Exception
	{
		c=Phone.startFresh(Phone.FIRE);
	}

	/** Presses a key and follows the arrow until it stops; returns its highest and lowest Y */
	int[] glide(int key,boolean sub) throws Exception
	{
		// The highest Y is kept first and the lowest second; opposite extremes as starting values
		// let the first sample set both.
		int[] seen={Integer.MIN_VALUE,Integer.MAX_VALUE};
		Phone.key(key);
		long end=System.currentTimeMillis()+1000;
		while(System.currentTimeMillis()<end)
		{
			int y=sub?c.subArrowY:c.arrowY;
			seen[0]=Math.max(seen[0],y);
			seen[1]=Math.min(seen[1],y);
			Thread.sleep(2);
		}
		return seen;
	}

	@Test
	public void arrowGlidesToItemAndStops() throws Exception
	{
		int top=c.arrowY;
		assertArrayEquals(new int[]{top,top},glide(Phone.action(Canvas.UP),false));//Nothing above the first item
		int[] seen=glide(Phone.action(Canvas.DOWN),false);
		assertEquals(1,c.selected);
		int step=c.arrowY-top;
		// The highest Y seen equals the end Y, so the arrow never overshoots; ScrollAnimator
		// clamps each step toward its target.
		assertEquals(c.arrowY,seen[0]);//Never past the item
		// Presses made without waiting start new animators. Each start leaves only the newest one
		// looping, so the arrow ends on the last press's item, four steps below the top.
		Phone.key(Phone.action(Canvas.DOWN));
		Phone.key(Phone.action(Canvas.DOWN));
		glide(Phone.action(Canvas.DOWN),false);
		assertEquals(top+4*step,c.arrowY);
		assertArrayEquals(new int[]{c.arrowY,c.arrowY},glide(Phone.action(Canvas.DOWN),false));//Nothing below the last

		Phone.choose(5);//Settings box
		Phone.waitState(Phone.SETTINGS);
		int subTop=c.subArrowY;
		// The settings cursor is expected to move by the same step as the main arrow.
		seen=glide(Phone.action(Canvas.DOWN),true);
		assertEquals(subTop+step,c.subArrowY);
		assertEquals(c.subArrowY,seen[0]);
		// Fire on the second entry flips vibration; fire on the third closes the box.
		Phone.key(Phone.FIRE);
		assertEquals(false,Phone.get(c,"vibrationEnabled"));
		glide(Phone.action(Canvas.DOWN),true);
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.MENU);

		Phone.choose(3);//Mode select
		Phone.waitState(Phone.MODE_SELECT);
		top=c.arrowY;
		seen=glide(Phone.action(Canvas.DOWN),false);
		assertTrue(c.arrowY>top);
		assertEquals(c.arrowY,seen[0]);
		// The second mode is the last, so a further DOWN leaves the arrow still.
		assertArrayEquals(new int[]{c.arrowY,c.arrowY},glide(Phone.action(Canvas.DOWN),false));
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.LEVEL_INTRO);
		assertEquals(1,Phone.get(c,"boardMode"));
	}

	/**
	 * Three presses from off reach 30%, a step of 10. settings is read once yet its entries are
	 * expected to change, so the labels are rewritten in the same array.
	 */
	@Test
	public void settingsAreSteppedAndStored() throws Exception
	{
		Phone.choose(5);
		Phone.waitState(Phone.SETTINGS);
		for(int n=0;n<11;n++)Phone.key(Phone.FIRE);
		assertEquals(0,Phone.get(c,"soundLevel"));//Past 100 wraps to off
		String[] settings=(String[])Phone.get(c,"settingsMenu");
		assertEquals("sound off",settings[0]);
		for(int n=0;n<3;n++)Phone.key(Phone.FIRE);
		assertEquals("sound 30%",settings[0]);
		Phone.key(Phone.action(Canvas.DOWN));
		Phone.key(Phone.FIRE);
		assertEquals("vibration off",settings[1]);
		Phone.key(Phone.action(Canvas.DOWN));
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.MENU);
		X.quit();
		c=Phone.start();
		// Answering the sound question with the left soft key is expected to keep the stored 30%
		// and vibration off.
		Phone.toMenu(Phone.LEFT_SOFT);
		assertEquals(30,Phone.get(c,"soundLevel"));
		assertEquals(false,Phone.get(c,"vibrationEnabled"));
	}

	@Test
	public void helpIsPagedAndClosed() throws Exception
	{
		Phone.choose(6);
		Phone.waitState(Phone.HELP);
		// UP on the first page and DOWN on the last leave pageIndex as it was, keeping it within 0
		// and 1.
		Phone.key(Phone.action(Canvas.UP));
		assertEquals(0,Phone.get(c,"pageIndex"));
		Phone.key(Phone.action(Canvas.DOWN));
		assertEquals(1,Phone.get(c,"pageIndex"));
		Phone.key(Phone.action(Canvas.DOWN));
		assertEquals(1,Phone.get(c,"pageIndex"));//Last page
		Phone.key(Phone.action(Canvas.UP));
		assertEquals(0,Phone.get(c,"pageIndex"));
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(Phone.MENU);

		Phone.newGame(0);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(Phone.GAME_MENU);
		Phone.choose(6);
		Phone.waitState(Phone.GAME_HELP);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(Phone.GAME_MENU);
	}

	/**
	 * While paused, a direction key is expected to leave the state alone, and the board contents
	 * read before pausing to come back unchanged.
	 */
	@Test
	public void pauseHidesBoardUntilFire() throws Exception
	{
		Phone.newGame(0);
		int[][] gems=(int[][])Phone.get(c,"gems");
		String before=java.util.Arrays.deepToString(gems);
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitState(Phone.PAUSED);
		assertTrue((boolean)Phone.get(c,"paused"));
		Phone.key(Phone.action(Canvas.LEFT));
		Thread.sleep(200);
		assertEquals(Phone.PAUSED,c.state);
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.PLAYING);
		assertFalse((boolean)Phone.get(c,"paused"));
		assertEquals(before,java.util.Arrays.deepToString(gems));
	}

	/**
	 * Leaving to the main menu is expected to put the continue entry, string 4, first. After a
	 * restart too, it brings back the score of 42 and the same board, unpaused.
	 */
	@Test
	public void gameLeftToMainMenuIsContinuedAfterRestart() throws Exception
	{
		Phone.newGame(0);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(Phone.GAME_MENU);
		assertSame(c.inGameMenu,c.currentMenu);
		Phone.choose(4);//Continue
		Phone.waitState(Phone.PLAYING);
		assertFalse((boolean)Phone.get(c,"paused"));

		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(Phone.GAME_MENU);
		Phone.choose(5);//Settings inside the game
		Phone.waitState(Phone.GAME_SETTINGS);
		Phone.key(Phone.action(Canvas.DOWN));
		Phone.key(Phone.action(Canvas.DOWN));
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.GAME_MENU);

		Phone.set(c,"totalScore",42);
		String board=java.util.Arrays.deepToString((int[][])Phone.get(c,"gems"));
		Phone.choose(13);//Main menu
		Phone.waitState(Phone.MENU);
		assertEquals(Globals.getString(4,"/s.bin").toLowerCase(),c.currentMenu[0]);
		Phone.choose(4);
		Phone.waitState(Phone.PLAYING);
		Phone.key(Phone.LEFT_SOFT);
		Phone.waitState(Phone.GAME_MENU);
		Phone.choose(13);
		Phone.waitState(Phone.MENU);

		X.quit();
		c=Phone.start();
		Phone.toMenu(Phone.FIRE);
		assertEquals(Globals.getString(4,"/s.bin").toLowerCase(),c.currentMenu[0]);
		Phone.choose(4);
		Phone.waitState(Phone.PLAYING);
		assertFalse((boolean)Phone.get(c,"paused"));
		assertEquals(42,Phone.get(c,"totalScore"));
		assertEquals(board,java.util.Arrays.deepToString((int[][])Phone.get(c,"gems")));
	}

	@Test
	public void exitEndsMidlet() throws Exception
	{
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof X);
		// Phone.key also returns once the MIDlet context is gone, so choosing exit does not wait
		// out the timeout.
		Phone.choose(7);
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof X));
	}
}
