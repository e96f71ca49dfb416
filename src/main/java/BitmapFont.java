import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
	private Image image;//Glyph rows, one row per line of the charset
	private char[] glyphs;//Chars of the font without row breaks
	private short[] widths;//Width of every glyph
	private int[] glyphX;//X of every glyph in its row
	private int[] glyphY;//Y of the row of every glyph
	private int height;//Height of one row
	private int spacing;//Pixels between glyphs
	private int spaceWidth;//Advance of a space or a missing char

	/**
	 * Constructor
	 * @param image Glyph image, one row for each \n separated part of chars
	 * @param chars Chars of the font, \n starts a new row
	 * @param widths Width of every char (the \n has none)
	 * @param spacing Pixels between glyphs
	 * @param spaceWidth Advance of a space or a char the font lacks
	 */
	public BitmapFont(Image image,char[] chars,short[] widths,int spacing,int spaceWidth)
	{
		this.image=image;
		this.widths=widths;
		this.spacing=spacing;
		this.spaceWidth=spaceWidth;
		int rows=1;
		for(int n=0;n<chars.length;n++)if(chars[n]=='\n')rows++;
		// Rows are the '\n' count plus one, and each gets an equal share of the image, e.g. a 30
		// px image with two '\n' gives three 10 px rows.
		height=image.getHeight()/rows;
		// Arrays are sized by widths, so widths needs exactly one entry per non-'\n' char, or
		// glyphs[i] runs past its end.
		glyphs=new char[widths.length];
		glyphX=new int[widths.length];
		glyphY=new int[widths.length];
		int i=0,x=0,y=0;
		for(int n=0;n<chars.length;n++)
		{
			if(chars[n]=='\n')
			{//Next row
				x=0;
				y+=height;
				continue;
			}
			glyphs[i]=chars[n];
			glyphX[i]=x;
			glyphY[i]=y;
			// A glyph's X is the sum of the widths before it in its row, so glyphs must sit in the
			// image with no gaps.
			x+=widths[i];
			i++;
		}
	}

	/**
	 * Finds glyph of char
	 * @return Index of glyph, -1 for a space or a char the font lacks
	 */
	private int indexOf(char c)
	{
		// Linear search where the first match wins, so a char listed twice always uses its first
		// glyph.
		for(int n=0;n<glyphs.length;n++)if(glyphs[n]==c)return n;
		return -1;
	}

	/**
	 * @return Height of one row of glyphs
	 */
	public int getHeight()
	{
		return height;
	}

	/**
	 * @return Width of all chars
	 */
	public int stringWidth(char[] chars)
	{
		return charsWidth(chars,0,chars.length);
	}

	/**
	 * @return Width of the chars from offset
	 */
	public int charsWidth(char[] chars,int offset,int length)
	{
		int w=0;
		for(int n=offset;n<offset+length;n++)
		{
			int i=indexOf(chars[n]);
			// A glyph advances by its width plus spacing, a space or missing char by spaceWidth
			// alone, the same as drawChars, so centered text lines up.
			w+=(i==-1)?spaceWidth:widths[i]+spacing;
		}
		return w;
	}

	/**
	 * Draws chars glyph by glyph
	 * @param anchor TOP or BOTTOM with LEFT, HCENTER or RIGHT
	 */
	public void drawChars(Graphics g,char[] chars,int x,int y,int anchor)
	{
		// Only the horizontal bits and BOTTOM are looked at; any other vertical anchor draws as
		// TOP.
		if((anchor&Graphics.HCENTER)!=0)x-=stringWidth(chars)/2;
		else if((anchor&Graphics.RIGHT)!=0)x-=stringWidth(chars);
		if((anchor&Graphics.BOTTOM)!=0)y-=height;
		// Saved because every glyph replaces the clip; it is restored after the loop.
		int clipX=g.getClipX(),clipY=g.getClipY(),clipWidth=g.getClipWidth(),clipHeight=g.getClipHeight();
		for(int n=0;n<chars.length;n++)
		{
			int i=indexOf(chars[n]);
			if(i==-1)
			{//Space or missing char
				x+=spaceWidth;
				continue;
			}
			// The clip shows one glyph cell of the whole image, which is drawn shifted so that
			// glyph lands at x,y.
			g.setClip(x,y,widths[i],height);
			g.drawImage(image,x-glyphX[i],y-glyphY[i],Graphics.TOP|Graphics.LEFT);
			x+=widths[i]+spacing;
		}
		g.setClip(clipX,clipY,clipWidth,clipHeight);
	}
}
