package com.pridaria.interact.services;

import com.unica.afc.utils.StringUtil;
import com.pridaria.interact.logging.InteractLogger;
import com.pridaria.interact.runtime.InteractServletContext;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * This class provides some generic utility methods for work with file and directory
 * in file system.
 */
public class FileSystemUtil {
	public static final String DEFAULT_LINE_SEPARATOR = System.getProperty("line.separator");

	public static final String DEFAULT_FILE_SEPARATOR = java.io.File.separator;

	protected static final InteractLogger logger = InteractLogger
			.getLogger(FileSystemUtil.class);
	
	/**
	 * Rename a directory
	 * @param path
	 * @param targetPath
	 * @return
	 */
	public static boolean renameDirectory(final String path,
			final String targetPath) {
		if (logger.isDebugEnabled()) {
			logger.debug("Renaming directory from [" + path + "] to [" + targetPath + "]");
		}
		return renameDirectory(new File(path), targetPath);
	}

	/**
	 * Rename a directory
	 * @param file
	 * @param targetPath
	 * @return
	 */
	public static boolean renameDirectory(final File file,
			final String targetPath) {
		return file.renameTo(new File(targetPath));
	}

	/**
	 * move a file
	 * @param path
	 * @param fileName
	 * @param targetPath
	 * @return
	 */
	public static boolean moveFile(final String path, 
			final String fileName,
			final String targetPath) {
		File file = new File(path, fileName);
		return file.renameTo(new File(targetPath, fileName));
	}

