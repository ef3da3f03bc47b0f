package seed.minerva.cluster.comms;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import oneLiners.OneLiners;

public class CommsManager implements Runnable
{
	/** The server listen socket channel */
	private ServerSocketChannel serverChannel;
	private Selector selector;
	private String serverAddress;
	private int serverPort;

	/** Handler object that is notified about packet reception*/
	private CommsEventHandler eventHandler;

	/** Stages that are ready to be connected, but haven't yet got to
	 * pendingConnection */
	private ConcurrentLinkedQueue<CommsLine2> pendingConnectionWaitStart = new ConcurrentLinkedQueue<CommsLine2>();
	/** Stages that are awaiting a connection to be established */
	private List<CommsLine2> pendingConnection = new LinkedList<CommsLine2>();
	/** Stages that are connected and working and can be used */
	private List<CommsLine2> activeComms = new LinkedList<CommsLine2>();
	/** CommsLines that we'd like to shove a waiting packet into */
	private ConcurrentLinkedQueue<CommsLine2> pendingWriteWaitStart = new ConcurrentLinkedQueue<CommsLine2>();

	/** The ID to be sent with an outbound connection, used to distinguish
	 * between multiple connections from the same host.
	 */
	private int localID;

	private boolean shuttingDown = false;
	private boolean forceExitOnNextCycle = false;

	private Thread cycleThread = null;
	private Object cycleThreadTestLock = new Object();

	public CommsManager(CommsEventHandler packetHandler, int localID)
			throws IOException
	{
		this.eventHandler = packetHandler;
		this.localID = localID;

		selector = SelectorProvider.provider().openSelector();

		serverAddress = InetAddress.getLocalHost().getCanonicalHostName();
	}

	/** Creates a server on the next available port between startPort and
	 * endPort. Checks that a port is available, but there is a chance that
	 * two (or more) threads could return the same port. It's safest to run
	 * one of these on the server process's main thread just after
	 * CommsManager is instantiated.
	 * @param startPort Start looking at this port.
	 * @param endPort Finish before this port (exclusive of this number).
	 * @throws IOException
	 */
	public void createServer(int startPort, int endPort)
			throws IOException
	{
		// endPort is exclusive, and only BindException moves on to the next port. If no port in
		// the range binds, no server is created and no error is raised.
		for(int i = startPort; i < endPort; i++)
		{
			try
			{
				System.out.println(
						"Setting up server socket on port " + i);
				createServer(new InetSocketAddress(i));
				break;
			}
			catch(BindException e)
			{
				// Do nothing, try the next port
			}
		}

		// This replaces the host name taken from the wildcard bind address with this machine's
		// canonical name.
		serverAddress = InetAddress.getLocalHost().getCanonicalHostName();
	}

	public void createServer(InetSocketAddress isa)
			throws IOException
	{
		if( shuttingDown )
		{
			throw new RuntimeException(
					"Creating server while shutting down.");
		}

		serverChannel = ServerSocketChannel.open();
		try
		{
			serverChannel.configureBlocking(false);

			// Bind the server socket to the specified address and port
			serverChannel.socket().bind(isa);
		}
		catch(IOException e)
		{
			serverChannel.close();
			throw e;
		}
		serverAddress = isa.getHostName();
		serverPort = isa.getPort();
		// Register the server socket channel, indicating an interest in
		// accepting new connections
		serverChannel.register(selector, SelectionKey.OP_ACCEPT);
	}

	public void stopServer()
	{
		if( serverChannel != null && serverChannel.isOpen() )
		{
			try
			{
				serverChannel.close();
			}
			catch(IOException e)
			{
				// Do nothing - best efforts mesaure
			}
		}
	}

	/** Initialise and start up the cycle thread
	 *
	 * @param errorOnExisting TRUE triggers an exception to be thrown if
	 * the cycle thread already exists
	 */
	public void doCycleInThread(boolean errorOnExisting)
	{
		synchronized(cycleThreadTestLock)
		{
			// Whether an existing live thread is an error or a silent no-op depends on
			// errorOnExisting.
			if( cycleThread != null && cycleThread.isAlive() )
			{
				if( errorOnExisting )
					throw new RuntimeException("Cycle thread already active");
				else
					return;
			}
			else
			{
				cycleThread = new Thread(this);
			}
		}
		// The thread is started outside the lock. The lock only guards the check and the creation.
		cycleThread.start();
	}

