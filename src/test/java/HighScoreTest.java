/*
 * Checks the high score table, opened from the main menu and after timed-out games, reading
 * MenuScreen's private fields by reflection because Phone only looks into MainCanvas. Each test
 * starts with no record stores, so the table opens with every row 0.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** High score table shown from the main menu and after a game over */
public class HighScoreTest
{
	MainCanvas c;

	@Before
	public void menu() throws Exception
	{
		c=Phone.startFresh(Phone.FIRE);
	}

	static Object get(MenuScreen ms,String name) throws Exception
	{
		Field f=MenuScreen.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(ms);
	}

	/** Plays a game that times out with the score, and presses fire on game over */
	void gameOver(int score) throws Exception
	{
		// The score is set before the clock runs out, so game over sees it.
		Phone.newGame(0);
		Phone.set(c,"totalScore",score);
		Phone.set(c,"startTime",System.currentTimeMillis()-30000);
		Phone.waitState(Phone.GAMEOVER);
		Phone.key(Phone.FIRE);
	}

	@Test
	public void tableFromMainMenuAndBack() throws Exception
	{
		Phone.choose(12);
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen);
		MenuScreen ms=(MenuScreen)Phone.current();
		assertEquals(0,ms.getScreen());
		assertArrayEquals(new int[5],(int[])get(ms,"scores"));//Empty rows at the first start
		// Fire is handled only on the new score page, and the right soft key leaves only from the
		// table page.
		Phone.key(Phone.FIRE);
		assertSame(ms,Phone.current());
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current()==c);
		assertEquals(Phone.MENU,c.state);
	}

	@Test
	public void newHighScoresAreOrderedKeptAndLimited() throws Exception
	{
		gameOver(40);
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen);
		MenuScreen ms=(MenuScreen)Phone.current();
		assertEquals(2,ms.getScreen());//New score page
		Phone.key(Phone.RIGHT_SOFT);
		assertSame(ms,Phone.current());
		Phone.key(Phone.FIRE);
		assertEquals(0,ms.getScreen());
		assertEquals(0,get(ms,"newRow"));//Highlighted
		assertArrayEquals(new int[]{40,0,0,0,0},(int[])get(ms,"scores"));
		Phone.key(Phone.RIGHT_SOFT);
		Phone.waitFor(() -> Phone.current()==c);

		// Insertion keeps the order. 30 goes in at row 2 behind 70 and 40 and pushes 10 down; 20
		// then lands between 30 and 10, giving 70,40,30,20,10.
		for(int score:new int[]{70,10,30,20})
		{
			gameOver(score);
			Phone.waitFor(() -> Phone.current()==ms);
			Phone.key(Phone.FIRE);
			Phone.key(Phone.RIGHT_SOFT);
			Phone.waitFor(() -> Phone.current()==c);
		}
		gameOver(5);//Does not beat a full table
		Phone.waitState(Phone.MENU);
		Thread.sleep(200);
		assertSame(c,Phone.current());
		// A score of 0 fails isHighScore whatever the table holds.
		gameOver(0);
		Phone.waitState(Phone.MENU);
		Thread.sleep(200);
		assertSame(c,Phone.current());

		// The restart keeps the record stores, so the table is read back from storage.
		X.quit();
		c=Phone.start();
		Phone.toMenu(Phone.FIRE);
		Phone.choose(12);
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen);
		assertArrayEquals(new int[]{70,40,30,20,10},(int[])get((MenuScreen)Phone.current(),"scores"));
	}
}