	/**
	 * Create a new, empty file at specified path
	 * @param path
	 * @param fileName
	 * @throws IOException 
	 */
	public static File createNewFile(final String path, final String fileName)
			throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating file [" + fileName + "] under path: " + path);
		}
		File file = new File(path, fileName);
		if (!file.createNewFile()) {
			throw new IOException("Problem creating file [" + fileName
					+ "] under path: " + path);
		}
		return file;
	}
	
	/**
	 * Create a new directory at specified path
	 * @param path
	 * @param skipIfExist if the directory exists, it is returned directly if this flag is set to <code>true</code>, 
	 * otherwise it is created again with mkdirs
	 * @throws IOException 
	 */
	public static File createNewDirectory(final String path, boolean skipIfExist)
			throws IOException {
		if (logger.isDebugEnabled()) {
			logger.debug("Creating path [" + path + "].");
		}
		File file = getValidFile(path);
		if(file.exists()){
			if(file.isDirectory()){
				// When skipIfExist is false, an existing directory falls through to mkdirs. mkdirs
				// returns false there, so an IOException is thrown.
				if (skipIfExist) {
					return file;
				}
			}else{
				throw new IOException("Problem creating directory [" + path + "]. File with same name exists.");
			}
		}
		if (logger.isDebugEnabled()) {
			logger.debug("Creating directory [" + path + "].");
		}
		if (!file.mkdirs()) {
			throw new IOException("Problem creating directory [" + path + "].");
		}
		return file;
	}

	/**
	 * Delete a file with specified name under given directory
	 * @param path
	 * @param fileName
	 * @throws IOException 
	 */
	public static void deleteFile(final String path, final String fileName)
			throws IOException {
		File file = new File(path, fileName);
		if(!file.delete()) {
			throw new IOException("Problem deleting file [" + fileName
					+ "] under path: " + path);
		}
	}

	/**
	 * Delete a directory
	 * @param path
	 * @param deleteChildren if set to false, it only deletes directory when it is empty.
	 * @throws IOException
	 */
	public static void deleteDirectory(final String path, boolean deleteChildren) throws IOException{
		if (logger.isDebugEnabled()) {
			logger.debug("Deleting directory: " + path);
		}
		boolean success ;
		File file = new File(path);
		if (deleteChildren) {
			//recursively delete
			success = deleteDirectoryAndChildren(file);
		}else{
			success = file.delete();
		}
		if(!success){
			throw new IOException("Problem deleting directory [" + path + "].");
		}
	}

	/**
	 * Stops at the first child that cannot be deleted. Entries already removed stay removed. A
	 * plain file is simply deleted.
	 */
	public static boolean deleteDirectoryAndChildren(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (String child : children) {
					boolean success = deleteDirectoryAndChildren(new File(dir, child));
					if (!success) {
						return false;
					}
				}
			}
		}
		// The directory is now empty so delete it
		return dir.delete();
	}

	/**
	 * List directories/files under specified path
	 * @param path 
	 * @param filter
	 * @return
	 */
	public static File[] listDirectoriesAndFiles(final String path, final
			FilenameFilter filter){
		File dir = new File(path);
		return dir.listFiles(filter);
	}

	/**
	 * List directories/files under specified path
	 * @param path 
	 * @param filter
	 * @param comparator that compares two files in list
	 * @return
	 */
	public static File[] listDirectoriesAndFiles(final String path, final
			FilenameFilter filter, Comparator<File> comparator){
		File dir = new File(path);
		File[] files = dir.listFiles(filter);
		// listFiles returns null when the path is not a readable directory, and that null is
		// passed on to the caller.
		if (files != null) {
			List<File> filesAsList = new ArrayList<File>();
			for (File f : files) {
				filesAsList.add(f);
			}
			Collections.sort(filesAsList, comparator);
			files = filesAsList.toArray(new File[]{});
		}
		return files;
	}
	
	public static class FileComparatorOrderByLastModAsc  implements Comparator<File>, Serializable {
		public static final long serialVersionUID = 1L;
		public int compare(File f1, File f2){
			// Nulls sort after every file. Files with equal timestamps keep their order because
			// Collections.sort is stable.
			if (f1 == null) {
				return 1;
			}
			if (f2 == null) {
				return -1;
			}
			return Long.compare(f1.lastModified(), f2.lastModified());
		}
	}

	public static String createWorkDirectoryPath(String path) {
		// A blank or relative path is placed under the application home. If that home is unknown,
		// the path is returned as given.
		if (StringUtil.isBlank(path) || !(new File(path)).isAbsolute()) {
			String appHome = InteractServletContext.getAppHomeFromEnvironment();
			if (appHome == null) {
				return path;
			}
			path = appHome + FileSystemUtil.DEFAULT_FILE_SEPARATOR + path;
		}
		return path;
	}
	
	private static Set<String> invalidPaths = new HashSet<String>();
	static {
		// The system property is read once at class load as a comma-separated list. Entries are
		// compared as given, without trimming or canonicalising.
		String invalidPathStr = System.getProperty("com.pridaria.interact.invalidPaths");
		if (invalidPathStr != null) {
			String[] paths = invalidPathStr.split(",");
			if (paths != null) {
				for (String p : paths) {
					invalidPaths.add(p);
				}
			}
		}
	}
	/**
	 * Only exact canonical-path matches are rejected. Children of a listed path pass the check.
	 */
	public static File getValidFile(String filePath) throws IOException {
		File f = new File(filePath);
		String canonicPath = f.getCanonicalPath();
		if (invalidPaths.contains(canonicPath)) {
			throw new IOException("Invalid path: " + filePath);
		}
		return f;
	}
	
	/**
	 * Count the number of lines contained in data file
	 * @param path
	 * @param fileName
	 * @return
	 * @throws IOException
	 */
	public static int countNumberOfLines(final String path,
			final String fileName) throws IOException {
		// LineNumberReader counts a last line that lacks a terminator too. An empty file gives 0.
		int numberOfLink = 0;
		File file = new File(path, fileName);
		FileReader fileReader = new FileReader(file);
		LineNumberReader lineCounter = new LineNumberReader(fileReader);
		try {
			while (lineCounter.readLine() != null) {
				// read the file to count the number of lines
			}
			numberOfLink = lineCounter.getLineNumber();
		} finally {
			// Only the wrapper is closed, and then the already-closed inner reader again. A second
			// close is allowed on these readers.
			fileReader.close();
			lineCounter.close();
		}
		return numberOfLink;
	}

	/**
	 * Execute a command in a separate process
	 * @param loaderCommand the command to execute
	 * @param workDirectory the work directory
	 * @return
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public static int executeCommand(final LoaderCommand loaderCommand,
			final String workDirectory) throws IOException, InterruptedException {
		final StringBuilder buf = new StringBuilder();
		if (logger.isDebugEnabled()) {
			logger.debug("Running loader loaderCommand:"
					+ loaderCommand.getLoaderCommandForLogging()
					+ "; workDirectory=" + workDirectory);
		}
		Runtime runtime = Runtime.getRuntime();
		Process process = runtime.exec(loaderCommand.getLoaderCommand(), null, new File(workDirectory));
		ProcessOutputReader out = new ProcessOutputReader(process.getInputStream());
		ProcessOutputReader err = new ProcessOutputReader(process.getErrorStream());
		out.start();
		err.start();

		// The output threads are started before waitFor. This is so a child that fills its stdout
		// or stderr pipe does not block forever.
		int exitVal = process.waitFor();
		if (exitVal != 0) {
			// Stderr is read without joining its thread, so the text may be incomplete when the
			// process has exited but the reader has not finished.
			buf.append("\n").append("ERROR:{").append(err.getOutput())
				.append("}");
			logger.error("Executing Command: ["
					+ loaderCommand.getLoaderCommandForLogging()
					+ "] under work directory ["
					+ workDirectory + "]." + buf.toString());
		}

		return exitVal;
	}

	/**
	 * Drains one process stream into memory until end of stream. Read or close failures are
	 * appended to the buffer instead of being thrown.
	 */
	private static class ProcessOutputReader extends Thread {
		BufferedReader reader = null;
		StringBuilder buff = new StringBuilder();

		public ProcessOutputReader(InputStream inputStream) {
			this.reader = new BufferedReader(new InputStreamReader(inputStream));
		}

		public String getOutput(){
			return buff.toString();
		}
		
		@Override
		public void run() {
			try {
				String str = null;
				while ((str = reader.readLine()) != null) {
					buff.append(str).append("\n");
				}
			} catch (IOException x) {
				buff.append("Caught Exception:" + x.getMessage());
			} finally {
				try {
					reader.close();
				} catch (IOException x) {
					buff.append("Caught Exception:" + x.getMessage());
				}
			}
		}
	}
}
