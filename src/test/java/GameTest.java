/*
 * Drives a running game through Phone, laying exact boards while paused and then swapping the gem
 * under the cursor with its right neighbour, which puts every swap here on row 4, columns 4 and 5.
 * Phone.marks turns cells marked for deleting (negative gems) into 1s, one eight-digit group per
 * row, so a single string compares a whole board.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Playing: cursor, swaps, lines, special gems, levels and time */
public class GameTest
{
	/**
	 * No three equal gems lie in a row, column or diagonal here, and MovesTest expects this board
	 * to leave no possible move; tests change one row of it to offer a single swap.
	 */
	static final String[] BASE={"12345612","34561234","56123456","12345612","34561234","56123456","12345612","34561234"};

	MainCanvas c;

	static String[] board(int row,String cells)
	{
		String[] rows=BASE.clone();
		rows[row]=cells;
		return rows;
	}

	/**
	 * The swap is seen to begin and then end back in PLAYING. The cursor is expected to stay on
	 * column 4, where a swap that stays moves it to 5.
	 */
	void swappedBack() throws Exception
	{
		Phone.waitFor(() -> (boolean)Phone.get(c,"swapPending"));
		Phone.waitFor(() -> c.state==Phone.PLAYING && !(boolean)Phone.get(c,"swapPending"));
		assertEquals(4,Phone.get(c,"cursorCol"));
	}

	@Before
	public void play() throws Exception
	{
		c=Phone.startFresh(Phone.FIRE);
	}

	/**
	 * After the swap, row 4 reads 3,4,5,6,1,2,2,2, so columns 5 to 7 form a line worth 3 points
	 * and 3 gems off a counter that reads 97 afterwards. Row 3's 1,1,2 then fall into those
	 * columns beside the swapped 1, making the cascade line in columns 4 to 6.
	 */
	@Test
	public void lineIsClearedScoredAndRefilled() throws Exception
	{
		Phone.newGame(0);
		Phone.cursorTo(2);
		Phone.cursorTo(4);
		String[] rows=board(4,"34562122");
		rows[3]="12345112";//Falls into a line of 1s
		Phone.lay(rows);
		Phone.swapRight();
		Phone.waitState(Phone.DELETING);
		assertEquals("00000000 00000000 00000000 00000000 00000111 00000000 00000000 00000000",Phone.marks());
		assertEquals(97,Phone.get(c,"remainingGems"));
		assertEquals(3,Phone.get(c,"totalScore"));
		assertEquals(5,Phone.get(c,"cursorCol"));
		Phone.waitState(Phone.ANIMDOWN);
		Phone.waitState(Phone.DELETING);//Cascade
		// Each row takes eight digits and a space, so row 4 starts at 36 and characters 40 to 42
		// are its columns 4 to 6.
		assertEquals("111",Phone.marks().substring(40,43));
		assertTrue((int)Phone.get(c,"totalScore")>=6);
		Phone.waitFor(() -> c.state==Phone.PLAYING && Phone.marks().indexOf('1')==-1);
		int[][] gems=(int[][])Phone.get(c,"gems");
		for(int y=0;y<8;y++)for(int x=0;x<8;x++)assertTrue(gems[y][x]>=1 && gems[y][x]<=12);
	}

	@Test
	public void swapThatMakesNoLineSwapsBack() throws Exception
	{
		Phone.newGame(0);
		// Swapping columns 2 and 3 of row 7 would give 6,6,6. That kept move stops the board from
		// reaching the no possible moves state.
		String[] rows=board(7,"66561234");//A move is left in the last row
		Phone.lay(rows);
		Phone.swapRight();
		swappedBack();
		int[][] gems=(int[][])Phone.get(c,"gems");
		assertEquals("34561234",""+gems[4][0]+gems[4][1]+gems[4][2]+gems[4][3]+gems[4][4]+gems[4][5]+gems[4][6]+gems[4][7]);
		assertEquals(0,Phone.get(c,"totalScore"));
	}

