/*
 * Runs MdsPlus against a loopback server that sends each request's text back as a string reply. A
 * daemon accept thread starts one daemon echo thread per connection, so a stuck client thread
 * cannot keep the JVM alive. The request "slow" is answered after 1500 ms, which outlasts the 1000
 * passed to the client, so that request must fail. The following "fast" request must then get its
 * own reply and not the late one still on its way.
 */
package mds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** MdsPlus against a minimal mdsip server that answers each expression with itself, "slow" late. */
public class MdsPlusTest {

	@Test
	public void timedOutRequestDoesNotShiftLaterReplies() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		// Closing the socket at the end of the try makes accept throw, which ends the accept loop.
		try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
			Thread accept = new Thread(() -> {
				try {
					while (true) {
						Socket s = server.accept();
						Thread t = new Thread(() -> echo(s));
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException closed) {
				}
			});
			accept.setDaemon(true);
			accept.start();

			MdsPlus mds = new MdsPlus("127.0.0.1", server.getLocalPort(), true, false, 1000);
			try {
				mds.makeRequest("slow");
				fail("the late reply did not time out");
			} catch (MdsPlusException expected) {
			}
			// If the client took the late reply to "slow" as the answer to this request, the
			// result would be "slow" instead.
			assertEquals("fast", mds.makeRequest("fast").String());
			mds.close();
		}
	}

	private static void echo(Socket s) {
		try (s) {
			DataInputStream in = new DataInputStream(s.getInputStream());
			while (true) {
				byte[] header = new byte[48];
				in.readFully(header);
				// The first int of a request header is the total message length, including the 48
				// header bytes. It is read in ByteBuffer's default big-endian order, while the
				// reply below is built little-endian.
				byte[] payload = new byte[ByteBuffer.wrap(header).getInt(0) - 48];
				in.readFully(payload);
				// The login arrives with no arguments and is answered with an empty string.
				byte[] text = header[10] == 0 ? new byte[0] : payload; // nargs 0: the login
				if (new String(text).equals("slow"))
					Thread.sleep(1500);
				ByteBuffer b = ByteBuffer.allocate(48 + text.length).order(ByteOrder.LITTLE_ENDIAN);
				// The reply header starts with the total length, then the int 1, then the text
				// length as a short.
				b.putInt(48 + text.length).putInt(1).putShort((short) text.length);
				// Byte 12 of the request header is copied back unchanged. The reply is marked as a
				// C string.
				b.put((byte) 0).put((byte) 0).put(header[12]).put(MDSData.DTYPE_CSTRING).put((byte) 0).put((byte) 0);
				// Header bytes not written above stay zero, because allocate zero-fills the
				// buffer.
				b.position(48);
				b.put(text);
				s.getOutputStream().write(b.array());
			}
		} catch (IOException | InterruptedException e) {
			// client gone
		}
	}
}
