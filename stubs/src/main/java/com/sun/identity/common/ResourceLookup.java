/* Stand-in for the OpenAM server's API: finds a page resource of the web application. */
package com.sun.identity.common;

import java.io.FileNotFoundException;

import javax.servlet.ServletContext;

public class ResourceLookup {

	/**
	 * The first of these that the web application holds: the root with locale, then without, each
	 * first under the org's folder: templatePath + fileRoot[_locale][orgFilePath]/filePath/fileName.
	 */
	public static String getFirstExisting(ServletContext context, String fileRoot, String locale, String orgFilePath, String filePath, String fileName, String templatePath) throws Exception {
		for (String root : new String[] { fileRoot + "_" + locale, fileRoot })
			for (String org : new String[] { orgFilePath, "" }) {
				String path = templatePath + root + org + "/" + filePath + "/" + fileName;
				if (context.getResource(path) != null)
					return path;
			}
		throw new FileNotFoundException(fileName);
	}
}