	public void shutdownCycleThread()
	{
		Thread oldThread;
		synchronized (cycleThreadTestLock)
		{
			oldThread = cycleThread;
			if( cycleThread != null &&
					cycleThread.isAlive() == true )
			{
				// Stop the main loop; the lines stay open for the next cycle
				forceExitOnNextCycle = true;
				selector.wakeup();
			}
			cycleThread = null;
		}
		// Wait for the loop to end, so no later cycle runs on the same lines beside it.
		try { if( oldThread != null ) oldThread.join(); } catch(InterruptedException e) { }
	}

	/** Cause the cycle thread to exit NOT after all comms lines have been
	 * closed. Where possible, use shutdownCycleThread() instead, which allows
	 * proper shutdown. */
	public void abortCycle()
	{
		forceExitOnNextCycle = true;
		selector.wakeup();
	}

    public void run()
    {
    	cycleLoop();
    	System.out.println(
    			"Comms Manager cycle thread is exiting, no more connection "+
    			"events will be seen.");
    }

    public void doCycle()
    {
    	// This runs the loop on the caller's thread and refuses to run while a cycle thread is
    	// alive.
    	synchronized(cycleThreadTestLock)
		{
			if( cycleThread != null && cycleThread.isAlive() )
			{
				throw new RuntimeException(
						"Cycle already active in thread.");
			}
			else
			{
				cycleThread = null;
			}
		}
    	cycleLoop();
    }

	/** Cycles the manager and it's comms objects for the specified number
	 * of milliseconds, or until the cycle is shut down. Don't try to mix
	 * this one and doCycleInThread, if at all possible.
	 * @param millisecs Only run the comms manager for up to this many
	 * milliseconds
	 */
	public void doTimedCycle(long millisecs)
	{
		// The timer calls abortCycle() after millisecs. Its thread is non-daemon, so cancel() is
		// needed when the cycle ends first, or the timer would keep the process alive.
		Timer timer = new Timer();
		class KickCycle extends TimerTask
		{
			CommsManager commsMan;

			public KickCycle(CommsManager commsMan)
			{
				this.commsMan = commsMan;
			}

			public void run()
			{
				commsMan.abortCycle();
			}
		}
		timer.schedule(new KickCycle(this), millisecs);
		try
		{
			this.doCycle();
		}
		finally
		{
			timer.cancel();
		}
	}

