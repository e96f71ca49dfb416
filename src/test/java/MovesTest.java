/*
 * Checks the possible moves count on boards laid in a fresh mode 0 game, and the no possible moves
 * state that BASE brings about.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Counting possible moves and the no possible moves message */
public class MovesTest
{
	MainCanvas c;

	@Before
	public void play() throws Exception
	{
		c=Phone.startFresh(Phone.FIRE);
		Phone.newGame(0);
	}

	@Test
	public void onlyMoveInLastRowOrColumnIsCounted() throws Exception
	{
		Phone.lay(GameTest.board(7,"66561234"));//Swap in the last row
		assertEquals(1,Phone.get(c,"possibleMoves"));
		// Swapping row 7's 4 with the 2 above it gives 2,2,2; exactly one move is counted, and
		// play goes on.
		Phone.lay(GameTest.board(7,"34561224"));//Swap in the last column
		assertEquals(1,Phone.get(c,"possibleMoves"));
		Thread.sleep(300);
		assertEquals(Phone.PLAYING,c.state);
	}

	@Test
	public void noMovesMessageThenAnySwapStays() throws Exception
	{
		Phone.lay(GameTest.BASE);
		Phone.waitState(Phone.NO_MOVES);
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.PLAYING);
		// Unlike a normal swap that makes no line, this one is expected to stay, with the cursor
		// following to column 5.
		Phone.swapRight();
		Phone.waitFor(() -> (int)Phone.get(c,"cursorCol")==5 && c.state==Phone.PLAYING);
		int[][] gems=(int[][])Phone.get(c,"gems");
		assertEquals(2,gems[4][4]);
		assertEquals(1,gems[4][5]);
	}
}
