import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the real MIDlet X in MicroEmulator's headless host, in this JVM, and presses its keys. */
final class Phone
{
	/**
	 * Must match MainCanvas's state values.
	 */
	static final int LOADING=0, SPLASH2=2, MENU=3, SETTINGS=4, PLAYING=5, PAUSED=6, GAME_MENU=7,
			GAME_SETTINGS=8, DELETING=14, ANIMDOWN=15, MODE_SELECT=16, GAMEOVER=17, LEVEL_INTRO=18, NO_MOVES=19, HELP=20, GAME_HELP=21;
	/**
	 * Same codes as the Globals defaults; key 5 is fire for both canvases.
	 */
	static final int LEFT_SOFT=-6, RIGHT_SOFT=-7, FIRE=Canvas.KEY_NUM5;

	static MainCanvas canvas;

	/** Starts X as a new phone VM would, with the record stores it left; returns at the sound question. */
	static MainCanvas start() throws Exception
	{
		// The first start boots the emulator with the system class loader, so tests share the
		// MIDlet's classes and statics; later starts restart it in this JVM.
		if(X.instance==null)Headless.main(new String[]{"--usesystemclassloader","X"});
		else
		{
			// Statics outlive the MIDlet in this JVM, so those a new VM would clear are reset.
			MainCanvas.gameThread=null;//A new VM has fresh statics
			set(null,"loadIndex",0);
			X old=X.instance;
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
			// Waits until startApp of the new instance has run.
			waitFor(() -> X.instance!=old);
		}
		waitFor(() -> current() instanceof MainCanvas);
		canvas=(MainCanvas)current();
		return canvas;
	}

	/** Starts X with no stored data and goes to the main menu, answering the sound question with answerKey. */
	static MainCanvas startFresh(int answerKey) throws Exception
	{
		if(MIDletBridge.getCurrentMIDlet() instanceof X)X.quit();
		// Every record store the game uses, so it starts as if freshly installed.
		for(String name:new String[]{"A","B","muvrox"})
		{
			try
			{RecordStore.deleteRecordStore(name);}
			catch(Exception e)
			{}
		}
		start();
		toMenu(answerKey);
		return canvas;
	}

	/** Answers the sound question and skips the splash */
	static void toMenu(int answerKey) throws Exception
	{
		key(answerKey);
		waitState(SPLASH2);
		key(FIRE);
		waitState(MENU);
	}

	static Displayable current()
	{
		return Display.getDisplay(X.instance).getCurrent();
	}

	/** Presses a key through the host's event queue, to whatever is shown, and waits until it is handled */
	static void key(int k) throws Exception
	{
		Display display=Display.getDisplay(X.instance);
		MIDletBridge.getMIDletAccess(X.instance).getDisplayAccess().keyPressed(k);
		// callSerially runs after the queued key event, so the latch opens once the key was
		// handled.
		CountDownLatch handled=new CountDownLatch(1);
		display.callSerially(handled::countDown);
		// An ended MIDlet runs no more events, so a key that quits would time out otherwise.
		waitFor(() -> handled.getCount()==0 || MIDletBridge.getMIDletContext(X.instance)==null);//Or the MIDlet ended
	}

	static int action(int gameAction)
	{
		return canvas.getKeyCode(gameAction);
	}

	/** Chooses item of the main or in-game menu by its string index */
	static void choose(int stringIndex) throws Exception
	{
		int index=java.util.Arrays.asList(canvas.currentMenu).indexOf(Globals.getString(stringIndex,"/s.bin").toLowerCase());
		assertTrue(index>=0);
		while(canvas.selected!=index)key(action(canvas.selected<index?Canvas.DOWN:Canvas.UP));
		// The arrow glides after the last key; fire before it stops could pick the wrong item.
		Thread.sleep(300);//Arrow glides to the item
		key(FIRE);
	}

	/** From the main menu, starts a game in the mode and returns when it is played */
	static void newGame(int mode) throws Exception
	{
		choose(3);
		waitState(MODE_SELECT);
		if(mode==1)key(action(Canvas.DOWN));
		key(FIRE);
		waitState(LEVEL_INTRO);
		key(FIRE);
		waitState(PLAYING);
	}

	/** Pauses the game, lays the board and resumes */
	static void lay(String... rows) throws Exception
	{
		// Laid while paused so the game thread doesn't change gems meanwhile.
		key(RIGHT_SOFT);
		waitState(PAUSED);
		setBoard(rows);
		key(FIRE);
		// Not waiting for PLAYING, since a board with no move goes to NO_MOVES.
		waitFor(() -> canvas.state!=PAUSED);
	}

	/** Moves the cursor along its row */
	static void cursorTo(int col) throws Exception
	{
		while((int)get(canvas,"cursorCol")!=col)
		{
			int from=(int)get(canvas,"cursorCol");
			key(action(from<col?Canvas.RIGHT:Canvas.LEFT));
			// Waits for the move to finish and play to resume.
			waitFor(() -> (int)get(canvas,"cursorCol")!=from && canvas.state==PLAYING);
		}
	}

	/** Selects the gem under the cursor and moves it one cell right */
	static void swapRight() throws Exception
	{
		key(FIRE);
		key(action(Canvas.RIGHT));
	}

	/** @return Cells marked for deleting, as rows of 0 and 1 */
	static String marks() throws Exception
	{
		StringBuilder sb=new StringBuilder();
		for(int[] row:(int[][])get(canvas,"gems"))
		{
			// Negative gems are those marked for deleting.
			for(int gem:row)sb.append(gem<0?1:0);
			sb.append(' ');
		}
		return sb.toString().trim();
	}

	static void waitState(int state) throws Exception
	{
		waitFor(() -> canvas.state==state);
	}

	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Fails after 15 s, naming the state the game is stuck in.
		long end=System.currentTimeMillis()+15000;
		while(!condition.call())
		{
			assertTrue("timed out in state "+(canvas==null?-1:canvas.state),System.currentTimeMillis()<end);
			Thread.sleep(5);
		}
	}

	/** Board rows as digits, row 0 first */
	static void setBoard(String... rows) throws Exception
	{
		int[][] gems=(int[][])get(canvas,"gems");
		// Hex digits, so a to c can be 10 to 12; the game's array is changed in place.
		for(int y=0;y<8;y++)for(int x=0;x<8;x++)gems[y][x]=Character.digit(rows[y].charAt(x),16);
		// Recount so possibleMoves matches the laid board.
		call("countPossibleMoves");
	}

	static Object get(Object o,String name) throws Exception
	{
		return field(name).get(o);
	}

	static void set(Object o,String name,Object value) throws Exception
	{
		field(name).set(o,value);
	}

	static Object call(String name) throws Exception
	{
		// Methods without parameters only.
		Method m=MainCanvas.class.getDeclaredMethod(name);
		m.setAccessible(true);
		return m.invoke(canvas);
	}

	private static Field field(String name) throws Exception
	{
		Field f=MainCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
