/*
 * Chooses which fluxloop and pickup coil channels to keep enabled for a pulse, by greedy backward
 * elimination: each round disables each still-enabled channel in turn, reruns a linear Gaussian
 * inversion of the graphical model, scores the change, and permanently removes the channel with
 * the largest score. updateState reads the pulse number and two channel-status inputs, opens a
 * cache file for the pulse and restores any saved search state. optimiseEnables then runs, resumes
 * or simply reloads the search, writing a checkpoint to that cache after every trial so that an
 * interrupted run continues where it stopped. Three scoring types exist, chosen by optType, which
 * together with the pulse number forms the cache key. Getters expose the accepted, optimised and
 * trial enable arrays; once a search has finished, the trial arrays hold the optimised
 * configuration.
 */
package seed.minerva.magnetics.mast;

import java.io.File;
import java.io.Serializable;

import oneLiners.OneLiners;

import seed.matrix.CholeskyDecomposition;
import seed.matrix.DenseMatrix;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.LinearGaussianInversion;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.nodetypes.IntegerArray;
import seed.minerva.nodetypes.IntegerValue;

public class MagneticsEnableManagerNodeV1 extends StateFullNodeImpl{



	/**
	 * Input connection points, bound by name through getField in the constructor and read in
	 * updateState.
	 */
	IntegerValue pulse;

	IntegerArray fluxloopStatus;
	IntegerArray pickupStatus;

	/**
	 * Number of free parameters of the graphical model, read in optimiseEnables. It is the
	 * dimension subtracted in generateRelativeKLD and the length of the zero covariance row stored
	 * by the non-KLD modes.
	 */
	private int numFreeParam;
	/**
	 * Fixed at 3, which is ABS_KLD_OPTIMISE. It selects the score in optimiseEnables and, with the
	 * pulse number, forms the cache key, so a different value keeps a separate saved search.
	 */
	private int optType=3;

	/**
	 * Set from the input array lengths. The search addresses both groups through one combined
	 * index, where 0 to fluxloopNum-1 are fluxloops and the rest are pickup coils.
	 */
	private int fluxloopNum;
	private int pickupNum;
	private int shotNum;

	/**
	 * Three parallel sets of posterior state. "current" is the accepted configuration a round
	 * starts from and is scored against. "currentBest" is the highest-scoring single removal found
	 * so far in the round. "optimised" is the best configuration over all rounds.
	 */
	private double[] currentPosteriorMean; //for absolute difference model comparison, or sequential optimisation
	private double[] optimisedPosteriorMean; //for sequential optimisation
	private double[] currentBestPosteriorMean; //for sequential optimisation

	private double[][] currentPosteriorCov; //model comparison only
	private double[][] optimisedPosteriorCov; //model comparison only
	private double[][] currentBestPosteriorCov; //model comparison only

	private double[][] currentPosteriorInvCov; //model comparison only
	private double[][] optimisedPosteriorInvCov; //model comparison only
	private double[][] currentBestPosteriorInvCov; //model comparison only

	private double currentPosteriorShift; //for absolute difference model comparison, or relative information for selectiveObs inversion
	private double optimisedPosteriorShift; //for selectiveObs inversion
	private double currentBestPosteriorShift; //for selectiveObs inversion


	private ChannelDataEnable currentFluxloopEnable; //for absolute difference model comparison, or selectiveObs optimisation
	private ChannelDataEnable currentPickupEnable; //for absolute difference model comparison, or selectiveObs optimisation

	private ChannelDataEnable optimisedFluxloopEnable; //for absolute difference model comparison, or selectiveObs optimisation
	private ChannelDataEnable optimisedPickupEnable; //for absolute difference model comparison, or selectiveObs optimisation

	private ChannelDataEnable currentBestFluxloopEnable; //only for selectiveObs inversion
	private ChannelDataEnable currentBestPickupEnable; //only for selectiveObs inversion

	/**
	 * Hold the trial configuration while a search runs and the optimised configuration afterwards;
	 * getFluxloopOK and getPickupOK read them.
	 */
	private ChannelDataEnable tempFluxloopEnable; //for absolute difference model comparison, or selectiveObs optimisation
	private ChannelDataEnable tempPickupEnable; //for absolute difference model comparison, or selectiveObs optimisation

	/**
	 * One-element array so that loadResponsesCache and resetCache can replace the CacheFile in
	 * place. It holds at most one entry, keyed by pulse number and optType, because resetCache
	 * deletes and recreates the file before every write.
	 */
	private CacheFile[] ctEnableCache = new CacheFile[1];





	//optimisation types

	public static final int KLD_OPTIMISE=1; //optimise based on maximising the KL divergence between the observation only, and compound posteriors (fluxloop+pickup)
	public static final int MEAN_SHIFT_OPTIMISE=2; //optimise based on determining the change in poster means, between configurations
	public static final int ABS_KLD_OPTIMISE=3; //optimise based on the change in absolute KL divergence between the compound posterior, and the prior, between configurations


	/**
	 * Uses a default name and no graph.
	 */
	public MagneticsEnableManagerNodeV1(){
		this("MAST fluxloop data");
	}

	public MagneticsEnableManagerNodeV1(String name){
		this(null,name);
	}

