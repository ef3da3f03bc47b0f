/*
 * Opens a socket to a host and port taken from the optional arguments, sends one fixed 59-byte
 * request and prints the first reply field. The reply is read as a single four-byte big-endian
 * int.
 */
package tests;

import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class NetConnTest {

  /** Optional arguments: host [port]; the defaults are data-host.example and 8765. */
  public static void main(String[] args) {
    try (Socket s = new Socket(args.length > 0 ? args[0] : "data-host.example", args.length > 1 ? Integer.parseInt(args[1]) : 8765)) {

      // hand-built request message; the trailing bytes spell "java-client"
      byte[] b = new byte[59];
      b[3] = 59;
      b[9] = 11;
      b[13] = 14;
      b[14] = -125;
      b[48] = 106;
      b[49] = 97;
      b[50] = 118;
      b[51] = 97;
      b[52] = 45;
      b[53] = 99;
      b[54] = 108;
      b[55] = 105;
      b[56] = 101;
      b[57] = 110;
      b[58] = 116;
      InputStream ins = s.getInputStream();
      DataInputStream d = new DataInputStream(ins);
      OutputStream os = s.getOutputStream();
      os.write(b);
      os.flush();

      // readInt blocks until four bytes arrive and throws EOFException if the peer closes first.
      System.out.println(d.readInt());
    } catch (Exception e) {
      // A refused connection, a bad port number or a short reply all end up here and are rethrown
      // unchecked.
      throw new RuntimeException(e);
    }

  }

}
