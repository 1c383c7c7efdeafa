package FenviZo;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The header line gives the token names, and parseValues assigns value tokens to those names by
 * position.
 */
class FileMetadataParser 
{	
	private String[] tokens = null;
	private String line = null;
	private boolean valid = false;    

	private long fileSize = 0;
	private String fileTime = "";
	private String fileName = "";

	public String getLine()
	{
		return line;
	}

	public void setLine(String value) 
	{
		// Spaces and semicolons both separate tokens; StringTokenizer drops empty tokens.
		StringTokenizer st = new StringTokenizer(value, " ;");
		Vector<String> v = new Vector<String>();
		while(st.hasMoreTokens()) 
		{
			String token = st.nextToken();
			token = token.trim();
			v.add(token);
		}
		tokens = v.toArray(new String[0]);
		line = value;
	}

	public boolean isValid() 
	{
		return valid;
	}

	public long getFileSize()
	{
		return fileSize;
	}

	public String getFileTime()
	{
		return fileTime;
	}

	public String getFileName()
	{
		return fileName;
	}

	/**
	 * Extra value tokens past the header are ignored. Repeated filetime names are joined with
	 * spaces, e.g. "a 12 30" under "filename filetime filetime" gives "12 30". A non-numeric
	 * filesize throws NumberFormatException; a parse that completes makes the line valid.
	 */
	public void parseValues(String value) 
	{
		StringTokenizer st = new StringTokenizer(value, " ;");
		for(int i=0; i<tokens.length && st.hasMoreTokens(); i++) 
		{
			value = st.nextToken();
			String tokenName = tokens[i];

			if(tokenName.equalsIgnoreCase("filename"))
				fileName = value;
			else if(tokenName.equalsIgnoreCase("filetime"))
			{
				if(fileTime.length() > 0)
					fileTime += " ";
				fileTime += value;
			}
			else if(tokenName.equalsIgnoreCase("filesize"))
				fileSize = Long.parseLong(value);
		}
		valid = true;
	}

	FileMetadataParser(String line) 
	{
		setLine(line);
	}
}
