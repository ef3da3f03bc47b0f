/*
 * Runs a single-chain Metropolis-Hastings sampler over a log density, keeping a current position
 * and its log value and replacing both only when a proposal is accepted. Each iterate call draws a
 * point from the proposal distribution and rejects it without evaluating the density if it lies
 * outside the optional rectangular hard limits. Otherwise it evaluates the density, draws a
 * uniform alpha and hands both to proposePosition for the accept test. The proposal distribution
 * and any adapter get a back-reference to the sampler, and the adapter, when present, is updated
 * after each step.
 */
package seed.mcmc;

import seed.digeom.Function;
import seed.digeom.FunctionWithDryEval;

public class MetropolisHastingsSampler {
	
	protected Function logPdf;
	protected ProposalDistribution proposalDistribution; 
	protected ProposalAdapter proposalAdapter;
	protected double[] pos;
	protected double logValue;
	protected double[] lastProposedPos;
	protected double lastProposedLogValue;
	protected double lastProposalAlpha;
	protected boolean accepted;
	/**
	 * When true, the function is evaluated again at the kept position after a rejected step, so
	 * the last point the function saw is pos rather than the rejected proposal.
	 */
	protected boolean syncronizeFunctionState = false;
	/**
	 * Per-dimension bounds from the domain, read as hardLimits[i][0] (lower) and hardLimits[i][1]
	 * (upper), or null when hard limits are off.
	 */
	protected double[][] hardLimits;
	/**
	 * Scales only the target log-density difference in the acceptance test; for example heat 0.5
	 * turns a drop of 2 in log value into an acceptance chance of exp(-1).
	 */
	protected double heat = 1.;
	
	public MetropolisHastingsSampler(Function logPdf, ProposalDistribution proposalDistribution, double initPos[], ProposalAdapter proposalAdapter){
		this(logPdf, proposalDistribution, initPos, proposalAdapter, false);
	}
	
	public MetropolisHastingsSampler(Function logPdf, ProposalDistribution proposalDistribution, double initPos[], ProposalAdapter proposalAdapter, boolean useHardLimits){
		this.logPdf = logPdf;
		if(useHardLimits){
			hardLimits=logPdf.getDomain().getRectangularBounds();
			for(int i=0;i<initPos.length;i++){
				// Start points on or past a bound are moved inside by 1e-5 of the range, writing
				// into the caller's array; with bounds [0, 10], a start of 0 becomes 0.0001.
				if (initPos[i] <= hardLimits[i][0]) {
					System.err.println("Pushing param " + i + "(" + logPdf.getDomain().getType(i).getName() + ") above lower limit: " + hardLimits[i][0] + " <= " + initPos[i] + "<=" + hardLimits[i][1]+".");
					initPos[i] = hardLimits[i][0] + 1E-5 * (hardLimits[i][1] - hardLimits[i][0]);
				} else if (initPos[i]  >= hardLimits[i][1]) {
					System.err.println("Pulling param " + i + "(" + logPdf.getDomain().getType(i).getName() + ") below lower limit: " + hardLimits[i][0] + " <= " + initPos[i] + "<=" + hardLimits[i][1]+".");
					initPos[i] = hardLimits[i][1] - 1E-5 * (hardLimits[i][1] - hardLimits[i][0]);
				}
			}
		}
		else
			hardLimits=null;

		// setPos keeps initPos itself rather than a copy, so the caller's array becomes the chain
		// state and is overwritten on each accepted step.
		setPos(initPos);
		setProposalDistribution(proposalDistribution);
		setProposalAdapter(proposalAdapter);
	}
	
	/**
	 * With a given adapter, runs n single steps under it and then puts the previous adapter back
	 * without resetting it; with null, delegates to iterate(n) with the current adapter.
	 */
	public void burnin(int n, ProposalAdapter pa){
		if(pa!=null){
			ProposalAdapter oldAdapt=proposalAdapter;
			proposalAdapter=pa;
			proposalAdapter.setSampler(this);
			proposalAdapter.reset();
			for(int i=0;i<n;i++)
				iterate();
			proposalAdapter=oldAdapt;
		}
		else
			iterate(n);
	}
	
	public void setProposalAdapter(ProposalAdapter proposalAdapter){
		this.proposalAdapter = proposalAdapter;
		if(proposalAdapter!=null){
			this.proposalAdapter.setSampler(this);
			this.proposalAdapter.reset();
		}
	}
	
	public ProposalAdapter getProposalAdapter(){
		return proposalAdapter;
	}
	
	public void setProposalDistribution(ProposalDistribution proposalDistribution){
		this.proposalDistribution = proposalDistribution;
		// The distribution must not be null, since setSampler is called on it directly.
		this.proposalDistribution.setSampler(this);
	}
	
