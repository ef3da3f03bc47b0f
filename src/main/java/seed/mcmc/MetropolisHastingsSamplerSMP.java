/*
 * Parallel variant that starts one daemon runner thread per supplied log-density, all searching
 * for an accepted jump from the same start. iterate publishes the current position on a shared
 * JumpRequest, wakes the runners and waits. The first runner to accept writes its point into the
 * request and notifies, and the master copies that point into pos. The request object is both the
 * lock and the signal for this exchange. logPdfs[0] serves as both the master's function and
 * thread 0's, and either side locks it while using it.
 */
package seed.mcmc;

import seed.digeom.Function;
import seed.digeom.FunctionWithDryEval;

public class MetropolisHastingsSamplerSMP extends MetropolisHastingsSampler{
	
	int nThreads;
	Thread[] threads;
	public MetropolisHastingsThreadRunner[] runners;
	int lastAcceptedThreadID;
	
	/**
	 * Shared between the master and the runners; reqID rises on every iterate, so a runner can
	 * tell that its result belongs to an earlier request.
	 */
	public class JumpRequest{
		double[] startPos, jumpPos;
		double startLogP, jumpLogP;
		boolean active;
		int reqID, nAttemptsByFinder, nAttemptsTotal, nOutOfLimits, jumpThreadId;
		boolean done;
	}
	
	JumpRequest request=new JumpRequest();
	
	public MetropolisHastingsSamplerSMP(Function[] logPdfs, ProposalDistribution proposalDistribution, double initPos[], ProposalAdapter proposalAdapter, boolean useHardLimits){
		super(logPdfs[0], proposalDistribution, initPos, proposalAdapter, useHardLimits);
		request.active=false;
		request.reqID=0;
		nThreads=logPdfs.length;
		threads=new Thread[nThreads];
		runners=new MetropolisHastingsThreadRunner[nThreads];
		for(int i=0;i<nThreads;i++){
			// All runners share one proposal distribution and the hardLimits array computed by the
			// superclass constructor.
			runners[i]=new MetropolisHastingsThreadRunner(i, logPdfs[i], proposalDistribution, hardLimits, request);
			threads[i]=new Thread(runners[i]);
			// Daemon, so runners that are never shut down do not keep the JVM alive.
			threads[i].setDaemon(true);
			threads[i].start();
		}
	}
	
	@Override
	public void iterate(){
		iterate(0L);
	}
	
	public static long t00=0;
	/**
	 * timeout goes to Object.wait, where 0 waits until a runner reports a jump; a nonzero timeout
	 * can end the step with no jump, which counts as a rejection. Returns total attempts and
	 * out-of-limit attempts.
	 */
	public int[] iterate(long timeout){
		int[] ret=null;
		lastAcceptedThreadID=-1;
		double[] newPos=null;
		synchronized(request){
			// Runners clone startPos only under this lock while active is true, so overwriting pos
			// after active is cleared cannot reach a runner halfway through copying it.
			request.startPos=pos;
			request.startLogP=logValue;
			request.done=false;
			request.active=true;
			request.nAttemptsTotal=0;
			request.nOutOfLimits=0;
			request.reqID++;
			request.notifyAll();
			try {
				request.wait(timeout);
			} catch (InterruptedException e) {
				System.err.println("Master interrupted while waiting for a thread to find a jump.");
				e.printStackTrace();
			}
			accepted=request.done;
			if(accepted){
				lastAcceptedThreadID=request.jumpThreadId;
				logValue=request.jumpLogP;				
				newPos=request.jumpPos;
			}
			request.active=false; //Ask all other threads to stop processing!
		}
		ret=new int[]{request.nAttemptsTotal, request.nOutOfLimits};
		// The adapter gets one update for each attempt made by any runner, plus one more
		// afterwards.
		if(proposalAdapter!=null)
			for(int i=0;i<ret[0];i++)
				proposalAdapter.update();
		if(accepted)
			System.arraycopy(newPos, 0, pos, 0, pos.length);
		if(proposalAdapter!=null)
			this.proposalAdapter.update();
		// When thread 0 found the jump, the shared function's last evaluation was already at the
		// new pos; in every other case it is brought back to pos under its lock.
		if(syncronizeFunctionState && (!accepted || lastAcceptedThreadID!=0)){
			synchronized(logPdf){
			if(logPdf instanceof FunctionWithDryEval)
				((FunctionWithDryEval)logPdf).dryEval(pos);
			else{
				System.err.println("WARNING: The SMP Metropolis-Hastings algorithm is being run with a non dry-eval capable function." +
									"The primary function will need to perform a complete eval for each accepted jump which will probably " +
									"loose all the benefits of the parallelisation.");
				logPdf.eval(pos);
			}
			}
			lastAcceptedThreadID=0;
		}
		return ret;
	}
	
	/** Interrupts the runner threads, which then end; the sampler cannot iterate after this. */
	public void shutdown(){
		for(Thread thread : threads)
			thread.interrupt();
	}
	
	public int getLastAcceptedThreadID(){
		return lastAcceptedThreadID;
	}
	
	//a hack to permit the function to be safely used without derailing
	//the threads' jumpfinding process
	public void waitForPrimaryFunctionUsable(){
		// Clearing active stops new attempts, and the empty block on logPdf returns only once
		// thread 0 has left any evaluation in progress.
		synchronized(request){
			request.active=false;	
		}
		synchronized(logPdf){ //Wait for thread 0 to stop processing
			
		}
	}
	
	
}
