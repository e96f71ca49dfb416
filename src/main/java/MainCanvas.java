import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements Runnable
{
	private final static int ST_LOADING=0;//Loading and sound question
	private final static int ST_SPLASH=1;
	private final static int ST_SPLASH2=2;
	private final static int ST_MENU=3;//Main menu
	private final static int ST_SETTINGS=4;//Main menu + settings
	private final static int ST_PLAYING=5;
	private final static int ST_PAUSED=6;//Board hidden, pause message shown
	private final static int ST_GAME_MENU=7;//In-game menu
	private final static int ST_GAME_SETTINGS=8;//In-game menu + settings
	private final static int ST_REVEAL=9;//Board intro animation spreading from the center
	private final static int ST_ANIMSWAPLEFT=10;
	private final static int ST_ANIMSWAPRIGHT=11;
	private final static int ST_ANIMSWAPUP=12;
	private final static int ST_ANIMSWAPDOWN=13;
	private final static int ST_DELETING=14;
	private final static int ST_ANIMDOWN=15;
	private final static int ST_MODE_SELECT=16;
	private final static int ST_GAMEOVER=17;
	private final static int ST_LEVEL_INTRO=18;
	private final static int ST_NO_MOVES=19;
	private final static int ST_HELP=20;//Help from main menu
	private final static int ST_GAME_HELP=21;//Help from in-game menu

	private final static int IMG_LOGO=0;
	private final static int IMG_GEMS=1;
	private final static int IMG_TILES=2;
	private final static int IMG_BORDER=3;
	private final static int IMG_NUMBERS=4;
	private final static int IMG_D1=6;
	private final static int IMG_BACKGROUND=7;
	private final static int IMG_ARROW=8;
	private final static int IMG_ITEM=9;
	private final static int IMG_LETTERS=10;

	public boolean paused=false;//Gameloop paused? (if yes, game logic is not processed)
	private boolean loaded=false;//All content loaded? (used to avoid loading again)

	public static Thread gameThread=null;//When it isn't the running thread, gameloop ends
	private Image splashImage=null;//Used for splash screen
	private Image logoImage=null;//Used for splash screen
	private int logoX=0,logoY=0;//Coords where to draw logo image in menu (logoY==-1 if it isn't drawn)
	private int boxX=0,boxY=0,subBoxY=0;//Coords where to draw menu background box
	private int boxWidth=0,menuHeight=0,subMenuHeight=0;//Dimensions of menu and settings box
	private int itemSpacing=-1;//How much pixels separate items in menu
	private int itemX=0;
	public int selected=0;//Position of cursor in current menu
	private int subSelected=0;//Position of cursor in settings menu
	private int arrowX=0;
	public int arrowY=0,subArrowY=0;//Coords where to draw cursor in current menu or settings menu

	public int state=ST_LOADING;//State of gameloop
	private int soundLevel=0;//Level of sound (0-100)

	private Player midiPlayer=null;//MIDI player object used to play menu music in loop
	private boolean vibrationEnabled=true;//Is vibration enabled

	public String[] currentMenu=null;//Current menu array being used
	private String[] mainMenu=null;
	private String[] continueMenu=null;
	public String[] inGameMenu=null;
	private String[] settingsMenu=null;//Menu array used for displaying settings

	private static final String[] imageNames =//Contains filenames of all images that will be loaded automatically and stored in image array
	{
			"lm",//Logo
			"d",//Gems
			"c",//Board tiles and cursor
			"m",//Menu border
			"n",//Font for numbers
			"h",
			"d1",
			"b",//Background
			"d2",//Menu arrow
			"i",//Icon for menu items
			"f"//Font for letters
	};

	private Image[] images=new Image[imageNames.length];//Array of all images loaded from resources (bundled inside JAR)

	private Image boardBuffer=null;//Contains reference to board buffer
	private Image hudImage=null;//Contains HUD image

	private Font smallFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

	private long startTime=0;//Game time (to calculate remaining time)
	private long splashStartTime=0;//Used for displaying splash screen in desired time period
	private int fadeStep=0;
	private int possibleMoves=0;//Contains number of possible moves
	private int colorCount=0;//Contains currently used colors count for level
	private int blinkCount=0;//Contains counter used for number of blinks during deleting
	private int halfGemSize=0;//Contains half the gem image height (and so icon size for gems)
	private int level=0;//Contains the level (starting with level 0)
	private int cellWidth=0;//Contains width of small cell from border
	private int cellHeight=0;//Contains height of small cell from border
	private int panelX=-1,panelY=-1;//Contains X and Y position of mode selection panel
	private int panelWidth=0,panelHeight=0;//Contains width and height of mode selection panel
	private int secondsLeft=0;//Contains remaining seconds of playing
	private int remainingGems=0;//Contains number of remaining gems to clear
	private int selectorSize=0;//Contains size of tile image
	private int cursorCol=0,cursorRow=0;//Contains map coordinates of cursor
	private int cellSize=0;//Size of cell in gems board
	private int menuX=-1,menuY=-1;
	private int menuWidth=0;
	private int listHeight=0;
	private int visibleRows=0;
	private int listY=0;
	private int boardMode=0;//Board mode (0=classical game, 1=clear all tiles)
	private int gameOverX=0;//Box of game over message
	private int gameOverY=0;
	private int gameOverWidth=0;
	private int gameOverHeight=0;
	private int pageIndex=0;
	private int pageCount=0;
	private int pauseX=0;//Box of pause message
	private int pauseY=0;
	private int pauseWidth=0;
	private int pauseHeight=0;
	private int totalScore=0;
	private int boundsX=-1,boundsY=-1,boundsWidth=0,boundsHeight=0;//Dimensions of menu screen content
	private int animCounter=0;
	private int offsetX=0,offsetY=0;
	private int fallOffset=0;
	private int animSpeed=0;
	private int menuScrollSpeed=5;
	private int panelScrollSpeed=7;
	private int boardX=0;
	private int boardY=0;
	/**
	 * Delay that will be made between animation phases
	 */
	private int frameDelay=0;
	private int timeLimit=0;//Contains time limit in level
	private boolean blinkOn=false;//Toggle for blinking animations
	private boolean selecting=false;//If true, we are in gem selection, if false, we are in moving cursor only
	private boolean loopFinished=true;//Is true when game loop is not running
	private boolean needsRedraw=true;//Is true to redraw whole screen (otherwise, only board is repainted)
	private boolean swapPending=false;//Used to determine if swap back of gems is pending
	private boolean diagonalsEnabled=false;//If true, diagonal lines count too
	private boolean hintShown=false;//If true, no moves dialog is already shown

	private boolean inputLocked=false;//While is this variable set, keys are ignored

	public boolean resumedGame=false;//If a game was left and can be continued

	//Variables used for whole gameplay(game logic)
	private int[][] gems=new int[8][8];//Negative values mark gems to be deleted
	/**
	 * Marks used by board intro animation
	 * 0-no mark
	 * 1-marked in this step
	 * 2-marked before
	 */
	private int[][] clearMarks=null;
	/**
	 * Contain the info if gem is falling
	 */
	private boolean[][] falling=new boolean[8][8];
	private boolean[][] revealed=new boolean[8][8];//Tiles already cleared in board mode 1

	private Vector effects=null;//Score effects
	private Vector lines=null;//Lines of help, level info or no moves text
	private Vector classicModeLines=null,tilesModeLines=null;//Description lines of game modes
	private Random random=new Random();

	private BitmapFont numberFont=null;//Used to display numbers in HUD
	private BitmapFont textFont=null;//Used to display text

	private MenuScreen menu=null;

	private boolean useFallbackImage=false;//If true, first splash image isn't in resources and fallback is used instead

	private static int loadIndex=0;//Index of next image to load
	private static Font titleFont=Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_BOLD,Font.SIZE_SMALL);//Font used on start screen and in menu screen

	private static int recordId=0;//Used to store ID of the only record of settings


	/**
	 * Constructor - called once when game is loaded
	 */
	public MainCanvas()
	{
		super(false);//Key events are not suppressed
		setFullScreenMode(true);

		//Probe numbered background images
		int x=1;
		try
		{
			InputStream is;
			// x is counted up but never used afterwards. Each stream found is closed right away.
			while((is=getClass().getResourceAsStream("/b"+x+".png"))!=null)
			{
				x++;
				is.close();
			}
		}
		catch(Exception ex)
		{}

		//Load images
		try
		{logoImage=Image.createImage("/l.png");}
		catch(Exception ex)
		{}
		try
		{splashImage=Image.createImage("/pow.png");}
		catch(Exception ex)
		{
			useFallbackImage=true;

			try
			{splashImage=Image.createImage("/s.png");}
			catch(Exception ex2)
			{}
		}

		try
		{hudImage=Image.createImage("/sb.png");}
		catch(Exception ex)
		{}

		try
		{Image.createImage("/st.png");}
		catch(Exception ex)
		{}

		//Load settings record
		RecordStore rs=null;
		try
		{
			rs=RecordStore.openRecordStore("A",false);//Open record store if exists
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			// Settings are kept as a single record. Its id is reused when writing in the settings
			// menu.
			recordId=re.nextRecordId();//Take first (the only one)
			byte[] data=rs.getRecord(recordId);
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
			soundLevel=dis.readInt();
			vibrationEnabled=dis.readBoolean();
			rs.closeRecordStore();
		}
		catch(Exception e)//Record doesn't exist
		{resetSettings();}
		finally
		{
			try
			{rs.closeRecordStore();}
			catch(Throwable t)
			{}
		}

		state=ST_LOADING;//Set up initial state of gameloop
	}

	/**
	 * Vibrates device if vibration is enabled
	 */
	private void vibrate()
	{
		if(!vibrationEnabled)return;
		try
		{Display.getDisplay(X.instance).vibrate(150);}
		catch(Exception ex)
		{}
	}


	/**
	 * Starts playing midi
	 */
	private void startMusic()
	{
		try
		{midiPlayer.start();}
		catch(Exception ex)
		{}
	}

	/**
	 * Stops playing midi
	 */
	public final void stopMusic()
	{
		try
		{midiPlayer.stop();}
		catch(Exception ex)
		{}
	}

	/**
	 * Changes volume of midi playing
	 * @param level level in percent (0-100)
	 */
	private void setVolume(int level)
	{
		try
		{
			VolumeControl vc=(VolumeControl)midiPlayer.getControl("VolumeControl");
			vc.setLevel(level);
		}
		catch(Exception ex)
		{}
	}

	/**
	 * Positions current menu and logo image on screen
	 */
	public final void layoutMenu()
	{
		boxX=Globals.width/2-boxWidth/2;
		menuHeight=images[IMG_ITEM].getHeight()*currentMenu.length+itemSpacing*(currentMenu.length-1)+(cellHeight<<1);//Count height of menu background box

		if(images[IMG_LOGO]!=null)
		{//If logo image exists
			if(menuHeight+images[IMG_LOGO].getHeight()>Globals.height)
			{//If logo & menu don't fit on screen together
				// When the logo does not fit even overlapping both border cells, it is hidden and
				// the menu is centered.
				if(menuHeight+images[IMG_LOGO].getHeight()-(cellHeight<<1)>Globals.height)
				{//Center menu and don't draw logo
					boxY=Globals.height/2-menuHeight/2;
					logoY=-1;
				}
				else
				{
					if(menuHeight+images[IMG_LOGO].getHeight()-cellHeight<=Globals.height)
					{//Align menu to bottom of screen
						boxY=Globals.height-menuHeight;
						logoY=0;
					}
					else
					{//Logo partially overlaps menu, move menu little down
						if(menuHeight+images[IMG_LOGO].getHeight()-(cellHeight<<1)<=Globals.height)
						{
							boxY=Globals.height-menuHeight+cellHeight;
							logoY=0;
						}
					}
				}
			}
			else
			{//Menu fits on screen, so distribute free space between logo and menu
				int spaceAvailable=Globals.height-(menuHeight+images[IMG_LOGO].getHeight());
				int offset=spaceAvailable/2;
				// The gap between logo and menu is half the free space, capped at the logo height.
				if(offset>images[IMG_LOGO].getHeight())offset=images[IMG_LOGO].getHeight();
				logoY=Globals.height/2-(images[IMG_LOGO].getHeight()+menuHeight+offset)/2;
				boxY=logoY+images[IMG_LOGO].getHeight()+offset;
			}
		}
		else
		{//If logo image doesn't exist, then just center menu
			logoY=-1;
			boxY=Globals.height/2-menuHeight/2;
		}

		arrowX=itemX+2;
		arrowY=rowY(selected,boxY);
	}

	/**
	 * Counts Y of menu item from box position
	 * @param index Index of item
	 * @return Y where to draw cursor (top)
	 */
	private int rowY(int index,int boxY)
	{
		// The -2 lifts the cursor arrow two pixels above the item image.
		return boxY+cellHeight+(images[IMG_ITEM].getHeight()+itemSpacing)*index-2;
	}

	/**
	 * Counts mode selection panel item Y
	 * @param which Panel item number
	 * @return Y position for panel item
	 */
	private int getPanelItemY(int which)
	{
		if(which==0)return panelY+cellWidth-2;
		else return panelY+panelHeight/2-2;
	}

	/**
	 * Draws the red box with border
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param g
	 */
	private void drawBox(int x,int y,int width,int height,Graphics g)
	{
		// Whole border cells are counted. A size that divides exactly drops one, so the corners
		// drawn below do not overlap the last cell.
		int rows=height/cellHeight;//Last one will be processed separately
		int cols=width/cellWidth;//Last one will be processed separately
		// When the size divides exactly, one cell is dropped so the edges do not repeat the
		// corner.
		if(height%cellHeight==0)rows--;
		if(width%cellWidth==0)cols--;
		g.setColor(0xa60405);
		g.fillRect(x+2,y+2,width-4,height-4);
		for(int n=1;n<rows;n++)
		{
			g.setClip(x,y+n*cellHeight,cellWidth,cellHeight);
			g.drawImage(images[IMG_BORDER],x,y+n*cellHeight-cellHeight,Graphics.TOP|Graphics.LEFT);
			g.setClip(x+width-cellWidth,y+n*cellHeight,cellWidth,cellHeight);
			g.drawImage(images[IMG_BORDER],x+width,y+n*cellHeight-cellHeight,Graphics.TOP|Graphics.RIGHT);
		}
		for(int n=1;n<cols;n++)
		{
			g.setClip(x+n*cellWidth,y,cellWidth,cellHeight);
			g.drawImage(images[IMG_BORDER],x+n*cellWidth-cellWidth,y,Graphics.TOP|Graphics.LEFT);
			g.setClip(x+n*cellWidth,y+height-cellHeight,cellWidth,cellHeight);
			g.drawImage(images[IMG_BORDER],x+n*cellWidth-cellWidth,y+height,Graphics.BOTTOM|Graphics.LEFT);
		}
		g.setClip(x,y,cellWidth,cellHeight);
		g.drawImage(images[IMG_BORDER],x,y,Graphics.TOP|Graphics.LEFT);
		g.setClip(x+width-cellWidth,y,cellWidth,cellHeight);
		g.drawImage(images[IMG_BORDER],x+width,y,Graphics.TOP|Graphics.RIGHT);
		g.setClip(x,y+height-cellHeight,cellWidth,cellHeight);
		g.drawImage(images[IMG_BORDER],x,y+height,Graphics.BOTTOM|Graphics.LEFT);
		g.setClip(x+width-cellWidth,y+height-cellHeight,cellWidth,cellHeight);
		g.drawImage(images[IMG_BORDER],x+width,y+height,Graphics.BOTTOM|Graphics.RIGHT);
		g.setClip(0,0,Globals.width,Globals.height);
	}

	/**
	 * Draws the box open at the bottom (used for soft key labels)
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param g
	 */
	private void drawBottomBox(int x,int y,int width,int height,Graphics g)
	{
		int rows=height/cellHeight;//Last one will be processed separately
		int cols=width/cellWidth;//Last one will be processed separately
		if(height%cellHeight==0)rows--;
		if(width%cellWidth==0)cols--;
		g.setColor(0x832b0c);
		g.fillRect(x+2,y+2,width-4,height-2);
		// Side pieces are drawn from the bottom up, and the bottom row is left open.
		for(int n=1;n<=rows;n++)
		{
			g.setClip(x,y+height-n*cellHeight,cellWidth,cellHeight);
			g.drawImage(images[IMG_BORDER],x,y+height-n*cellHeight-cellHeight,Graphics.TOP|Graphics.LEFT);
			g.setClip(x+width-cellWidth,y+height-n*cellHeight,cellWidth,cellHeight);
			g.drawImage(images[IMG_BORDER],x+width,y+height-n*cellHeight-cellHeight,Graphics.TOP|Graphics.RIGHT);
		}
		for(int n=1;n<cols;n++)
		{
			g.setClip(x+n*cellWidth,y,cellWidth,cellHeight);
			g.drawImage(images[IMG_BORDER],x+n*cellWidth-cellWidth,y,Graphics.TOP|Graphics.LEFT);
		}
		g.setClip(x,y,cellWidth,cellHeight);
		g.drawImage(images[IMG_BORDER],x,y,Graphics.TOP|Graphics.LEFT);
		g.setClip(x+width-cellWidth,y,cellWidth,cellHeight);
		g.drawImage(images[IMG_BORDER],x+width,y,Graphics.TOP|Graphics.RIGHT);
		g.setClip(0,0,Globals.width,Globals.height);
	}

	/**
	 * Count lines that fit to one page of level info
	 * @return
	 */
	private int hintLinesPerPage()
	{
		// Three text lines are reserved for the title, the underline and spacing.
		return (listHeight-(cellHeight<<1))/textFont.getHeight()-3;
	}

	/**
	 * Draws the menu or settings menu
	 * @param g Graphics object
	 * @param item Menu to be displayed
	 * @param y Y of cursor
	 */
	private void drawMenu(Graphics g,String[] item,int y)
	{
		int top;
		if(item==settingsMenu)
		{//Settings menu has its own box
			drawBox(boxX,subBoxY,boxWidth,subMenuHeight,g);
			top=subBoxY;
		}
		else
		{
			drawBox(boxX,boxY,boxWidth,menuHeight,g);
			top=boxY;
		}

		for(int n=0;n<item.length;n++)
		{
			int itemY=top+cellHeight+(images[IMG_ITEM].getHeight()+itemSpacing)*n;
			g.drawImage(images[IMG_ITEM],itemX,itemY,Graphics.TOP|Graphics.LEFT);
			g.setFont(smallFont);
			g.setColor(0x832b0c);
			g.drawString(item[n],itemX+28,itemY+images[IMG_ITEM].getHeight()/2-smallFont.getHeight()/2,Graphics.TOP|Graphics.LEFT);
		}

		g.drawImage(images[IMG_ARROW],arrowX,y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Repaint the game screen
	 */
	public final void redraw()
	{
		Graphics g=getGraphics();
		switch(state)
		{
			case ST_LOADING://Sound question
				g.setColor(0,0,0);
				g.fillRect(0,0,Globals.width,Globals.height);
				g.setFont(titleFont);
				g.setColor(255,255,255);
				g.drawString(Globals.getString(0,"/s.bin"),Globals.width>>1,Globals.height>>1,Graphics.HCENTER|Graphics.BASELINE);
				g.drawString(Globals.getString(1,"/s.bin"),3,Globals.height-3,Graphics.BOTTOM|Graphics.LEFT);
				g.drawString(Globals.getString(2,"/s.bin"),Globals.width-3,Globals.height-3,Graphics.BOTTOM|Graphics.RIGHT);
			break;

			case ST_SPLASH:
			{
				// effectHeight moves by a tenth of the screen height per fadeStep. On a 160-pixel
				// screen, step 3 is 48 pixels.
				int effectHeight=Globals.height*100/10*fadeStep/100;
				if(fadeStep<10)
				{//Slide logo up and splash image in
					g.setColor(0);
					g.fillRect(0,0,Globals.width,Globals.height);
					g.drawImage(logoImage,Globals.width/2,Globals.height/2-effectHeight,Graphics.HCENTER|Graphics.VCENTER);
					g.drawImage(splashImage,Globals.width/2,Globals.height+Globals.height/2-effectHeight,Graphics.HCENTER|Graphics.VCENTER);
				}
				else
				{
					g.setColor(0);
					g.fillRect(0,0,Globals.width,Globals.height);
					g.drawImage(splashImage,Globals.width/2,Globals.height/2,Graphics.HCENTER|Graphics.VCENTER);
				}
			}
			break;

			case ST_SPLASH2:
				if(splashImage!=null)g.drawImage(splashImage,Globals.width/2,Globals.height/2,Graphics.HCENTER|Graphics.VCENTER);
				else
				{
					g.setColor(0,0,0);
					g.fillRect(0,0,Globals.width,Globals.height);
				}
			break;

			case ST_MENU://Main menu
				drawBackground(g);
				drawMenu(g,currentMenu,arrowY);
				if(logoY!=-1)g.drawImage(images[IMG_LOGO],logoX,logoY,Graphics.TOP|Graphics.LEFT);
			break;

			case ST_SETTINGS://Main menu + settings
				drawBackground(g);
				drawMenu(g,currentMenu,arrowY);
				if(logoY!=-1)g.drawImage(images[IMG_LOGO],logoX,logoY,Graphics.TOP|Graphics.LEFT);
				drawMenu(g,settingsMenu,subArrowY);
			break;

			case ST_PLAYING:
			case ST_PAUSED:
			case ST_REVEAL:
			case ST_ANIMSWAPLEFT:
			case ST_ANIMSWAPRIGHT:
			case ST_ANIMSWAPUP:
			case ST_ANIMSWAPDOWN:
			case ST_DELETING:
			case ST_ANIMDOWN:
			case ST_GAMEOVER:
				drawGame(g);
			break;

			case ST_GAME_MENU:
				drawGame(g);
				drawMenu(g,currentMenu,arrowY);
			break;

			case ST_GAME_SETTINGS:
				drawGame(g);
				drawMenu(g,currentMenu,arrowY);
				drawMenu(g,settingsMenu,subArrowY);
			break;

			case ST_MODE_SELECT://Game mode selection
			{
				drawBox(panelX,panelY,panelWidth,panelHeight,g);
				int y=panelY+cellHeight;
				g.drawImage(images[IMG_ITEM],panelX+cellWidth,y,Graphics.TOP|Graphics.LEFT);
				g.setFont(smallFont);
				g.setColor(0x832b0c);
				g.drawString(Globals.getString(25,"/s.bin"),panelX+cellWidth+images[IMG_ARROW].getWidth()+2,y+images[IMG_ITEM].getHeight()/2-smallFont.getHeight()/2,Graphics.TOP|Graphics.LEFT);
				y+=images[IMG_ITEM].getHeight();
				for(int n=0;n<classicModeLines.size();n++)
				{
					g.setFont(smallFont);
					g.setColor(0xffffff);
					g.drawString((String)classicModeLines.elementAt(n),panelX+cellWidth+5,y,Graphics.TOP|Graphics.LEFT);
					y+=smallFont.getHeight();
				}
				y=panelY+panelHeight/2;
				g.drawImage(images[IMG_ITEM],panelX+cellWidth,y,Graphics.TOP|Graphics.LEFT);
				g.setFont(smallFont);
				g.setColor(0x832b0c);
				g.drawString(Globals.getString(26,"/s.bin"),panelX+cellWidth+images[IMG_ARROW].getWidth()+2,y+images[IMG_ITEM].getHeight()/2-smallFont.getHeight()/2,Graphics.TOP|Graphics.LEFT);
				y+=images[IMG_ITEM].getHeight();
				for(int n=0;n<tilesModeLines.size();n++)
				{
					g.setFont(smallFont);
					g.setColor(0xffffff);
					g.drawString((String)tilesModeLines.elementAt(n),panelX+cellWidth+5,y,Graphics.TOP|Graphics.LEFT);
					y+=smallFont.getHeight();
				}
				g.drawImage(images[IMG_ARROW],arrowX,arrowY,Graphics.TOP|Graphics.LEFT);
			}
			break;

			case ST_LEVEL_INTRO://Level info before playing
			{
				drawGame(g);
				drawBox(menuX,menuY,menuWidth,listHeight,g);
				int textX=menuX+cellWidth;
				int textOffset=halfGemSize+2;
				int ofs=listY;
				g.setColor(0xffffff);
				g.setFont(smallFont);
				g.drawString(Globals.getString((level==0)?16:20,"/s.bin"),Globals.width/2,ofs,Graphics.TOP|Graphics.HCENTER);
				ofs+=smallFont.getHeight();
				g.setColor(255,255,255);
				g.drawLine(textX,ofs+textFont.getHeight()/2,textX+menuWidth-(cellWidth<<1),ofs+textFont.getHeight()/2);//Draw underline
				ofs+=textFont.getHeight();
				int perPage=hintLinesPerPage();
				// The loop stops at the end of the lines or at the page limit, whichever comes
				// first.
				for(int n=0;n<perPage && n+pageIndex*perPage!=lines.size();n++)
				{
					String s=(String)lines.elementAt(n+pageIndex*perPage);
					if(s.startsWith("-"))//Line starts with gem icon
					{
						g.setClip(textX,ofs+textFont.getHeight()/2-halfGemSize/2,halfGemSize,halfGemSize);
						g.drawImage(images[IMG_GEMS],textX,ofs+textFont.getHeight()/2-halfGemSize/2,Graphics.TOP|Graphics.LEFT);
						g.setClip(0,0,Globals.width,Globals.height);
						g.drawString(s.substring(1),textX+textOffset,ofs,Graphics.TOP|Graphics.LEFT);
					}
					else g.drawString(s,textX+textOffset,ofs,Graphics.TOP|Graphics.LEFT);
					ofs+=smallFont.getHeight();
				}
			}
			break;

			case ST_NO_MOVES://No possible moves message
			{
				drawGame(g);
				drawBox(10,10,Globals.width-20,Globals.height-20,g);
				int textY=Globals.height/2-lines.size()*textFont.getHeight()/2;
				for(int n=0;n<lines.size();n++)
				{
					String s=(String)lines.elementAt(n);
					textFont.drawChars(g,s.toCharArray(),Globals.width/2,textY,Graphics.TOP|Graphics.HCENTER);
					textY+=textFont.getHeight();
				}
			}
			break;

			case ST_HELP:
			case ST_GAME_HELP:
			{
				if(state==ST_GAME_HELP)drawGame(g);
				else drawBackground(g);
				drawMenu(g,currentMenu,arrowY);
				if(logoY!=-1)g.drawImage(images[IMG_LOGO],logoX,logoY,Graphics.TOP|Graphics.LEFT);

				drawBox(menuX,menuY,menuWidth,listHeight,g);
				int y=listY;
				// The last visible row is kept for the page counter.
				for(int n=0;n<visibleRows-1 && n+pageIndex*(visibleRows-1)!=lines.size();n++)
				{
					g.setFont(smallFont);
					g.setColor(0xffffff);
					g.drawString((String)lines.elementAt(n+pageIndex*(visibleRows-1)),menuX+cellWidth,y,Graphics.TOP|Graphics.LEFT);
					y+=smallFont.getHeight();
				}
				g.drawString((pageIndex+1)+"/"+(pageCount+1),menuX+menuWidth-cellWidth,listY+(visibleRows-1)*smallFont.getHeight(),Graphics.TOP|Graphics.RIGHT);
				drawLeftSoftKey(g,Globals.getString(29,"/s.bin").toLowerCase());
			}
			break;

			default:
			break;
		}
		flushGraphics();
	}

	/**
	 * Draws background image
	 * @param g Graphics object
	 */
	private void drawBackground(Graphics g)
	{
		if(images[IMG_BACKGROUND]!=null)g.drawImage(images[IMG_BACKGROUND],0,0,Graphics.TOP|Graphics.LEFT);
		else
		{
			g.setColor(0x175284);
			g.fillRect(0,0,Globals.width,Globals.height);
		}
	}

	/**
	 * Called on key press event
	 * @param k Key code
	 */
	protected final synchronized void keyPressed(int k)
	{
		if(inputLocked)return;//Don't input while key locked set

		int action=9999;//No game action
		// Soft key codes are compared by absolute value because some devices report them with the
		// opposite sign. They are kept out of getGameAction so a soft key cannot be read as a
		// direction or FIRE.
		if(Math.abs(k)!=Math.abs(Globals.leftSoftKey) && Math.abs(k)!=Math.abs(Globals.rightSoftKey))action=getGameAction(k);//Soft keys are not processed as game actions

		boolean fire=(k==Canvas.KEY_NUM5 || action==Canvas.FIRE);
		// Keys 1 and 3 set both left/right and up. In the playing state left and right are checked
		// first, so 1 and 3 move horizontally there.
		boolean left=(k==Canvas.KEY_NUM4 || action==Canvas.LEFT || k==Canvas.KEY_NUM1);
		boolean up=(k==Canvas.KEY_NUM2 || action==Canvas.UP || k==Canvas.KEY_NUM1 || k==Canvas.KEY_NUM3);
		boolean right=(k==Canvas.KEY_NUM6 || action==Canvas.RIGHT || k==Canvas.KEY_NUM3);
		boolean down=(k==Canvas.KEY_NUM8 || action==Canvas.DOWN);
		boolean leftSoft=Math.abs(k)==Math.abs(Globals.leftSoftKey);
		boolean rightSoft=Math.abs(k)==Math.abs(Globals.rightSoftKey);

		switch(state)
		{
			case ST_LOADING://Answer of sound question
				if(leftSoft)
				{
					// A stored non-zero level is kept. Only a silent setting is raised to 50.
					if(soundLevel==0)soundLevel=50;
				}
				else soundLevel=0;
				state=ST_SPLASH;
				redraw();
				splashStartTime=System.currentTimeMillis();
				// The loader thread runs run() in the ST_SPLASH state. It loads the images and
				// plays the splash.
				new Thread(this).start();
			return;

			case ST_SPLASH2://Skip the splash screen and start with menu
				state=ST_MENU;
				logoImage=null;
				splashImage=null;
				redraw();
			return;

			case ST_MENU:
			case ST_GAME_MENU:
				needsRedraw=true;
				if(!up && !down)
				{
					if(fire)
					{//Is FIRE button pressed?
						if(currentMenu[selected].equals(Globals.getString(3,"/s.bin").toLowerCase()))
						{//New game - select game mode
							state=ST_MODE_SELECT;
							classicModeLines=Globals.wrapText(Globals.getString(22,"/s.bin").toLowerCase().toCharArray(),smallFont,panelWidth-cellWidth-10);
							tilesModeLines=Globals.wrapText(Globals.getString(23,"/s.bin").toLowerCase().toCharArray(),smallFont,panelWidth-cellWidth-10);
							arrowX=panelX+cellWidth+2;
							arrowY=getPanelItemY(boardMode);
							gameThread=null;//Stop running game loop
							redraw();
						}
						else if(currentMenu[selected].equals(Globals.getString(5,"/s.bin").toLowerCase()))
						{//Settings
							state=(state==ST_GAME_MENU)?ST_GAME_SETTINGS:ST_SETTINGS;
							subSelected=0;
							subArrowY=rowY(subSelected,subBoxY);
							redraw();
						}
						else if(currentMenu[selected].equals(Globals.getString(4,"/s.bin").toLowerCase()))
						{//Continue game
							if(soundLevel>0)stopMusic();
							needsRedraw=true;
							state=ST_PLAYING;

							//Delete saved game
							deleteSavedGame();

							resumedGame=false;
							if(gameThread==null)
							{
								gameThread=new Thread(this);
								gameThread.start();
							}
							else resumeGame(false);
						}
						else if(currentMenu[selected].equals(Globals.getString(13,"/s.bin").toLowerCase()))
						{//Leave game to main menu
							currentMenu=continueMenu;
							selected=0;
							layoutMenu();

							if(soundLevel>0)startMusic();
							state=ST_MENU;
							// The saved game records startTime as elapsed time, because pauseGame
							// ran when the in-game menu opened.
							saveGame();
							resumedGame=true;
							redraw();
						}
						else if(currentMenu[selected].equals(Globals.getString(7,"/s.bin").toLowerCase()))
						{//Quit application
							X.quit();
						}
						else if(currentMenu[selected].equals(Globals.getString(12,"/s.bin").toLowerCase()))
						{//Show menu screen
							Display.getDisplay(X.instance).setCurrent(menu);
							menu.show();
						}
						else if(currentMenu[selected].equals(Globals.getString(6,"/s.bin").toLowerCase()))
						{//Help
							state=(state==ST_MENU)?ST_HELP:ST_GAME_HELP;
							lines=Globals.wrapText(new StringBuffer().append(Globals.getString(27,"/s.bin").toLowerCase()).append(" ").append(Globals.getString(28,"/s.bin").toLowerCase()).toString().toCharArray(),smallFont,menuWidth-(cellWidth<<1));
							pageIndex=0;
							// The help page count is zero-based, so pageIndex may go up to
							// pageCount. An exact multiple of the lines per page is corrected down
							// by one.
							pageCount=lines.size()/(visibleRows-1);
							if(lines.size()%(visibleRows-1)==0)pageCount--;
							redraw();
						}
					}
					return;
				}
				if(up)
				{
					if(selected>0)
					{
						selected--;
						new ScrollAnimator(this,rowY(selected,boxY),menuScrollSpeed,false).start();
					}
					return;
				}
				if(selected<currentMenu.length-1)
				{
					selected++;
					new ScrollAnimator(this,rowY(selected,boxY),menuScrollSpeed,false).start();
				}
			return;

			case ST_SETTINGS:
			case ST_GAME_SETTINGS:
				needsRedraw=true;
				if(!up && !down)
				{
					if(fire)
					{//Is FIRE button pressed?
						if(settingsMenu[subSelected].startsWith(Globals.getString(8,"/s.bin").toLowerCase()))
						{//Increase sound
							// Increasing from 0 starts the music. Going past 100 wraps back to 0
							// and stops it.
							if(soundLevel==0)startMusic();
							soundLevel+=10;
							if(soundLevel>100)
							{
								soundLevel=0;
								stopMusic();
							}
							else setVolume(soundLevel);
							settingsMenu[subSelected]=new StringBuffer().append(Globals.getString(8,"/s.bin").toLowerCase()).append(" ").append((soundLevel==0)?Globals.getString(11,"/s.bin").toLowerCase():new StringBuffer().append(String.valueOf(soundLevel)).append("%").toString()).toString();
							redraw();
						}
						if(settingsMenu[subSelected].startsWith(Globals.getString(9,"/s.bin").toLowerCase()))
						{//Switch vibration (on/off)
							vibrationEnabled=!vibrationEnabled;
							settingsMenu[subSelected]=new StringBuffer().append(Globals.getString(9,"/s.bin").toLowerCase()).append(" ").append((vibrationEnabled)?Globals.getString(10,"/s.bin").toLowerCase():Globals.getString(11,"/s.bin").toLowerCase()).toString();
							redraw();
						}
						if(settingsMenu[subSelected].equals(Globals.getString(14,"/s.bin").toLowerCase()))
						{//Return from settings
							state=(state==ST_GAME_SETTINGS)?ST_GAME_MENU:ST_MENU;
							//Save settings
							RecordStore rs=null;
							try
							{
								rs=RecordStore.openRecordStore("A",false);//Open store without create if doesn't exist
								ByteArrayOutputStream baos=new ByteArrayOutputStream();
								DataOutputStream dos=new DataOutputStream(baos);
								dos.writeInt(soundLevel);
								dos.writeBoolean(vibrationEnabled);
								byte[] data=baos.toByteArray();
								// The record is overwritten in place under the id found at
								// startup. If the store is missing, the exception is swallowed and
								// nothing is saved.
								rs.setRecord(recordId,data,0,data.length);
								rs.closeRecordStore();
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

							redraw();
						}
					}
					return;
				}
				if(up)
				{
					if(subSelected>0)
					{
						subSelected--;
						new ScrollAnimator(this,rowY(subSelected,subBoxY),menuScrollSpeed,true).start();
					}
					return;
				}
				if(subSelected<settingsMenu.length-1)
				{
					subSelected++;
					new ScrollAnimator(this,rowY(subSelected,subBoxY),menuScrollSpeed,true).start();
				}
			return;

			case ST_PLAYING:
				// This guard is always true because the case already fixes state to ST_PLAYING, so
				// the animation states are blocked by the switch itself.
				if(state!=ST_REVEAL && state!=ST_ANIMSWAPLEFT && state!=ST_ANIMSWAPRIGHT && state!=ST_ANIMSWAPUP && state!=ST_ANIMSWAPDOWN && state!=ST_DELETING && state!=ST_ANIMDOWN)
				{
					if(leftSoft)
					{//In-game menu
						pauseGame(false);
						state=ST_GAME_MENU;
						currentMenu=inGameMenu;
						selected=0;
						layoutMenu();
						break;
					}
					if(rightSoft)
					{//Pause with hidden board
						pauseGame(true);
						clearMarks=new int[8][8];
						state=ST_PAUSED;
						break;
					}
					if(left)
					{
						if(cursorCol>0)
						{
							// Setting the state only starts the animation. The game loop moves the
							// offsets over 4 frames and then calls finishSwap, which moves the
							// cursor.
							state=ST_ANIMSWAPLEFT;
							return;
						}
					}
					else if(right)
					{
						if(cursorCol<7)
						{
							state=ST_ANIMSWAPRIGHT;
							return;
						}
					}
					else if(up)
					{
						if(cursorRow>0)
						{
							state=ST_ANIMSWAPUP;
							return;
						}
					}
					else if(down)
					{
						if(cursorRow<7)
						{
							state=ST_ANIMSWAPDOWN;
							return;
						}
					}
					else if(fire)
					{
						selecting=!selecting;
					}
					return;
				}
			return;

			case ST_PAUSED:
				if(fire)
				{
					state=ST_PLAYING;
					resumeGame(true);
				}
			return;

			case ST_MODE_SELECT:
				if(down && boardMode==0)
				{
					boardMode=1;
					new ScrollAnimator(this,getPanelItemY(boardMode),panelScrollSpeed,false).start();
					return;
				}
				if(up && boardMode==1)
				{
					boardMode=0;
					new ScrollAnimator(this,getPanelItemY(boardMode),panelScrollSpeed,false).start();
					return;
				}
				if(fire)
				{//Start new game
					// The old loop is stopped before the new thread is made, so only the new
					// thread passes the gameThread check.
					gameThread=null;
					needsRedraw=true;
					paused=false;
					boardBuffer=null;
					state=ST_PLAYING;
					gameThread=new Thread(this);
					gameThread.start();
					if(soundLevel>0)
					{
						stopMusic();
						return;
					}
				}
			return;

			case ST_GAMEOVER:
				if(fire)
				{
					currentMenu=mainMenu;
					selected=0;
					layoutMenu();
					if(soundLevel>0)startMusic();
					state=ST_MENU;
					boardBuffer=null;
					if(menu.isHighScore(totalScore))
					{
						menu.addHighScore(totalScore);
						Display.getDisplay(X.instance).setCurrent(menu);
						menu.show();
						return;
					}
					redraw();
				}
			return;

			case ST_LEVEL_INTRO:
				if(fire)
				{//Start level
					// This starts a fresh board for every level. The gems and revealed flags are
					// regenerated.
					initBoard(true);
					countPossibleMoves();//Moves of the board now played
					startTime=0;
					state=ST_REVEAL;
					frameDelay=100;
					needsRedraw=true;
					resumeGame(false);
					return;
				}
				if(down)
				{//Next page
					if(pageIndex<pageCount-1)
					{
						pageIndex++;
						needsRedraw=true;
						break;
					}
					return;
				}
				if(up && pageIndex>0)
				{//Previous page
					pageIndex--;
					needsRedraw=true;
					break;
				}
			return;

			case ST_NO_MOVES:
				if(fire)
				{
					state=ST_PLAYING;
					needsRedraw=true;
					resumeGame(false);
				}
			return;

			case ST_HELP:
			case ST_GAME_HELP:
				if(up)
				{
					if(pageIndex>0)
					{
						pageIndex--;
						break;
					}
					return;
				}
				if(down)
				{
					if(pageIndex<pageCount)
					{
						pageIndex++;
						break;
					}
					return;
				}
				if(leftSoft)
				{
					lines=null;
					if(state==ST_HELP)
					{
						state=ST_MENU;
						break;
					}
					needsRedraw=true;
					state=ST_GAME_MENU;
					break;
				}
			return;

			default:
			return;
		}

		redraw();//Repaint screen
	}

	/**
	 * Pauses the game
	 * @param hideBoard If true, board is redrawn with random gems
	 */
	public final void pauseGame(boolean hideBoard)
	{
		paused=true;
		// Turns startTime into elapsed milliseconds while paused. resumeGame subtracts it from the
		// current time again, so the pause time is not counted against the limit.
		startTime=System.currentTimeMillis()-startTime;
		if(hideBoard)
		{
			Graphics g=boardBuffer.getGraphics();
			for(int y=0;y<8;y++)
			{
				for(int x=0;x<8;x++)
				{
					// Random colors from 1 to colorCount hide the real board while paused. The
					// real gems array is left untouched, and resumeGame(true) redraws it.
					switch(Math.abs((random.nextInt())%colorCount)+1)
					{
						case 1:
							drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
							drawGem(g,x*cellSize+1,y*cellSize+1,1,0);
						break;

						case 2:
							drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
							drawGem(g,x*cellSize+1,y*cellSize+1,2,0);
						break;

						case 3:
							drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
							drawGem(g,x*cellSize+1,y*cellSize+1,3,0);
						break;

						case 4:
							drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
							drawGem(g,x*cellSize+1,y*cellSize+1,4,0);
						break;

						case 5:
							drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
							drawGem(g,x*cellSize+1,y*cellSize+1,5,0);
						break;

						case 6:
							drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
							drawGem(g,x*cellSize+1,y*cellSize+1,6,0);
						break;

						case 7:
							drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
							drawGem(g,x*cellSize+1,y*cellSize+1,7,0);
						break;
					}
				}
			}
		}
	}

	/**
	 * Resumes the game
	 * @param reset If true, board is redrawn with real gems
	 */
	private void resumeGame(boolean reset)
	{
		// The reverse of pauseGame: elapsed time becomes a start timestamp again. It must be
		// paired with exactly one earlier pauseGame, or the timer is off by the whole clock value.
		startTime=System.currentTimeMillis()-startTime;
		paused=false;
		if(reset)
		{
			Graphics g=boardBuffer.getGraphics();
			for(int y=0;y<8;y++)
			{
				for(int x=0;x<8;x++)
				{
					drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
					drawGem(g,x*cellSize+1,y*cellSize+1,gems[y][x],0);
				}
			}
		}
	}

	/**
	 * Loads content and shows splash screen, or runs the game loop
	 */
	public final void run()
	{
		switch(state)
		{
			case ST_LOADING:
			case ST_SPLASH:
				if(!loaded)
				{
					try
					{
						// loadIndex is static, so loading resumes where it stopped if an earlier
						// run failed partway. redraw between images keeps the loading screen
						// updated.
						while(loadIndex<imageNames.length)
						{
							Thread.yield();
							try
							{images[loadIndex]=Image.createImage("/"+imageNames[loadIndex]+".png");}
							catch(Exception ex)
							{}
							redraw();
							loadIndex++;
						}

						// Glyph widths must match the characters one to one, and in order.
						numberFont=new BitmapFont(images[IMG_NUMBERS],"0123456789".toCharArray(),new short[]{//Width of every char
								6,//0
								4,//1
								6,//2
								6,//3
								6,//4
								5,//5
								5,//6
								5,//7
								6,//8
								5//9
						},1,5);

						// Each \n in the charset starts a new row of glyphs in the image. The
						// widths below follow the same row order.
						textFont=new BitmapFont(images[IMG_LETTERS],(
									"abcdefghijklmnopqrst:\n"+
									"uvwxyz\u00e1\u00e4\u010d\u010f\u00e9\u00ed\u013e\u0148\u00f3\u00f4\u0159\u0161\u0165\u00fa\n"+
									"\u00fd\u017e1234567890!@#$%*()_\n"+
									"+-=[]\\{};,./<>?\"\u00f1\u00fc\u016f\u00f6\u011b'").toCharArray(),new short[]{//Width of every char, one line per row of chars
								5,5,5,5,5,5,5,5,1,5,5,5,5,5,5,5,5,5,5,5,1,
								5,5,5,5,5,5,5,5,5,5,5,2,5,5,5,5,5,5,5,5,
								5,5,5,5,5,5,5,5,5,5,5,5,1,5,5,5,5,5,2,2,5,
								5,5,5,2,2,5,3,3,1,1,1,5,3,3,4,3,5,5,5,5,5,1
						},1,5);

						//Border image contains 3x3 cells
						cellWidth=images[IMG_BORDER].getWidth()/3;
						cellHeight=images[IMG_BORDER].getHeight()/3;

						switch(Globals.width)
						{
							case 128:
								menuX=0;menuWidth=Globals.width;
								menuY=0;listHeight=Globals.height;
								panelX=0;panelWidth=Globals.width;
								panelY=0;panelHeight=Globals.height;
								itemSpacing=1;//Set space between menu items
							break;
							default:
								menuX=10;menuWidth=Globals.width-20;
								menuY=10;listHeight=Globals.height-20;
								panelX=10;panelWidth=Globals.width-20;
								panelY=5;panelHeight=Globals.height-10;
								itemSpacing=3;//Set space between menu items
							break;
						}

						//Pause and game over boxes
						pauseWidth=textFont.stringWidth(Globals.getString(24,"/s.bin").toLowerCase().toCharArray())+(cellWidth<<1);
						pauseHeight=textFont.getHeight()+(cellHeight<<1);
						pauseX=Globals.width/2-pauseWidth/2;
						pauseY=Globals.height/2-pauseHeight/2;
						gameOverWidth=textFont.stringWidth(Globals.getString(15,"/s.bin").toLowerCase().toCharArray())+(cellWidth<<1);
						gameOverHeight=pauseHeight;
						gameOverX=Globals.width/2-gameOverWidth/2;
						gameOverY=pauseY;

						// -1 means the bounds are not set yet. They are computed only once.
						if(boundsX==-1)
						{
							boundsX=cellWidth+5;
							boundsWidth=Globals.width-(cellWidth<<1)-10;
						}
						if(boundsY==-1)
						{
							boundsY=cellHeight+5;
							boundsHeight=Globals.height-(textFont.getHeight()+cellHeight/2+cellHeight+5+boundsY);
						}
						menu=new MenuScreen("muvrox",this,titleFont,Globals.leftSoftKey,Globals.rightSoftKey,1,boundsX,boundsY,boundsWidth,boundsHeight,Globals.width,Globals.height);

						boxWidth=images[IMG_ITEM].getWidth()+20;
						itemX=Globals.width/2-images[IMG_ITEM].getWidth()/2;
						logoX=Globals.width/2-(images[IMG_LOGO]!=null?(images[IMG_LOGO].getWidth()/2):0);

						//Count lines of text that fit into list box
						int rows=1;
						// visibleRows ends as the largest row count whose text height plus the top
						// and bottom border still stays under listHeight. rows is incremented
						// before the assignment, so this is one more than the last n that passed
						// the test.
						while(true)
						{
							int n=rows++;
							if((cellHeight<<1)+smallFont.getHeight()*n>=listHeight)break;
							visibleRows=rows;
						}
						listY=Globals.height/2-visibleRows*smallFont.getHeight()/2;

						mainMenu=new String[]{
								Globals.getString(3,"/s.bin").toLowerCase(),
								Globals.getString(12,"/s.bin").toLowerCase(),
								Globals.getString(5,"/s.bin").toLowerCase(),
								Globals.getString(6,"/s.bin").toLowerCase(),
								Globals.getString(7,"/s.bin").toLowerCase()
						};
						continueMenu=new String[]{
								Globals.getString(4,"/s.bin").toLowerCase(),
								Globals.getString(3,"/s.bin").toLowerCase(),
								Globals.getString(12,"/s.bin").toLowerCase(),
								Globals.getString(5,"/s.bin").toLowerCase(),
								Globals.getString(6,"/s.bin").toLowerCase(),
								Globals.getString(7,"/s.bin").toLowerCase()
						};
						settingsMenu=new String[]{
								new StringBuffer().append(Globals.getString(8,"/s.bin").toLowerCase()).append(" ").append((soundLevel==0)?Globals.getString(11,"/s.bin").toLowerCase():new StringBuffer().append(soundLevel).append("%").toString()).toString(),
								new StringBuffer().append(Globals.getString(9,"/s.bin").toLowerCase()).append(" ").append((vibrationEnabled?Globals.getString(10,"/s.bin").toLowerCase():Globals.getString(11,"/s.bin").toLowerCase())).toString(),
								Globals.getString(14,"/s.bin").toLowerCase()
						};
						inGameMenu=new String[]{
							Globals.getString(4,"/s.bin").toLowerCase(),
							Globals.getString(5,"/s.bin").toLowerCase(),
							Globals.getString(6,"/s.bin").toLowerCase(),
							Globals.getString(13,"/s.bin").toLowerCase(),
							Globals.getString(7,"/s.bin").toLowerCase()
						};
						currentMenu=mainMenu;
						layoutMenu();

						//Set settings menu position
						subMenuHeight=images[IMG_ITEM].getHeight()*settingsMenu.length+itemSpacing*(settingsMenu.length-1)+(cellHeight<<1);
						subBoxY=Globals.height/2-subMenuHeight/2;
						subArrowY=rowY(subSelected,subBoxY);

						// loadGame sets paused to true only when a saved record was read, and that
						// switches the menu to the continue variant.
						loadGame();
						if(paused)
						{//Saved game exists
							currentMenu=continueMenu;
							layoutMenu();
						}

						try
						{
							midiPlayer=Manager.createPlayer(getClass().getResourceAsStream("/m.mid"),"audio/midi");
							midiPlayer.realize();
							midiPlayer.setLoopCount(-1);//Loop the sound
						}
						catch(Exception ex)
						{}

						loaded=true;
					}
					catch(Exception e)
					{}
				}

				redraw();
				if(state==ST_SPLASH)
				{
					long delta=System.currentTimeMillis()-splashStartTime;
					if(delta<1500)
					{
						try
						{Thread.sleep(1500-delta);}//Wait some time to show splash
						catch(Exception e)
						{}
					}

					if(!useFallbackImage)
					{
						fadeStep=1;
						while(fadeStep<=10)
						{
							redraw();
							try
							{Thread.sleep(50);}
							catch(Exception e)
							{}
							fadeStep++;
						}

						redraw();
						try
						{Thread.sleep(1500);}//Wait some time to show splash
						catch(Exception e)
						{}
						// The first splash becomes the outgoing image, and the second splash
						// slides in during the second fade.
						logoImage=splashImage;//Current splash image slides out next
						try
						{splashImage=Image.createImage("/s.png");}
						catch(Exception ex){}
					}
					fadeStep=1;
					while(fadeStep<=10)
					{
						redraw();
						try
						{Thread.sleep(50);}
						catch(Exception e)
						{}
						fadeStep++;
					}

					state=ST_SPLASH2;
					redraw();
					if(soundLevel>0)
					{
						setVolume(soundLevel);
						startMusic();
					}

					try
					{Thread.sleep(4000);}
					catch(Exception ex)
					{}

					//Automatically hide splash, unless it was skipped by user
					if(state==ST_SPLASH2)
					{
						// Input is locked while the splash images are dropped, so a key press
						// cannot redraw with half-cleared state.
						inputLocked=true;
						state=ST_MENU;
						logoImage=null;
						splashImage=null;
						System.gc();
						inputLocked=false;
						redraw();
					}
					return;
				}
			break;

			case ST_PLAYING:
				playGame(!paused);
			break;

			default:
			break;
		}
	}

	/**
	 * Draws board tiles and gems, or generates new gems
	 * @param firstStart If true, new gems are generated
	 */
	private void initBoard(boolean firstStart)
	{
		Graphics g=boardBuffer.getGraphics();

		clearMarks=new int[8][8];

		for(int y=0;y<8;y++)
		{
			for(int x=0;x<8;x++)
			{
				if(boardMode==0)drawTile(g,x*cellSize,y*cellSize,2);
				else if(boardMode==1)drawTile(g,x*cellSize,y*cellSize,(firstStart)?3:(revealed[y][x]?2:3));

				if(firstStart)
				{
					gems[y][x]=randomGem(false);
					falling[y][x]=false;
					clearMarks[y][x]=0;
					revealed[y][x]=false;
				}
				else drawGem(g,x*cellSize+1,y*cellSize+1,gems[y][x],0);
			}
		}
	}

	private int hudHeight()
	{return textFont.getHeight()+8;}

	/**
	 * Draws the game screen
	 * @param g Graphics object
	 */
	private void drawGame(Graphics g)
	{
		if(needsRedraw)
		{//Redraw background and HUD
			drawBackground(g);
			g.drawImage(hudImage,0,0,Graphics.TOP|Graphics.LEFT);
			// Fixed-width counters: 2 digits of time, 3 of remaining gems and 5 of score, padded
			// with zeros.
			numberFont.drawChars(g,TextUtils.padLeft(String.valueOf(secondsLeft).toCharArray(),'0',2),15,3,Graphics.TOP|Graphics.LEFT);
			numberFont.drawChars(g,TextUtils.padLeft(String.valueOf(remainingGems).toCharArray(),'0',3),54,3,Graphics.TOP|Graphics.LEFT);
			numberFont.drawChars(g,TextUtils.padLeft(String.valueOf(totalScore).toCharArray(),'0',5),Globals.width-16,3,Graphics.TOP|Graphics.RIGHT);
		}
		g.setClip(0,0,Globals.width,Globals.height);
		g.drawImage(boardBuffer,boardX,boardY,Graphics.TOP|Graphics.LEFT);

		switch(state)
		{
			case ST_PLAYING:
			case ST_REVEAL:
			case ST_ANIMSWAPLEFT:
			case ST_ANIMSWAPRIGHT:
			case ST_ANIMSWAPUP:
			case ST_ANIMSWAPDOWN:
			case ST_DELETING:
				if(selecting)
				{
					int dy=0;
					int dx=0;
					if(offsetX!=0)dx=(offsetX<0)?-1:1;
					if(offsetY!=0)dy=(offsetY<0)?-1:1;
					if(dx!=0 || dy!=0)
					{//Draw both swapped gems at their animated positions
						if(boardMode==0)
						{
							drawTile(g,boardX+cursorCol*cellSize,boardY+cursorRow*cellSize,2);
							drawTile(g,boardX+(cursorCol+dx)*cellSize,boardY+(cursorRow+dy)*cellSize,2);
						}
						else if(boardMode==1)
						{
							drawTile(g,boardX+cursorCol*cellSize,boardY+cursorRow*cellSize,(!revealed[cursorRow][cursorCol])?3:2);
							drawTile(g,boardX+(cursorCol+dx)*cellSize,boardY+(cursorRow+dy)*cellSize,(!revealed[cursorRow+dy][cursorCol+dx])?3:2);
						}
						drawFallingGem(g,boardX+(cursorCol+dx)*cellSize+1-offsetX,boardY+(cursorRow+dy)*cellSize+1-offsetY,gems[cursorRow+dy][cursorCol+dx],0);
						drawFallingGem(g,boardX+cursorCol*cellSize+1+offsetX,boardY+cursorRow*cellSize+1+offsetY,gems[cursorRow][cursorCol],0);
					}
				}
				drawTile(g,boardX+cursorCol*cellSize+offsetX,boardY+cursorRow*cellSize+offsetY,(selecting)?1:0);//Cursor always on the top
				g.setClip(0,0,Globals.width,Globals.height);
			break;

			case ST_PAUSED:
				drawBox(pauseX,pauseY,pauseWidth,pauseHeight,g);
				textFont.drawChars(g,Globals.getString(24,"/s.bin").toLowerCase().toCharArray(),pauseX+cellWidth,pauseY+cellHeight,Graphics.TOP|Graphics.LEFT);
			break;

			case ST_ANIMDOWN:
				g.setClip(boardX,boardY,boardBuffer.getWidth(),boardBuffer.getHeight());
				for(int y=7;y>=0;y--)//Bottom to top
				{
					for(int x=0;x<8;x++)
					{
						// A falling gem is drawn one row above its array position plus fallOffset,
						// because gems already holds the gem at its destination row.
						if(falling[y][x] && gems[y][x]>0)drawFallingGem(g,boardX+x*cellSize+1,boardY+(y-1)*cellSize+fallOffset+1,gems[y][x],0);
					}
				}
				g.setClip(0,0,Globals.width,Globals.height);
			break;

			case ST_GAMEOVER:
				drawBox(gameOverX,gameOverY,gameOverWidth,gameOverHeight,g);
				textFont.drawChars(g,Globals.getString(15,"/s.bin").toLowerCase().toCharArray(),gameOverX+cellWidth,gameOverY+cellHeight,Graphics.TOP|Graphics.LEFT);
			break;

			default:
			break;
		}
		g.setClip(0,0,Globals.width,Globals.height);
		for(int n=effects.size()-1;n>=0;n--)
		{
			((ScorePopup)effects.elementAt(n)).draw(g,numberFont);
		}

		needsRedraw=false;
	}

	/**
	 * Plays the game in inner gameloop
	 * @param startGame If true, new game is started, otherwise current game is continued
	 */
	private void playGame(boolean startGame)
	{
		if(boardBuffer==null)
		{
			// Tiles overlap by one pixel, so an 8-cell board is 8*cellSize+1 wide: with 17-pixel
			// tiles cellSize is 16 and the buffer is 129x129.
			cellSize=images[IMG_TILES].getHeight()-1;
			halfGemSize=images[IMG_GEMS].getHeight()>>1;//Gem image has a row of normal and a row of marked gems
			selectorSize=images[IMG_TILES].getHeight();
			animSpeed=cellSize/4;//Animations move one cell in 4 frames
			int mapSize=(cellSize<<3)+1;
			boardBuffer=Image.createImage(mapSize,mapSize);
		}
		// The result is discarded. The call has no effect on state.
		images[IMG_D1].getWidth();
		// On a continued game this leaves paused true, so the loop idles until the player chooses
		// to continue from the menu.
		paused=!startGame;

		//Center board below HUD
		boardX=(Globals.width>>1)-(boardBuffer.getWidth()>>1);
		boardY=hudHeight()+((Globals.height-hudHeight())/2-boardBuffer.getHeight()/2);
		cursorCol=4;//Set cursor to center of map
		cursorRow=4;

		if(startGame)
		{
			totalScore=0;
			level=0;
			startTime=0;
			remainingGems=100*(level+1);
		}
		else
		{
			frameDelay=40;
		}

		setupLevel(startGame);
		initBoard(startGame);
		countPossibleMoves();
		effects=new Vector();
		loopFinished=false;

		if(startGame)
		{
			state=ST_LEVEL_INTRO;
			pauseGame(false);
		}
		else resumeGame(false);

		redraw();

		secondsLeft=timeLimit/1000;
		// Clearing gameThread or replacing it with another thread ends this loop. That is how game
		// over and a new game stop the old loop.
		while(gameThread==Thread.currentThread())
		{
			long start=System.currentTimeMillis();
			Thread.yield();

			// While paused the loop spins without sleeping, taking only the yield above.
			if(!paused)
			{
				if(state==ST_REVEAL)
				{
					animateBoardIntro();
				}
				else if(state==ST_ANIMSWAPLEFT)
				{
					offsetX-=animSpeed;
					animCounter++;
					if(animCounter==4)
					{//Animation finished
						finishSwap(-1,0);
						cursorCol--;
					}
					updateTime();
				}
				else if(state==ST_ANIMSWAPRIGHT)
				{
					offsetX+=animSpeed;
					animCounter++;
					if(animCounter==4)
					{//Animation finished
						finishSwap(1,0);
						cursorCol++;
					}
					updateTime();
				}
				else if(state==ST_ANIMSWAPUP)
				{
					offsetY-=animSpeed;
					animCounter++;
					if(animCounter==4)
					{//Animation finished
						finishSwap(0,-1);
						cursorRow--;
					}
					updateTime();
				}
				else if(state==ST_ANIMSWAPDOWN)
				{
					offsetY+=animSpeed;
					animCounter++;
					if(animCounter==4)
					{//Animation finished
						finishSwap(0,1);
						cursorRow++;
					}
					updateTime();
				}
				else if(state==ST_DELETING)
				{
					animateDeleting();
				}
				else if(state==ST_ANIMDOWN)
				{
					fallOffset+=animSpeed;
					animCounter++;
					Graphics g=boardBuffer.getGraphics();
					if(animCounter==4)
					{//Gems fell by one cell
						animCounter=0;
						fallOffset=0;
						if(!dropGems(g))
						{//No gem is falling anymore
							if(markAllLines())
							{//Falling gems formed new lines
								state=ST_DELETING;
								frameDelay=100;//Make explosion slower
								blinkCount=0;
								vibrate();
							}
							else
							{
								startTime=System.currentTimeMillis();
								state=ST_PLAYING;
								boolean levelDone;
								if(boardMode==0)
								{
									// Mode 0 advances only through level 7. After that
									// remainingGems stays at 0, because onGemCleared does not go
									// below zero, and play continues until time runs out.
									levelDone=(remainingGems==0 && level<7);
								}
								else levelDone=(boardMode==1 && isBoardCleared());
								if(levelDone)
								{//Go to next level
									state=ST_LEVEL_INTRO;
									level++;
									setupLevel(true);
									pauseGame(false);
								}
								needsRedraw=true;
								countPossibleMoves();
							}
						}
					}
				}
				else
				{
					updateTime();

					// keyPressed holds the same lock, so a key can't read the state before this change
					// and set a swap state after it.
					synchronized(this)
					{
						if(possibleMoves==0 && !hintShown)
						{
							lines=wrapText(Globals.getString(21,"/s.bin").toLowerCase().toCharArray(),textFont,Globals.width-30);
							state=ST_NO_MOVES;
							hintShown=true;
							pauseGame(false);
						}
					}
				}

				updateEffects();
				redraw();

				long time=System.currentTimeMillis()-start;
				if(time<frameDelay)
				{
					try
					{Thread.sleep(frameDelay-time);}
					catch(Exception e)
					{}
				}
			}
		}

		loopFinished=true;
	}

	/**
	 * Updates remaining time and ends the game when time is up
	 */
	private synchronized void updateTime()
	{
		// It shares keyPressed's lock, so a key can't read the state before the game over and
		// set a swap state after it, which no loop would run.
		// While playing, startTime holds the moment the current timing began. The cast binds
		// before the division, so a 21000 ms limit shows 21 at the start and counts down to 0.
		int i=(int)(startTime+timeLimit-System.currentTimeMillis())/1000;
		if(i!=secondsLeft)
		{
			secondsLeft=i;
			needsRedraw=true;
			if(secondsLeft<=0)
			{
				state=ST_GAMEOVER;
				secondsLeft=0;
				gameThread=null;
			}
		}
	}

	private void updateEffects()
	{
		for(int n=effects.size()-1;n>=0;n--)
		{
			if(!((ScorePopup)effects.elementAt(n)).update())effects.removeElementAt(n);
		}
	}

	/**
	 * One step of board intro animation, marks spread from the center
	 */
	private void animateBoardIntro()
	{
		boolean done=true;

		Graphics g=boardBuffer.getGraphics();
		for(int y=0;y<=7;y++)
		{
			for(int x=0;x<=7;x++)
			{
				if(clearMarks[y][x]==1)
				{
					clearMarks[y][x]=2;
					drawCell(g,x,y,false,false);
				}
			}
		}

		for(int y=0;y<=7;y++)
		{
			for(int x=0;x<=7;x++)
			{
				// Each step marks every unmarked cell next to a cell marked in an earlier step, so
				// the marks spread outward one ring per frame from the 2x2 center.
				if(y<7 && clearMarks[y][x]==0 && clearMarks[y+1][x]==2 || y>0 && clearMarks[y][x]==0 && clearMarks[y-1][x]==2
						|| x<7 && clearMarks[y][x]==0 && clearMarks[y][x+1]==2
						|| x>0 && clearMarks[y][x]==0 && clearMarks[y][x-1]==2)
				{
					clearMarks[y][x]=1;
					done=false;
					drawCell(g,x,y,true,false);
				}
				// The four center cells seed the spread on the first step, since no cell is marked
				// 2 yet.
				if((y==3 || y==4) && (x==3 || x==4) && clearMarks[y][x]==0)
				{
					clearMarks[y][x]=1;
					done=false;
					drawCell(g,x,y,true,false);
				}
			}
		}
		if(done)
		{
			state=ST_PLAYING;
			frameDelay=40;
			startTime=System.currentTimeMillis();
			// clearMarks is set to null once the intro is done. Any code reading it afterwards
			// must recreate it, as the pause path does.
			clearMarks=null;
		}
	}

	/**
	 * Called when swap or cursor move animation is finished
	 * @param dx Horizontal direction
	 * @param dy Vertical direction
	 */
	private void finishSwap(int dx,int dy)
	{
		offsetY=0;
		offsetX=0;
		animCounter=0;

		Graphics g=boardBuffer.getGraphics();

		if(selecting)
		{
			swapGems(cursorCol,cursorRow,dx,dy);

			// This swap was the animated swap-back of a move that made no line, so the board is
			// already restored and nothing is checked.
			if(swapPending)
			{//Gems were swapped back
				state=ST_PLAYING;
				swapPending=false;
				return;
			}

			int count1=countLines(cursorCol,cursorRow,false);
			int count2=countLines(cursorCol+dx,cursorRow+dy,false);
			if(count1<=0 && count2<=0)
			{//No line formed
				// With no possible moves left, any swap is allowed to stand so that the player can
				// change the board.
				if(possibleMoves==0)
				{//Without possible moves the swap stays
					state=ST_PLAYING;

					drawCell(g,cursorCol,cursorRow,false,true);
					drawCell(g,cursorCol+dx,cursorRow+dy,false,true);

					countPossibleMoves();

					startTime=System.currentTimeMillis();
					needsRedraw=true;
					selecting=false;
				}
				else
				{//Animate swapping back
					swapPending=true;

					if(dx==-1)
					{
						state=ST_ANIMSWAPRIGHT;
					}
					else if(dx==1)
					{
						state=ST_ANIMSWAPLEFT;
					}
					else
					{
						// dy==-1 means the first move went up, so the swap-back goes down. dy==1
						// gives up. dy==0 here would have been a move with no direction, and the
						// state is left unchanged.
						if(dy!=-1)
						{
							if(dy==1)state=ST_ANIMSWAPUP;
							return;
						}
						state=ST_ANIMSWAPDOWN;
					}
				}
			}
			else
			{
				// A swapped cell that formed no line is tried as a special gem. triggerSpecial
				// does nothing for colors 1-7.
				if(count1>0)countLines(cursorCol,cursorRow,true);
				else triggerSpecial(cursorCol,cursorRow);
				if(count2>0)countLines(cursorCol+dx,cursorRow+dy,true);
				else triggerSpecial(cursorCol+dx,cursorRow+dy);
				state=ST_DELETING;
				frameDelay=100;

				drawCell(g,cursorCol,cursorRow,false,true);
				drawCell(g,cursorCol+dx,cursorRow+dy,false,true);

				blinkCount=0;
				selecting=false;
				needsRedraw=true;
				vibrate();
			}
		}
		else
		{//Only cursor was moved
			state=ST_PLAYING;
		}
	}

	/**
	 * Draws one cell of board into board buffer
	 */
	private void drawCell(Graphics g,int x,int y,boolean marked,boolean cleared)
	{
		if(cleared)drawTile(g,x*cellSize,y*cellSize,(boardMode==0)?2:((!revealed[y][x])?3:2));
		drawGem(g,x*cellSize+1,y*cellSize+1,Math.abs(gems[y][x]),(marked)?1:0);
		g.setClip(0,0,boardBuffer.getWidth(),boardBuffer.getHeight());
	}

	/**
	 * Method to draw gem
	 * @param i Type of gem
	 * @param marked 0 for normal, otherwise marked gem
	 */
	private void drawGem(Graphics g,int x,int y,int i,int marked)
	{
		g.setClip(x,y,halfGemSize,halfGemSize);
		// The gem sheet holds one halfGemSize-wide frame per type, starting with type 1. Marked
		// gems sit in the second row, which is why the image height is twice halfGemSize.
		g.drawImage(images[IMG_GEMS],x-halfGemSize*(i-1),y-((marked==0)?0:halfGemSize),Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws gem clipped at the top of board (used in animations)
	 */
	private void drawFallingGem(Graphics g,int x,int y,int i,int marked)
	{
		// Gems above boardY are clipped to the part inside the board, so gems entering from above
		// appear to slide in.
		g.setClip(x,(y<boardY)?boardY:y,halfGemSize,(y<boardY)?(halfGemSize-(boardY-y)):halfGemSize);
		g.drawImage(images[IMG_GEMS],x-halfGemSize*(i-1),y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Draws tile: 0,1 cursor, 2 board tile, 3 uncleared tile
	 */
	private void drawTile(Graphics g,int x,int y,int i)
	{
		g.setClip(x,y,selectorSize,selectorSize);
		// The tile sheet frames are selectorSize wide and chosen by index: 0 and 1 are the cursor,
		// 2 a cleared tile, 3 an uncleared tile.
		g.drawImage(images[IMG_TILES],x-selectorSize*i,y,Graphics.TOP|Graphics.LEFT);
	}

	/**
	 * Marks all lines on board for deleting
	 * @return true if there is any line, false if not
	 */
	private boolean markAllLines()
	{
		boolean found=false;
		int count=0;
		for(int y=0;y<8;y++)
		{
			for(int x=0;x<8;x++)
			{
				count=countLines(x,y,false);
				// The count is tested before the sign check because countLines compares absolute
				// values, so already-marked (negative) gems still count as line members. Only
				// positive cells start a new marking pass, which keeps points from being added
				// twice for the same line.
				if(gems[y][x]>0 && count>0)
				{
					countLines(x,y,true);

					found=true;
					needsRedraw=true;
				}
			}
		}
		return found;
	}

	/**
	 * Counts lines of 3 or more gems going through cell
	 * @param col Position X in cells array
	 * @param row Position Y in cells array
	 * @param real If true, lines are marked for deleting and scored
	 * @return Sum of lengths of lines
	 */
	private int countLines(int col,int row,boolean real)
	{
		int result=0;
		int horizontal=countHorizontal(col,row,false);
		int vertical=countVertical(col,row,false);
		int diagonal=1;
		int antiDiagonal=1;
		if(diagonalsEnabled)
		{
			diagonal=countDiagonal(col,row,false);
			antiDiagonal=countAntiDiagonal(col,row,false);
		}

		if(horizontal>2)
		{
			if(real)countHorizontal(col,row,true);
			result=horizontal;
		}
		if(vertical>2)
		{
			if(real)countVertical(col,row,true);
			result+=vertical;
		}
		if(diagonal>2)
		{//Diagonal \
			if(real)countDiagonal(col,row,true);
			result+=diagonal;
		}
		if(antiDiagonal>2)
		{//Diagonal /
			if(real)countAntiDiagonal(col,row,true);
			result+=antiDiagonal;
		}

		return result;
	}

	/**
	 * Swaps gem with its neighbour
	 */
	private void swapGems(int col,int row,int dx,int dy)
	{
		int i=gems[row][col];
		gems[row][col]=gems[row+dy][col+dx];
		gems[row+dy][col+dx]=i;
	}

	/**
	 * Counts horizontal line
	 * @return How many items are aligned
	 */
	private int countHorizontal(int col,int row,boolean applyColoring)
	{
		int i=Math.abs(gems[row][col]);
		int count=1;
		int startPos=col,lastPos=col;
		if(applyColoring)
		{
			if(gems[row][col]>0)onGemCleared(col,row);
			// Negating marks the gem for deletion while keeping its color in the absolute value,
			// so later line checks through this cell still match. onGemCleared runs only on the
			// first marking, so a cell shared by two lines is counted once.
			gems[row][col]=-(Math.abs(gems[row][col]));
		}
		// Steps left along the row; the pre-decrement moves col before it is read, so the col>0
		// guard keeps the index at 0 or above. lastPos ends on the leftmost matching cell and
		// anchors the score popup.
		while(col>0 && Math.abs(gems[row][--col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			lastPos=col;count++;
		}
		col=startPos;
		while(col<8-1 && Math.abs(gems[row][++col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			count++;
		}
		// Score is count*(1+(count-3)+level): a line of 3 on level 0 gives 3*1=3, a line of 5 on
		// level 2 gives 5*(1+2+2)=25. The popup x is the left end plus half the line length.
		if(applyColoring)addScore(boardX+lastPos*cellSize+(count*cellSize/2)+1,boardY+row*cellSize+cellSize/2+1-(numberFont.getHeight()>>1),count*(1+(count-3)+level));//Score shown at the center of line
		return count;
	}

	/**
	 * Counts vertical line
	 * @return How many items are aligned
	 */
	private int countVertical(int col,int row,boolean applyColoring)
	{
		int i=Math.abs(gems[row][col]);
		int count=1;
		int startPos=row,lastPos=row;
		if(applyColoring)
		{
			if(gems[row][col]>0)onGemCleared(col,row);
			gems[row][col]=-(Math.abs(gems[row][col]));
		}
		while(row>0 && Math.abs(gems[--row][col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			lastPos=row;count++;
		}
		row=startPos;
		while(row<8-1 && Math.abs(gems[++row][col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			count++;
		}
		if(applyColoring)addScore(boardX+col*cellSize+cellSize/2+1,boardY+lastPos*cellSize+(count*cellSize/2)+1-(numberFont.getHeight()>>1),count*(1+(count-3)+level));//Score shown at the center of line
		return count;
	}

	/**
	 * Counts diagonal line \
	 * @return How many items are aligned
	 */
	private int countDiagonal(int col,int row,boolean applyColoring)
	{
		int i=Math.abs(gems[row][col]);
		int count=1,xStartPos=col,yStartPos=row,xLastPos=col,yLastPos=row;
		if(applyColoring)
		{
			if(gems[row][col]>0)onGemCleared(col,row);
			gems[row][col]=-(Math.abs(gems[row][col]));
		}
		while(col>0 && row>0 && Math.abs(gems[--row][--col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			xLastPos=col;
			yLastPos=row;
			count++;
		}
		col=xStartPos;row=yStartPos;
		while(col<8-1 && row<8-1 && Math.abs(gems[++row][++col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			count++;
		}
		if(applyColoring)addScore(boardX+xLastPos*cellSize+(count*cellSize/2)+1,boardY+yLastPos*cellSize+(count*cellSize/2)+1-(numberFont.getHeight()>>1),count*(1+(count-3)+level));
		return count;
	}

	/**
	 * Counts diagonal line /
	 * @return How many items are aligned
	 */
	private int countAntiDiagonal(int col,int row,boolean applyColoring)
	{
		int i=Math.abs(gems[row][col]);
		int count=1,xStartPos=col,yStartPos=row,xLastPos=col,yLastPos=row;
		if(applyColoring)
		{
			if(gems[row][col]>0)onGemCleared(col,row);
			gems[row][col]=-(Math.abs(gems[row][col]));
		}
		while(col<8-1 && row>0 && Math.abs(gems[--row][++col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			yLastPos=row;
			count++;
		}
		col=xStartPos;row=yStartPos;
		while(col>0 && row<8-1 && Math.abs(gems[++row][--col])==i)
		{
			if(applyColoring)
			{
				if(gems[row][col]>0)onGemCleared(col,row);
				gems[row][col]=-(Math.abs(gems[row][col]));
			}
			xLastPos=col;
			count++;
		}
		if(applyColoring)addScore(boardX+xLastPos*cellSize+(count*cellSize/2)+1,boardY+yLastPos*cellSize+(count*cellSize/2)+1-(numberFont.getHeight()>>1),count*(1+(count-3)+level));
		return count;
	}

	/**
	 * Marks gems removed by special gem
	 * @param col Specific cell position
	 * @param row Specific cell position
	 */
	private void triggerSpecial(int col,int row)
	{
		int points=0;

		switch(gems[row][col])
		{
			case 8://Whole row
				for(int x=gems.length-1;x>=0;x--)
				{
					if(gems[row][x]>0)onGemCleared(x,row);
					gems[row][x]=-(Math.abs(gems[row][x]));
				}
				points=gems.length*(level+1);
			break;

			case 9://Row and column
				for(int x=gems.length-1;x>=0;x--)
				{
					if(gems[row][x]>0)onGemCleared(x,row);
					if(gems[x][col]>0)onGemCleared(col,x);
					gems[row][x]=-(Math.abs(gems[row][x]));
					gems[x][col]=-(Math.abs(gems[x][col]));
				}
				points=(gems.length*(level+1))<<1;
			break;

			case 10://Whole column
				for(int x=gems.length-1;x>=0;x--)
				{
					if(gems[x][col]>0)onGemCleared(col,x);
					gems[x][col]=-(Math.abs(gems[x][col]));
				}
				points=gems.length*(level+1);
			break;

			case 11://3x3 area
				// Here x walks rows and y walks columns, both clamped at the board edge, so a
				// corner gem clears a 2x2 area while still scoring 9*(level+1).
				for(int x=row>0?row-1:row;x<=((row<gems.length-1)?row+1:row);x++)
				{
					for(int y=col>0?col-1:col;y<=((col<gems.length-1)?col+1:col);y++)
					{
						if(gems[x][y]>0)onGemCleared(y,x);
						gems[x][y]=-(Math.abs(gems[x][y]));
					}
				}
				points=9*(level+1);
			break;

			case 12://Itself and 9 random gems
				gems[row][col]=-(Math.abs(gems[row][col]));
				onGemCleared(col,row);
				for(int n=0;n<9;n++)
				{
					int x2=Math.abs((random.nextInt())%gems.length);
					int y2=Math.abs((random.nextInt())%gems.length);
					// A cell that is already marked is retried, so exactly 9 further gems are
					// marked. The loop relies on at least 9 unmarked cells remaining on the board.
					if(gems[y2][x2]<0)n--;
					else
					{
						gems[y2][x2]=-(Math.abs(gems[y2][x2]));
						onGemCleared(x2,y2);
					}
				}
				points=9*(level+1);
			break;

			default:
			break;
		}

		if(points>0)addScore(boardX+col*cellSize+cellSize/2+1,boardY+row*cellSize+cellSize/2+1-(numberFont.getHeight()>>1),points);
	}

	/**
	 * Decrements remaining gems count or clears tile (board mode 1)
	 * @param col
	 * @param row
	 */
	private void onGemCleared(int col,int row)
	{
		if(boardMode==0)
		{
			if(remainingGems>0)remainingGems--;
		}
		else
		{
			if(!revealed[row][col])
			{
				revealed[row][col]=true;
				remainingGems--;
			}
		}
	}

	/**
	 * Adds score effect and points
	 */
	private void addScore(int x,int y,int points)
	{
		effects.addElement(new ScorePopup(x,y,points));
		totalScore+=points;
	}

	/**
	 * Sets config of current level and prepares level info lines
	 */
	private void setupLevel(boolean levelChanged)
	{
		switch(level)
		{
			case 0:
				timeLimit=21000;
				colorCount=6;diagonalsEnabled=true;
			break;

			case 1:
				timeLimit=21000-5000;
				colorCount=6;diagonalsEnabled=true;
			break;

			case 2:
				timeLimit=21000;
				colorCount=7;diagonalsEnabled=true;
			break;

			case 3:
				timeLimit=21000-5000;
				colorCount=7;diagonalsEnabled=true;
			break;

			case 4:
				timeLimit=21000-10000;
				colorCount=7;diagonalsEnabled=true;
			break;

			case 5:
				timeLimit=21000;
				colorCount=7;diagonalsEnabled=false;
			break;

			case 6:
				timeLimit=21000-5000;
				colorCount=7;diagonalsEnabled=false;
			break;

			default:
				timeLimit=21000-10000;
				colorCount=7;diagonalsEnabled=false;
			break;
		}

		if(levelChanged)
		{
			if(boardMode==0)
			{
				remainingGems=100*(level+1);
			}
			else if(boardMode==1)
			{
				// 64 cells must be cleared. onGemCleared decrements only on a cell's first
				// clearing, so the counter reaches 0 exactly when the board is cleared.
				remainingGems=8*8;//All tiles have to be cleared
				Graphics g=boardBuffer.getGraphics();
				for(int y=8-1;y>=0;y--)
				{
					for(int x=8-1;x>=0;x--)
					{
						// This sets every tile as revealed while drawing all of them as uncleared.
						// isBoardCleared checks these flags.
						revealed[y][x]=true;
						drawTile(g,x*cellSize,y*cellSize,3);
					}
				}
			}
		}

		// The displayed seconds are timeLimit/1000-1: a 21000 ms limit shows 20.
		String s=new StringBuffer().append("-").append(colorCount).append(" ").append(Globals.getString(17,"/s.bin").toLowerCase()).append('\n').append("-").append((timeLimit/1000)-1).append(" ").append(Globals.getString(18,"/s.bin").toLowerCase()).toString();
		if(!diagonalsEnabled)s=s.concat(new StringBuffer().append("\n-").append(Globals.getString(19,"/s.bin").toLowerCase()).toString());
		lines=Globals.wrapText(s.toCharArray(),smallFont,menuWidth-(cellWidth<<1)-halfGemSize);//Lines starting with "-" get gem icon
		pageIndex=0;
		// This page count is one-based (rounded up), unlike the help count, so the intro allows
		// pageIndex up to pageCount-1.
		pageCount=lines.size()/hintLinesPerPage();
		if(lines.size()%hintLinesPerPage()!=0)pageCount++;
	}

	/**
	 * Blinks gems marked for deleting
	 */
	private void animateDeleting()
	{
		blinkCount++;
		blinkOn=!blinkOn;

		Graphics g=boardBuffer.getGraphics();
		for(int y=0;y<8;y++)
		{
			for(int x=0;x<8;x++)
			{
				if(gems[y][x]<0)drawCell(g,x,y,blinkOn,false);
			}
		}

		if(blinkCount==6)
		{//Start falling
			dropGems(g);
			state=ST_ANIMDOWN;
			frameDelay=40;
		}
	}

	/**
	 * Moves gems above deleted ones one cell down and marks them as falling
	 * @param g Graphics object of board buffer
	 * @return true if any deleted gem was found
	 */
	private boolean dropGems(Graphics g)
	{
		fallOffset=0;
		boolean found=false;
		int repaintAbove;
		for(int x=7;x>=0;x--)
		{
			repaintAbove=0;
			for(int y=7;y>=0;y--)
			{
				if(gems[y][x]<0)
				{//Deleted gem is replaced by the one above
					falling[y][x]=true;
					found=true;
					// Each pass moves a column down by only one cell. The caller repeats dropGems
					// every 4 animation frames until no cell is falling.
					if(y>0)gems[y][x]=gems[y-1][x];
					else gems[y][x]=randomGem(true);//Only on top
				}
				else
				{
					if(y<8-1)
					{
						// A gem resting on a falling cell falls too, so everything above a hole
						// moves down together.
						if(falling[y+1][x])
						{
							falling[y][x]=true;
							if(y>0)gems[y][x]=gems[y-1][x];
							else gems[y][x]=randomGem(true);//Only on top
						}
						else
						{
							if(falling[y][x])drawCell(g,x,y,false,false);
							falling[y][x]=false;
						}
					}
					else
					{
						if(falling[y][x])drawCell(g,x,y,false,false);
						falling[y][x]=false;
					}
				}

				// Once a falling cell is found in a column, repaintAbove stays 1, so every tile above
				// it in that column is repainted to erase the gems before they are drawn shifted.
				if(repaintAbove!=0 || falling[y][x])
				{//Clear tiles of falling gems and all above them
					if(boardMode==0)drawTile(g,x*cellSize,y*cellSize,2);
					else drawTile(g,x*cellSize,y*cellSize,(!revealed[y][x])?3:2);
					repaintAbove=1;
				}
			}
		}
		return found;
	}

	/**
	 * Returns random gem
	 * @param allowSpecial If true, special gem (8-12) may be returned
	 */
	private byte randomGem(boolean allowSpecial)
	{
		int i=0;
		// About one new top gem in 13 is special (8-12). Math.abs is applied after the % so
		// negative nextInt values still give an index from 0 to 4.
		if(allowSpecial && (random.nextInt())%13==0) i=Math.abs((random.nextInt())%5)+8;
		else i=Math.abs((random.nextInt())%colorCount)+1;
		return (byte)i;
	}

	/**
	 * Counts possible moves by trying swaps down and right
	 */
	private void countPossibleMoves()
	{
		possibleMoves=0;
		hintShown=false;
		for(int y=0;y<8;y++)
		{
			for(int x=0;x<8;x++)
			{
				if(y<8-1)
				{
					swapGems(x,y,0,1);
					// Only swaps down and to the right are tried, so each pair is covered once.
					if(countLines(x,y,false)>2 || countLines(x,y+1,false)>2)
					{
						possibleMoves++;
					}
					swapGems(x,y,0,1);//Swap back
				}

				if(x<8-1)
				{
					swapGems(x,y,1,0);
					if(countLines(x,y,false)>2 || countLines(x+1,y,false)>2)
					{
						possibleMoves++;
					}
					swapGems(x,y,1,0);//Swap back
				}
			}
		}
	}

	/**
	 * Check if all tiles are cleared
	 * @return true if all cleared, false if not
	 */
	private boolean isBoardCleared()
	{
		for(int y=8-1;y>=0;y--)
		{
			for(int x=8-1;x>=0;x--)
			{
				if(!revealed[y][x])return false;
			}
		}
		return true;
	}

	/**
	 * Wraps text into lines
	 * @param font BitmapFont or lcdui Font that measures the text
	 * @param maxWidth The width in which lines will wrap
	 * @return Vector of strings that fit to lines
	 */
	static Vector wrapText(char[] text,Object font,int maxWidth)
	{
		Vector result=new Vector();
		int len=text.length;
		int lineStart=0,lastBreak=0;
		for(int n=0;n<len;n++)
		{
			if(text[n]==' ' || text[n]=='\n')
			{
				// The width of the text up to this break is measured. If it fits, the break is
				// remembered; otherwise the line ends at the previous break.
				if(charsWidth(font,text,lineStart,n-lineStart)<maxWidth)
				{
					if(text[n]=='\n')
					{
						result.addElement(new String(text,lineStart,n-lineStart));
						lastBreak=lineStart=n+1;
					}
					else lastBreak=n;
				}
				else
				{//Line ends at the previous space
					result.addElement(new String(text,lineStart,lastBreak-lineStart));
					lineStart=lastBreak+1;
					lastBreak=n;
					// A newline that closes an overlong line is processed again so that it also
					// ends the following line.
					if(text[n]=='\n')n--;//Process newline again
				}
			}
		}
		if(lineStart<len)
		{//Add last line
			if(charsWidth(font,text,lineStart,text.length-lineStart)<maxWidth)
			{
				result.addElement(new String(text,lineStart,len-lineStart));
			}
			else
			{
				result.addElement(new String(text,lineStart,lastBreak-lineStart));
				// The remainder after the last break is added without measuring it, so it may
				// still be wider than maxWidth.
				result.addElement(new String(text,lastBreak+1,text.length-lastBreak-1));
			}
		}
		return result;
	}

	/**
	 * Measures chars with a BitmapFont or an lcdui Font
	 */
	private static int charsWidth(Object font,char[] text,int offset,int length)
	{
		if(font instanceof Font)return ((Font)font).charsWidth(text,offset,length);
		return ((BitmapFont)font).charsWidth(text,offset,length);
	}

	/**
	 * Recreates settings record
	 */
	private final void resetSettings()
	{
		//Delete last stored data if exists
		try
		{RecordStore.deleteRecordStore("A");}
		catch(Exception e)
		{}

		RecordStore rs=null;
		try
		{
			rs=RecordStore.openRecordStore("A",true);//Create if doesn't exists
			if(rs.getNumRecords()==0)
			{
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				DataOutputStream dos=new DataOutputStream(baos);
				dos.writeInt(soundLevel);
				dos.writeBoolean(vibrationEnabled);
				byte[] data=baos.toByteArray();
				recordId=rs.addRecord(data,0,data.length);
			}
			rs.closeRecordStore();
		}
		catch(Exception ex)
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
	 * Loads saved game and deletes it
	 */
	private void loadGame()
	{
		RecordStore rs=null;
		try
		{
			rs=RecordStore.openRecordStore("B",false);//Open record store if exists
			RecordEnumeration re=rs.enumerateRecords(null,null,false);
			int id=re.nextRecordId();
			byte[] data=rs.getRecord(id);
			DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data));
			for(int y=0;y<8;y++)
			{
				for(int x=0;x<8;x++)
				{
					// Gems are read back as shorts, including negative marks. The field order must
					// match saveGame exactly.
					gems[y][x]=dis.readShort();
					falling[y][x]=false;
					revealed[y][x]=dis.readBoolean();
				}
			}

			boardMode=dis.readInt();
			totalScore=dis.readInt();
			startTime=dis.readLong();
			level=dis.readInt();
			remainingGems=dis.readInt();

			// The record is deleted after loading, so a saved game can be continued only once.
			paused=true;//Game will be continued from menu

			rs.closeRecordStore();
			RecordStore.deleteRecordStore("B");
		}
		catch(Exception ex)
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
	 * Saves playing situation
	 */
	public final void saveGame()
	{
		RecordStore rs=null;
		// The store is deleted before writing, so it holds at most one record. loadGame reads the
		// first record.
		deleteSavedGame();//Delete last if any
		try
		{
			rs=RecordStore.openRecordStore("B",true);//Open record store, create if doesn't exist
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos=new DataOutputStream(baos);
			for(int y=0;y<8;y++)
			{
				for(int x=0;x<8;x++)
				{
					dos.writeShort(gems[y][x]);
					dos.writeBoolean(revealed[y][x]);
				}
			}

			dos.writeInt(boardMode);
			dos.writeInt(totalScore);
			dos.writeLong(startTime);
			dos.writeInt(level);
			dos.writeInt(remainingGems);

			byte[] record=baos.toByteArray();
			rs.addRecord(record,0,record.length);

			rs.closeRecordStore();
		}
		catch(Exception ex)
		{}
		finally
		{
			try
			{rs.closeRecordStore();}
			catch(Throwable t)
			{}
		}
	}

	private static void deleteSavedGame()
	{
		try
		{RecordStore.deleteRecordStore("B");}
		catch(Exception e)
		{}
	}

	/**
	 * Draws the background of menu screen
	 */
	public final void drawMenuScreenBackground(Graphics g,MenuScreen ms)
	{
		g.drawImage(images[IMG_BACKGROUND],0,0,Graphics.TOP|Graphics.LEFT);
		if(ms.getScreen()==2)drawBox(boundsX-cellWidth,boundsY-cellHeight,boundsWidth+(cellWidth<<1),boundsHeight+(cellHeight<<1),g);
		g.setColor(255,255,255);
	}

	/**
	 * Draws a box and then sets color to white
	 * @param g
	 */
	public final void drawPanel(Graphics g,int x,int y,int width,int height)
	{
		drawBox(x,y,width,height,g);
		g.setColor(0xffffff);
	}

	/**
	 * Draws left soft key label
	 */
	public final void drawLeftSoftKey(Graphics g,String s)
	{
		int paddingX=cellWidth/2;
		int paddingY=cellHeight/2;
		int len=textFont.stringWidth(s.toLowerCase().toCharArray());

		drawBottomBox(0,Globals.height-(textFont.getHeight()+paddingY),len+(paddingX<<1),textFont.getHeight()+paddingY,g);
		textFont.drawChars(g,s.toLowerCase().toCharArray(),paddingX,Globals.height-1,Graphics.BOTTOM|Graphics.LEFT);
	}

	/**
	 * Draws right soft key label
	 */
	public final void drawRightSoftKey(Graphics g,String s)
	{
		int paddingX=cellWidth/2;
		int paddingY=cellHeight/2;
		int len=textFont.stringWidth(s.toLowerCase().toCharArray());

		drawBottomBox(Globals.width-(paddingX<<1)-len,Globals.height-(textFont.getHeight()+paddingY),len+(paddingX<<1),textFont.getHeight()+paddingY,g);
		textFont.drawChars(g,s.toLowerCase().toCharArray(),Globals.width-paddingX,Globals.height-1,Graphics.BOTTOM|Graphics.RIGHT);
	}

	/**
	 * Fills item background and sets text color
	 * @param highlighted If true, text color is yellow, otherwise white
	 * @param dark If true, background is black
	 */
	public final void drawListItem(Graphics g,int x,int y,int w,int h,boolean highlighted,boolean dark)
	{
		if(dark)g.setColor(0,0,0);
		else g.setColor(0x832b0c);
		g.fillRect(2,y+2,w-4,h-4);
		if(highlighted)
		{
			g.setColor(0xffff00);
			return;
		}
		g.setColor(0xffffff);
	}

	public final int getCellWidth()
	{
		return cellWidth;
	}

	/**
	 * Changes the screen to game view
	 */
	public final void show()
	{
		Display.getDisplay(X.instance).setCurrent(this);
		redraw();
	}
}
