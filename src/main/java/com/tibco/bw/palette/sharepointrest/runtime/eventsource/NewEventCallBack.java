package com.tibco.bw.palette.sharepointrest.runtime.eventsource;

import com.tibco.bw.palette.sharepointrest.model.sharepointrest.HTTPNotificationListener;
import com.tibco.bw.runtime.ActivityLogger;
import com.tibco.bw.runtime.EventContext;

import org.genxdm.ProcessingContext;
import org.genxdm.xs.components.ElementDefinition;

/**
 * Interface callback for handling new events.
 *
 * @param <N> Node type parameter used for the events.
 */
public interface NewEventCallBack<N>
{
  /**
   * Gets the context suitable to manipulate the node objects passed to {@link #newEvent(Object, EventContext)}
   * @return the context.
   */
  ProcessingContext<N> getProcessingContext();

  /**
   * Source configuration: its notification type and SharePoint event name decide which parsing
   * path EntityEventProcessor takes and whether item fields are added.
   */
  HTTPNotificationListener getEventSourceConfig();
  /**
   * Called when a new data is available.
   * @param outputXML The event data
   * @param ctx The event context
   */
  void newEvent( N outputXML, EventContext<N> ctx );

  /**
   * Gets the description of the event data.
   */
  ElementDefinition getOutputSchema();

  /**
   * Gets logger to use to log error, warning, info and debug messages.
   */
  ActivityLogger getLogger();

  /**
   * Gets the user identity.
   */
  UserIdentity getUserIdentity();

  
  String getHostName();

  /**
   * Name written into debug, info and end-of-run log messages for received data.
   */
  String getEventSourceName();
  
  /**
  * Raises an event source exception.
  * @param x
  */
  void raiseEventSourceException( Throwable x );
  
}
