package com.pridaria.interact.util;

import com.unica.campaign.core.exceptions.checked.SystemException;
import com.pridaria.Campaign.interact.common.InteractErrorCode;

import java.io.File;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

public class PluginUtil {

	/**
	 * Used to get the External class for a callout
	 * 
	 * @param calloutName
	 *            name of the callout
	 * @param className
	 *            name of the class
	 * @param classpath
	 *            path of the class
	 * @return class object
	 * @throws SystemException
	 */
	public static Class<?> getExternalClass(String calloutName, String className, String classpath) throws SystemException {

		try {
			// Using the thread's context ClassLoader as parent for the external class

			if (classpath != null && classpath.length() > 0) {

				ClassLoader systemClassLoader = Thread.currentThread().getContextClassLoader();

				// The classpath is split on the platform separator and each part becomes a file
				// URL.
				final String[] paths = classpath.split(File.pathSeparator);
				final URL[] urls = new URL[paths.length];
				for(int i=0;i<paths.length;i++)
				{
					urls[i] = new File(paths[i]).toURI().toURL();
				}
				// The context class loader is the parent, so classes it can already load are
				// resolved through it first.
				final URLClassLoader urlClassLoader = URLClassLoader.newInstance(urls,systemClassLoader);
				
				return urlClassLoader.loadClass(className);

			} else {
				// With no classpath, the class is resolved through this class's own loader.
				return Class.forName(className);
			}
		}catch (MalformedURLException e) {
			throw new SystemException(InteractErrorCode.EXTERNAL_PLUGIN_MALFORMED_PATH, new Serializable[] { classpath, calloutName }, e);
		}
		 catch (ClassNotFoundException ce) {
			throw new SystemException(InteractErrorCode.EXTERNAL_PLUGIN_INSTANTIATE_ERROR, new Serializable[] { className, calloutName }, ce);
		}
	}
}
