package com.pridaria.interact.logging;

import com.pridaria.interact.session.InteractSession;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LoggingUtils {
	
	private static InteractLogger logger = InteractLogger.getLogger(LoggingUtils.class);
	/**
	 * Persist the given object to a disk file in the directory of the Log4j log file
	 * @param obj
	 * @param filename
	 */
	public static void saveObject(Object obj, String filename) {
		// The file goes in the directory of the Log4j log file.
		saveObject(obj,getPath(),filename);
	}

	/**
	 * Persist the given object to a disk file
	 * @param obj
	 * @param path
	 * @param filename
	 */
	public static void saveObject(Object obj, String path, String filename) {
		FileOutputStream fos = null;
		BufferedOutputStream bos = null;
		ObjectOutputStream oos = null;

		try {
			// The file is created or overwritten; the object must be Serializable or an exception
			// is logged.
			File fileStore = new File (path,filename);
			fos = new FileOutputStream(fileStore);
			bos = new BufferedOutputStream(fos);
			oos = new ObjectOutputStream(bos);

			oos.writeObject(obj);
			oos.flush();
		} catch (Exception e) {
			logger.error("Exception occurred writing object to file", e);
		} finally {
			try {
				// Closing the outermost stream also closes the buffered and file streams beneath
				// it.
				if (oos != null) {
					oos.close();
				}
			} catch (IOException e) {
				logger.error("Exception occurred closing streams", e);
			}
		}
	}

	/**
	 * Read a disk file in the directory of the Log4j log file, expecting it contains a serialized object
	 * @param filename
	 */
	public static Object readObject(String filename) {
		return readObject(getPath(),filename);
	}

	/**
	 * Read a disk file, expecting it contains a serialized object
	 * @param path
	 * @param filename
	 */
	public static Object readObject(String path, String filename) {
		FileInputStream fis = null;
		BufferedInputStream bis = null;
		ObjectInputStream ois = null;

		try {
			File fileStore = new File (path,filename);
			fis = new FileInputStream(fileStore);
			bis = new BufferedInputStream(fis);
			ois = new ObjectInputStream(bis);
			return ois.readObject();
		} catch (Exception e) {
			logger.error("Exception occurred reading object from file", e);
		} finally {
			try {
				if (ois != null) {
					ois.close();
				}
			} catch (IOException e) {
				logger.error("Exception occurred closing streams", e);
			}
		}
		return null;
	}

	/**
	 * Read a disk file in the directory of the Log4j log file, expecting it contains a serialized InteractSession object
	 * @param filename
	 */
	public static InteractSession readSession(String filename) {
		// Throws ClassCastException if the file holds some other type; null passes through.
		return (InteractSession) readObject(filename);
	}

	/**
	 * Read a disk file, expecting it contains a serialized InteractSession object
	 * @param path
	 * @param filename
	 */
	public static InteractSession readSession(String path, String filename) {
		return (InteractSession) readObject(path,filename);
	}
	
	private static String getPath() {
		File logFilePathAndName = new File(InteractLogger.getLogfileName());
		// Returns null when the log file name has no parent directory.
		return logFilePathAndName.getParent();
	}

	public static void main(String[] args) {
		try {
			InteractSession sess = new InteractSession();

			saveObject(sess,"fred");
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