	public ProposalDistribution getProposalDistribution(){
		return proposalDistribution;
	}
	
	public void iterate(){
		double[] proposedPos=this.proposalDistribution.sample();
		double proposedLogValue=Double.NaN;
		double alpha=0;
		if(hardLimits!=null)
			for(int i=0;i<pos.length;i++){
				// An out-of-limit point gets log value -infinity and alpha +infinity; since
				// +infinity is never below the ratio, proposePosition rejects it and the density
				// is never evaluated there.
				if(proposedPos[i]<hardLimits[i][0] || proposedPos[i]>hardLimits[i][1]){
					proposedLogValue=Double.NEGATIVE_INFINITY;
					alpha=Double.POSITIVE_INFINITY;
					break;
				}
			}
		// alpha is still 0 only if every coordinate passed the limit check, so this branch covers
		// both the unlimited case and the in-bounds case.
		if(hardLimits==null || alpha<=0){
			proposedLogValue=logPdf.eval(proposedPos);
			alpha=RandomManager.instance().nextUniform(0., 1.);
		}
		proposePosition(proposedPos, proposedLogValue, alpha);
		if(proposalAdapter!=null)
			this.proposalAdapter.update();
		if(syncronizeFunctionState && !accepted){
			if(logPdf instanceof FunctionWithDryEval)
				((FunctionWithDryEval)logPdf).dryEval(pos);
			else
				logPdf.eval(pos);
		}
	}
	
	/**
	 * Accepts when alpha is below the ratio; with heat 1, current log value -3 and proposed -4 the
	 * ratio is exp(-1), about 0.37, so alpha 0.2 accepts and 0.5 rejects.
	 */
	public boolean proposePosition(double proposedPosition[], double proposedLogValue, double alpha){
		// lastProposedPos is allocated by setPos with the length of pos, so a proposal must be at
		// least that long.
		System.arraycopy(proposedPosition, 0, lastProposedPos, 0, lastProposedPos.length);
		lastProposedLogValue = proposedLogValue; 
		lastProposalAlpha = alpha;
		if(this.proposalDistribution.isSymmetric()){
			if(alpha<Math.exp(heat*(proposedLogValue-logValue))){
				accepted=true;
				System.arraycopy(proposedPosition, 0, pos, 0, pos.length);
				logValue=proposedLogValue;
			}
			else
				accepted=false;
		}
		else{
			// Adds proposalDistribution.logPdf(proposed, pos) minus logPdf(pos, proposed) to the
			// exponent; heat is not applied to this correction.
			if(alpha<Math.exp(heat*(proposedLogValue-logValue)+proposalDistribution.logPdf(proposedPosition, pos)-proposalDistribution.logPdf(pos, proposedPosition))){
				accepted=true;
				System.arraycopy(proposedPosition, 0, pos, 0, pos.length);
				logValue=proposedLogValue;
			}
			else
				accepted=false;
		}
		return accepted;
	}
	
	/**
	 * Turns off per-step re-evaluation for the batch and does a single eval afterwards, at the
	 * current kept position.
	 */
	public void iterate(int n){
		boolean synchronize=getSyncronizeFunctionState();
		if(synchronize){
			setSyncronizeFunctionState(false);
		}
		for(int i=0;i<n;i++)
			iterate();
		// Synchronisation is switched back on only if it was on before the batch.
		if(synchronize){
			logPdf.eval(pos);
			setSyncronizeFunctionState(true);
		}
	}	
		
	public double[] getPos(){
		return pos;
	}
	
	public double getLogValue(){
		return logValue;
	}
	
	/**
	 * Evaluates the new position once; with null, logValue and lastProposedPos keep their previous
	 * values.
	 */
	public void setPos(double[] pos){
		this.pos=pos;
		if(pos!=null){
			logValue=logPdf.eval(pos);
			lastProposedPos=new double[pos.length];
		}
	}
	
	public double[] getLastProposedPos(){
		return lastProposedPos;
	}
	
	public double getLastProposedLogValue(){
		return lastProposedLogValue;
	}
	
	public double getAlpha(){
		return lastProposalAlpha;
	}

	public Function getLogPdf() {
		return logPdf;
	}
	
	public boolean isAccepted(){
		return accepted;
	}
	
	public void setSyncronizeFunctionState(boolean syncronized){
		this.syncronizeFunctionState = syncronized;
	}
	
	public boolean getSyncronizeFunctionState(){
		return syncronizeFunctionState;
	}
	
	public double getHeat(){
		return heat;
	}
	
	public void setHeat(double heat){
		this.heat = heat;
	}
	
}
