import javax.microedition.lcdui.Graphics;

public final class ScorePopup
{
	private static final int FRAMES=12;//How many frames a popup is shown

	private int x,y;//Center top of the points
	private char[] points;//Points shown
	private int framesLeft=FRAMES;

	/**
	 * Constructor
	 * @param x Center of the points
	 * @param y Top of the points
	 * @param points Points to show
	 */
	public ScorePopup(int x,int y,int points)
	{
		this.x=x;
		this.y=y;
		this.points=String.valueOf(points).toCharArray();
	}

	/**
	 * Moves the popup one frame (it rises a little)
	 * @return false when its time is over
	 */
	public boolean update()
	{
		// Rises one pixel every second frame, 6 pixels over 12 frames.
		if((framesLeft&1)==0)y--;
		// Returns false on the twelfth call.
		return --framesLeft>0;
	}

	/**
	 * Draws the points centered on the position
	 */
	public void draw(Graphics g,BitmapFont font)
	{
		font.drawChars(g,points,x,y,Graphics.TOP|Graphics.HCENTER);
	}
}
