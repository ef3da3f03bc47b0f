/*
 * Stand-in: one in-process SOAP server that replaces the XBase and Mag3D web services for tests and
 * manual runs. It is Axis 1.4's SimpleAxisServer, bound to 127.0.0.1 only and configured by
 * stubs/resources/server-config.wsdd (paths relative to the project directory), serving the
 * entities of a data directory (default stubs/data/xbase):
 *   java -cp <classes>:<axis jars> standin.ws.WsStandInServer <port> [dataDir]
 * gives http://127.0.0.1:<port>/axis/services/XBase and .../mag3d; port 0 picks a free port.
 */
package standin.ws;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.apache.axis.configuration.FileProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

public class WsStandInServer {
	/** Read on every call by StandInXBase and StandInMag3D, which Axis creates through the skeletons. */
	static StandInData data;

	private final SimpleAxisServer server = new SimpleAxisServer();

	public WsStandInServer(int port, String dataDir) throws Exception {
		data = new StandInData(new File(dataDir));
		server.setServerSocket(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()));
		server.setMyConfig(new FileProvider(new FileInputStream("stubs/resources/server-config.wsdd")));
		server.start(true);
	}

	/** The endpoint of a service, "XBase" or "mag3d". Valid until stop(). */
	public String url(String service) {
		return "http://127.0.0.1:" + server.getServerSocket().getLocalPort() + "/axis/services/" + service;
	}

	public void stop() {
		server.stop();
	}

	public static void main(String[] args) throws Exception {
		WsStandInServer s = new WsStandInServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/data/xbase");
		System.out.println("XBase: " + s.url("XBase") + "\nmag3d: " + s.url("mag3d"));
		Thread.currentThread().join();
	}
}
