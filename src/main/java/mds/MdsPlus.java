/*
 * MdsPlus talks to an MDSplus server over a TCP socket that opens lazily, greets the server with a
 * user-name string and then sends each expression and its arguments as descriptor messages,
 * reading back one reply descriptor per request. Outgoing headers are written big-endian and
 * tagged with a big-endian client byte, while reply header integers are byte-reversed on read. The
 * socket and message id are shared by all calls; makeRequest is synchronized, and any IO failure
 * closes the socket so the next request reconnects.
 */
package mds;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

public class MdsPlus {
	private Socket s=null;
	/**
	 * Every descriptor of one request carries the same id; it rises once after the last one is
	 * sent and wraps from 127 to -128.
	 */
	private byte message_id;
	private String host;
	private int port;
	private int requestTimeout;
	private static final String user="java-client";
	private static final byte  JAVA_CLIENT=3;
	private static final byte BIG_ENDIAN=(byte)128;
	public boolean quiet=false;
	
	public MdsPlus(String host,int port,boolean quiet) throws MdsPlusException
	{
		this.quiet = quiet;
		this.host=host;
		this.port=port;
		this.s=null;
	}
	
	public MdsPlus(String host,int port,boolean quiet, boolean connectImmeadiately) throws MdsPlusException
	{
		this(host, port, quiet, connectImmeadiately, 0);
	}
	
	public MdsPlus(String host, int port, boolean quiet, boolean connectImmeadiately, int requestTimeout) throws MdsPlusException
	{
		this.quiet = quiet;
		this.host=host;
		this.port=port;
		this.requestTimeout = requestTimeout;
		
		if(connectImmeadiately)
			this.assureConnected();
		else
			this.s=null;
	}
	
	public MdsPlus(String host,int port) throws MdsPlusException
	{
		this.host=host;
		this.port=port;
		this.s=null;
	}
	
	private void assureConnected() throws MdsPlusException
	{
		// Connects only when there is no socket or it is not connected; close() sets the socket to
		// null, which forces a fresh connect and hello here.
		if(s == null || ! s.isConnected())
		{
			try {
				if(!quiet)System.out.print("MDS+: (Re)connecting to server "+host+":"+port+"... ");
				
				s=new Socket(host,port);
				if(!quiet)System.out.print("OK, Saying hello... ");
				
				// The hello has nargs 0 and idx 0, so 0 >= -1 holds and message_id advances after
				// it.
				SendDescriptor((byte)0,(byte)0,new MDSData(user));
				
				// The three- and two-argument constructors leave requestTimeout at 0, which for a
				// Socket means reads wait with no limit.
				s.setSoTimeout(requestTimeout);
				
				MDSData ans = GetMsg();
				if(ans.isStatusOK())
				{
					if(!quiet)System.out.println("OK");
				}
				else
				{
					if(!quiet)System.out.println("FAILED");
					close();
					
					throw new MdsPlusException("You are not authorized to connect to this host");
				}
			} catch (IOException e)	{
				close();
				throw new MdsPlusException(e);
			}
		}
	}
	
	public void close() {
		try {
			if(s!=null)s.close();
			s=null;
		}
		catch(IOException err)
		{
			System.err.println("WARNING: Error closing MDSPlus socket...\n" + err.toString());
		}
	}
	
	private short ArgLen(MDSData descr)
	{
		short len;
		
		switch(descr.dtype){
		case MDSData.DTYPE_USHORT:
		case MDSData.DTYPE_SHORT:
			len=2;
			break;
		case MDSData.DTYPE_UINT:
		case MDSData.DTYPE_INT:
		case MDSData.DTYPE_FLOAT:
			len=4;
			break;
		case MDSData.DTYPE_COMPLEX:
		case MDSData.DTYPE_DOUBLE:
			len=8;
			break;
		case MDSData.DTYPE_CSTRING:
			len=(short)descr.data.length;
			break;
		default:
			len=1;
		}			
		return len;		
	}
	
	private void SendDescriptor(byte idx,byte nargs,MDSData descr) throws IOException
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(48+descr.data.length);
		DataOutputStream out = new DataOutputStream( buffer  );