	private void cycleLoop()
	{
		// Each run starts clear of any earlier shutdown or abort request.
		shuttingDown = false;
		forceExitOnNextCycle = false;

		ArrayList<SelectionKey> readableKeys = new ArrayList<SelectionKey>();
		CommsLine2 comms;

		int nConnectsPending;
		int nWritesPending;

		// Keep cycling during a graceful shutdown until every active line has been dropped. An
		// abort or forced shutdown ends the loop on the next pass, whatever is still open.
		while( forceExitOnNextCycle == false &&
				(shuttingDown == false || activeComms.size() > 0) )
		{
			try
			{
				selector.select();
			}
			catch(IOException e)
			{
				throw new RuntimeException(e);
			}


			// Queued work is applied here, on the loop thread, after select() returns. Other
			// threads only queue a line and call wakeup(), because registering with the selector
			// or changing interest from another thread can block while select() is running.
			nWritesPending = 0;
			// Set the selector to wait for OP_WRITE for any pending writes
			while( (comms = pendingWriteWaitStart.poll()) != null )
			{
				nWritesPending++;
				// A line whose channel is gone, or whose key is no longer valid, just has its
				// write request discarded.
				if( comms.getSockChan() == null )
					continue;
				SelectionKey key = comms.getSockChan().keyFor(selector);
				if( key != null && key.isValid() )
				{
					key.interestOps(key.interestOps()|SelectionKey.OP_WRITE);
				}
			}

			nConnectsPending = 0;
			// Now the selector wakes up on connect, so it can pick up
			// for CommsLine2 objects that were waiting to start, but
			// now can finally connect.
			while( (comms = pendingConnectionWaitStart.poll()) != null )
			{
				nConnectsPending++;
				SocketChannel sockChan = comms.getSockChan();
				if(sockChan == null)
					continue;
				try
				{
					// First register the connect operation
					SelectionKey key = sockChan.register(selector,
							SelectionKey.OP_CONNECT
							| SelectionKey.OP_READ);
					// An invalid key skips both the attachment and pendingConnection.
					if(key.isValid() == false)
						continue;
					// Add the socket channel object to the selection key.
					key.attach(comms);
					// And add the CommsLine2 to the queue of connections
					// pending completion.
					synchronized(pendingConnection)
					{
						// The line stays in pendingConnection until its OP_CONNECT event completes
						// or fails.
						pendingConnection.add(comms);
					}
				}
				catch(ClosedChannelException e)
				{
					System.err.println("Trying to register a connecting "+
							"socket for the connected event but it appears "+
							"to be dead already:");
					e.printStackTrace();
					if(eventHandler != null)
						eventHandler.commsLineConnectFailed(comms);
				}
			}


			Iterator<SelectionKey> selectedKeys =
				selector.selectedKeys().iterator();

			readableKeys.clear();

			int nConnect = 0, nAccept = 0, nWrite = 0, nRead = 0;
			while( selectedKeys.hasNext() )
			{
				SelectionKey key = selectedKeys.next();
				// The selector never clears its selected-key set itself, so each key is removed
				// here. Otherwise it would be handled again after the next select().
				selectedKeys.remove();
				if ( ! key.isValid() )
				{
					continue;
				}

				try {
					// Only one readiness kind is handled per key per pass, in this order. A key
					// that is both writable and readable has its read picked up on a later pass.
					if (key.isConnectable())
					{
						connected(key);
						nConnect++;
					}
					else if (key.isAcceptable())
					{
						acceptConnection(key);
						nAccept++;
					}
					else if(key.isWritable())
					{
						readyForWrite(key);
						nWrite++;
					}
					else if (key.isReadable())
					{
						readableKeys.add(key);
						nRead++;
					}
				}
				catch (IOException e)
				{
					keyIOError(key);
				}

			} // end key processing loop

			// Reads run only after every key in the set has been handled. That way connects,
			// accepts and writes from this pass are settled before any incoming data is processed.
			for(SelectionKey key : readableKeys)
			{
				try {
					incomingData(key);
				}
				catch (IOException e)
				{
					keyIOError(key);
				}
			}

		} // end selector processing loop
	}

	public void keyIOError(SelectionKey key)
	{
		Object attachment = key.attachment();
		if( attachment != null && attachment instanceof CommsLine2 )
		{
			System.err.println("IOException on comms line "+
					((CommsLine2) attachment).idStr()+", " +
					"dropping connection");

			dropComms((CommsLine2) attachment);
		}
	}

	public void dropComms(CommsLine2 comms)
	{
		System.out.println("Dropping connection to "+
				comms.idStr()+".");
		try {
			comms.close();
		} catch (IOException e) {
			// do nothing
		}

		// The handler is told about the close before the line is taken out of the lists.
		if( eventHandler != null )
			eventHandler.commsLineClosed(comms);
		synchronized(activeComms)
		{
			while(activeComms.remove(comms));
		}

		while(pendingWriteWaitStart.remove(comms));
		while(pendingConnectionWaitStart.remove(comms));
		synchronized(pendingConnection)
		{
			while(pendingConnection.remove(comms));
		}
	}