	/**
	 * Adds itself to g when one is given, then registers the three inputs. Each connection point
	 * is bound to the field of the same name, which updateState reads.
	 */
	public MagneticsEnableManagerNodeV1(GraphicalModel g, String name){
		super(name);

		if(g!=null){
			g.add(this);
		}

		this.addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false,getField("pulse")));
		this.addConnectionPoint(new ConnectionPoint("fluxloopStatus", IntegerArray.class, false,getField("fluxloopStatus")));
		this.addConnectionPoint(new ConnectionPoint("pickupStatus", IntegerArray.class, false,getField("pickupStatus")));



	}

	/**
	 * Each enable getter calls the inherited update() first, the same call optimiseEnables starts
	 * with, then returns the flags of the matching ChannelDataEnable.
	 */
	public boolean[] getCurrentFluxloopEnable(){
		update();
		return currentFluxloopEnable.getEnable();
	}

	public boolean[] getCurrentPickupEnable(){
		update();
		return currentPickupEnable.getEnable();
	}

	public boolean[] getOptimisedFluxloopEnable(){
		update();
		return optimisedFluxloopEnable.getEnable();
	}

	public boolean[] getOptimisedPickupEnable(){
		update();
		return optimisedPickupEnable.getEnable();
	}

	public boolean[] getTempFluxloopEnable(){
		update();
		return tempFluxloopEnable.getEnable();
	}

	public boolean[] getTempPickupEnable(){
		update();
		return tempPickupEnable.getEnable();
	}

	/**
	 * Score of the accepted configuration. In MEAN_SHIFT and ABS_KLD modes the optimised score
	 * below stays at positive infinity until a round has completed.
	 */
	public double getCurrentMeanShift(){
		update();
		return currentPosteriorShift;
	}

	public double getOptimisedMeanShift(){
		update();
		return optimisedPosteriorShift;
	}

	/**
	 * Converts the temp fluxloop enables to 1 or 0 per channel; for example, flags true, false,
	 * true give 1, 0, 1. Unlike the getters it does not call update(). After optimiseEnables, or
	 * after a cache restore, the temp enables hold the optimised configuration.
	 */
	public int[] getFluxloopOK(){

		int[] ok = new int[tempFluxloopEnable.getEnable().length];

		for(int i=0; i<ok.length; i++){
			if(tempFluxloopEnable.getEnable(i)){
				ok[i] = 1;
			}
			else{
				ok[i] = 0;
			}
		}

		return ok;

	}

	/**
	 * Same conversion as getFluxloopOK, applied to the pickup coil temp enables.
	 */
	public int[] getPickupOK(){

		int[] ok = new int[tempPickupEnable.getEnable().length];

		for(int i=0; i<ok.length; i++){
			if(tempPickupEnable.getEnable(i)){
				ok[i] = 1;
			}
			else{
				ok[i] = 0;
			}
		}

		return ok;

	}

	/**
	 * Runs, resumes or reloads the greedy removal search on g. It needs updateState to have run
	 * first, because the enable objects, shotNum and the open cache file all come from it. It
	 * picks one of three starts from the cached entry, then runs rounds of single-channel removal
	 * trials, and finally copies the optimised configuration into the temp enables.
	 */
	public void optimiseEnables(GraphicalModel g){
		update();

		numFreeParam = g.getFreeParameters().length;

		// Same key as loadCurrentEnableOptimisation uses, so the entry written there, or by an
		// earlier search, is found here.
		Cache.Key reqKey = new Cache.Key(new double[][]{{shotNum,optType}});

		CacheItemCTEnable cacheItemCTEnable = (CacheItemCTEnable)ctEnableCache[0].get(reqKey);

		// Index, in the combined fluxloop-then-pickup numbering, of the highest-scoring removal in
		// the current round. It only feeds the messages printed when a round ends.
		int currentBestIndex;
		currentBestIndex = 0;

		int currentInnerIndex;
		int currentOuterIndex;

		// A finished search: all state is restored, with the temp enables set to the optimised
		// configuration, and the method returns without running any inversion.
		if(cacheItemCTEnable!=null && cacheItemCTEnable.fullyOptimised==true){
			System.out.println("Observation enable optimisation already completed, loading optimised enable arrays.");

			//load data and don't optimise
			currentInnerIndex = cacheItemCTEnable.currentInnerIndex;
			currentOuterIndex = cacheItemCTEnable.currentOuterIndex;

			currentFluxloopEnable.setStatus((int[])cacheItemCTEnable.currentFluxloopStatus.clone());
			currentFluxloopEnable.updateEnable();
			currentPickupEnable.setStatus((int[])cacheItemCTEnable.currentPickupStatus.clone());
			currentPickupEnable.updateEnable();
			optimisedFluxloopEnable.setStatus((int[])cacheItemCTEnable.optimisedFluxloopStatus.clone());
			optimisedFluxloopEnable.updateEnable();
			optimisedPickupEnable.setStatus((int[])cacheItemCTEnable.optimisedPickupStatus.clone());
			optimisedPickupEnable.updateEnable();
			tempFluxloopEnable.setStatus((int[])cacheItemCTEnable.optimisedFluxloopStatus.clone());
			tempFluxloopEnable.updateEnable();
			tempPickupEnable.setStatus((int[])cacheItemCTEnable.optimisedPickupStatus.clone());
			tempPickupEnable.updateEnable();
			currentBestFluxloopEnable.setStatus((int[])cacheItemCTEnable.currentBestFluxloopStatus.clone());
			currentBestFluxloopEnable.updateEnable();
			currentBestPickupEnable.setStatus((int[])cacheItemCTEnable.currentBestPickupStatus.clone());
			currentBestPickupEnable.updateEnable();

			currentPosteriorShift = cacheItemCTEnable.currentShift;
			currentPosteriorMean = cacheItemCTEnable.currentMean;
			currentPosteriorCov = cacheItemCTEnable.currentCov;
			currentPosteriorInvCov = cacheItemCTEnable.currentInvCov;

			optimisedPosteriorShift = cacheItemCTEnable.optimisedShift;
			optimisedPosteriorMean = cacheItemCTEnable.optimisedMean;
			optimisedPosteriorCov = cacheItemCTEnable.optimisedCov;
			optimisedPosteriorInvCov = cacheItemCTEnable.optimisedInvCov;

			currentBestPosteriorShift = cacheItemCTEnable.currentBestShift;
			currentBestPosteriorMean = cacheItemCTEnable.currentBestMean;
			currentBestPosteriorCov = cacheItemCTEnable.currentBestCov;
			currentBestPosteriorInvCov = cacheItemCTEnable.currentBestInvCov;

			return;
		}
		else if(cacheItemCTEnable!=null && cacheItemCTEnable.currentBestShift!=Double.POSITIVE_INFINITY){
			//load position of optimisation sequence, and continue optimisation
			currentInnerIndex = cacheItemCTEnable.currentInnerIndex;
			currentOuterIndex = cacheItemCTEnable.currentOuterIndex;

			currentFluxloopEnable.setStatus((int[])cacheItemCTEnable.currentFluxloopStatus.clone());
			currentFluxloopEnable.updateEnable();
			currentPickupEnable.setStatus((int[])cacheItemCTEnable.currentPickupStatus.clone());
			currentPickupEnable.updateEnable();
			optimisedFluxloopEnable.setStatus((int[])cacheItemCTEnable.optimisedFluxloopStatus.clone());
			optimisedFluxloopEnable.updateEnable();
			optimisedPickupEnable.setStatus((int[])cacheItemCTEnable.optimisedPickupStatus.clone());
			optimisedPickupEnable.updateEnable();
			currentBestFluxloopEnable.setStatus((int[])cacheItemCTEnable.currentBestFluxloopStatus.clone());
			currentBestFluxloopEnable.updateEnable();
			currentBestPickupEnable.setStatus((int[])cacheItemCTEnable.currentBestPickupStatus.clone());
			currentBestPickupEnable.updateEnable();

			currentPosteriorShift = cacheItemCTEnable.currentShift;
			currentPosteriorMean = (double[])cacheItemCTEnable.currentMean.clone();
			currentPosteriorCov = (double[][])cacheItemCTEnable.currentCov.clone();
			currentPosteriorInvCov = (double[][])cacheItemCTEnable.currentInvCov.clone();

			optimisedPosteriorShift = cacheItemCTEnable.optimisedShift;
			optimisedPosteriorMean = (double[])cacheItemCTEnable.optimisedMean.clone();
			optimisedPosteriorCov = (double[][])cacheItemCTEnable.optimisedCov.clone();
			optimisedPosteriorInvCov = (double[][])cacheItemCTEnable.optimisedInvCov.clone();

			currentBestPosteriorShift = cacheItemCTEnable.currentBestShift;
			currentBestPosteriorMean = (double[])cacheItemCTEnable.currentBestMean.clone();
			currentBestPosteriorCov = (double[][])cacheItemCTEnable.currentBestCov.clone();
			currentBestPosteriorInvCov = (double[][])cacheItemCTEnable.currentBestInvCov.clone();
		}
		else{
			// Fresh start. One inversion with the channels enabled by the current status gives the
			// reference posterior that every trial is scored against.
			currentInnerIndex = 0;
			currentOuterIndex = 0;


			LinearGaussianInversion linv = new LinearGaussianInversion(g);

			linv.refine();

			//set linv results as defauilt
			currentPosteriorShift = 0.0;
			// KLD and MEAN_SHIFT keep the posterior mean vector. ABS_KLD keeps a one-element array
			// holding the inversion's KL divergence, which the trial score later compares against.
			if(optType==KLD_OPTIMISE || optType==MEAN_SHIFT_OPTIMISE){
				currentPosteriorMean = (double[])linv.getPosteriorMean().clone();
			}
			else{
				currentPosteriorMean = new double[]{linv.klDivergence()};
			}

			// Only KLD uses covariances and their inverse. Both are forced to be symmetric
			// positive definite so that the log determinants and the trace in generateRelativeKLD
			// are defined. The other modes store a single zero row of length numFreeParam, which
			// nothing reads.
			if(optType==KLD_OPTIMISE){
				currentPosteriorCov = (double[][])makeMatrixSPD(new LowerSymmetricDenseMatrix(linv.getPosteriorCov())).toArray().clone();
				currentPosteriorInvCov = (double[][])makeMatrixSPD(Mat.inv(new LowerSymmetricDenseMatrix(linv.getPosteriorCov()))).toArray().clone();
			}
			else{
				currentPosteriorCov = new double[][]{OneLiners.fillArray(0.0,numFreeParam)};
				currentPosteriorInvCov = (double[][])currentPosteriorCov.clone();
			}


			// In KLD mode the optimum is the highest information, starting from the full
			// configuration. In the other modes it is the lowest round score, so starting at
			// positive infinity lets the first completed round become the optimum.
			if(optType==KLD_OPTIMISE){
				optimisedPosteriorShift = linv.klDivergence();
			}
			else{
				optimisedPosteriorShift = Double.POSITIVE_INFINITY;
			}
			optimisedPosteriorMean = (double[])currentPosteriorMean.clone();
			optimisedPosteriorCov = (double[][])currentPosteriorCov.clone();
			optimisedPosteriorInvCov = (double[][])currentPosteriorInvCov.clone();

			// Zero, so only trials with a strictly positive score can become the round's best.
			currentBestPosteriorShift = 0.0;
			currentBestPosteriorMean = (double[])currentPosteriorMean.clone();
			currentBestPosteriorCov = (double[][])currentPosteriorCov.clone();
			currentBestPosteriorInvCov = (double[][])currentPosteriorInvCov.clone();


			// Checkpoints the starting state, so an interrupted run resumes instead of repeating
			// this first inversion.
			resetCache(ctEnableCache, new Object[]{new double[]{shotNum,optType}}, "CTEnable");
			ctEnableCache[0].put(reqKey,new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),currentPosteriorMean,optimisedPosteriorMean,currentBestPosteriorMean,currentPosteriorCov,optimisedPosteriorCov,currentBestPosteriorCov,currentPosteriorInvCov,optimisedPosteriorInvCov,currentBestPosteriorInvCov,currentPosteriorShift,optimisedPosteriorShift,currentBestPosteriorShift,false));
		}


		// Combined numbering: with 10 fluxloops, index 12 is printed below as pickup coil 3.
		int obsNum = fluxloopNum + pickupNum;

		int currentStatus[] = new int[obsNum];
		int tempStatus[] = new int[obsNum];

		int enableObsNum = 0;

		// Counted on the input status, as a fresh start sees it, since a resumed search has the
		// temp enables already reduced.
		int[] inputFluxloopStatus = fluxloopStatus.getIntegerArray();
		int[] inputPickupStatus = pickupStatus.getIntegerArray();
		for(int i=0; i<obsNum; i++){
			if(i<fluxloopNum){
				if(inputFluxloopStatus[i]==ChannelDataEnable.DATA_VALID){
					enableObsNum++;
				}
			}
			else{
				if(inputPickupStatus[i-fluxloopNum]==ChannelDataEnable.DATA_VALID){
					enableObsNum++;
				}
			}
		}

		// Mean-shift mode allows at most half as many rounds; for example, 40 valid channels allow
		// at most 20 removals.
		if(optType==MEAN_SHIFT_OPTIMISE){
			enableObsNum = enableObsNum/2;
		}

		//loop over each induvidual observation point, blanking, output forward model uncertainty, and measuring information gained
		for(int i=currentOuterIndex; i<enableObsNum; i++){

			// Each round rebuilds the combined status from the accepted configuration, so removals
			// accepted in earlier rounds stay applied. Rounds resume at the cached outer index.
			System.arraycopy(currentFluxloopEnable.getStatus().clone(), 0, currentStatus, 0, fluxloopNum);
			System.arraycopy(currentPickupEnable.getStatus().clone(), 0, currentStatus, fluxloopNum, pickupNum);

			// Trials start at the cached inner index. A checkpoint stores the index of the trial
			// just finished, so a resumed run repeats that one trial.
			for(int j=currentInnerIndex; j<obsNum; j++){

				// Every trial starts from the accepted status, so exactly one channel differs from
				// it.
				System.arraycopy(currentStatus, 0, tempStatus, 0, obsNum);

				//status 6 is an enabled channel, status 5 a disabled one
				if(tempStatus[j]==6){
					// updateCombinedStatus splits the trial status into the temp fluxloop and
					// pickup enables, which the getters report while the search runs.
					tempStatus[j] = 5;

					updateCombinedStatus(tempStatus);

					setChanged(); //force LinearGaussianInversion object to recalculate (otherwise returns cached result as node hasn't changed)

					LinearGaussianInversion linv = new LinearGaussianInversion(g);

					linv.refine();

					//get posterior information
					double[] tempPosteriorMean;
					if(optType==KLD_OPTIMISE || optType==MEAN_SHIFT_OPTIMISE){
						tempPosteriorMean = (double[])linv.getPosteriorMean().clone();
					}
					else{
						tempPosteriorMean = new double[]{linv.klDivergence()};
					}


					double[][] tempPosteriorCov;
					double[][] tempPosteriorInvCov;

					if(optType==KLD_OPTIMISE){
						tempPosteriorCov = (double[][])makeMatrixSPD(new LowerSymmetricDenseMatrix(linv.getPosteriorCov())).toArray().clone();
						tempPosteriorInvCov = (double[][])makeMatrixSPD(Mat.inv(new LowerSymmetricDenseMatrix(linv.getPosteriorCov()))).toArray().clone();
					}
					else{
						tempPosteriorCov = new double[][]{OneLiners.fillArray(0.0,numFreeParam)};
						tempPosteriorInvCov = (double[][])tempPosteriorCov.clone();
					}


					double tempMeanShift;

					// Scoring: KLD uses generateRelativeKLD against the accepted posterior;
					// MEAN_SHIFT uses the Euclidean distance between means; ABS_KLD uses the
					// absolute change in divergence. For example, an accepted divergence of 12.0
					// and a trial of 11.5 give 0.5.
					if(optType==KLD_OPTIMISE){
						tempMeanShift = generateRelativeKLD(tempPosteriorMean,tempPosteriorCov);
					}
					else if(optType==MEAN_SHIFT_OPTIMISE){
						tempMeanShift = generateMeanShift(tempPosteriorMean);
					}
					else{
						tempMeanShift = Mat.abs(currentPosteriorMean[0]-tempPosteriorMean[0]);
					}

					if(j<fluxloopNum){
						System.err.println("Current shift is " + tempMeanShift + ", for fluxloop " + (j+1) + " removed.");
					}
					else{
						System.err.println("Current shift is " + tempMeanShift + ", for pickupcoil " + (j-fluxloopNum+1) + " removed.");
					}


					// The strict comparison keeps the earliest channel on ties. The best enables
					// are copied from the temp enables, which hold this trial's configuration.
					if(tempMeanShift>currentBestPosteriorShift){
						currentBestIndex = j;
						currentBestFluxloopEnable.setStatus((int[])tempFluxloopEnable.getStatus().clone());
						currentBestPickupEnable.setStatus((int[])tempPickupEnable.getStatus().clone());
						currentBestFluxloopEnable.updateEnable();
						currentBestPickupEnable.updateEnable();
						currentBestPosteriorShift = tempMeanShift;
						currentBestPosteriorMean = (double[])tempPosteriorMean.clone();
						currentBestPosteriorCov = (double[][])tempPosteriorCov.clone();
						currentBestPosteriorInvCov = (double[][])tempPosteriorInvCov.clone();

						double tempPosteriorInformation;
						// In KLD mode the inversion's own divergence is printed and is also the
						// value compared with the optimum below; ABS_KLD only prints its stored
						// divergence.
						if(optType==KLD_OPTIMISE || optType==ABS_KLD_OPTIMISE){
							if(optType==KLD_OPTIMISE){
								tempPosteriorInformation = linv.klDivergence();
							}
							else{
								tempPosteriorInformation = tempPosteriorMean[0];
							}

							System.err.println("--------------------");
							System.err.println("Current best amount of information from observations: " + (tempPosteriorInformation) + " bits.");
							System.err.println("--------------------");
						}
						else{
							tempPosteriorInformation = generateMeanShift(tempPosteriorMean);

							System.err.println("--------------------");
							System.err.println("Current maximum mean shift: " + (tempPosteriorInformation) + "kA.");
							System.err.println("--------------------");
						}



						// KLD updates the optimum inside the round, whenever a new best trial
						// carries more information than any configuration seen so far. The other
						// modes decide once per round, further down.
						if(optType==KLD_OPTIMISE){
							if(tempPosteriorInformation>optimisedPosteriorShift){
								System.err.println("--------------------");
								System.err.println("!!!!!!!! New optimised enable configuration found !!!!!!!!");
								System.err.println("--------------------");

								optimisedFluxloopEnable.setStatus((int[])currentBestFluxloopEnable.getStatus().clone());
								optimisedPickupEnable.setStatus((int[])currentBestPickupEnable.getStatus().clone());
								optimisedFluxloopEnable.updateEnable();
								optimisedPickupEnable.updateEnable();
								optimisedPosteriorShift = tempPosteriorInformation;
								optimisedPosteriorMean = (double[])currentBestPosteriorMean.clone();
								optimisedPosteriorCov = (double[][])currentBestPosteriorCov.clone();
								optimisedPosteriorInvCov = (double[][])currentBestPosteriorInvCov.clone();
							}
						}
					}

					// Checkpoint after each trial, recording this trial's inner and outer indices.
					resetCache(ctEnableCache, new Object[]{new double[]{shotNum,optType}}, "CTEnable");
					ctEnableCache[0].put(reqKey,new CacheItemCTEnable(j,i,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),currentPosteriorMean,optimisedPosteriorMean,currentBestPosteriorMean,currentPosteriorCov,optimisedPosteriorCov,currentBestPosteriorCov,currentPosteriorInvCov,optimisedPosteriorInvCov,currentBestPosteriorInvCov,currentPosteriorShift,optimisedPosteriorShift,currentBestPosteriorShift,false));
				}
	    	}

			System.err.println("--------------------");
			// Channel numbers in messages are one-based within each group.
			if(currentBestIndex<fluxloopNum){
				System.err.println("Removing fluxloop #" + (currentBestIndex+1) + " from future inversions, with shift of " + currentBestPosteriorShift + ".");
			}
			else{
				System.err.println("Removing pickupcoil #" + (currentBestIndex-fluxloopNum+1) + " from future inversions, with shift of " + currentBestPosteriorShift + ".");
			}
			System.err.println("--------------------");

			// Resets the inner index so that the next round scans every channel from index 0, and
			// records the next round as the one to resume from.
			currentInnerIndex = 0;
			currentOuterIndex = i+1;

			// Accepts the round's best removal. It becomes the configuration the next round starts
			// from and the posterior the next round's scores are measured against.
			currentFluxloopEnable.setStatus((int[])currentBestFluxloopEnable.getStatus().clone());
			currentPickupEnable.setStatus((int[])currentBestPickupEnable.getStatus().clone());
			currentFluxloopEnable.updateEnable();
			currentPickupEnable.updateEnable();

			currentPosteriorShift = currentBestPosteriorShift;
			currentPosteriorMean = (double[])currentBestPosteriorMean.clone();
			currentPosteriorCov = (double[][])currentBestPosteriorCov.clone();
			currentPosteriorInvCov = (double[][])currentBestPosteriorInvCov.clone();

			// Because the optimised score starts at positive infinity in these modes, the first
			// round's finite best always qualifies.
			if(optType==MEAN_SHIFT_OPTIMISE || optType==ABS_KLD_OPTIMISE){
				if(currentBestPosteriorShift<optimisedPosteriorShift){ //a lower shift is kept as the new optimum

					System.err.println("--------------------");
					System.err.println("!!!!!!!! New optimised enable configuration found !!!!!!!!");
					System.err.println("--------------------");

					optimisedFluxloopEnable.setStatus((int[])currentBestFluxloopEnable.getStatus().clone());
					optimisedPickupEnable.setStatus((int[])currentBestPickupEnable.getStatus().clone());
					optimisedFluxloopEnable.updateEnable();
					optimisedPickupEnable.updateEnable();

					optimisedPosteriorShift = currentBestPosteriorShift;
					optimisedPosteriorMean = (double[])currentBestPosteriorMean.clone();
					optimisedPosteriorCov = (double[][])currentBestPosteriorCov.clone();
					optimisedPosteriorInvCov = (double[][])currentBestPosteriorInvCov.clone();
				}
			}

			// KLD stops at the first round whose best score is not positive; the other modes run
			// every round up to enableObsNum. Before the next round, the best score is reset to
			// zero so the comparison starts fresh, and the end of the round is checkpointed.
			if((optType==KLD_OPTIMISE && currentBestPosteriorShift>0.0) || optType==MEAN_SHIFT_OPTIMISE || optType==ABS_KLD_OPTIMISE){

				currentBestPosteriorShift = 0.0;
				currentBestIndex = 0;

				resetCache(ctEnableCache, new Object[]{new double[]{shotNum,optType}}, "CTEnable");
				ctEnableCache[0].put(reqKey,new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),currentPosteriorMean,optimisedPosteriorMean,currentBestPosteriorMean,currentPosteriorCov,optimisedPosteriorCov,currentBestPosteriorCov,currentPosteriorInvCov,optimisedPosteriorInvCov,currentBestPosteriorInvCov,currentPosteriorShift,optimisedPosteriorShift,currentBestPosteriorShift,false));

				continue;
			}

			break;

		}

		// Exposes the optimised configuration through the temp enables and marks the node changed.
		// The final entry is stored with fullyOptimised set to true, so later calls only reload
		// it.
		tempFluxloopEnable.setStatus((int[])optimisedFluxloopEnable.getStatus().clone());
		tempFluxloopEnable.updateEnable();
		tempPickupEnable.setStatus((int[])optimisedPickupEnable.getStatus().clone());
		tempPickupEnable.updateEnable();
		this.setChanged();

		resetCache(ctEnableCache, new Object[]{new double[]{shotNum,optType}}, "CTEnable");
		ctEnableCache[0].put(reqKey,new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),currentPosteriorMean,optimisedPosteriorMean,currentBestPosteriorMean,currentPosteriorCov,optimisedPosteriorCov,currentBestPosteriorCov,currentPosteriorInvCov,optimisedPosteriorInvCov,currentBestPosteriorInvCov,currentPosteriorShift,optimisedPosteriorShift,currentBestPosteriorShift,true));

		return;
	}

	/**
	 * The pulse number is the first part of every cache key.
	 */
	private void loadPulseNumber(){
		shotNum = pulse.getInteger();
	}

	/**
	 * Rebuilds all four fluxloop enable objects at the input length, each starting from the cloned
	 * input status. This discards any search state until loadCurrentEnableOptimisation restores
	 * it.
	 */
	private void loadFluxloopStatus(){

		int tempStatus[] = (int[])fluxloopStatus.getIntegerArray().clone();


		fluxloopNum = tempStatus.length;

		currentFluxloopEnable = new ChannelDataEnable(tempStatus.length);
		optimisedFluxloopEnable = new ChannelDataEnable(tempStatus.length);
		currentBestFluxloopEnable = new ChannelDataEnable(tempStatus.length);
		tempFluxloopEnable = new ChannelDataEnable(tempStatus.length);

		currentFluxloopEnable.setStatus(tempStatus);
		optimisedFluxloopEnable.setStatus(tempStatus);
		currentBestFluxloopEnable.setStatus(tempStatus);
		tempFluxloopEnable.setStatus(tempStatus);

		currentFluxloopEnable.updateEnable();
		optimisedFluxloopEnable.updateEnable();
		currentBestFluxloopEnable.updateEnable();
		tempFluxloopEnable.updateEnable();

	}

	/**
	 * Same as loadFluxloopStatus, for the pickup coils.
	 */
	private void loadPickupStatus(){

		int tempStatus[] = (int[])pickupStatus.getIntegerArray().clone();


		pickupNum = tempStatus.length;

		currentPickupEnable = new ChannelDataEnable(tempStatus.length);
		optimisedPickupEnable = new ChannelDataEnable(tempStatus.length);
		currentBestPickupEnable = new ChannelDataEnable(tempStatus.length);
		tempPickupEnable = new ChannelDataEnable(tempStatus.length);

		currentPickupEnable.setStatus(tempStatus);
		optimisedPickupEnable.setStatus(tempStatus);
		currentBestPickupEnable.setStatus(tempStatus);
		tempPickupEnable.setStatus(tempStatus);

		currentPickupEnable.updateEnable();
		optimisedPickupEnable.updateEnable();
		currentBestPickupEnable.updateEnable();
		tempPickupEnable.updateEnable();

	}

	/**
	 * Restores the saved search state for the current pulse and optType, or creates it. It needs
	 * loadResponsesCache to have opened ctEnableCache[0], and both status loaders to have built
	 * the enable objects.
	 */
	private void loadCurrentEnableOptimisation(){
		Cache.Key reqKey = new Cache.Key(new double[][]{{shotNum,optType}});
		CacheItemCTEnable cacheItemCTEnable = (CacheItemCTEnable)ctEnableCache[0].get(reqKey);



		// No entry yet. The accepted and best configurations remain the input status, and the best
		// and optimised scores are set to positive infinity, which makes optimiseEnables treat the
		// stored entry as a fresh start.
		if(cacheItemCTEnable==null){
			int currentInnerIndex = 0;
			int currentOuterIndex = 0;


			currentPosteriorShift = 0.0;
			currentPosteriorMean = new double[]{0.0};

			optimisedPosteriorShift = Double.POSITIVE_INFINITY;
			optimisedPosteriorMean = new double[]{0.0};

			currentBestPosteriorShift = Double.POSITIVE_INFINITY;
			currentBestPosteriorMean = new double[]{0.0};



			resetCache(ctEnableCache, new Object[]{new double[]{shotNum,optType}}, "CTEnable");
			ctEnableCache[0].put(reqKey,new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),currentPosteriorMean,optimisedPosteriorMean,currentBestPosteriorMean,currentPosteriorCov,optimisedPosteriorCov,currentBestPosteriorCov,currentPosteriorInvCov,optimisedPosteriorInvCov,currentBestPosteriorInvCov,currentPosteriorShift,optimisedPosteriorShift,currentBestPosteriorShift,false));


		}
		else{

			if(cacheItemCTEnable.fullyOptimised){
				System.out.println("Observation enable optimisation already completed, loading optimised enable arrays.");
			}

			int currentInnerIndex = cacheItemCTEnable.currentInnerIndex;
			int currentOuterIndex = cacheItemCTEnable.currentOuterIndex;



			currentFluxloopEnable.setStatus((int[])cacheItemCTEnable.currentFluxloopStatus.clone());
			currentFluxloopEnable.updateEnable();
			currentPickupEnable.setStatus((int[])cacheItemCTEnable.currentPickupStatus.clone());
			currentPickupEnable.updateEnable();

			optimisedFluxloopEnable.setStatus((int[])cacheItemCTEnable.optimisedFluxloopStatus.clone());
			optimisedFluxloopEnable.updateEnable();
			optimisedPickupEnable.setStatus((int[])cacheItemCTEnable.optimisedPickupStatus.clone());
			optimisedPickupEnable.updateEnable();

			currentBestFluxloopEnable.setStatus((int[])cacheItemCTEnable.currentBestFluxloopStatus.clone());
			currentBestFluxloopEnable.updateEnable();
			currentBestPickupEnable.setStatus((int[])cacheItemCTEnable.currentBestPickupStatus.clone());
			currentBestPickupEnable.updateEnable();

			// The temp enables take the optimised configuration, so the OK getters report it
			// whether or not the search has finished.
			tempFluxloopEnable.setStatus((int[])cacheItemCTEnable.optimisedFluxloopStatus.clone());
			tempFluxloopEnable.updateEnable();
			tempPickupEnable.setStatus((int[])cacheItemCTEnable.optimisedPickupStatus.clone());
			tempPickupEnable.updateEnable();

			currentPosteriorShift = cacheItemCTEnable.currentShift;
			currentPosteriorMean = cacheItemCTEnable.currentMean;
			currentPosteriorCov = cacheItemCTEnable.currentCov;
			currentPosteriorInvCov = cacheItemCTEnable.currentInvCov;

			optimisedPosteriorShift = cacheItemCTEnable.optimisedShift;
			optimisedPosteriorMean = cacheItemCTEnable.optimisedMean;
			optimisedPosteriorCov = cacheItemCTEnable.optimisedCov;
			optimisedPosteriorInvCov = cacheItemCTEnable.optimisedInvCov;

			currentBestPosteriorShift = cacheItemCTEnable.currentBestShift;
			currentBestPosteriorMean = cacheItemCTEnable.currentBestMean;
			currentBestPosteriorCov = cacheItemCTEnable.currentBestCov;
			currentBestPosteriorInvCov = cacheItemCTEnable.currentBestInvCov;

			// Marks the node changed so dependants see the restored enables.
			this.setChanged();

		}
	}



	/**
	 * Euclidean distance from the accepted posterior mean, summed over that mean's length; for
	 * example, 1, 2 against 4, 6 gives sqrt(9+16) = 5. The argument must be at least as long as
	 * currentPosteriorMean.
	 */
	private double generateMeanShift(double[] mean){

		double m1[] = currentPosteriorMean;
		double m2[] = mean;

		double ans=0.0;
		for(int i=0; i<m1.length; i++){
			ans+=Mat.pow(m1[i]-m2[i],2.0);
		}

		return Mat.sqrt(ans);
	}

	/**
	 * Returns mat itself when the Cholesky check reports it as SPD. Otherwise Mat.makeSPD with
	 * tolerance 1e-12 tries to find the nearest SPD matrix, with messages only when the debug
	 * level is above zero.
	 */
	private Matrix makeMatrixSPD(Matrix mat){
		Matrix ans = mat;

		CholeskyDecomposition chol = new CholeskyDecomposition(mat);
		if(!chol.isSPD()){
			if (MinervaSettings.getDbgLevel() > 0) System.out.print("klDivergence: prior covariance is not spd, trying to find nearest spd. ");
			ans = Mat.makeSPD(mat, 1e-12);
			if (MinervaSettings.getDbgLevel() > 0) System.out.println(" Ready.");
		}

		return ans;
	}


	/**
	 * Gaussian KL divergence of the trial posterior from the accepted one: half the sum of the
	 * accepted log determinant minus the trial one, the trace of the accepted inverse times the
	 * trial covariance, and the quadratic form of the mean difference, minus numFreeParam. With
	 * identical means and covariances, the log terms cancel, the trace equals numFreeParam and the
	 * quadratic form is zero, so the result is 0.
	 */
	private double generateRelativeKLD(double[] mean, double[][] cov){

		// Column vector of the accepted mean minus the trial mean.
		Matrix pOldTimesPNew = new DenseMatrix(new double[][]{currentPosteriorMean}).transpose().minus(new DenseMatrix(new double[][]{mean}).transpose());

		Matrix pOldCov = new LowerSymmetricDenseMatrix(currentPosteriorCov);
		Matrix pNewCov = new LowerSymmetricDenseMatrix(cov);
		// Uses the inverse stored with the accepted posterior instead of inverting again.
		Matrix invPOldCov = new LowerSymmetricDenseMatrix(currentPosteriorInvCov);

		double KLDiv = Mat.logAbsDet(pOldCov);
		KLDiv += - Mat.logAbsDet(pNewCov);
		KLDiv += Mat.trace(invPOldCov.times(pNewCov));
		KLDiv += pOldTimesPNew.transpose().times(invPOldCov).times(pOldTimesPNew).getFlatArray()[0];
		KLDiv += - numFreeParam;

		//rescale to bits
		KLDiv = KLDiv * ((0.5) / Mat.log(2.0));

		return KLDiv;
	}


	/**
	 * Splits the combined status by position; for example, with 2 fluxloops and 3 pickup coils, a,
	 * b, c, d, e become a, b and c, d, e. Only the temp enables change.
	 */
	private void updateCombinedStatus(int[] newStatus){
		int newFluxloopStatus[] = new int[fluxloopNum];
		int newPickupStatus[] = new int[pickupNum];



		for(int i=0; i<fluxloopNum; i++){
			newFluxloopStatus[i] = newStatus[i];
		}

		for(int i=fluxloopNum; i<(fluxloopNum+pickupNum); i++){
			newPickupStatus[i-fluxloopNum] = newStatus[i];
		}

		tempFluxloopEnable.setStatus((int[])newFluxloopStatus.clone());
		tempPickupEnable.setStatus((int[])newPickupStatus.clone());

		tempFluxloopEnable.updateEnable();
		tempPickupEnable.updateEnable();

	}















    /**
     * Serialisable snapshot of one search state: the two loop indices, the status arrays, means,
     * covariances, inverses and scores of the accepted, optimised and best configurations, and
     * whether the search finished. The constructor stores the given arrays as they are, without
     * copying them.
     */
    private static class CacheItemCTEnable implements Serializable{
        private static final long serialVersionUID = 1L;
        public int currentInnerIndex;
        public int currentOuterIndex;
        public int[] currentFluxloopStatus;
        public int[] currentPickupStatus;
        public int[] optimisedFluxloopStatus;
        public int[] optimisedPickupStatus;
        public int[] currentBestFluxloopStatus;
        public int[] currentBestPickupStatus;
		public double[] currentMean;
		public double[] optimisedMean;
		public double[] currentBestMean;
		public double[][] currentCov;
		public double[][] optimisedCov;
		public double[][] currentBestCov;
		public double[][] currentInvCov;
		public double[][] optimisedInvCov;
		public double[][] currentBestInvCov;
		public double currentShift;
		public double optimisedShift;
		public double currentBestShift;
		public boolean fullyOptimised;

		public CacheItemCTEnable(int cIIdx
								,int cOIdx
								,int[] cFStat
								,int[] cPStat
								,int[] oFStat
								,int[] oPStat
								,int[] cBFStat
								,int[] cBPStat
								,double[] cM
								,double[] oM
								,double[] cBM
								,double[][] cC
								,double[][] oC
								,double[][] cBC
								,double[][] cIC
								,double[][] oIC
								,double[][] cBIC
								,double cS
								,double oS
								,double cBS
								,boolean fO){

			this.currentInnerIndex=cIIdx;
			this.currentOuterIndex=cOIdx;
			this.currentFluxloopStatus = cFStat;
			this.currentPickupStatus = cPStat;
			this.optimisedFluxloopStatus = oFStat;
			this.optimisedPickupStatus = oPStat;
			this.currentBestFluxloopStatus = cBFStat;
			this.currentBestPickupStatus = cBPStat;
			this.currentMean = cM;
			this.optimisedMean = oM;
			this.currentBestMean = cBM;
			this.currentCov = cC;
			this.optimisedCov = oC;
			this.currentBestCov = cBC;
			this.currentInvCov = cIC;
			this.optimisedInvCov = oIC;
			this.currentBestInvCov = cBIC;
			this.currentShift = cS;
			this.optimisedShift = oS;
			this.currentBestShift = cBS;
			this.fullyOptimised = fO;
        }
    }

	/**
	 * Looks up or assigns a cache ID for the given key, and loads the CT enable cache file for that ID
	 * @param caches
	 * @param key
	 * @param typeStr
	 */
	private void loadResponsesCache(CacheFile[] caches, Object[] key, String typeStr) {
		Cache.Key currentsSetKey = new Cache.Key(key);
		String cachePath = MinervaSettings.instance().getPathProperty("minerva.ctenable.cache",
				System.getProperty("java.io.tmpdir") + "/minerva-ctenablecache/");
		// The index file maps each key to an integer ID naming the cache file.
		CacheFile index = new CacheFile(cachePath + "/" + typeStr + "/index-" + typeStr + ".bin");
		Integer cacheId = (Integer) index.get(currentsSetKey);
		// New cache entry in the index
		if (cacheId == null || cacheId < 0) {
			// An unknown key gets one more than the largest ID present, or 0 for an empty index;
			// for example, IDs 0 and 2 give 3.
			Object[] allVals = index.getAllValues();
			cacheId = 0;
			for (int i = 0; i < allVals.length; i++) {
				if ((Integer) allVals[i] >= cacheId) {
					cacheId = (Integer) allVals[i] + 1;
				}
			}
			System.out.println("CT enables not in cache, creating new cache entry with ID='" + cacheId + "'.");
			index.put(currentsSetKey, cacheId);
		} else {
			System.out.println("Using exising CT enable cache '" + cacheId + "'.");
		}
		String cacheCTEnableFileName = cachePath + "/" + typeStr + "/tsTable-" + typeStr + "-" + cacheId + ".bin";
		// Loads cache file corresponding to the key
		if (caches[0] == null || !caches[0].getFileName().equals(cacheCTEnableFileName)) {
				System.out.print("Loading cached CT enable arrays to '" + typeStr + "' from file '"
				+ cacheCTEnableFileName + "'.. ");
				caches[0] = new CacheFile(cacheCTEnableFileName);
				System.out.println("ready.");
		}
	}






    /**
     * Empties the cache for the key and reopens an empty file, so the put that follows leaves
     * exactly one entry. The ID lookup matches loadResponsesCache. caches[0] must already be open,
     * because it is cleared before its file is deleted.
     */
    private void resetCache(CacheFile[] caches, Object[] key, String typeStr) {
		Cache.Key currentsSetKey = new Cache.Key(key);
		String cachePath = MinervaSettings.instance().getPathProperty("minerva.ctenable.cache",
				System.getProperty("java.io.tmpdir") + "/minerva-ctenablecache/");
		CacheFile index = new CacheFile(cachePath + "/" + typeStr + "/index-" + typeStr + ".bin");
		Integer cacheId = (Integer) index.get(currentsSetKey);
		// New cache entry in the index
		if (cacheId == null || cacheId < 0) {
			Object[] allVals = index.getAllValues();
			cacheId = 0;
			for (int i = 0; i < allVals.length; i++) {
				if ((Integer) allVals[i] >= cacheId) {
					cacheId = (Integer) allVals[i] + 1;
				}
			}
			System.out.println("CT enables not in cache, creating new cache entry with ID='" + cacheId + "'.");
			index.put(currentsSetKey, cacheId);
		}

		System.err.println("Obliteration old CT enable cache and creating new cache entry with ID='" + cacheId + "'.");
		String cacheCTEnableFileName = cachePath + "/" + typeStr + "/tsTable-" + typeStr + "-" + cacheId + ".bin";

		caches[0].clear();
		new File(cacheCTEnableFileName).delete();
		caches[0] = new CacheFile(cacheCTEnableFileName);
	}


    /**
     * Order matters here. The pulse number must be read before any cache key is built, and the
     * enable objects must exist before cached statuses are written into them. A change to any of
     * the three inputs rebuilds the enables and then reloads the cache, so saved search state
     * overrides the fresh input statuses.
     */
    @Override
    public void updateState() {

    	if (isAncestorChanged("pulse")) loadPulseNumber();
    	if (isAncestorChanged("pulse") ||
    			isAncestorChanged("fluxloopStatus")) loadFluxloopStatus();
    	if (isAncestorChanged("pulse") ||
    			isAncestorChanged("pickupStatus")) loadPickupStatus();
    	if (isAncestorChanged("pulse") ||
    			isAncestorChanged("fluxloopStatus") ||
    			isAncestorChanged("pickupStatus")) {

			loadResponsesCache(ctEnableCache,new Object[]{new double[]{shotNum,optType}}, "CTEnable");
	        loadCurrentEnableOptimisation();
    	}
    }


}