		// The header is 48 bytes: 4+4+2 plus six single bytes make 16, and eight 4-byte dims make
		// 32, so a 10-byte string sends 58.
		out.writeInt(48+descr.data.length);
		out.writeInt(0);
		out.writeShort(ArgLen(descr));
		out.writeByte(nargs);
		out.writeByte(idx);
		out.writeByte(message_id);
		out.writeByte(descr.dtype);
		// 3 + 128 gives 131, stored in the byte as -125.
		out.writeByte(JAVA_CLIENT + BIG_ENDIAN);
		out.writeByte(descr.dims.length);
		for(int i=0;i<8;i++)
			out.writeInt(i<descr.dims.length?descr.dims[i]:0);
		out.write(descr.data, 0, descr.data.length);
		out.flush(); 
		buffer.writeTo(s.getOutputStream());
		// With two extra arguments nargs is 3 and idx runs 0, 1, 2; only idx 2 satisfies 2 >= 2.
		if(idx>=nargs-1)message_id++;
	}
	
	private static final int FlipBytes(int in) 
	{
		// Reverses the four bytes: 0x01020304 becomes 0x04000000 | 0x01 | 0x0200 | 0x030000 =
		// 0x04030201.
		return in<<24|(in>>24&0xff)|(in&0xff0000)>>8|(in&0xff00)<<8;
	}

	private static final short FlipBytes(short in) 
	{
		return (short)(in>>8|(in<<8));
	}
	
	private MDSData GetMsg() throws IOException
	{
		MDSData d=new MDSData();
		DataInputStream in=new DataInputStream(s.getInputStream());
		int message_length=FlipBytes(in.readInt());
		d.status=FlipBytes(in.readInt());
		// The reply's length field, nargs, idx, message id and client-type bytes are read only to
		// move past them.
		FlipBytes(in.readShort());
		in.readByte();
		in.readByte();
		in.readByte();
		d.dtype=in.readByte();in.readByte();
		byte ndims=in.readByte();
		if(message_length<48)
			throw new IOException("Invalid message length received from server: "+message_length);
		if(ndims<0 || ndims>8)
			throw new IOException("Invalid number of dimensions received from server: "+ndims);
		d.dims=new int[ndims];
		{
			int i;
			for(i=0;i<8;i++)
			{
				int dim=FlipBytes(in.readInt());
				if(i<ndims)d.dims[i]=dim;
			}
		}
		// The body is read in chunks of at most 8192 bytes; readFully throws if the stream ends
		// early. A length of 1048 gives one 1000-byte chunk.
		int dataLength=message_length-48;
		ByteArrayOutputStream dataBuf=new ByteArrayOutputStream(Math.min(8192, dataLength));
		byte[] chunk=new byte[8192];
		int offset=0;
		while(offset<dataLength) {
			int len2=dataLength-offset;
			len2=Math.min(8192, len2);
			in.readFully(chunk, 0, len2);
			dataBuf.write(chunk, 0, len2);
			offset+=len2;
		}
		d.data=dataBuf.toByteArray();
		return d;
	}
	
	public MDSData makeRequest(String expression) throws MdsPlusException
	{
		return makeRequest(expression, new MDSData[0]);
	}
	
	public synchronized MDSData makeRequest(String expression,MDSData args[]) throws MdsPlusException
	{
		assureConnected();
		
		try {
			MDSData ans=new MDSData();
			
			// The method's lock keeps the connection check, one thread's descriptors and its reply
			// together on the shared socket.
			byte nargs=(byte)(1+args.length);
			SendDescriptor((byte)0,nargs,new MDSData(expression));
			for(int i=0;i<args.length;i++)
				SendDescriptor((byte)(i+1),nargs,args[i]);
			
			ans=GetMsg();
			// GetErrorString returns null unless the reply is a string, so the exception message
			// can be null.
			if(ans.isStatusOK())
			{
				return ans;
			}
			else
			{
				throw new MdsPlusException(ans.GetErrorString());
			}
		} catch (IOException e)	{
			close();
			throw new MdsPlusException(e);
		}
	}
	public void setReadTimeout(int timeout)
	{
		// The value is kept so that later reconnects apply it too; if setting it on the live
		// socket fails, the socket is closed.
		this.requestTimeout = timeout;
		if(s!=null)
		{
			try {
				s.setSoTimeout(timeout);
			} catch (IOException e) {
				close();
			}
		}
	}
}