	private void connected(SelectionKey key)
	throws IOException
	{
		SocketChannel socketChannel = (SocketChannel) key.channel();

		CommsLine2 comms = (CommsLine2) key.attachment();
		// The line leaves pendingConnection whether finishConnect succeeds or fails.
		synchronized(pendingConnection)
		{
			while( pendingConnection.remove(comms) );
		}

		try
		{
			socketChannel.finishConnect();
		}
		catch (IOException e)
		{
			// On failure the key is cancelled, and the line never reaches activeComms.
			key.cancel();

			String connectStr = "???";
			if( comms != null )
				connectStr = comms.idStr();

			System.out.println("Attempted outbound connection to '"+
					connectStr+"' failed.");
			if( eventHandler != null )
				eventHandler.commsLineConnectFailed(comms);
			return;
		}

		// Register an interest in reading on this channel
		key.interestOps((key.interestOps()|SelectionKey.OP_READ)
				&~SelectionKey.OP_CONNECT);

		synchronized(activeComms)
		{
			activeComms.add(comms);
		}
		if( eventHandler != null )
			eventHandler.commsLineAdded(comms);

		System.out.println(
				"CommsManager: Connection sucessfully made to host "+
				"initially known as "+comms.idStr());
	}

	private void acceptConnection(SelectionKey key)
			throws IOException
	{
		// For an accept to be pending the channel must be a server socket
		// channel.
		ServerSocketChannel serverSocketChannel = (ServerSocketChannel) key
				.channel();

		// Accept the connection and make it non-blocking
		SocketChannel socketChannel = serverSocketChannel.accept();
		socketChannel.configureBlocking(false);

		Socket socket = socketChannel.socket();

		// Register the new SocketChannel with our Selector, indicating
		// we'd like to be notified when there's data waiting to be read
		SelectionKey newKey = socketChannel.register(selector, SelectionKey.OP_READ);

		CommsLine2 comms = new CommsLine2(this, socketChannel, -3);

		newKey.attach(comms);

		synchronized(activeComms)
		{
			activeComms.add(comms);
		}
		if( eventHandler != null )
			eventHandler.commsLineAdded(comms);

		System.out.println("CommsMan: Accepted new connection from "+
				socket.getInetAddress() + ":" + socket.getPort());
	}

	private void incomingData(SelectionKey key) throws IOException
	{
		CommsLine2 comms = (CommsLine2) key.attachment();
		// A result of zero or less from moreDataReady() is treated as the far end closing the
		// connection.
		if(comms.moreDataReady() <= 0)
		{
			// Close channel if connection dropped
			System.err.println("Connection on comms line "+
					comms.idStr()+" has closed. Dropping comms line.");
			dropComms(comms);
		}
	}

	protected void notifyOutboundPacketWaiting(CommsLine2 comms)
	{
		// The wakeup makes the loop add OP_WRITE for this line on its next pass.
		pendingWriteWaitStart.offer(comms);
		selector.wakeup();
	}

	private void readyForWrite(SelectionKey key) throws IOException
	{
		CommsLine2 comms = (CommsLine2) key.attachment();
		synchronized(comms)
		{
			// OP_WRITE stays set until writeReady() reports true. Until then, each writable event
			// keeps draining the line's outbound data.
			if(comms.writeReady())
			{
				key.interestOps(key.interestOps()&~SelectionKey.OP_WRITE);
			}
		}
	}

	/** Adds an outbound connection - does not block. The new connection
	 * will be opened once the cycle function is executed again.
	 * @param address Address of the host to connect to
	 * @param port
	 */
	public void addConnection(String address, int port) throws IOException
	{
		if( shuttingDown )
		{
			throw new RuntimeException(
					"Trying to add a connection while shutting down.");
		}

		// A non-blocking connect returns at once. Completion is picked up later through the
		// OP_CONNECT event.
		SocketChannel sockChan = SocketChannel.open();
		try
		{
			sockChan.configureBlocking(false);
			sockChan.connect(new InetSocketAddress(address, port));
		}
		catch(IOException e)
		{
			sockChan.close();
			throw e;
		}
		CommsLine2 comms = new CommsLine2(this, sockChan, -2, address, port);
		// Add the connect waiting stage to the monitored queue, then wake
		// up the selector so it starts monitoring it.
		synchronized(pendingConnectionWaitStart)
		{
			pendingConnectionWaitStart.add(comms);
		}
		selector.wakeup();
	}