	/**
	 * The swap puts a 3 in row 4, column 5, on a diagonal with the 3s at row 5, column 6 and row
	 * 6, column 7. At level 4 this diagonal uses up the counter; at level 5 the same swap is
	 * expected to go back.
	 */
	@Test
	public void diagonalLinesCountUntilLevelFive() throws Exception
	{
		Phone.newGame(0);
		String[] rows={"12345612","34561234","56123456","12345612","34563234","56123436","12345613","66561234"};
		Phone.lay(rows);
		Phone.set(c,"remainingGems",3);
		Phone.set(c,"level",4);
		Phone.swapRight();
		Phone.waitState(Phone.DELETING);
		assertEquals("00000000 00000000 00000000 00000000 00000100 00000010 00000001 00000000",Phone.marks());
		Phone.waitState(Phone.LEVEL_INTRO);//Counter reached 0: next level
		assertEquals(5,Phone.get(c,"level"));
		assertEquals(600,Phone.get(c,"remainingGems"));
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.PLAYING);
		Phone.cursorTo(4);
		Phone.lay(rows);
		Phone.swapRight();
		swappedBack();
		assertEquals(3,((int[][])Phone.get(c,"gems"))[4][4]);
	}

	/**
	 * A stale count of 0 would bring the no possible moves state. Staying in PLAYING, and matching
	 * a fresh countPossibleMoves, shows the count was taken on the newly dealt board.
	 */
	@Test
	public void newLevelCountsMovesOfTheBoardNowPlayed() throws Exception
	{
		Phone.choose(3);
		Phone.waitState(Phone.MODE_SELECT);
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.LEVEL_INTRO);
		Phone.set(c,"possibleMoves",0);//As after a level change from a board with no move
		Phone.set(c,"random",new java.util.Random(1));//Deals a board with moves
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.PLAYING);
		Thread.sleep(300);
		assertEquals(Phone.PLAYING,c.state);//No 'no possible moves' message
		int counted=(int)Phone.get(c,"possibleMoves");
		Phone.call("countPossibleMoves");
		assertEquals(Phone.get(c,"possibleMoves"),counted);
		assertTrue(counted>0);
	}

	/**
	 * Each special sits in column 5 and is swapped into column 4, next to a line of 2s in columns
	 * 5 to 7. Expected marks: 8 gives all of row 4, 9 gives row and column 4, a gives column 4
	 * plus row 4 rightward, and b gives the block around that cell plus the line.
	 */
	@Test
	public void specialGemsClearTheirCells() throws Exception
	{
		Phone.newGame(0);
		Phone.set(c,"remainingGems",999);//Refills cascade at random, and the level must not end here
		String line="00000111";
		String[] expected={
				"8","00000000 00000000 00000000 00000000 11111111 00000000 00000000 00000000",
				"9","00001000 00001000 00001000 00001000 11111111 00001000 00001000 00001000",
				"a","00001000 00001000 00001000 00001000 00001111 00001000 00001000 00001000",
				"b","00000000 00000000 00000000 00011100 00011111 00011100 00000000 00000000"};
		for(int n=0;n<expected.length;n+=2)
		{
			// setBoard reads each char with radix 16, so a, b and c become 10, 11 and 12.
			Phone.lay(board(4,"34562"+expected[n]+"22"));
			Phone.swapRight();
			Phone.waitState(Phone.DELETING);
			assertEquals("special "+expected[n],expected[n+1],Phone.marks());
			Phone.waitFor(() -> c.state==Phone.PLAYING && Phone.marks().indexOf('1')==-1);
			Phone.cursorTo(4);
		}
		// For c only the line is checked by position; the other marks are just counted, at least
		// 10 in all.
		Phone.lay(board(4,"34562c22"));
		Phone.swapRight();
		Phone.waitState(Phone.DELETING);
		String marks=Phone.marks();
		assertEquals(marks,"1111",marks.substring(40,44));
		assertTrue(marks,marks.replace("0","").replace(" ","").length()>=10);
	}

	/**
	 * In mode 1 the counter starts at 64, one per cell. Only the three cells the line clears are
	 * left unrevealed, so clearing them is expected to end the level.
	 */
	@Test
	public void clearingEveryTileEndsLevelInSecondMode() throws Exception
	{
		Phone.newGame(1);
		assertEquals(64,Phone.get(c,"remainingGems"));
		Phone.lay(board(4,"34562122"));
		boolean[][] revealed=(boolean[][])Phone.get(c,"revealed");
		for(boolean[] row:revealed)java.util.Arrays.fill(row,true);
		revealed[4][5]=revealed[4][6]=revealed[4][7]=false;
		Phone.set(c,"remainingGems",3);
		Phone.swapRight();
		Phone.waitState(Phone.LEVEL_INTRO);
		assertEquals(1,Phone.get(c,"level"));
	}

	@Test
	public void scorePopupShowsThenGoes() throws Exception
	{
		Phone.newGame(0);
		Phone.lay(board(4,"34562122"));
		Phone.swapRight();
		Phone.waitState(Phone.DELETING);
		assertEquals(1,((Vector)Phone.get(c,"effects")).size());
		Phone.waitFor(() -> ((Vector)Phone.get(c,"effects")).isEmpty());
	}

	/**
	 * Moving startTime 30 seconds back runs the clock out. A score of 0 can never pass
	 * MenuScreen.isHighScore, so fire is expected to lead back to the menu on the same canvas.
	 */
	@Test
	public void timeOutEndsGame() throws Exception
	{
		Phone.newGame(0);
		Phone.set(c,"startTime",System.currentTimeMillis()-30000);
		Phone.waitState(Phone.GAMEOVER);
		assertEquals(0,Phone.get(c,"secondsLeft"));
		Phone.key(Phone.FIRE);
		Phone.waitState(Phone.MENU);
		assertSame(c,Phone.current());
	}
}
