package seed.minerva.cluster.linearGaussian;

import java.io.IOException;
import java.io.InputStream;

import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.comms.CommsLine2;

/**
 * Captures the standard error / std out of a discrete math process
 * and copies it over the network to the master process in a cluster 
 * environment.
 * 
 * 
 */
public class LGSlaveDMathOutputRunner implements Runnable
{
	public static final int MIN_TRANSFER_SIZE=4096;
	public static final int MAX_TRANSFER_SIZE=65536;
	public static final int MAX_WAIT_FOR_MIN_SIZE=300; //in units of 10ms
	
	private CommsLine2 comms;
	private InputStream inputStream;
	private byte outputType;
	private Thread myThread;
	
	MinervaClusterServer base;
	int initCycleID;
	
	public LGSlaveDMathOutputRunner(MinervaClusterServer base,CommsLine2 comms,int initCycleID,InputStream inputStream,byte outputType)
	{
		this.base=base;
		this.initCycleID=initCycleID;
		this.comms=comms;
		this.inputStream=inputStream;
		this.outputType=outputType;
		myThread=new Thread(this);
		myThread.start();
	}
	
	@Override
	public void run()
	{
		try
		{
			int n;
			byte[] data;
			do
			{
				data=new byte[MAX_TRANSFER_SIZE];
				
				//Stdout / stderr is usually buffered, so try a non blocking
				// read a little first.
				// Wait for upto MAX_WAIT_FOR_MIN_SIZE *10ms for stream data.
				// Once MIN_TRANSFER_SIZE bytes are available, move on and transfer
				// them.
				int i=0;
				int avaliable=0;
				do{
					Thread.sleep(10);
					i++;
					avaliable=inputStream.available();
				}while(avaliable<MIN_TRANSFER_SIZE && i<MAX_WAIT_FOR_MIN_SIZE);
				
				n=inputStream.read(data);
				
				if(n>0)
				{
					String str=new String(data, 0, n); //Decodes with the platform default charset
					base.sendOutput(comms, outputType, str);
					
					// Also copy to locally
					switch(outputType)
					{
						case 0:
							break;
						case 1:
							System.out.print(str);
							break;
						case 2:
						case 3:
							System.err.print(str);
							break;
					}
				}
			}while(n>=0 && !Thread.interrupted());
		}
		catch(IOException err)
		{
			err.printStackTrace();
		}
		catch(InterruptedException e)
		{
			//Fall through
			System.out.println("Dmath output("+outputType+") transfer thread interrupted.");
		}
		System.out.println("Dmath output("+outputType+") transfer thread is exiting.");
	}
	
	public void shutdown()
	{
		if(myThread!=null && myThread.isAlive())
		{
			System.out.println("Interrupting and waiting for death of DMATH output("+outputType+") runner thread.");
			myThread.interrupt();
			do{ Thread.yield(); }while(myThread.isAlive());
			System.out.println("DMATH output("+outputType+") runner thread has successfully died.");
		}
		myThread=null;
		System.out.println("DMATH output("+outputType+") runner shutdown complete.");
	}
}
