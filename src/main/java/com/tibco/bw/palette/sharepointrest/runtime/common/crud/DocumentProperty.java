/*
 * Works out the largest document size, in bytes, allowed for upload and formats it in megabytes
 * for a too-big message. The limit is 250 MB when the file location is a URL and 100 MB otherwise,
 * unless the plugin property overrides both.
 */
package com.tibco.bw.palette.sharepointrest.runtime.common.crud;

import com.tibco.palette.bw6.sharepointrest.PluginConfiguration;

public class DocumentProperty {
	private static final String PropName_MaxDocumentSize = "com.tibco.plugin.SharePoint.list.UPLOAD_DOCUMENT_MAX_SIZE";
	private static final long Default_DocumentSize = 250l * 1024 * 1024;//250M
	private static final long DocumentSize_HttpEntity = 100l * 1024 * 1024;//100M
	
	/**
	 * isFileLocURL must be non-null because it is unboxed. The property is read as bytes. An
	 * unparsable value such as 1G falls back to 250 MB, even where the 100 MB default applied.
	 */
	public static long MaxDocumentSize(Boolean isFileLocURL) {
		// Worked out on every call from isFileLocURL. A set property overrides both defaults.
		long _MaxDocumentSize;
		//default value
		if(isFileLocURL)
			_MaxDocumentSize = Default_DocumentSize;//250M
		else
			_MaxDocumentSize = DocumentSize_HttpEntity;//100M
		//plugin properties
		String maxUploadDocumentSize = PluginConfiguration.getObject().getProperty(PropName_MaxDocumentSize);
		if(maxUploadDocumentSize!=null && maxUploadDocumentSize.length()>0){
			try{
				_MaxDocumentSize =  Long.valueOf(maxUploadDocumentSize);
			}catch(Exception e){
				_MaxDocumentSize = Default_DocumentSize;
			}
		}
		return _MaxDocumentSize;
	}
	
	public static double MaxDocumentSizeM(Boolean isFileLocURL){
		long max = MaxDocumentSize(isFileLocURL);
		// Whole megabytes use integer division, so 262144000 gives 250.0. Other sizes use floating
		// division, so 1572864 gives 1.5.
		if(max % (1024*1024)==0)
			return max/(1024*1024);
		else
			return max/(1024.0*1024);
	}
	
	public static String getMessage_FileTooBig(Boolean isFileLocURL){
		String template = "The document is too big,it must be less than %s M";
		return String.format(template, MaxDocumentSizeM(isFileLocURL));
	}
	
	/**
	 * Always the fixed 100 MB; the plugin property does not apply here.
	 */
	public static long MaxDocumentSizeHttpEntity() {
		return DocumentSize_HttpEntity;
	}
	
	
}
