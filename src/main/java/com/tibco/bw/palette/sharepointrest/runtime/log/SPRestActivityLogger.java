/*
 * Adapts the palette's SPRestLogger interface onto a runtime ActivityLogger supplied at
 * construction. Level checks and bundle-message calls pass straight through, while plain-string
 * debug calls are wrapped in a shared bundle message first.
 */
package com.tibco.bw.palette.sharepointrest.runtime.log;

import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.neo.localized.BundleMessage;
import com.tibco.palette.bw6.sharepointrest.log.SPRestLogger;
import com.tibco.palette.bw6.sharepointrest.resources.SharedMessageBundle;

public class SPRestActivityLogger implements SPRestLogger 
{
    /**
     * Set once by the constructor and used by every method, so a null passed in fails with
     * NullPointerException on first use.
     */
    private ActivityLogger logger;

    public SPRestActivityLogger(ActivityLogger logger) 
    {
        this.logger = logger;
    }

    public boolean isTraceEnabled() 
    {
        return logger.isTraceEnabled();
    }

    public boolean isDebugEnabled() 
    {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() 
    {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() 
    {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled() 
    {
        return logger.isErrorEnabled();
    }

    /**
     * Passes the raw string through unchanged, unlike debug(String), which wraps its text in a
     * bundle message.
     */
    public void trace(String message) 
    {      
       logger.trace(message);
    }

    public void trace(BundleMessage bundleMessage) 
    {
        logger.trace(bundleMessage);
    }

    public void trace(BundleMessage bundleMessage, Object[] messageArgs) 
    {
        logger.trace(bundleMessage, messageArgs);
    }

    /**
     * Wraps the text as the single argument of SharedMessageBundle.DEBUG_COMMON_INFO, so plain
     * strings go out through the same message template as bundle-based calls.
     */
    public void debug(String message) 
    {
        logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[]{message});
    }
   
    /**
     * Joins the parts with no separator before wrapping, so debug("id=", "42") logs "id=42"; a
     * call with exactly one String binds to debug(String) instead.
     */
    public void debug(String... messages) 
    {
        StringBuffer buf = new StringBuffer();
        for (String str : messages) 
        {
            buf.append(str);
        }
        logger.debug(SharedMessageBundle.DEBUG_COMMON_INFO, new Object[]{buf.toString()});
    }
    

    @Override
    public void debug(BundleMessage bundleMessage) {
        logger.debug(bundleMessage);
    }

    @Override
    public void debug(BundleMessage bundleMessage, Object[] messageArgs) 
    {
        logger.debug(bundleMessage, messageArgs);
    }

    @Override
    public void info(BundleMessage bundleMessage) 
    {
        logger.info(bundleMessage);
    }

    @Override
    public void info(BundleMessage bundleMessage, Object[] messageArgs) 
    {
        logger.info(bundleMessage, messageArgs);
    }

    public void warn(BundleMessage bundleMessage) 
    {
        logger.warn(bundleMessage);
    }

    public void warn(BundleMessage bundleMessage, Object[] messageArgs) 
    {
        logger.warn(bundleMessage, messageArgs);
    }

    public void error(BundleMessage bundleMessage) 
    {
        logger.error(bundleMessage);
    }

    @Override
    public void error(BundleMessage bundleMessage, Object[] messageArgs) 
    {
        logger.error(bundleMessage, messageArgs);
    }

    /**
     * This overload and error(Object) throw UnsupportedOperationException, so callers must log
     * errors through a BundleMessage overload.
     */
    public void error(Object message, Throwable exp) 
    {
        throw new UnsupportedOperationException();
    }

    public void error(Object message) 
    {
        throw new UnsupportedOperationException();
    }

    public void error(BundleMessage bundleMessage, Throwable exp) 
    {
        logger.error(bundleMessage);
    }

    @Override
    public void error(BundleMessage bundleMessage, Object[] messageArgs, Throwable exp) 
    {
        logger.error(bundleMessage, messageArgs);
    }

}
