public final class TextUtils
{
	/**
	 * Pads chars on the left
	 * @param s Chars to pad
	 * @param pad Char put in front
	 * @param length Length of the result (chars longer than it are returned as they are)
	 * @return Padded chars
	 */
	public static char[] padLeft(char[] s,char pad,int length)
	{
		// Returns the same array, not a copy, when no padding is needed. "7" with '0' and 3 gives
		// "007".
		if(s.length>=length)return s;
		char[] result=new char[length];
		int offset=length-s.length;
		for(int n=0;n<offset;n++)result[n]=pad;
		System.arraycopy(s,0,result,offset,s.length);
		return result;
	}
}
