/*
 * Holds one directory's name, its string properties and the FileContainer entries inside it;
 * toString appends all three to the default object description.
 */
package nl.veltetra.cheyenne.ChyStorageProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FilesContainer 
{
	public String dirName = null;
	public Map<String, String> properties = new HashMap<String, String>();
	public List<FileContainer> files = new ArrayList<FileContainer>();
	
	public String toString()
	{
		return super.toString()+", dirName="+dirName+", properties="+properties+", files="+files;
	}
}
