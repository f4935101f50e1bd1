/*
 * Runs an embedded HSQLDB server on a thread of its own. The constructor stores the database
 * directory and starts the thread. run() builds the server properties, starts the server and then
 * sets the running flag, which isRunning() exposes so callers can wait for startup. shutdown()
 * closes client connections, stops the server and polls once a second until it reports the
 * shutdown state. It needs run() to have created the server first.
 */
package com.mimelio;

import org.apache.log4j.Logger;
import org.hsqldb.Server;
import org.hsqldb.ServerConstants;

public class DatabaseHandler extends Thread {
  private Server server;
  private String dbLocation;
  /**
   * Volatile because run() sets it on the server thread while other threads read it through
   * isRunning().
   */
  private volatile boolean running = false;
  static private final Logger _log = Logger.getLogger( DatabaseHandler.class );

  /**
   * Creates a new instance of DatabaseHandler
   *
   * @param location the location to store the database
   */
  public DatabaseHandler( String location ) {
    _log.debug( "Starting up the database..." );
    dbLocation = location;
    this.start();
  }

  public boolean isRunning() {
    return running;
  }

  public void run() {
    StringBuffer buf = new StringBuffer();
    buf.append( "database.0=file:" );
    buf.append( dbLocation );
    // For a location of /data this gives "database.0=file:/data/pdabs;dbname.0=pdabs", which
    // serves one database named pdabs.
    buf.append( "/pdabs;dbname.0=pdabs" );

    server = new Server();
    server.setLogWriter( null );
    server.setErrWriter( null );
    server.putPropertiesFromString( buf.toString() );
    server.start();
    running = true;
    _log.warn( "Database run method has completed" );
  }

  public void shutdown() {
    _log.warn( "Signaling close" );
    server.signalCloseAllServerConnections();
    _log.warn( "Shutting down the database" );
    server.stop();

    // wait until the server reports the shutdown state
    while (server.getState() != ServerConstants.SERVER_STATE_SHUTDOWN) {
      _log.warn( "Current state: " + server.getStateDescriptor() );
      try {
        Thread.sleep( 1000 );
      } catch (InterruptedException ie) {
        _log.warn( "Error sleeping", ie );
      }
    }

    _log.debug( "Database should be shutdown now" );
  }
}
