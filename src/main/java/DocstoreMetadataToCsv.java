/*
 * Walks the directory tree under root and prints one quoted, semicolon-separated CSV row per data
 * file, taking display names and content types from each entry's sibling .properties file.
 * Directories recurse with their accumulated display path. A failure on one entry is printed to
 * stderr and the walk goes on.
 */
import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class DocstoreMetadataToCsv
{
	public static String root = ".";

	public static void main(String[] args)
	{
		System.out.println("\"UUID\";\"UUIDPath\";\"FileName\";\"FilePath\";\"ContentType\";\"Size\"");
		listrecurse(new File(root), "");
	}

	public static void listrecurse(File fileroot, String filePath)
	{
		for (File file : fileroot.listFiles())
		{
			try
			{
				Properties p = new Properties();
				if (file.isDirectory())
				{
					FileInputStream in = new FileInputStream(file.getAbsolutePath() + ".properties");
					p.load(in);
					in.close();
					// The child display path is the parent path plus a backslash and this
					// directory's "name" property, so top-level paths start with a backslash.
					listrecurse(file, filePath + "\\" + p.get("name"));
				}
				else
				{
					if (!file.getName().endsWith(".properties"))
					{
						FileInputStream in = new FileInputStream(file.getAbsolutePath() + ".properties");
						p.load(in);
						in.close();
						System.out.print("\"" + file.getName() + "\";");
						// The path relative to root is found by cutting the length of root's
						// absolute path off the front of the file's absolute path.
						System.out.print("\"" + file.getAbsolutePath().substring(new File(root).getAbsolutePath().length()) + "\";");
						System.out.print("\"" + p.get("name") + "\";");
						System.out.print("\"" + filePath + "\";");
						System.out.print("\"" + p.get("contentType") + "\";");
						System.out.println("\"" + file.length() + "\"");
					}
				}
			}
			catch (Exception e)
			{
				System.err.println(e);
			}
		}
	}
}
