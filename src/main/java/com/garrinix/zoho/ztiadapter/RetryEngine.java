/*
 * Holds failed events in a disk-backed queue and resends them from one background thread until
 * they succeed or expire. add stamps each event with the time it was first queued; the processor
 * thread takes a snapshot of the queue size, tries each event once through dispatch, requeues
 * failures with their original stamp, then waits on rlock. initialize must run before add or
 * close, since both use the queue it creates.
 */
package com.garrinix.zoho.ztiadapter;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.servercommon.BufferedQueue;
import com.garrinix.zoho.ztiadapter.util.AuthUtil;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RetryEngine {

	private static final Logger logger = Logger.getLogger( RetryEngine.class.getName() );
	private static RetryQueue retryque = null;
	private static Thread retrythread = null;
	/**
	 * Monitor shared by startNow, RetryQueue.add and the processor; a notify on it ends either of
	 * the processor's waits.
	 */
	private static Object rlock = new Object();

	public static boolean initialize()
	{
		retryque = new RetryQueue();
		retrythread = new RetryQueueProcessor( retryque );
		retrythread.start();
		logger.info( "RSRetryEngine started sucessfully" );
		return true ;
	}

	public static void startNow()
	{
		logger.fine("Notifying retryengine on notification");
		synchronized (rlock)
		{
			rlock.notify();
		}
	}

	/**
	 * The stamp is the current time as a string, so an event's age counts from this first
	 * queueing, not from later retries.
	 */
	public static void add(Hashtable event)
	{
		Hashtable retryevt = new Hashtable();
		retryevt.put( "retrytime", ""+System.currentTimeMillis() );
		retryevt.put( "data",event );

		retryque.add(retryevt);
	}

	private static void addAgain(Hashtable retryevt)
	{
		retryque.add( retryevt );

	}
	public static void close(){
		retryque.close();
		logger.fine(" RSRetryEngine closed Successfully ..");
	}
	/**
	 * true means only that the GET did not throw; the response body is not read.
	 */
	private static boolean dispatch(Hashtable event) 
	{
		try
		{
			String dispatchURL = ConfManager.getNotifyServer()+"/wms/newZtilistener.do?event="+URLEncoder.encode(HttpDataWraper.getString(event),
					StandardCharsets.UTF_8.toString())+"&zapikey="+URLEncoder.encode(AuthUtil.getZAPIKey(), StandardCharsets.UTF_8.toString());
			// the API key is masked before logging
			logger.log(Level.WARNING,"dispatch URL : {0}", dispatchURL.replaceFirst("&zapikey=.*$", "&zapikey=****"));
			ZohoHTTPClient cli = new ZohoHTTPClient();
			cli.setDiscardCookies(true);
		    cli.get( dispatchURL);
			return true;
		}
		catch( Exception exp )
		{
			logger.info( "Unable to dispatch event "+event);
			logger.log(Level.WARNING, "Error while RetryEngine.dispatch : " , exp);
			return false;
		}
	}


	static class RetryQueueProcessor extends Thread
	{
		private RetryQueue queue = null;

		public RetryQueueProcessor( RetryQueue que )
		{
			super( "ZohoRetryEngineProcessor");
			queue = que;
		}

		public void run()
		{
			while( true )
			{
				try
				{
					// Sizing first limits the pass to events present now; events requeued during
					// the pass wait for the next one.
					int snapsize  = queue.size();
					logger.info("retyr running for snap size "+ snapsize);
					
						for( int i=0; i<snapsize; i++ )
						{
							Hashtable rtyevent  = (Hashtable) retryque.remove();
							long rtytime    = Long.parseLong(""+rtyevent.get( "retrytime" ));
							Hashtable data = (Hashtable) rtyevent.get( "data" );
							// With the 12-hour default, an event first queued 13 hours ago is
							// dropped without another send.
							if( ( System.currentTimeMillis()-rtytime ) >  ConfManager.getRetrythreshold()  ){ //events older than the threshold are discarded
								logger.severe("event dropped retry failed after retrythreshold :"+data);
								continue;
							}
							boolean status = dispatch(data );
							if( !status )
							{
								addAgain( rtyevent );
							}

						}
					
					// After an indefinite wait ended by a notify, the queue is usually non-empty,
					// so the thread waits up to 10 s more unless notified again; events left after
					// a pass are retried about every 10 s.
					synchronized( rlock )
					{
						if( queue.isEmpty() )
						{
							try
							{
								rlock.wait();
							}
							catch (Exception exp )
							{
								logger.log(Level.WARNING, "Error while RetryEngine.run : " , exp);
							}
						}
						if( !queue.isEmpty() )
						{
							try
							{
								rlock.wait(10 * 1000);
							}
							catch (Exception exp )
							{
								logger.log(Level.WARNING, "Error while RetryEngine.run : " , exp);
							}
						}
						
					}
					
				}
				catch (Exception exp )
				{
					logger.log(Level.WARNING, "Error while RetryEngine.run : " , exp);
				}
			}
		}
	}

	static class RetryQueue
	{
		private BufferedQueue bq = new BufferedQueue( ConfManager.getAdapterHome()+File.separator+"retry_temp" ,"rty", 100 );

		public void add( Object obj )
		{
			synchronized ( this )
			{
				bq.add( obj );
			}
			logger.fine( "Message added in the retry que "  +obj  );

			// Only an untimed wait is WAITING; during the 10 s timed wait the state is
			// TIMED_WAITING, so no notify is sent. The state is read under rlock, which the
			// processor holds from its empty check until it waits.
			synchronized ( rlock )
			{
				if ( retrythread.getState()== Thread.State.WAITING)
				{   
					logger.info("Thread under indefnite sleep notifying" );
					rlock.notify();
				}
			}
		}
		/**
		 * remove, size and isEmpty lock the queue as add does, so these calls never use bq at the
		 * same time.
		 */
		public synchronized Object remove()
		{
			return bq.get();
		}
		public synchronized int size()
		{
			return bq.size();
		}
		public synchronized boolean isEmpty()
		{
			return bq.isEmpty();
		}
		public void close(){
			bq.close();
		}
	}
}
