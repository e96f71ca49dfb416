import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class MenuScreen extends Canvas
{
	private static final int ROWS=5;//Rows of high score table

	private String storeName;//Name of record store holding the table
	private MainCanvas canvas;//Game that draws panels and gets control back
	private Font titleFont;
	private int rightSoftKey;
	private int boundsX,boundsY,boundsWidth,boundsHeight;//Box of new score page
	private int width,height;//Screen size

	private int[] scores=new int[ROWS];//High scores, best first, 0 for an empty row
	private int newRow=-1;//Row of the new score, highlighted in the table
	private int newScore=0;//If not 0, next show opens on the new score page
	private int screen=0;//0 table, 2 new score page

	/**
	 * Constructor - reads the table from the record store
	 */
	public MenuScreen(String storeName,MainCanvas canvas,Font titleFont,int leftSoftKey,int rightSoftKey,int type,int boundsX,int boundsY,int boundsWidth,int boundsHeight,int width,int height)
	{
		setFullScreenMode(true);
		this.storeName=storeName;
		this.canvas=canvas;
		this.titleFont=titleFont;
		this.rightSoftKey=rightSoftKey;
		this.boundsX=boundsX;
		this.boundsY=boundsY;
		this.boundsWidth=boundsWidth;
		this.boundsHeight=boundsHeight;
		this.width=width;
		this.height=height;

		RecordStore rs=null;
		try
		{
			rs=RecordStore.openRecordStore(storeName,false);//Open record store if exists
			// Only the first record is read; addHighScore keeps the store to that one record.
			byte[] data=rs.getRecord(rs.enumerateRecords(null,null,false).nextRecordId());
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
			// The record holds ROWS ints; if it is shorter, the rows read before the end stay
			// filled.
			for(int n=0;n<ROWS;n++)scores[n]=dis.readInt();
		}
		catch(Exception e)//No table stored yet
		{}
		finally
		{
			// rs is null when opening failed; that exception is caught here too.
			try
			{rs.closeRecordStore();}
			catch(Throwable t)
			{}
		}
	}

	/**
	 * @return true if score gets into the table
	 */
	public boolean isHighScore(int score)
	{
		// Must strictly beat the last row, so a tie with it does not enter, and 0 never does.
		return score>0 && score>scores[ROWS-1];
	}

	/**
	 * Puts score into the table, stores it, and makes next show open on the new score page
	 */
	public void addHighScore(int score)
	{
		// Precondition: isHighScore(score) is true, or newRow runs past the table.
		newRow=0;
		while(scores[newRow]>=score)newRow++;
		// Shifts from the bottom up, so the last row drops out.
		for(int n=ROWS-1;n>newRow;n--)scores[n]=scores[n-1];
		scores[newRow]=score;
		newScore=score;

		RecordStore rs=null;
		// Deleted and created again so the store always holds exactly one record.
		try
		{RecordStore.deleteRecordStore(storeName);}//Delete last table if any
		catch(Exception e)
		{}
		try
		{
			rs=RecordStore.openRecordStore(storeName,true);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			for(int n=0;n<ROWS;n++)dos.writeInt(scores[n]);
			byte[] data=baos.toByteArray();
			rs.addRecord(data,0,data.length);
		}
		catch(Exception e)
		{}
		finally
		{
			try
			{rs.closeRecordStore();}
			catch(Throwable t)
			{}
		}
	}

	/**
	 * Repaints from the first screen: the new score page after addHighScore, else the table
	 */
	public void show()
	{
		// newScore stays set until fire leaves the new score page, so each show opens on it until
		// then.
		if(newScore>0)screen=2;
		else
		{
			screen=0;
			// newRow is kept after the new score page so that row is highlighted; a plain open
			// clears it.
			newRow=-1;
		}
		repaint();
	}

	/**
	 * @return Screen shown: 0 table, 2 new score page
	 */
	public int getScreen()
	{
		return screen;
	}

	/**
	 * Draws the current screen
	 */
	protected void paint(Graphics g)
	{
		canvas.drawMenuScreenBackground(g,this);
		String title=Globals.getString(12,"/s.bin").toLowerCase();
		g.setFont(titleFont);
		if(screen==2)
		{//New score in the box
			g.drawString(title,width/2,boundsY,Graphics.TOP|Graphics.HCENTER);
			g.drawString(String.valueOf(newScore),width/2,boundsY+boundsHeight/2,Graphics.BASELINE|Graphics.HCENTER);
			return;
		}

		int padding=canvas.getCellWidth();
		int panelWidth=titleFont.stringWidth(title)+(padding<<1);
		int panelHeight=titleFont.getHeight()+(padding<<1);
		canvas.drawPanel(g,width/2-panelWidth/2,boundsY,panelWidth,panelHeight);
		g.drawString(title,width/2,boundsY+padding,Graphics.TOP|Graphics.HCENTER);

		int rowHeight=titleFont.getHeight()+4;
		int y=boundsY+panelHeight+4;
		for(int n=0;n<ROWS;n++)
		{
			canvas.drawListItem(g,0,y,width,rowHeight,n==newRow,(n&1)==1);
			g.drawString((n+1)+".",boundsX,y+2,Graphics.TOP|Graphics.LEFT);
			if(scores[n]>0)g.drawString(String.valueOf(scores[n]),boundsX+boundsWidth,y+2,Graphics.TOP|Graphics.RIGHT);
			y+=rowHeight;
		}
		canvas.drawRightSoftKey(g,Globals.getString(29,"/s.bin"));
	}

	/**
	 * Fire leaves the new score page, right soft key goes back to the game
	 */
	protected void keyPressed(int k)
	{
		// Compared by absolute value so the soft key matches whatever its sign. On the new score
		// page it does nothing; fire must come first.
		if(Math.abs(k)==Math.abs(rightSoftKey))
		{
			if(screen==0)canvas.show();
			return;
		}
		if(screen==2 && (k==Canvas.KEY_NUM5 || getGameAction(k)==Canvas.FIRE))
		{
			screen=0;
			newScore=0;
			repaint();
		}
	}
}
