package com.tibco.palette.bw6.sharepointrest.rs;

import com.tibco.palette.bw6.sharepointrest.rs.client.SPRestConnection;
import com.tibco.palette.bw6.sharepointrest.rs.enums.SPCheckinType;

import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.LoginException;

/**
 * REST calls on a web: the web itself, its files and folders.
 */
public class SPRestWebsRS {
	private final SPRestConnection connection;

	public SPRestWebsRS(SPRestConnection connection) {
		this.connection = connection;
	}

	/** The REST path of a file (fsObjType 0) or folder (1) by its server-relative URL. */
	static String fileOrFolder(String url, int fsObjType) {
		return "_api/web/" + (fsObjType == 1 ? "GetFolderByServerRelativeUrl(" : "GetFileByServerRelativeUrl(") + SPRestConnection.pathArg(url) + ")";
	}

	/** True when the web answers; false on any other answer or failure. */
	public boolean doesRootWebExist() {
		try {
			return connection.send("GET", "_api/web", null, null).ok();
		} catch (Exception e) {
			return false;
		}
	}

	/** Adds a file to a folder; the body is read from localUrl when that is set. */
	public Map<String, String> uploadFile(String folder, String fileName, byte[] bytes, boolean overwrite, boolean insideFolder, String localUrl)
			throws LoginException, IOException, URISyntaxException {
		return post(fileOrFolder(folder, 1) + "/Files/add(url=" + SPRestConnection.pathArg(fileName) + ",overwrite=" + overwrite + ")", null,
				localUrl == null ? bytes : Files.readAllBytes(Paths.get(localUrl)));
	}

	/** Adds a wiki page folder/fileName from SharePoint's own template. */
	public Map<String, String> uploadWikiPage(String folder, String fileName) throws LoginException, IOException, URISyntaxException {
		return post(fileOrFolder(folder, 1) + "/Files/AddTemplateFile(urlOfFile=" + SPRestConnection.pathArg(folder + "/" + fileName)
				+ ",templateFileType=1)", null, null);
	}

	/** Replaces a file's content; the body is read from localUrl when that is set. */
	public Map<String, String> updateFile(String url, byte[] bytes, String localUrl) throws LoginException, IOException, URISyntaxException {
		return post(fileOrFolder(url, 0) + "/$value", "PUT", localUrl == null ? bytes : Files.readAllBytes(Paths.get(localUrl)));
	}

	/** The list item id of a file (fsObjType 0) or folder (1), or 0 when there is none. */
	public int getDocumentId(String path, int fsObjType) throws LoginException, IOException {
		SPRestConnection.Response r = connection.send("GET", fileOrFolder(path, fsObjType) + "/ListItemAllFields", null, null);
		return r.ok() ? r.d().optInt("Id", 0) : 0;
	}

	public boolean checkOutFile(String url) throws LoginException, IOException, URISyntaxException {
		return connection.send("POST", fileOrFolder(url, 0) + "/CheckOut", null, null).ok();
	}

	public boolean checkInFile(String url, String comment, SPCheckinType type) throws LoginException, IOException, URISyntaxException {
		return connection.send("POST", fileOrFolder(url, 0) + "/CheckIn(comment=" + SPRestConnection.pathArg(comment) + ",checkintype="
				+ type.ordinal() + ")", null, null).ok();
	}

	/** POSTs and returns the status line ("StatusCode") and the response text ("ResponseBody"). */
	private Map<String, String> post(String target, String xMethod, byte[] body) throws LoginException, IOException {
		SPRestConnection.Response r = connection.send("POST", target, xMethod, body);
		Map<String, String> result = new HashMap<String, String>();
		result.put("StatusCode", r.statusLine);
		result.put("ResponseBody", r.body);
		return result;
	}
}
