/*
 * Receives event notifications pushed over HTTP for one list and acknowledges each one with a
 * plain-text status. Each request goes through the same checks in order: GET is refused, then
 * Basic credentials are checked against the callback's UserIdentity, then the body is read in the
 * request's charset (UTF-8 if none is declared), and finally the body goes to a new
 * EntityEventProcessor. Every request shares the list, field collection, list id, operation names
 * and class loader given to the constructor. Every reply, whether success or error, is written by
 * sendAck.
 */
package com.tibco.bw.palette.sharepointrest.runtime.eventsource;

import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPFieldCollection;
import com.tibco.palette.bw6.sharepointrest.rs.objects.SPList;
import com.tibco.palette.bw6.sharepointrest.rs.utils.SPRestStringUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SharepointEventSourceServlet extends HttpServlet{
	private static final long serialVersionUID = 8590273357750369979L;
	/**
	 * Both method names are compared ignoring case, so only their spelling matters, not their
	 * capitals.
	 */
	public static final String HTTP_METHOD_POST= "Post";
	public static final String HTTP_METHOD_GET = "Get";
	/**
	 * Used to decode both the request body and the Basic credentials when the request declares no
	 * encoding.
	 */
	public static final String DEFAULT_CHARSET_NAME = "utf-8";
	/**
	 * Supplies the logger, the expected credentials and the realm host name, and is handed to
	 * every event processor.
	 */
	private NewEventCallBack<?> m_callBack;
	private ActivityLogger logger;
	private String listId;
	private String[] operationNames = null;
	private SPList spList = null;
	private ClassLoader contextClassloader = null;
	private SPFieldCollection spFieldCollection = null;

	
	/**
	 * The logger is read from the callback here, so the callback must not be null; the other
	 * arguments are kept as they are and reused for each request.
	 */
	public SharepointEventSourceServlet(NewEventCallBack<?> callBack,
			SPList spList, SPFieldCollection spFieldCollection, String listId, String[] operationNames, ClassLoader contextClassLoader) {
		this.m_callBack = callBack;
		this.logger = callBack.getLogger();
		this.spList = spList;
		this.spFieldCollection = spFieldCollection;
		this.listId = listId;
		this.operationNames = operationNames;
		this.contextClassloader = contextClassLoader;
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp, HTTP_METHOD_GET);
	}

	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		processRequest(req, resp, HTTP_METHOD_POST);
	}

	/**
	 * process the request from the sharepoint server.
	 * @param request
	 * @param response
	 * @param method
	 * @throws IOException
	 */
	private <N> void processRequest(HttpServletRequest request, HttpServletResponse response, String method) throws IOException {
		logger.debug(SharedMessageBundle.DEBUG_MESSAGE_EVENT_SOURCE_SERVLET_REQUEST, method);
		// GET gets a 405 reply before any authentication or body reading takes place.
		if(HTTP_METHOD_GET.equalsIgnoreCase(method)){
			sendAck(response, HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Only Accept POST");
			return;
		}
		
		String charsetName = request.getCharacterEncoding();
		//JDK DOC:if not specified
		if((null==charsetName) || ("".equals(charsetName.trim()))){
			charsetName = DEFAULT_CHARSET_NAME ;
		}
		UserIdentity identity = m_callBack.getUserIdentity();
        String authorizationInfo = request.getHeader("Authorization");
        // When credentials are required but no header was sent, the reply is a 401 challenge with
        // no body, asking the client to retry with credentials; for a host name "srv" the header
        // reads Basic realm="srv".
        if(identity.isValid() && ( request.getHeader("Authorization") == null ))
        {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setHeader("WWW-authenticate", new StringBuilder("Basic realm=\"").append(m_callBack.getHostName()).append("\"").toString());
            response.flushBuffer();
            return ;
        }
        // This point is reached with a header present, or with an identity that needs no check, in
        // which case the check passes.
        if(!isPassBasicAuthentication(authorizationInfo, identity, charsetName)){
        	sendAck(response, HttpServletResponse.SC_UNAUTHORIZED, "Please check whether username or password is correct or not.");
        	return;
        }
		String postedDataXml = readPostDataFromRequest(request, charsetName);
		// A missing or whitespace-only body gets a 417 reply, and the processor is never called.
		if(null==postedDataXml || postedDataXml.trim().length()==0){
			logger.error(SharedMessageBundle.ERROR_EVENT_SOURCE_SERVLET_REQUEST_EMPTY);
			sendAck(response, HttpServletResponse.SC_EXPECTATION_FAILED, SharedMessageBundle.ERROR_EVENT_SOURCE_SERVLET_REQUEST_EMPTY.toString());
			return ;
		}
		
		try{
			logger.info(SharedMessageBundle.INFO_MESSAGE_EVENT_SOURCE_SERVLET_DATA_RECEIVED);
			// A new processor is built for each request, so no per-event state carries over
			// between requests.
			EntityEventProcessor<?> processor = new EntityEventProcessor<>(this.m_callBack, spList,spFieldCollection, listId, operationNames, contextClassloader);
			String result = processor.processEvent(postedDataXml);
			int responseCode = HttpServletResponse.SC_OK;
			// Only the processor's HTTP_REP_ERROR marker maps to 500; any other result string is
			// sent back as the body with 200.
			if (EntityEventProcessor.HTTP_REP_ERROR.equals(result)) {
				responseCode = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
			}
			sendAck(response, responseCode, result);
		}catch(Exception e){
			logger.error(SharedMessageBundle.ERROR_EVENT_SOURCE_SERVLET_DATA_ERROR, e);
			sendAck(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString());
		}
	}
	
	/**
	 * Returns true without any check when the identity is not valid. Otherwise the header must
	 * start with "Basic " in any case, followed by base64 of user:password in the request charset.
	 * The user name is compared ignoring case and the password exactly, and a null expected
	 * password counts as empty.
	 */
	private synchronized boolean isPassBasicAuthentication(String authorizationInfo, UserIdentity identity, String charsetName)throws IOException {
        if(!identity.isValid())
        {
            return true;
        }
        String user;
        String password;
        String requiredUserName = identity.getUserName();
        String requiredPwd = identity.getPassword();
        if((authorizationInfo != null) && (authorizationInfo.trim().length() != 0))
        {
            requiredPwd = requiredPwd == null ? "" : requiredPwd;
            user = "";
            password = "";
            authorizationInfo = authorizationInfo.trim();
            // The length guard keeps substring from throwing on short headers such as "Bas".
            if((authorizationInfo.length() >= 6) && ("BASIC ".equalsIgnoreCase(authorizationInfo.substring(0, 6))))
            {
                String encodedCredentials = authorizationInfo.substring(6);
                try {
                	String decoderString = null;
                	
                	  // The MIME decoder skips characters outside the base64 alphabet, such as
                	  // line breaks inside the encoded value.
                	  byte[] decodedBytes = Base64.getMimeDecoder().decode(encodedCredentials);
                      decoderString = new String(decodedBytes, charsetName);
                    // The split is at the first colon: "bob:s:ecret" gives user "bob" and password
                    // "s:ecret", and "bob:" gives an empty password. Text without a colon, or text
                    // that starts with one, leaves the user empty.
                    if(decoderString != null && decoderString.indexOf(":") > 0)
                    {
                        int split = decoderString.indexOf(":");
                        user = decoderString.substring(0, split);
                        if(split + 1 < decoderString.length())
                        {
                            password = decoderString.substring(split + 1);
                        }
                    }
                }catch(Exception e){
                	logger.error(SharedMessageBundle.ERROR_EVENT_SOURCE_SERVLET_BASIC_AUTH_EXCEPTION, e.toString());
					return false;
                 }
                
                if(!requiredUserName.equalsIgnoreCase(user) || !requiredPwd.equals(password))
                {
                    return false;
                }
                return true;
            } else
            {
                return false;
            }
        } else
        {
            return false;
        }
    
    }
	/**
	 * read request data
	 * @param request
	 * @param charsetName
	 * @return
	 * @throws IOException
	 */
	protected synchronized String readPostDataFromRequest(HttpServletRequest request, String charsetName) throws IOException {
		
		// Reads the whole body until the end of the stream in chunks of 2048 chars, decoding with
		// the given charset.
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				request.getInputStream(),charsetName));

		StringBuilder postedDataXmlBuilder = new StringBuilder();

		/*
		 * read as much as possible into a char buffer.
		 */
		char[] cbuf = new char[2048];
		while (true) {
			int len = reader.read(cbuf);
			if (len == -1) {
				break;
			}

			// Only the len chars just read are copied, so chars left over from an earlier, longer
			// read are never appended.
			char[] temp = new char[len];
			System.arraycopy(cbuf, 0, temp, 0, len);

			postedDataXmlBuilder.append(temp);
		}
		String postedDataXml = postedDataXmlBuilder.toString();
		
		/**
		 * handle special characters
		 */
		postedDataXml = SPRestStringUtils.replaceSpecialUnicodeAsEmpty(postedDataXml);
		
		// The full body is logged at trace level after special Unicode characters have been
		// removed.
		logger.trace(new StringBuilder("The Data sent from Sharepoint server is as below: \n").append(postedDataXml).toString());
		
		return postedDataXml;
	}


	/**
	 * send response to sharepoint.
	 * @param response
	 * @param status
	 * @param responseMessage
	 * @throws IOException
	 */
	private void sendAck(HttpServletResponse response, int status, String responseMessage) throws IOException {
		// The content type is set before getWriter so the writer encodes the message as UTF-8.
		// flushBuffer commits the status, headers and body at once.
		logger.debug(SharedMessageBundle.DEBUG_MESSAGE_EVENT_SOURCE_SERVLET_RESPONSE, status,responseMessage);
		response.setContentType("text/plain; charset=UTF-8");
		response.setHeader("X-Content-Type-Options", "nosniff");
		response.setHeader("Cache-Control", "no-cache");
		response.setStatus(status);
		response.getWriter().write(responseMessage);
		response.flushBuffer();
	}

}
