import javax.microedition.midlet.MIDlet;

public final class X extends MIDlet
{
	public static X instance=null;//The running MIDlet

	private MainCanvas canvas=null;//The game, created once

	/**
	 * Creates the game on first start and shows it
	 */
	protected void startApp()
	{
		instance=this;
		// startApp runs again after a pause; the canvas is kept so the game goes on.
		if(canvas==null)
		{
			canvas=new MainCanvas();
			Globals.width=canvas.getWidth();
			Globals.height=canvas.getHeight();
		}
		canvas.show();
	}

	/**
	 * Nothing to release when paused
	 */
	protected void pauseApp()
	{}

	/**
	 * Nothing to release when destroyed
	 */
	protected void destroyApp(boolean unconditional)
	{}

	/**
	 * Stops the music and ends the MIDlet
	 */
	public static void quit()
	{
		// Needs startApp to have run, since instance is null before it.
		instance.canvas.stopMusic();
		instance.notifyDestroyed();
	}
}
