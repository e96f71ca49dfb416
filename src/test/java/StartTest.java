/*
 * JUnit tests that start the app with a chosen first key and check the resulting sound level,
 * splash states and main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Sound question, splash, main menu */
public class StartTest
{
	@Test
	public void leftSoftKeyTurnsSoundOnAndKeySkipsSplash() throws Exception
	{
		MainCanvas c=Phone.startFresh(Phone.LEFT_SOFT);
		assertEquals(50,Phone.get(c,"soundLevel"));
		assertSame(c.currentMenu,Phone.get(c,"mainMenu"));
	}

	@Test
	public void otherKeyTurnsSoundOffAndSplashEndsInMenu() throws Exception
	{
		Phone.startFresh(Phone.FIRE);
		X.quit();
		MainCanvas c=Phone.start();
		// A nonzero level here means the later zero must come from the right soft key press.
		Phone.set(c,"soundLevel",30);
		Phone.key(Phone.RIGHT_SOFT);
		assertEquals(0,Phone.get(c,"soundLevel"));
		Phone.waitState(Phone.SPLASH2);
		Phone.waitState(Phone.MENU);
	}
}
