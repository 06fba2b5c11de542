/*
 * Supplies raw bytes for uploads, either from a file on the local disk or from the .aspx templates
 * bundled on the class path for document links and wiki pages. A local file must exist, be a
 * regular file and fit within a caller-given size limit. Otherwise it is rejected with a data
 * validation exception, and read errors become plugin exceptions. Template read errors are only
 * logged, so callers of the template getters can receive null.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.palette.bw6.sharepointrest.exception.SPRestDataValidationException;
import com.tibco.palette.bw6.sharepointrest.exception.SPRestPluginException;
import com.tibco.palette.bw6.sharepointrest.log.LogUtil;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SPDocumentUtils
{
	/**
	 * A path that is missing or names a directory fails with "FileNotFound:" plus the path; a file
	 * longer than maxFileSize fails with the too-big message and is never opened.
	 */
	public static byte[] getLocalFileContent(String URL, long maxFileSize) {
		File f = new File(URL);
		if (f.exists() && f.isFile())
		{
			long len = f.length();
			if (len > maxFileSize)
				throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT, new Object[] {DocumentProperty.getMessage_FileTooBig(true)});
			else
			{
				byte[] binary = new byte[(int) len];
				FileInputStream localFileInputStream = null;
	            try {
	            	localFileInputStream = new FileInputStream(f);	            
					localFileInputStream.read(binary);     
					return binary;
				} catch (IOException e) {
					throw new SPRestPluginException(SharedMessageBundle.ERROR_INPUT, new Object[] {e.toString()});
				}finally {	
					// A failure while closing is printed but not rethrown, so bytes already
					// returned from the try block still reach the caller.
					try {
						if (localFileInputStream != null)
							localFileInputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}	
			}
		}
		else
			throw new SPRestDataValidationException(SharedMessageBundle.ERROR_INPUT, new Object[] {"FileNotFound:" + URL});
	}
	
	public static byte[] getDocumentLinkTemplate() {
		// Resource paths are relative to the class loader root and are resolved by
		// getTemplateBinary.
		String templatePath = "com/tibco/bw/palette/sharepointrest/runtime/template/DocumentLink.aspx";
		return getTemplateBinary(templatePath);
	}
	
	public static byte[] getWikiPageTemplate() {
		String templatePath = "com/tibco/bw/palette/sharepointrest/runtime/template/wkpstd.aspx";
		return getTemplateBinary(templatePath);
	}
	
	
	/**
	 * The buffer is sized from available() and filled by looping until every byte is in. If
	 * available() throws, the error is logged and null is returned. The stream is closed either
	 * way.
	 */
	private static byte[] getTemplateBinary(String clsRelativePath) {
		byte[] binary = null;
		try (InputStream inputStream = SPDocumentUtils.class.getClassLoader().getResourceAsStream(clsRelativePath)) {
			binary = new byte[inputStream.available()];
			int readCount = 0;
			
			while (readCount < binary.length) {
				readCount += inputStream.read(binary, readCount, binary.length - readCount);
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The error is logged as well as printed, and null is returned when available() fails.
			LogUtil.getLogger().error(SharedMessageBundle.ERROR_READING_TEMPLATE, new Object[]{e.toString()}, e);
		}
		
		return binary;
	}

}
