/*
 * Builds plain-text diagnostic reports for an admin page: filtered or paged log reads, timestamps
 * of the class files in the jar that holds AdminServlet, cache listener settings, JVM arguments,
 * logger levels, advisory codes, configuration properties and thread stack dumps. The class keeps
 * no state beyond its logger, so its methods can be called in any order. A log request runs
 * through getLogSearchResults, which picks files with getAllRolledLogFiles or isRolledLogFile,
 * reads them with readTextFileContents and then narrows the text with filterContentsByCriteria.
 * Several report methods catch failures and return the stack trace or message as report text
 * instead of throwing.
 */
package com.pridaria.interact.htmi;

import com.unica.manager.configuration.ConfigurationManager;
import com.unica.manager.configuration.IConfigurationManager;
import com.unica.manager.configuration.datamodel.Category;
import com.unica.manager.configuration.datamodel.ConfigurationElement;
import com.unica.manager.configuration.datamodel.ICategory;
import com.unica.manager.configuration.datamodel.Property;
import com.pridaria.interact.api.AdvisoryMessageCodes;
import com.pridaria.interact.api.AdvisoryMessageCodesUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.AdminServlet;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.FactoryConfiguration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;

public class Diagnostics
{
	/**
	 * Only readTextFileContents writes to this logger, to record read and close failures.
	 */
	private static final InteractLogger _logger = InteractLogger.getLogger(Diagnostics.class);

	/**
	 * Read the log file <i>logFilePath</i>.<i>page</i> (or all rolled log files when page is "all") and
	 * filter its contents based on the criteria string.  Return results.
	 */
	public static String getLogSearchResults(String logFilePath, long startOffset, long bytesToRead, long lastPercent, String page, String criteria, String searchType)
	{
		String result="";

		// A page of "all", in any case, reads every file whose name begins with the log file's
		// name, oldest first, each whole and under a header line that holds its absolute path; a
		// failure on one file puts its stack trace in its place and the loop goes on.
		if ("all".equalsIgnoreCase(page)) {
			StringBuffer sb = new StringBuffer();
			File[] files = getAllRolledLogFiles(logFilePath);
			for (int i=0; i<files.length; i++) {
				File file = files[i];
				String fileContents = "";
				sb.append("\n========== "+file.getAbsolutePath()+" =======================================================\n\n");
				try {
					fileContents = readTextFileContents(file, 0, (int)file.length(), true);
					fileContents = filterContentsByCriteria(fileContents, criteria, searchType);
				} catch (Exception e) {
					fileContents="\n"+exceptionAsString(e)+"\n";
				}
				sb.append(fileContents);
			}
			result = sb.toString();
		} else {
			// An empty page selects the base log file; any other page is added after a dot, so
			// page "3" with path /logs/app.log reads /logs/app.log.3.
			String pagePostfix = ("".equals(page)) ? "" : "."+page;
			File logFile = new File(logFilePath+pagePostfix);
			// A page that resolves outside the log's directory, or to a name that does not begin
			// with the log's name, gets this message and nothing is read.
			if (!isRolledLogFile(logFilePath, logFile)) {
				return "Log file page not found.";
			}
			// A positive lastPercent replaces the caller's startOffset: for a 1,000,000-byte file
			// and lastPercent 25, startOffset is 1,000,000 - 250,000 = 750,000, and bytesToRead
			// still caps how much is read.
			if (lastPercent > 0) {
				startOffset = logFile.length() - (long)(logFile.length()*(0.01*lastPercent));
			}
			result = readTextFileContents(logFile, startOffset, (int)bytesToRead, true);
			result = filterContentsByCriteria(result, criteria, searchType);
		}

		return result;
	}

