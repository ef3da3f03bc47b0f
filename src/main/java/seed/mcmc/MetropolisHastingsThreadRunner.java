/*
 * Worker loop for one thread of the parallel sampler. It waits on the shared request until one is
 * active and unsolved, copies the start position, then makes one proposal using its own function
 * and random source. Each pass is one attempt, repeated from the same start until the request is
 * solved or deactivated. An accepted point is posted only if the request is still the one the
 * attempt started from.
 */
package seed.mcmc;

import seed.digeom.Function;

public class MetropolisHastingsThreadRunner implements Runnable{

	Function logFunc;
	int id;
	boolean functionInUse=false;
	ProposalDistribution proposalDistribution;
	double[][] hardLimits;
	int nAttemptsForThisReqID;
	int nOutOfLimitsForThisAttempt;
	RandomManager randMan;
	
	MetropolisHastingsSamplerSMP.JumpRequest request=null;
	
	public MetropolisHastingsThreadRunner(int id, Function logPdf, ProposalDistribution proposalDistribution, double[][] hardLimits, MetropolisHastingsSamplerSMP.JumpRequest request){
		this.id=id;
		this.logFunc=logPdf;
		this.proposalDistribution=proposalDistribution;
		this.hardLimits=hardLimits;
		this.request=request;
		this.randMan=new RandomManager();
	}
	
	@Override
	public void run(){
		double[] pos;
		double logP;
		double newLogP;
		// Starting at -1 makes the first request, whose id is at least 1, reset the attempt
		// counter.
		int reqID=-1;
		while(true){
			try{
				pos=null;
				while(true){
					logP=Double.NaN;
					synchronized(request){
						if(request.active && !request.done){
							// Cloned under the lock because the master overwrites its position
							// array in place after accepting.
							pos=request.startPos.clone();
							logP=request.startLogP;
							if(reqID!=request.reqID)
								nAttemptsForThisReqID=0;
							reqID=request.reqID;
						}
						else
							pos=null;
						if(pos!=null)
							break;
						// wait releases the lock until the master's notifyAll; an interrupt here
						// ends the thread through the catch below.
						request.wait();
					}
				}
					
				newLogP=Double.NaN;
				nOutOfLimitsForThisAttempt=0;
				// Locked because thread 0's function is also the master's function.
				synchronized(logFunc){
					newLogP=tryJump(pos, logP);
				}
				nAttemptsForThisReqID++;
				synchronized(request){
					// NaN means rejection; the reqID check stops a slow attempt from an earlier
					// request overwriting the result of a newer one.
					if(!Double.isNaN(newLogP) && request.active && !request.done && request.reqID==reqID){
						request.done=true;
						request.jumpPos=pos;
						request.jumpLogP=newLogP;
						request.jumpThreadId=id;
						request.nAttemptsByFinder=nAttemptsForThisReqID;
						double t=System.nanoTime();
						request.notifyAll();
						
					}
					// Counts are added for every attempt, accepted or not, so the totals include
					// runners that lost the race.
					request.nOutOfLimits+=nOutOfLimitsForThisAttempt;
					request.nAttemptsTotal++;
				}					
			}
			catch(InterruptedException e){
				return;
			}
			catch(Exception e){
				System.err.println("Thread "+id+" caught exception:");
				e.printStackTrace();
			}
		}
	}	
	
	/**
	 * Returns the accepted log value with pos overwritten by the new point, or NaN on rejection;
	 * unlike the master's test, no heat factor is applied.
	 */
	private double tryJump(double[] pos, double currentLogValue){
		double tStart=System.currentTimeMillis();
		double[] proposedPos=new double[pos.length];
		double proposedLogValue=Double.NaN;
		proposedPos=this.proposalDistribution.sample(this.randMan, pos);
		double alpha=0;
		if(hardLimits!=null){
			for(int i=0;i<pos.length;i++){
				// Out-of-limit points are counted and get alpha +infinity, which never falls below
				// the ratio, so they are rejected without evaluation.
				if(proposedPos[i]<hardLimits[i][0] || proposedPos[i]>hardLimits[i][1]){
					proposedLogValue=Double.NEGATIVE_INFINITY;
					alpha=Double.POSITIVE_INFINITY;
					nOutOfLimitsForThisAttempt++;
					break;
				}
			}
		}
		if(hardLimits==null || alpha<=0){
			proposedLogValue=logFunc.eval(proposedPos);
			alpha=randMan.nextUniform(0., 1.);
		}
		if(this.proposalDistribution.isSymmetric()){
			if(alpha<Math.exp(proposedLogValue-currentLogValue)){
				System.arraycopy(proposedPos, 0, pos, 0, pos.length);
				currentLogValue=proposedLogValue;
			}
			else
				currentLogValue=Double.NaN;
		}
		else{
			if(alpha<Math.exp(proposedLogValue-currentLogValue+this.proposalDistribution.logPdf(proposedPos, pos)-this.proposalDistribution.logPdf(pos, proposedPos))){
				System.arraycopy(proposedPos, 0, pos, 0, pos.length);
				currentLogValue=proposedLogValue;
			}
			else
				currentLogValue=Double.NaN;
		}
		return currentLogValue;
	}

}
