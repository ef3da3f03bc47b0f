/*
 * Runs the discrete math job through mpirun on its own thread, which the constructor starts. run
 * launches the process, reports the command to the master and relays its stdout and stderr through
 * two LGSlaveDMathOutputRunner threads. After the process exits, it loads posteriorMean.bin, and
 * posteriorCov.bin if requested, from primaryDataPath and sends them tagged with initCycleID. An
 * IOException or interrupt leads to a failure packet instead. shutdown interrupts this thread and
 * then stops both relays.
 */
package seed.minerva.cluster.linearGaussian;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.StringTokenizer;

import oneLiners.BinaryMatrixFile;

import seed.minerva.MinervaSettings;
import seed.minerva.cluster.common.MinervaClusterServer;
import seed.minerva.cluster.comms.CommsLine2;

/**
 * Executes the discrete math process, captures its output and copies it back
 * to the master process in a cluster environment.
 * 
 *
 */
public class LGSlaveDMathRunner implements Runnable
{
	MinervaClusterServer base;
	int initCycleID;
	CommsLine2 initComms;
	String mpiAppPath;
	String mpiAppFile;
	String primaryDataPath;
	Thread myThread;
	public LGSlaveDMathOutputRunner stdOutRunner=null, stdErrRunner=null;
	private boolean collectPosteriorCov;
	
	public LGSlaveDMathRunner(MinervaClusterServer base,CommsLine2 initComms, int initCycleID, String primaryDataPath,String mpiAppPath,String mpiAppFile,boolean collectPosteriorCov)
	{
		this.initCycleID=initCycleID;
		this.mpiAppPath=mpiAppPath;
		this.mpiAppFile=mpiAppFile;
		this.primaryDataPath=primaryDataPath;
		this.base=base;
		this.initComms=initComms;
		this.collectPosteriorCov=collectPosteriorCov;
		myThread=new Thread(this);
		myThread.start();
	}
	
	@Override
	public void run()
	{
		// The mpirun setting may carry extra options, so it is split on whitespace into separate
		// arguments. For example, "mpirun -np 4" with path /a and file b gives [mpirun, -np, 4,
		// --app, /a/b]; cmd is used only to report the command.
		String mpirun=MinervaSettings.instance().getProperty("minerva.cluster.mpirun", "mpirun");
		String appFile=mpiAppPath+"/"+mpiAppFile;
		String cmd=mpirun+" --app "+appFile;
		ArrayList<String> cmdArgs=new ArrayList<String>();
		StringTokenizer tokens=new StringTokenizer(mpirun);
		while(tokens.hasMoreTokens())
			cmdArgs.add(tokens.nextToken());
		cmdArgs.add("--app");
		cmdArgs.add(appFile);
		double[] posteriorMean;
		Process p=null;
		try
		{
			// Issue exec
			Runtime rt = Runtime.getRuntime();
			p = rt.exec(cmdArgs.toArray(new String[cmdArgs.size()]));

			synchronized(initComms)
			{
				ByteBuffer out=initComms.packetStart(11+cmd.length());
				out.put((byte)6);
				out.put((byte)3);
				out.put((byte)14);
				out.putInt(initCycleID);
				initComms.putString(cmd);
				initComms.packetDone();
			}

			// Setup response relays
			if(stdOutRunner!=null) stdOutRunner.shutdown();
			if(stdErrRunner!=null) stdErrRunner.shutdown();
			stdOutRunner=new LGSlaveDMathOutputRunner(base,initComms,initCycleID,p.getInputStream(),(byte)1);
			stdErrRunner=new LGSlaveDMathOutputRunner(base,initComms,initCycleID,p.getErrorStream(),(byte)3);


			// Wait for ext
			p.waitFor();


			// Send back posterior mean
			double[][] tmp=BinaryMatrixFile.load(primaryDataPath+"/posteriorMean.bin",false);

			// Only the first row of the loaded matrix is sent as the mean.
			posteriorMean=tmp[0];
			
			synchronized(initComms)
			{
				ByteBuffer out=initComms.packetStart(13+posteriorMean.length*8);
				out.put((byte)6);
				out.put((byte)3);
				out.put((byte)15);
				out.putInt(initCycleID);
				// Status 101 marks a successful mean; the error path below sends 102 with no data.
				out.put((byte)101);
				initComms.putArray1D(posteriorMean);
				initComms.packetDone();
			}

			// If wanted, send posterior covariance
			if(collectPosteriorCov)
			{
				double[][] posteriorCov=BinaryMatrixFile.load(primaryDataPath+"/posteriorCov.bin",false);
				final int n=posteriorCov.length;
				// The covariance must be n by n; its rows are written one after another following
				// n.
				if(posteriorCov[0].length!=n)
					throw new IllegalArgumentException("Collected posteriorCov is not sqaure.");
				synchronized(initComms)
				{

					ByteBuffer out=initComms.packetStart(11+n*n*8);
					out.put((byte)6);
					out.put((byte)3);
					out.put((byte)16);
					out.putInt(initCycleID);
					out.putInt(n);
					
					DoubleBuffer dblBuff=out.asDoubleBuffer();
					for(int i=0;i<n;i++){
						dblBuff.put(posteriorCov[i]);
					}
					// The double view keeps its own position, so the byte buffer is advanced by
					// hand over the n*n*8 bytes it filled; otherwise those bytes would lie past
					// the position when packetDone runs.
					out.position(out.position()+n*n*8);

					initComms.packetDone();
				}
			}
			
			return;
			
		}catch(IOException e)
		{
			System.out.println("LGI DMATH thread exiting due to exception: "+e.getMessage());
			e.printStackTrace();
		} catch (InterruptedException e)
		{
			System.out.println("LGI DMATH thread exiting due to interrupt: "+e.getMessage());
			// Only the interrupt path destroys the child process.
			if(p!=null) p.destroy();
			e.printStackTrace();
		}
		
		
		// In the case of error:
		synchronized(initComms)
		{
			ByteBuffer out=initComms.packetStart(8);
			out.put((byte)6);
			out.put((byte)3);
			out.put((byte)15);
			out.putInt(initCycleID);
			out.put((byte)102);
			initComms.packetDone();
		}
	}
	
	public void shutdown()
	{
		if(myThread!=null && myThread.isAlive())
		{
			System.out.println("Interrupting and waiting for death of DMATH runner thread.");
			myThread.interrupt();
			// This spins, yielding, until run has exited, so the relays below are stopped only
			// after run can no longer replace them.
			do{ Thread.yield(); }while(myThread.isAlive());
			System.out.println("DMATH runner thread has successfully died.");
		}
		if(stdOutRunner!=null) stdOutRunner.shutdown();
		if(stdErrRunner!=null) stdErrRunner.shutdown();
		myThread=null;
		System.out.println("DMATH runner shutdown complete.");
	}
}
