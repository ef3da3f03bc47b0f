/*
 * Keeps one TCP socket to a fixed host and port: it is opened when the object is built, and
 * assureConnected reopens it on demand, while close shuts it and only warns on stderr if that
 * fails.
 */
package mds;

import java.io.IOException;
import java.net.Socket;

/** Initializes an MDS connection to a given host and port.
 */
public class MDSConnection {
   private  Socket s = null;
   private String host;
   private int port;
   
   public MDSConnection(String host, int port) {
      this.host = host;
      this.port = port;
      assureConnected();
   }
   
   public final void assureConnected() {
       try {
        // A socket that is closed or was never connected is dropped here, so the check below opens
        // a fresh one to the same host and port.
        if ((s!=null) && (s.isClosed() || !s.isConnected())) { // socket closed or not connected?
           s.close();
           s = null;
        }
        if (s == null)
           s = new Socket(host, port);
       } catch (IOException e) {
           // Wrapping the IOException means connection failures reach callers unchecked, so the
           // constructor throws too when the host cannot be reached.
           throw new RuntimeException(e);
       }
   }
   
   public final void close() {
       if (s != null)
           try {
               s.close();
           } catch (IOException e) {
               System.err.println("WARNING: Error on socket close: "+e.getMessage());
           }
   }
   
   public final void sendData(byte [] data, short type, byte nargs, short [] len) {
   }
   
   public final void getReply() {
   }
}