	/** Instructs the CommsManager to connect to a set other connections.
	 *
	 * @param address
	 * @param port
	 * @return Number of connection attempts kicked off.
	 */
	public int addMultipleConnections(String[] address, int[] port)
	{
		int nConnectionsPending = 0;
		// port must have at least as many entries as address, or indexing port[i] throws.
		for( int i = 0; i < address.length; i++ )
		{
			try {
				addConnection(address[i], port[i]);
				nConnectionsPending++;
			}
			catch(IOException e)
			{
				System.out.println("Failed to create connection to "+
						address[i]+":"+port[i]);
				e.printStackTrace();
			}
		}
		return nConnectionsPending;
	}

	/** Adds connections for each line of the specified "hosts file". Hosts
	 * files are a simple line separated list of names or IP addresses of
	 * machines to connect to. If a port is to be specified independent of
	 * the defaultPort specified as a parameter, a colon ":" and then the
	 * port number is appended to the address.
	 *
	 * If the address is not valid, then this process can take a very long
	 * time to complete.
	 *
	 * @param hostsFile Filename of the hosts file.
	 * @param defaultPort Connection port to use for lines without a port
	 * specified.
	 * @return Number of connection attempts kicked off.
	 */
	public int addConnectionsFromHostsFile(String hostsFile, int defaultPort)
	{
		String[] lines = OneLiners.linesFromFile(hostsFile);
		int nConnectionsPending = 0;
		for(int i = 0; i < lines.length; i++)
		{
			// Lines use the form "host:port". For example, "node3:5000" gives host node3 and port
			// 5000, while "node3" or "node3:abc" falls back to defaultPort.
			String[] parts = lines[i].split("\\:");
			String hostname = parts[0];
			int port;
			try
			{
				if( parts.length>1 )
				{
					port = Integer.parseInt(parts[1]);
				}
				else
				{
					port = defaultPort;
				}
			}
			catch(NumberFormatException e)
			{
				port = defaultPort;
			}
			try
			{
				addConnection(hostname, port);
				nConnectionsPending++;
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return nConnectionsPending;
	}

	public void closeAllConnections()
	{
		List<CommsLine2> lines;
		synchronized(activeComms)
		{
			lines = new ArrayList<CommsLine2>(activeComms);
		}
		for(CommsLine2 comm : lines)
		{
			try
			{
				comm.close();
			}
			catch(IOException e)
			{
				// Do nothing - best efforts operation
				e.printStackTrace();
			}
		}
		synchronized(activeComms)
		{
			activeComms.removeAll(lines);
		}
	}

	public void setEventHandler(CommsEventHandler packetHandler)
	{
		this.eventHandler = packetHandler;
	}

	/** Does not block, the cycleLoop will implement a graceful shutdown
	 * at the earliest practical switch.
	 * @param waitForAllToClose
	 */
	public void shutdown(boolean waitForAllToClose)
	{
		shuttingDown = true;
		closeAllConnections();
		stopServer();
		// With false, the loop exits on its next pass without waiting for the lines to finish
		// closing.
		if( waitForAllToClose )
			forceExitOnNextCycle = false;
		else
			forceExitOnNextCycle = true;
		selector.wakeup();
	}

	public int getNConnectionsAlive()
	{
		synchronized(activeComms)
		{
			return activeComms.size();
		}
	}

	public int getNConnectionsPending()
	{
		int n;
		synchronized(pendingConnection)
		{
			n = pendingConnection.size();
		}
		return n;
	}

	/**
	 * This returns the live list itself, not a copy. Iterating it while the loop adds or drops
	 * lines needs a lock on the list.
	 */
	public List<CommsLine2> getAllComms()
	{
		return activeComms;
	}

	public int getPort()
	{
		return this.serverPort;
	}

	public String getAddress()
	{
		return this.serverAddress;
	}

	public String getAddressString()
	{
		return serverAddress+":"+serverPort;
	}

	public CommsEventHandler getEventHandler()
	{
		return eventHandler;
	}

	public int getLocalID()
	{
		return localID;
	}
}
