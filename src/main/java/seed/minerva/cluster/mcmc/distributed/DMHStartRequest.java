/*
 * Holds the settings a slave needs to start a heated Metropolis-Hastings chain and moves them over
 * the cluster link. get must read fields in exactly the order put writes them. The initial
 * position and the samples prefix go through the comms helpers, and everything else goes through
 * the ByteBuffer. The covariance is preceded by its dimension, with 0 meaning none. sizeInPacket
 * sums the byte widths of the same fields.
 */
package seed.minerva.cluster.mcmc.distributed;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;

import seed.minerva.cluster.comms.CommsLine2;

/**
 * Request to a slave to start DMH sampling
 */
public class DMHStartRequest implements Serializable
{
	private static final long serialVersionUID = 7405304855909522578L;
	public double [] initPos;
	public double [][] proposalCov;
	public boolean adaptProposal;
	public double heat;
	public int nAcceptsPerPos;
	public int transferAcceptMode;
	public int acceptsPerTransfer;
	public int attemptsPerTransfer;
	public long timePerTransfer;
	public int acceptsPerDownloadToMaster;
	public int attemptsPerDownloadToMaster;
	public long timePerDownloadToMaster;
	public long timePerStatsToMaster;
	public int maxFailedAttemptsBeforeProposalReset;
	public long maxFailureTimeBeforeProposalReset;
	public String localSamplesWritePrefix;
	public int samplesPerLocalWrite;

	public void get(CommsLine2 comms , ByteBuffer packet )
	{
		//Read initial pos
		initPos = (double [])comms.getArray1D();
		
		//Read covariance matrix from packet (preceded by int)		
		int n = packet.getInt();
		// A dimension of zero or below means no matrix was sent, and proposalCov stays null; the
		// slave module then substitutes the covariance it last received.
		if(n>0)
		{
			// The product is taken in long so that a large n cannot overflow int; for example, n=3
			// needs at least 72 bytes remaining.
			if((long)n * n * 8 > packet.remaining())
				throw new IllegalArgumentException("Invalid covariance matrix dimension: " + n);
			proposalCov = new double[n][n];
			// The DoubleBuffer view keeps its own position, so the packet's position must be
			// advanced by hand afterwards, or later reads would start inside the matrix.
			DoubleBuffer dblBuff = packet.asDoubleBuffer();
			for (int i = 0; i < n; i++)
				dblBuff.get(proposalCov[i]);
			packet.position(packet.position() +n*n*8);
		}
		else
			proposalCov = null;
		
		//Read parameters
		adaptProposal = packet.get() != 0;//Note position updated automatically
		heat = packet.getDouble();		
		nAcceptsPerPos = packet.getInt();
		transferAcceptMode = packet.getInt();
		acceptsPerTransfer = packet.getInt();
		attemptsPerTransfer = packet.getInt();
		timePerTransfer = packet.getLong();
		acceptsPerDownloadToMaster = packet.getInt();
		attemptsPerDownloadToMaster = packet.getInt();
		timePerDownloadToMaster = packet.getLong();
		timePerStatsToMaster = packet.getLong();
		localSamplesWritePrefix = comms.getString();
		samplesPerLocalWrite = packet.getInt();
	}

	public void put(CommsLine2 comms, ByteBuffer out)
	{
		//Put initial pos
		comms.putArray1D(initPos);
		
		//Put covariance matrix in packet preceeded by dimension of covariance matrix		
		if(proposalCov!=null)
		{
			int n = proposalCov.length;
			out.putInt(n);
			DoubleBuffer dblBuff = out.asDoubleBuffer();
			for (int i = 0; i < n; i++)
				dblBuff.put(proposalCov[i]);
			out.position(out.position() +n*n*8);
		}
		else
			out.putInt(0);
		
		//Put other parameters
		out.put( adaptProposal ? (byte)-1 : (byte)0 ); //Note automatically updates packet position
		out.putDouble(heat);
		out.putInt(nAcceptsPerPos);		
		out.putInt(transferAcceptMode);
		out.putInt(acceptsPerTransfer);
		out.putInt(attemptsPerTransfer);
		out.putLong(timePerTransfer);
		out.putInt(acceptsPerDownloadToMaster);
		out.putInt(attemptsPerDownloadToMaster);
		out.putLong(timePerDownloadToMaster);
		out.putLong(timePerStatsToMaster);
		comms.putString(localSamplesWritePrefix!=null ? localSamplesWritePrefix : "" );//string 0 length if null
		out.putInt(samplesPerLocalWrite);
	}

	public int sizeInPacket()
	{
		// Each double adds 8 bytes, each int 4, each long 8 and the flag 1; a 2-element position,
		// a 2x2 covariance and a null prefix give 122.
		return
			5 + initPos.length*8
			+ 4 + (proposalCov!=null ? proposalCov.length*proposalCov.length*8 : 0)
			+ 1
			+ 8
			+ 4
			+ 4
			+ 4
			+ 4
			+ 8			
			+ 4
			+ 4
			+ 8
			+ 8
			+ 4
			+ (localSamplesWritePrefix!=null ? localSamplesWritePrefix.length() : 0)
			+4
			;
	}

}
