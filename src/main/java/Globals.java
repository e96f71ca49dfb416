import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Globals
{
	public static int width=0,height=0;//Screen size, set by the MIDlet
	public static int leftSoftKey=-6;//Key code of left soft key
	public static int rightSoftKey=-7;//Key code of right soft key

	private static String tableName=null;//Resource name of the string table read last
	private static Vector table=null;//Strings of that table, one per line

	/**
	 * Returns a string of the string table (the table is read once, then kept)
	 * @param index Index of the string (line number, starting with 0)
	 * @param resource Name of the string table resource (UTF-8 text, one string a line)
	 * @return The string
	 */
	public static String getString(int index,String resource)
	{
		// Only the table read last is kept, so alternating between two resources reads each again
		// every time.
		if(!resource.equals(tableName))
		{
			table=new Vector();
			try
			{
				InputStream is=Globals.class.getResourceAsStream(resource);
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				int b;
				while((b=is.read())!=-1)baos.write(b);
				is.close();
				// All bytes are decoded at once so multibyte UTF-8 chars are not split; lines
				// split on '\n' only.
				String s=new String(baos.toByteArray(),"UTF-8");
				int start=0,end;
				while((end=s.indexOf('\n',start))!=-1)
				{
					table.addElement(s.substring(start,end));
					start=end+1;
				}
				// A trailing newline adds no empty string.
				if(start<s.length())table.addElement(s.substring(start));//Last line without newline
			}
			catch(Exception ex)
			{}
			// Set even when reading failed, so that resource is not read again.
			tableName=resource;
		}
		return (String)table.elementAt(index);
	}

	/**
	 * Wraps text into lines, by the rule of MainCanvas.wrapText
	 * @param maxWidth The width in which lines will wrap
	 * @return Vector of strings that fit to lines
	 */
	public static Vector wrapText(char[] text,Font font,int maxWidth)
	{
		return MainCanvas.wrapText(text,font,maxWidth);
	}
}