	/**
	 * True when the candidate is the log file itself or one of its rolled files in the same directory.
	 */
	private static boolean isRolledLogFile(String logFilePath, File candidate) {
		// Both paths are made canonical, which resolves ".." segments and symbolic links before
		// the parents are compared; an IOException from either counts as not matching.
		try {
			File base = new File(logFilePath).getCanonicalFile();
			File file = candidate.getCanonicalFile();
			File baseDir = base.getParentFile();
			// A base with no parent directory gives false; because only the name prefix is
			// checked, "app.log" accepts "app.log", "app.log.1" and "app.log.bak" alike.
			return baseDir != null && baseDir.equals(file.getParentFile()) && file.getName().startsWith(base.getName());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Filter provided contents based on criteria string.  Return filtered content.
	 */
	private static String filterContentsByCriteria(String logContents, String criteria, String searchType) {
		String result=logContents;

		// Null or empty criteria returns the contents unchanged.
		if (criteria != null && !"".equals(criteria)) {
			String criteriaRegex="";
			// searchType picks how criteria becomes a pattern (literal is quoted, wildcard is
			// converted, regex is used as given, anything else or null is literal); the pattern
			// then sits in a negative lookahead, so with (?m) and (?i) each line that holds no
			// case-insensitive match anywhere is emptied.
			if ("literal".equalsIgnoreCase(searchType)) {
				criteriaRegex=Pattern.quote(criteria);
			} else if ("wildcard".equalsIgnoreCase(searchType)) {
				criteriaRegex = wildcardToRegex(criteria);
			} else if ("regex".equalsIgnoreCase(searchType)) {
				criteriaRegex = criteria;
			} else {
				// Default to literal search...
				criteriaRegex=Pattern.quote(criteria);
			}

			// This regex will filter the data, leaving only lines that contain criteria.
			result = result.replaceAll("(?m)(?i)^((?!"+criteriaRegex+").)*$", "");

			// Now compress the remaining lines by eliminating the line breaks just inserted for the deleted lines.
			result = result.replaceAll("[\r\n]+", "\n");
			// After these passes no two newlines are adjacent, so each emptied line disappears and
			// CRLF endings come out as LF; a single leading newline stays when the first line was
			// removed.
			result = result.replaceAll("[\n]+", "\n");
		}

		return result;
	}

	/**
	 * Turns ? into one character of any kind, * into any run, and escapes the listed regex
	 * metacharacters; for example "err*.log?" becomes "err.*\.log.". The result is not anchored,
	 * and inside the filter's lookahead it can match anywhere in a line.
	 */
	public static String wildcardToRegex(String wildcard){
		StringBuffer s = new StringBuffer(wildcard.length());
	    int length = wildcard.length();
	    for (int i = 0; i < length; i++) {
	        char c = wildcard.charAt(i);
	        switch(c) {
	            case '?':
	                s.append(".");
	                break;
	            case '*':
	                s.append(".*");
	                break;
	            case '(':
	            case ')':
	            case '[':
	            case ']':
	            case '$':
	            case '^':
	            case '.':
	            case '{':
	            case '}':
	            case '|':
	            case '\\':
	                s.append("\\");
	                s.append(c);
	                break;
	            default:
	                s.append(c);
	                break;
	        }
	    }
	    return(s.toString());
	}

	public static File[] getAllRolledLogFiles(String interactLogFilePath)
	{
		// The base file's own name passes the prefix filter as well, so it is listed along with
		// its rolled files.
		File logFile = new File(interactLogFilePath);
		File logDirectory = logFile.getParentFile();
		// Declared final so that the anonymous filter below can capture it.
		final String logFileName = logFile.getName();

		FilenameFilter logFilter = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.startsWith(logFileName);
			}
		};
		File[] files = logDirectory.listFiles(logFilter);
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				// lastModified returns 0 for a file that vanished after listing, so such a file
				// sorts first; the object sort is stable, so equal times keep the listing's order.
				Long f1Modified = Long.valueOf(f1.lastModified());
				Long f2Modified = Long.valueOf(f2.lastModified());
				int result = f1Modified.compareTo(f2Modified);
				return result;
			}
			
		});

		return files;
	}

	/**
	 * List the class files in the jar holding the Interact runtime, looking for last modification dates.  This
	 * helps track down out-of-date/incorrect files.
	 */
	public static String getFileModificationAnalysis(String params)
	{
		// Preallocates 300 KB, since a jar listing produces one long line per entry.
		StringBuffer sb = new StringBuffer(300*1024);

		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
			// The code-source location of AdminServlet gives the jar path, and toURI().getPath()
			// decodes escapes such as %20 in it.
			String interactJarPath = AdminServlet.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();

			File interactJarFile = new File(interactJarPath);
			String interactJarDesc =
					(!interactJarFile.exists())
					? ""
					: String.format("%,d bytes | modified %s | %s %s",
						interactJarFile.length(),
						formatter.format(new Date(interactJarFile.lastModified())),
						(interactJarFile.canRead()  ? "readable" : "non-readable"),
						(interactJarFile.canWrite() ? "writeable" : "non-writeable")
					);
			// Only one path is listed, though the loop below handles any number.
			String jarFilePaths[] = {interactJarPath,};

			ArrayList<String> lines = new ArrayList<String>(5000);
			sb.append(String.format("Interact.jar Class File Modification Analysis\n\n"+
					"Path:  %s\n"+
					"Attr:  %s\n\n"+
					"Most recently modified/hotfixed class files found at top of listing.\n\n",
					interactJarPath,
					(interactJarFile.exists()) ? interactJarDesc : "[file not found]"
			));
			sb.append(String.format("%18s  %-12s  %-130s  %8s\n\n", "Mod Date    Mod Time", "Jar Name", "File Path", "Size"));
			long time1 = System.currentTimeMillis();
			for (String jarFilePath : jarFilePaths) {

				// If the location is a directory and not a jar, this throws, and the catch appends
				// the trace after the headers already written.
				JarFile jarFile = new JarFile(jarFilePath);

				// Get just the name of the jar file, not the full path.
				String jarName = jarFilePath.substring(jarFilePath.lastIndexOf("/")+1);

				Enumeration<JarEntry> allEntries = jarFile.entries();
				while (allEntries.hasMoreElements()) {
					JarEntry entry = allEntries.nextElement();

					// Names that end in "/" are directory entries and have no content to date.
					boolean isDirectory = entry.getName().endsWith("/");
					if (isDirectory) {
						continue;
					}

					// Convert milliseconds to Date
					Date modifiedDate = new Date(entry.getTime());
					String modifiedDateString = formatter.format(modifiedDate);

					// Each line begins "yyyy-MM-dd  HH:mm:ss", so plain string order is time
					// order.
					String line=String.format("%s  %s  %-130s  %,8d", modifiedDateString, jarName, entry.getName(), entry.getSize());
					lines.add(line);
				}

				jarFile.close();
			}
			// Sorting and then reversing puts the newest entries first; among entries with the
			// same time, jar name and path are in reverse order too.
			Collections.sort(lines);
			Collections.reverse(lines);
			String lastLine=null;
			// The first ten characters are the date, so a blank line falls between days.
			for (String s : lines) {
				// Insert blank line when the date changes
				if (lastLine != null && ! lastLine.substring(0,10).equalsIgnoreCase(s.substring(0,10))) {
					sb.append("\n");
				}
				sb.append(s);
				sb.append("\n");
				lastLine = s;
			}
			long time2 = System.currentTimeMillis();
			// The reported length is taken before this summary line is appended.
			sb.append(String.format("\nRequest time:  %,d ms\nData length:   %,d bytes", (time2-time1), sb.length()));

		} catch (Exception e) {
			sb.append(exceptionAsString(e));
		}

		return sb.toString();
	}

	/**
	 * A missing parameter gives the default; any present value other than "true", in any case,
	 * parses as false.
	 */
	public static boolean getRequestParameter(HttpServletRequest request, String name, boolean defaultValue) {
		String s = request.getParameter(name);
		return (s==null) ? defaultValue : Boolean.parseBoolean(s);
	}

	/**
	 * A non-numeric value throws NumberFormatException to the caller; the long overload below does
	 * the same.
	 */
	public static int getRequestParameter(HttpServletRequest request, String name, int defaultValue) {
		String s = request.getParameter(name);
		return (s==null) ? defaultValue : Integer.parseInt(s);
	}

	public static long getRequestParameter(HttpServletRequest request, String name, long defaultValue) {
		String s = request.getParameter(name);
		return (s==null) ? defaultValue : Long.parseLong(s);
	}

	/**
	 * An empty but present parameter returns "" and not the default.
	 */
	public static String getRequestParameter(HttpServletRequest request, String name, String defaultValue) {
		String s = request.getParameter(name);
		return (s==null) ? defaultValue : s;
	}

	/**
	 * Reads at most length bytes from offset start, decodes them with the platform default charset
	 * and can append a timing summary; a failure is logged and its text is added to the result
	 * instead of being thrown.
	 */
	public static String readTextFileContents(File file, long start, int length, boolean bWantSummary)
	{
		RandomAccessFile raf=null;
		String text="";
		long time1, time2, time3, time4;
		try {
			time1 = System.currentTimeMillis();
			raf = new RandomAccessFile(file, "r");
			raf.seek(start);
			time2 = System.currentTimeMillis();

			time3 = System.currentTimeMillis();
			// The buffer is trimmed to the bytes left: a 1,000-byte file with start 900 and length
			// 500 reads 100 bytes.
			int bufSize = (int)((file.length()-start < length) ? file.length()-start : length);
 			byte[] buf = new byte[bufSize];
			raf.read(buf);
			text = new String( buf );
			time4 = System.currentTimeMillis();

			// "Bytes Read" reports the decoded character count, which differs from the byte count
			// for multi-byte text.
			if (bWantSummary) {
				text = text+String.format("\nFile Open & Seek:  %,6d ms        Bytes Read:   %,8d bytes        Read Offset:  %,d\n"+
										  "File Read Text:    %,6d ms        File Length:  %,8d bytes        File Path:    %s",
										  (time2-time1), text.length(), start,
										  (time4-time3), file.length(), file.getAbsolutePath()
				);
			}
		} catch (Exception e) {
			_logger.error(
				String.format("readTextFileContents():  Error reading '%s'",
					(file==null) ? "null" : file.getAbsolutePath()
			), e);
			text=text+e.toString();

		} finally {
			// Closing sits in finally so the handle is released on both paths, and a close failure
			// is only logged.
			try {
				if (raf!=null) {
					raf.close();
				}
			} catch (Exception e) {
				_logger.error(
					String.format("readTextFileContents():  Error closing '%s'",
						(file==null) ? "null" : file.getAbsolutePath()
				), e);
			}
		}

		return text;
	}

	/**
	 * printStackTrace writes the full trace, including any chained causes.
	 */
	public static String exceptionAsString(Exception e)
	{
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		e.printStackTrace(pw);

		return sw.toString();
	}

	/**
	 * Trims s and maps null to "null"; without MULTILINE the "^" matches only the start of input,
	 * so only the first line is indented, and indentChars past the length of the space literal
	 * throws StringIndexOutOfBoundsException.
	 */
	private static String indent(String s, int indentChars)
	{
		String indent="                                                ";
		String result = (s==null) ? "null" : s.trim();
		result = result.replaceAll("^", indent.substring(0,indentChars));
		return result;
	}

	public static String getEHCacheConfigurationAnalysis()
	{
		StringBuffer outData = new StringBuffer();
		
		// the running managers (the runtime's is InteractCacheManager), not a new, empty one
		for (CacheManager manager : CacheManager.ALL_CACHE_MANAGERS) {
			// Lists each cache of each registered manager by name, with its listener data indented
			// eight spaces.
			for (String cacheName : manager.getCacheNames()) {
				outData.append(String.format(
					"EHCache : %s\n" +
					"\n",
					cacheName
				));

				outData.append(String.format(
					"    Cache Event Listeners & Configuration Data:  [\n%s]\n",
					indent(getCacheEventListenersAndConfigurationData(manager,cacheName),8)
				));
			
				outData.append("\n");
			}
		}
		return outData.toString();
	}

	public static String getCacheEventListenersAndConfigurationData(CacheManager manager, String cacheName)
	{
		// Describes each event-listener factory of the named cache by class and properties; any
		// exception's stack trace is added to what was gathered so far and returned.
		String out="";
		try {
			Cache cache = manager.getCache(cacheName);
			CacheConfiguration config = cache.getCacheConfiguration();
			for (Object o : config.getCacheEventListenerConfigurations()) {
				FactoryConfiguration factory=(FactoryConfiguration)o;
				String className = factory.getFullyQualifiedClassPath();
				String properties = factory.getProperties();
				// An RMICacheReplicatorFactory listener, matched ignoring case, is flagged as a
				// distributed cache.
				boolean bDistributed=className.equalsIgnoreCase("net.sf.ehcache.distribution.RMICacheReplicatorFactory");
				out += String.format("CacheEventListener :  %40s  %20s\n            %s",
					className,
					(bDistributed)?"[DISTRIBUTED CACHE]":"[?]",
					properties
				);
			}
		} catch (Exception e) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			out += sw.toString();
		}

		return out;		
	}
	
	public static String getJVMParametersCategorized()
	{
		StringBuffer outData = new StringBuffer(1024*32);

		outData.append("JVM Parameters:\n\n");

		// TreeMap keys sort by their leading numbers, which fixes both the order of matching and
		// the order of output.
		TreeMap<String,String> regexs = new TreeMap<String, String>();
		TreeMap<String,String> sections = new TreeMap<String, String>();

		regexs.put("1. Debugging",			"^-agentlib.*|^-Dwas.debug.*|^-DInteract.HTMI.*|^-DInteract.TDC.*");
		regexs.put("2. JVM and Memory",		"^-X.*");
		regexs.put("3. Java Specific",		"^-Djava.*|^-Dosgi.*|^-Dsun.*");
		regexs.put("4. All Other Parameters",".*");

		// JVM configuration
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		// Copied because the list from the runtime bean cannot be sorted in place.
		List<String> arguments = new ArrayList<String>(runtimeMxBean.getInputArguments());
		Collections.sort(arguments, String.CASE_INSENSITIVE_ORDER);

		for (String arg : arguments) {
			for (String key : regexs.keySet()) {
				// Each argument joins only the first section it matches and then stops; "-Xmx2g"
				// fails the debugging pattern and lands in "2. JVM and Memory", and the final ".*"
				// takes whatever is left. matches() needs the whole argument to match, which the
				// trailing ".*" terms allow.
				if (arg.matches(regexs.get(key))) {
					// Each argument is added on a new line, indented by four spaces, after the
					// section's earlier entries.
					sections.put(key, String.format("%s\n    %s", sections.get(key)==null?"":sections.get(key), arg));
					break;
				}
			}
		}

		for (String key : regexs.keySet()) {
			outData.append(key+":\n");
			outData.append(sections.get(key));
			outData.append("\n\n");
		}

		return outData.toString();
	}
	
	public static String getJVMParametersAlphabetized()
	{
		StringBuffer outData = new StringBuffer(1024*32);

		outData.append("JVM Parameters:\n\n");

		// JVM configuration; copied because the returned list is unmodifiable
		RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
		List<String> arguments = new ArrayList<String>(runtimeMxBean.getInputArguments());
		Collections.sort(arguments, String.CASE_INSENSITIVE_ORDER);
		// Arguments come out in case-insensitive order, one per line, indented four spaces.
		for (String arg : arguments) {
			outData.append("    "+arg+"\n");
		}

		return outData.toString();
	}	

	/**
	 * Get log4j settings.
	 * 
	 * @return log4j settings.
	 */
	public static String getLog4jSettings()
	{
		StringBuffer result=new StringBuffer();

		  List<String> results = new ArrayList<String>();

		  // The cast needs the log4j-core implementation behind the API; with another one the
		  // ClassCastException reaches the caller.
		  LoggerContext ctx = (LoggerContext) LogManager.getContext();
		  Configuration config = ctx.getConfiguration();
		  Collection<LoggerConfig> logCfgs = config.getLoggers().values();
		  for (LoggerConfig l : logCfgs) {
			  // Each line is level, two spaces, logger name, ending in <br> for HTML output; the
			  // root logger shows an empty name.
			  results.add(String.format("%s  %s<br>", l.getLevel().toString(), l.getName()));
		  }

		// Whole lines are sorted, so loggers group by level name first and then by logger name.
		Collections.sort(results, String.CASE_INSENSITIVE_ORDER);
		
		for (String s : results) {
			result.append(s);
		}
		
		return result.toString();
	}

	/**
	 * Enumerate all members of the {@link AdvisoryMessageCodes} class, outputting each code and its associated advisory message.
	 * 
	 * @return Listing of Interact advisory message codes.
	 */
	public static String getAdvisoryMessageCodeListing()
	{
		String result="Enumerating members of Interact's AdvisoryMessageCodes class.  " +
				"String values filled in by the runtime are identified by curly braces.\r\n<br>";
		
		Class<?> objClass=AdvisoryMessageCodes.class;
		// getFields returns only public fields, inherited ones included.
		Field[] fields = objClass.getFields();
		
		// The flags are distinct bits, so their sum equals their OR; the == test below drops any
		// field that has any further modifier bit.
		int publicStaticFinalIntModifierFlags = Modifier.PUBLIC + Modifier.STATIC + Modifier.FINAL;
		// int.class prints as "int", so only primitive int fields pass the comma-delimited check,
		// and an Integer field ("class java.lang.Integer") does not.
		String typesDesired = ",int,";
		
		// These parameters allow us to 'fill in' the gaps in the advisory message text -- in those cases
		// where the text should have values provided to it at runtime.  
		String[] params = new String[]{"{1}", "{2}", "{3}", "{4}", "{5}", "{6}", "{7}",};

		for (Field f : fields) {
			try {
				String  name                        = f.getName();
				int     modifiers                   = f.getModifiers();
				boolean bIsPublicStaticFinalMember  = (modifiers == publicStaticFinalIntModifierFlags);
				boolean bIsCorrectType              = typesDesired.contains(","+f.getType().toString()+",");
				
				if (bIsPublicStaticFinalMember && bIsCorrectType) {
					// For a static field the object argument is ignored.
					int value=f.getInt(objClass);
					String msg = AdvisoryMessageCodesUtil.createMsg(value, params);
					// Each row holds the code right-aligned in two columns, the field name
					// right-aligned in 52, then the message.
					result += String.format("%2d   %52s   %s\r\n", value, name, msg);
				}
			
			} catch (Exception e) {
				// A field that fails to read is printed to standard error and left out of the
				// listing.
				e.printStackTrace();
			}
		}

		
		return result;
	}	
	
	/** Go through the Interact configuration category and get the value of everything. */
	@SuppressWarnings("unchecked")
	public static String getInteractConfigurationInfo() {
		try {
			IConfigurationManager configurationManager = ConfigurationManager.getInstance();
			// Integer.MAX_VALUE as depth fetches the whole subtree under the path.
			ICategory category = (ICategory)configurationManager.getElementHierarchyByPath("Affinium|Interact", Integer.MAX_VALUE);

			ArrayList<String> results = new ArrayList<String>();
			// With "Affinium" as the parent path, each line reads "Affinium|<category
			// name>|...|<property> = <value>".
			appendCategory(results, "Affinium", category); 


        	Collections.sort(results, String.CASE_INSENSITIVE_ORDER);
        	
        	StringBuffer sb = new StringBuffer();
        	String lastCategory=null;
        	for (String r : results) {
        		// Text before the last "|" is the category path: "Affinium|Interact|general|port =
        		// 80" gives "Affinium|Interact|general", and a change in it starts a new block.
        		int dailyPos = r.lastIndexOf("|");
        		String catString = r.substring(0,dailyPos);
        		// Insert blank line when the category changes
        		boolean isNewCategory = (lastCategory!=null && !catString.equalsIgnoreCase(lastCategory));
        		if (isNewCategory) {
        			sb.append("\n");
        		}
        		sb.append(r).append("\n");
        		lastCategory = catString;
        	}
        	
			return sb.toString();
		} catch (Exception e) {
			// Only the exception message is returned, which may be null.
			return e.getMessage();
		}
	}

	/** Handled in recursive manner, capture data from this category's children. */
	public static void appendCategory(ArrayList<String> results, String path, ICategory cat)
	{

		// Walks depth first: this category's properties come first, each as "path|name = value",
		// then every child category with the path extended.
		String newPath = path + "|"+cat.getName();
		
		
		Collection<ConfigurationElement> properties = cat.getChildProperties();

		Iterator<ConfigurationElement> propIt = properties.iterator();
		while (propIt.hasNext()) {
			// The cast expects every child property element to be a Property.
			Property prop = (Property)propIt.next();

			String result;
			result = String.format("%s|%s = %s", newPath, prop.getName(), prop.getValue());
			
			results.add(result);
		}

		Collection<Category> childCats = cat.getAllChildCategories();
		// A null child collection ends the recursion at this category.
		if (childCats != null) {
			for (Category childcat : childCats) {
				appendCategory(results, newPath, childcat);
			}
		}
	}
	
	/**
	 * Get a dump of all Java threads.
	 */
	public static String getThreadDump(Long threadIdIs, String threadNameContains, String threadStackContains, boolean bAllThreads, boolean bWantHeader, String indent)
	{
		StringBuffer result = new StringBuffer(1024*4);
		// An id of -1 means no id filter; any other value is kept as the id to match.
		threadIdIs = (threadIdIs == -1) ? null : threadIdIs;
		indent = (indent == null) ? "    " : indent;
		// Filters are lowercased here and compared with lowercased text later, so matching ignores
		// case; an empty filter counts as none.
		threadNameContains = (threadNameContains == null || "".equals(threadNameContains)) ? null : threadNameContains.toLowerCase();
		threadStackContains = (threadStackContains == null || "".equals(threadStackContains)) ? null : threadStackContains.toLowerCase();
		boolean bSearchByThreadName   = (threadNameContains  != null);
		boolean bSearchByThreadStack  = (threadStackContains != null);

		result.append((bWantHeader)
				? String.format("Executing getThreadDump():  threadIdIs=%s  threadNameContains=%s  threadStackContains=%s  bAllThreads=%b \n\n", ""+threadIdIs, threadNameContains, threadStackContains, bAllThreads)
				: ""
		);

		result.append((bWantHeader)
				? "Retrieving Thread Stack Traces - " : "");
		long t1, duration;
		t1 = System.currentTimeMillis();
		// One snapshot supplies both the thread set and the traces, so every selected thread has a
		// trace.
		Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
		duration = System.currentTimeMillis() - t1;
		result.append((bWantHeader)
				? String.format("%,d ms\n\n", duration)
				: ""
		);

		// Select the threads to report, sorted by thread id.
		t1 = System.currentTimeMillis();
		// TreeMap keyed by id puts the report in ascending thread-id order.
		TreeMap<Long,Thread> idsToThreads = new TreeMap<Long,Thread>();
		for (Thread t : traces.keySet()) {
			// A thread is kept when bAllThreads is set, its id matches, no name filter was given,
			// or its name contains the filter; with no name filter every thread is kept, so
			// threadIdIs 12 alone still selects all threads.
			boolean bAddThisThread = (bAllThreads || (threadIdIs != null && t.getId() == threadIdIs) || !bSearchByThreadName || (bSearchByThreadName && t.getName().toLowerCase().contains(threadNameContains)));
			if (bAddThisThread) {
				idsToThreads.put(t.getId(), t);
			}
		}

		// If we're running without a stack search, output summary of which threads we found.
		if (bWantHeader && !bSearchByThreadStack) {
			for (Thread t : idsToThreads.values()) {
				result.append(String.format("%s%6s  %s\n",
						indent,
						String.format("[%d]", t.getId()),
						t.getName()
				));
			}
			result.append("\n");
		}

		// Finally, produce the stack traces for each of the selected threads.
		StringBuffer thisTrace = new StringBuffer(1024);
		for (Thread t : idsToThreads.values()) {

			thisTrace.setLength(0);
			thisTrace.append(String.format("%sThread [%d]  %s\n",
					indent,
					t.getId(),
					t.getName()
			));
			StackTraceElement[] st = traces.get(t);
			for (StackTraceElement ste : st) {
				thisTrace.append(String.format("%s    %s\n", indent, ste));
			}

			// The stack filter is checked against the whole formatted block, header line included,
			// so a thread whose name holds the text passes as well.
			boolean bDoNotAppendTraceBecauseItDoesntContainSpecifiedText = (bSearchByThreadStack && !(thisTrace.toString().toLowerCase().contains(threadStackContains)));
			if (bDoNotAppendTraceBecauseItDoesntContainSpecifiedText) {
				continue;
			}

			result.append(thisTrace).append("\n");
		}

		// This duration covers selecting the threads and formatting their traces, but not taking
		// the snapshot.
		duration = System.currentTimeMillis() - t1;

		result.append((bWantHeader)
				? String.format("\nDumping Traces - %,d ms\n", duration)
				: ""
		);

		return result.toString();
	}	
}
