public final class ScrollAnimator extends Thread
{
	/**
	 * Static: starting a new animator makes the running one stop after its current step, so one
	 * moves a cursor at a time.
	 */
	private static ScrollAnimator current=null;//When it isn't this animator, its loop ends

	private MainCanvas canvas;
	private int targetY;//Where the cursor stops
	private int speed;//Pixels per frame
	private boolean sub;//If true, cursor of settings menu is moved

	/**
	 * Constructor
	 * @param canvas Canvas whose menu cursor is moved
	 * @param targetY Y where the cursor stops
	 * @param speed Pixels per frame
	 * @param sub If true, cursor of settings menu is moved, otherwise cursor of current menu
	 */
	public ScrollAnimator(MainCanvas canvas,int targetY,int speed,boolean sub)
	{
		this.canvas=canvas;
		this.targetY=targetY;
		this.speed=speed;
		this.sub=sub;
	}

	/**
	 * Starts the animation; a running one is taken over
	 */
	public void start()
	{
		current=this;
		super.start();
	}

	/**
	 * Moves the cursor toward the target, one step per frame
	 */
	public void run()
	{
		while(current==this)
		{
			int y=(sub)?canvas.subArrowY:canvas.arrowY;
			// Clamped so the cursor never passes the target, e.g. y 10, target 25, speed 10 gives
			// 20 then 25.
			if(y<targetY)y=Math.min(y+speed,targetY);
			else y=Math.max(y-speed,targetY);
			if(sub)canvas.subArrowY=y;
			else canvas.arrowY=y;
			canvas.redraw();
			// Checked after redraw so the final position is drawn.
			if(y==targetY)break;//Target reached
			// About 30 ms per step.
			try
			{Thread.sleep(30);}
			catch(Exception e)
			{}
		}
	}
}
