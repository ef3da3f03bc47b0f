package seed.minerva.magnetics.mast;

import java.io.File;
import java.io.Serializable;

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

/**
 * Picks which fluxloop and pickupcoil observations stay enabled for one pulse. It disables one
 * observation per pass, choosing the one whose removal changes the posterior KL divergence most.
 * Progress is saved to a per-pulse cache file, so a stopped run can resume and a finished one is
 * reloaded without new inversions.
 */
public class MagneticsEnableManagerNode extends StateFullNodeImpl {
	IntegerValue pulse;
	IntegerArray fluxloopStatus, pickupStatus;
	private int fluxloopNum, pickupNum, shotNum;

	private double minCurrentPosteriorID, maxCurrentPosteriorID, currentPosteriorKLD, optimisedPosteriorKLD, currentBestPosteriorKLD, currentPosteriorID, optimisedPosteriorOP, currentBestPosteriorID;
	private double[] iDHistory;

	private ChannelDataEnable currentFluxloopEnable, optimisedFluxloopEnable, currentBestFluxloopEnable, tempFluxloopEnable;
	private ChannelDataEnable currentPickupEnable, optimisedPickupEnable, currentBestPickupEnable, tempPickupEnable;

	private CacheFile[] ctEnableCache = new CacheFile[1];

	public MagneticsEnableManagerNode() {
		this("MAST fluxloop data");
	}

	public MagneticsEnableManagerNode(String name) {
		this(null, name);
	}

	/**
	 * g may be null, and then the node is not added to any model.
	 */
	public MagneticsEnableManagerNode(GraphicalModel g, String name) {
		super(name);
		if (g != null){
			g.add(this);
		}

		// The names "pulse", "fluxloopStatus" and "pickupStatus" must stay the same as the field
		// names, because getField binds each connection point to its field by that name.
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
		addConnectionPoint(new ConnectionPoint("fluxloopStatus", IntegerArray.class, false, getField("fluxloopStatus")));
		addConnectionPoint(new ConnectionPoint("pickupStatus", IntegerArray.class, false, getField("pickupStatus")));
	}

	/**************************************************************************
	 * Method returns a boolean array of enabled fluxloops, set by an observation optimisation
	 * @return Enabled fluxloops boolean array
	 *************************************************************************/
	public boolean[] getTempFluxloopEnable() {
		// update() runs first, so the result reflects the latest inputs and any cached
		// optimisation.
		update();
		return tempFluxloopEnable.getEnable();
	}

	/**
	 * The result uses 1 for an enabled fluxloop and 0 otherwise. Its length is the fluxloop count.
	 */
	public int[] getFluxloopOK(){
		update();
		int[] ok = new int[tempFluxloopEnable.getEnable().length];

		for (int i=0;i<ok.length;i++){
			if (tempFluxloopEnable.getEnable(i)) ok[i] = 1;
			else ok[i] = 0;
		}

		return ok;
	}

	/**************************************************************************
	 * Method returns a boolean array of enabled pickupcoils, set by an observation optimisation
	 * @return Enabled pickupcoils boolean array
	 *************************************************************************/
	public boolean[] getTempPickupEnable() {
		update();
		return tempPickupEnable.getEnable();
	}

	public int[] getPickupOK(){
		update();
		int[] ok = new int[tempPickupEnable.getEnable().length];

		for (int i=0;i<ok.length;i++){
			if (tempPickupEnable.getEnable(i)) ok[i] = 1;
			else ok[i] = 0;
		}

		return ok;
	}

	/**************************************************************************
	 * Method returns the array containing the history of response enable
	 * optimisation's impacts
	 * @return Array of response enable optimisation impacts
	 *************************************************************************/
	public double[] getHistory() {
		update();
		return iDHistory;
	}

	/**************************************************************************
	 * Primary method for identifying the combination of enabled
	 * observations, by disabling one observation at a time and assessing the
	 * impact on the posterior
	 * @param g is a linear inversion graphical model for the fluxloop and
	 * 		pickupcoil observations
	 *************************************************************************/
	public void optimiseEnables(GraphicalModel g) {
		update();

		int currentBestIndex = 0;
		// Observations are indexed as one combined array. Fluxloops take [0, fluxloopNum) and
		// pickupcoils follow. With fluxloopNum = 3, combined index 4 is pickupcoil index 1.
		int obsNum = fluxloopNum + pickupNum;
		int[] currentStatus = new int[obsNum];
		int[] tempStatus = new int[obsNum];
		int enableObsNum = 0;

		// Only enabled channels count toward the number of outer passes. Disabled channels are
		// never candidates.
		for (int i=0; i < obsNum; i++) {
			if (i < fluxloopNum) {
				if (tempFluxloopEnable.getEnable(i)) enableObsNum++;
			}
			else {
				if (tempPickupEnable.getEnable(i-fluxloopNum)) enableObsNum++;
			}
		}

		double tempPosteriorKLD, tempPosteriorID;

		int currentInnerIndex, currentOuterIndex;
		// The key has to match the key shape given to resetCache and loadResponsesCache, which is
		// the pulse number as a double.
		Cache.Key reqKey = new Cache.Key(new double[][]{{shotNum}});
		CacheItemCTEnable cacheItemCTEnable = (CacheItemCTEnable)ctEnableCache[0].get(reqKey);

		/*Check to see if optimisations have been performed before*/
		if (cacheItemCTEnable!=null && cacheItemCTEnable.fullyOptimised) {
			System.out.println("Observation enable optimisation already completed, loading optimised enable arrays.");
			currentInnerIndex = cacheItemCTEnable.currentInnerIndex;
			currentOuterIndex = cacheItemCTEnable.currentOuterIndex;

			currentFluxloopEnable.setStatus(cacheItemCTEnable.currentFluxloopStatus.clone());
			currentFluxloopEnable.updateEnable();
			currentPickupEnable.setStatus(cacheItemCTEnable.currentPickupStatus.clone());
			currentPickupEnable.updateEnable();

			optimisedFluxloopEnable.setStatus(cacheItemCTEnable.optimisedFluxloopStatus.clone());
			optimisedFluxloopEnable.updateEnable();
			optimisedPickupEnable.setStatus(cacheItemCTEnable.optimisedPickupStatus.clone());
			optimisedPickupEnable.updateEnable();

			tempFluxloopEnable.setStatus(cacheItemCTEnable.optimisedFluxloopStatus.clone());
			tempFluxloopEnable.updateEnable();
			tempPickupEnable.setStatus(cacheItemCTEnable.optimisedPickupStatus.clone());
			tempPickupEnable.updateEnable();

			currentBestFluxloopEnable.setStatus(cacheItemCTEnable.currentBestFluxloopStatus.clone());
			currentBestFluxloopEnable.updateEnable();
			currentBestPickupEnable.setStatus(cacheItemCTEnable.currentBestPickupStatus.clone());
			currentBestPickupEnable.updateEnable();

			minCurrentPosteriorID = cacheItemCTEnable.minCurrentInformationDifference;
			maxCurrentPosteriorID = cacheItemCTEnable.maxCurrentInformationDifference;

			currentPosteriorID = cacheItemCTEnable.currentInformationDifference;
			currentPosteriorKLD = cacheItemCTEnable.currentKLD;
			optimisedPosteriorOP = cacheItemCTEnable.optimisedInformationDifference;
			optimisedPosteriorKLD = cacheItemCTEnable.optimisedKLD;
			currentBestPosteriorID = cacheItemCTEnable.currentBestInformationDifference;
			currentBestPosteriorKLD = cacheItemCTEnable.currentBestKLD;

			iDHistory = cacheItemCTEnable.history.clone();
		}
		else {
			// Resumes only if a cache entry exists and currentPosteriorID, loaded from that entry,
			// is non-zero. currentPosteriorID becomes non-zero only when a whole outer pass has
			// finished. A run stopped during its first pass therefore starts again from the
			// initial inversion.
			if (cacheItemCTEnable!=null && currentPosteriorID!=0){
				currentInnerIndex = cacheItemCTEnable.currentInnerIndex;
				currentOuterIndex = cacheItemCTEnable.currentOuterIndex;

				currentFluxloopEnable.setStatus(cacheItemCTEnable.currentFluxloopStatus.clone());
				currentFluxloopEnable.updateEnable();
				currentPickupEnable.setStatus(cacheItemCTEnable.currentPickupStatus.clone());
				currentPickupEnable.updateEnable();

				optimisedFluxloopEnable.setStatus(cacheItemCTEnable.optimisedFluxloopStatus.clone());
				optimisedFluxloopEnable.updateEnable();
				optimisedPickupEnable.setStatus(cacheItemCTEnable.optimisedPickupStatus.clone());
				optimisedPickupEnable.updateEnable();

				currentBestFluxloopEnable.setStatus(cacheItemCTEnable.currentBestFluxloopStatus.clone());
				currentBestFluxloopEnable.updateEnable();
				currentBestPickupEnable.setStatus(cacheItemCTEnable.currentBestPickupStatus.clone());
				currentBestPickupEnable.updateEnable();

				minCurrentPosteriorID = cacheItemCTEnable.minCurrentInformationDifference;
				maxCurrentPosteriorID = cacheItemCTEnable.maxCurrentInformationDifference;

				currentPosteriorID = cacheItemCTEnable.currentInformationDifference;
				currentPosteriorKLD = cacheItemCTEnable.currentKLD;
				optimisedPosteriorOP = cacheItemCTEnable.optimisedInformationDifference;
				optimisedPosteriorKLD = cacheItemCTEnable.optimisedKLD;
				currentBestPosteriorID = cacheItemCTEnable.currentBestInformationDifference;
				currentBestPosteriorKLD = cacheItemCTEnable.currentBestKLD;

				iDHistory = cacheItemCTEnable.history.clone();
			}
			else {
				currentInnerIndex = 0;
				currentOuterIndex = 0;

				/*Run an inversion to calculate the initial KL divergence value*/
				LinearGaussianInversion linv = new LinearGaussianInversion(g);

				// This baseline KL divergence uses the enables as they stand. Each candidate's
				// information difference is measured against it until a pass ends.
				linv.refine();
				// min starts at +infinity and max at 0, so the first candidate of a pass sets
				// both.
				minCurrentPosteriorID = Double.POSITIVE_INFINITY;
				maxCurrentPosteriorID = 0;

				currentPosteriorKLD = linv.klDivergence();
				optimisedPosteriorKLD = currentPosteriorKLD;
				currentBestPosteriorKLD = currentPosteriorKLD;
				currentPosteriorID = 0;
				// Starting at +infinity makes the first pass's history value pass the comparison
				// below.
				optimisedPosteriorOP = Double.POSITIVE_INFINITY;
				currentBestPosteriorID = 0;

				// There is one history slot per enabled observation, and each pass disables one
				// observation. With 3 fluxloops and 2 pickupcoils all enabled there are 4 passes,
				// one channel stays enabled and the last slot stays 0.
				iDHistory = new double[enableObsNum];

				/*Cache the initial enable state*/
				resetCache(ctEnableCache,new Object[]{new double[]{shotNum}},"CTEnable");
				ctEnableCache[0].put(reqKey, new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),
										optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),
										currentPosteriorKLD,optimisedPosteriorKLD,currentBestPosteriorKLD,currentPosteriorID,optimisedPosteriorOP,currentBestPosteriorID,
										minCurrentPosteriorID,maxCurrentPosteriorID,iDHistory,false));
			}

			/*Main outer loop, running once per enabled observation - each observation set becomes the starting point for inner loop*/
			// A last pass would invert with no observation left, which LinearGaussianInversion refuses.
			for (int i=currentOuterIndex;i<iDHistory.length-1;i++) {
				/*Make a copy of current enable configuration*/
				System.arraycopy(currentFluxloopEnable.getStatus().clone(), 0, currentStatus, 0, fluxloopNum);
				// currentStatus is rebuilt each pass from the current enables, which hold the
				// previous pass's best removal.
				System.arraycopy(currentPickupEnable.getStatus().clone(), 0, currentStatus, fluxloopNum, pickupNum);

				/*Minor inner loop, running over all remaining observations individually and finding off score for the configuration of each immediate candidate*/
				for (int j= currentInnerIndex;j<obsNum;j++) {
					/*Copy current configuration as temporary array*/
					System.arraycopy(currentStatus, 0, tempStatus, 0, obsNum);

					/*Only proceed if the candidate is enabled in the current configuration. If not, do nothing*/
					if (tempStatus[j]==6) {
						/*Disable the candidate in the new configuration*/
						tempStatus[j] = 5;

						/*Set current channel enable to the new configuration*/
						updateCombinedStatus(tempStatus);
						// The inversion built from g is meant to see the candidate enables written
						// by updateCombinedStatus. Marking the node changed first lets the graph
						// treat them as new state.
						setChanged();

						/*Run an inversion to assess the KL divergence associated with the new configuration*/
						LinearGaussianInversion linv = new LinearGaussianInversion(g);
						linv.refine();

						tempPosteriorKLD = linv.klDivergence();
						// The absolute value makes a rise or a fall in KL divergence count the
						// same.
						tempPosteriorID = Math.abs(currentPosteriorKLD-tempPosteriorKLD);

						/*If the information content difference is smaller than the current smallest, then update the smallest*/
						if (tempPosteriorID<minCurrentPosteriorID) minCurrentPosteriorID = tempPosteriorID;

						/*If the information content difference is larger than the current largest, then update the largest*/
						if (tempPosteriorID>maxCurrentPosteriorID) maxCurrentPosteriorID = tempPosteriorID;

						// Channel numbers in the log are 1-based within each type. Combined index
						// 4 with fluxloopNum = 3 is logged as pickupcoil 2.
						if (j<fluxloopNum) System.err.println("Current information difference is "+tempPosteriorID+", for fluxloop "+(j+1)+" removed.");
						else System.err.println("Current information difference is "+tempPosteriorID+", for pickupcoil "+(j-fluxloopNum+1)+" removed.");

						/*If the new configuration yields a greater information difference than the current best case, update the current best*/
						if (tempPosteriorID>currentBestPosteriorID) {
							// tempFluxloopEnable and tempPickupEnable still hold this candidate's
							// configuration from updateCombinedStatus, so they are copied as the
							// new best.
							currentBestIndex = j;

							/*Set current best enable to the new configuration*/
							currentBestFluxloopEnable.setStatus(tempFluxloopEnable.getStatus().clone());
							currentBestPickupEnable.setStatus(tempPickupEnable.getStatus().clone());

							currentBestFluxloopEnable.updateEnable();
							currentBestPickupEnable.updateEnable();

							currentBestPosteriorID = tempPosteriorID;
							currentBestPosteriorKLD = tempPosteriorKLD;

							System.err.println("--------------------");
							System.err.println("Current best amount of information from observations: "+currentBestPosteriorKLD+" bits.");
							System.err.println("--------------------");
						}

						/*Clear and update the cache for current enable optimisation mappings*/
						resetCache(ctEnableCache,new Object[]{new double[]{shotNum}},"CTEnable");
						// This checkpoints after every candidate, saving j as the inner index and
						// i as the outer index. Because the saved index is the candidate just
						// evaluated, a resume runs that candidate's inversion again.
						ctEnableCache[0].put(reqKey, new CacheItemCTEnable(j,i,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),
												optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),
												currentPosteriorKLD,optimisedPosteriorKLD,currentBestPosteriorKLD,currentPosteriorID,optimisedPosteriorOP,currentBestPosteriorID,
												minCurrentPosteriorID,maxCurrentPosteriorID,iDHistory,false));
					}
				}

				System.err.println("--------------------");
				if (currentBestIndex<fluxloopNum) System.err.println("Removing fluxloop #"+(currentBestIndex+1)+" from future inversions, with information difference of "+currentBestPosteriorID+".");
				else System.err.println("Removing pickupcoil #"+(currentBestIndex-fluxloopNum+1)+" from future inversions, with information difference of "+currentBestPosteriorID+".");
				System.err.println("--------------------");

				/*Reset the loop start indices*/
				currentInnerIndex = 0;
				// The next pass starts its inner loop from the first observation again.
				currentOuterIndex = i+1;

				/*After main inner loop ends, disable the best score(s) index, and update the configuration points*/
				currentFluxloopEnable.setStatus(currentBestFluxloopEnable.getStatus().clone());
				currentPickupEnable.setStatus(currentBestPickupEnable.getStatus().clone());

				currentFluxloopEnable.updateEnable();
				currentPickupEnable.updateEnable();

				currentPosteriorID = currentBestPosteriorID;
				currentPosteriorKLD = currentBestPosteriorKLD;

				/*Optimise the last best score with respect to its range*/
				iDHistory[i] = (maxCurrentPosteriorID-minCurrentPosteriorID)/currentBestPosteriorKLD;

				/*Reset all scale values for the next iteration*/
				minCurrentPosteriorID = Double.POSITIVE_INFINITY;
				// Scale values reset here so the next pass's range covers only its own candidates.
				maxCurrentPosteriorID = 0;

				/*If the last ID value is smaller than the previous ID by more than 0.015, then update optimised configuration*/
				if (iDHistory[i]<optimisedPosteriorOP) {
					/*First ever move*/
					if (i==0) {
						System.err.println("--------------------");
						System.err.println("!!!!!!!! New optimised enable configuration found, with optimisation parameter of "+iDHistory[i]+". !!!!!!!!");
						System.err.println("--------------------");

						/*Change the optimised points arrays to current optimised*/
						optimisedFluxloopEnable.setStatus(currentBestFluxloopEnable.getStatus().clone());
						optimisedPickupEnable.setStatus(currentBestPickupEnable.getStatus().clone());

						optimisedFluxloopEnable.updateEnable();
						optimisedPickupEnable.updateEnable();

						// From here on, history values are compared against this information
						// difference, not against a history value.
						optimisedPosteriorOP = currentBestPosteriorID;
						optimisedPosteriorKLD = currentBestPosteriorKLD;
					}
					/*Not the first ever move, check relative difference from the last*/
					else {
						// A move is accepted only if the history value drops by more than 0.015
						// from the previous pass. For example, 0.05 followed by 0.03 gives 0.02
						// and is accepted, while 0.05 followed by 0.04 is not.
						if ((iDHistory[i-1]-iDHistory[i])>0.015) {
							System.err.println("--------------------");
							System.err.println("!!!!!!!! New optimised enable configuration found, with optimisation parameter of "+iDHistory[i]+". !!!!!!!!");
							System.err.println("--------------------");

							/*Change the optimised points arrays to current optimised*/
							optimisedFluxloopEnable.setStatus(currentBestFluxloopEnable.getStatus().clone());
							optimisedPickupEnable.setStatus(currentBestPickupEnable.getStatus().clone());

							optimisedFluxloopEnable.updateEnable();
							optimisedPickupEnable.updateEnable();

							optimisedPosteriorOP = currentBestPosteriorID;
							optimisedPosteriorKLD = currentBestPosteriorKLD;
						}
					}
				}

				/*Reset other current best values for the next iteration*/
				currentBestPosteriorID = 0;
				// currentBestIndex is used only in the log messages.
				currentBestIndex = 0;

				/*Clear and update the cache for current enable optimisation mappings*/
				resetCache(ctEnableCache,new Object[]{new double[]{shotNum}},"CTEnable");
				ctEnableCache[0].put(reqKey, new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),
										optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),
										currentPosteriorKLD,optimisedPosteriorKLD,currentBestPosteriorKLD,currentPosteriorID,optimisedPosteriorOP,currentBestPosteriorID,
										minCurrentPosteriorID,maxCurrentPosteriorID,iDHistory,false));
			}

			/*Update cache to reflect full optimisation process completion*/
			resetCache(ctEnableCache,new Object[]{new double[]{shotNum}},"CTEnable");
			ctEnableCache[0].put(reqKey, new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),
									optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),
									currentPosteriorKLD,optimisedPosteriorKLD,currentBestPosteriorKLD,currentPosteriorID,optimisedPosteriorOP,currentBestPosteriorID,
									minCurrentPosteriorID,maxCurrentPosteriorID,iDHistory,true));
			loadCurrentEnableOptimisation();
		}
	}

	/**************************************************************************
	 * Method to set the pulse input value
	 *************************************************************************/
	private void loadPulseNumber(){
		shotNum = pulse.getInteger();
	}

	/**************************************************************************
	 * Method to set fluxloop enable status from the fluxloop status input 
	 *************************************************************************/
	private void loadFluxloopStatus() {
		int[] tempStatus = fluxloopStatus.getIntegerArray().clone();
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

	/**************************************************************************
	 * Method to set pickupcoil enable status from the pickupcoil status input 
	 *************************************************************************/
	private void loadPickupStatus() {
		int[] tempStatus = pickupStatus.getIntegerArray().clone();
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

	/**************************************************************************
	 * Method to retrieve the current enable optimisation cache information
	 *************************************************************************/
	private void loadCurrentEnableOptimisation() {
		Cache.Key reqKey = new Cache.Key(new double[][]{{shotNum}});
		CacheItemCTEnable cacheItemCTEnable = (CacheItemCTEnable)ctEnableCache[0].get(reqKey);

		if (cacheItemCTEnable==null) {
			int currentInnerIndex, currentOuterIndex;
			currentInnerIndex = 0;
			currentOuterIndex = 0;

			/*Reset all values*/
			currentPosteriorKLD = 0;
			optimisedPosteriorKLD = currentPosteriorKLD;
			currentBestPosteriorKLD = currentPosteriorKLD;
			minCurrentPosteriorID = Double.POSITIVE_INFINITY;
			maxCurrentPosteriorID = 0;

			currentPosteriorID = 0;
			optimisedPosteriorOP = Double.POSITIVE_INFINITY;
			currentBestPosteriorID = 0;

			iDHistory = new double[1];

			/*Cache the reset enable state*/
			resetCache(ctEnableCache,new Object[]{new double[]{shotNum}},"CTEnable");
			ctEnableCache[0].put(reqKey, new CacheItemCTEnable(currentInnerIndex,currentOuterIndex,currentFluxloopEnable.getStatus(),currentPickupEnable.getStatus(),
									optimisedFluxloopEnable.getStatus(),optimisedPickupEnable.getStatus(),currentBestFluxloopEnable.getStatus(),currentBestPickupEnable.getStatus(),
									currentPosteriorKLD,optimisedPosteriorKLD,currentBestPosteriorKLD,currentPosteriorID,optimisedPosteriorOP,currentBestPosteriorID,
									minCurrentPosteriorID,maxCurrentPosteriorID,iDHistory,false));
		}
		else {
			if (cacheItemCTEnable.fullyOptimised) {
				System.out.println("Observation enable optimisation already completed, loading optimised enable arrays.");
			}

			int currentInnerIndex, currentOuterIndex;
			currentInnerIndex = cacheItemCTEnable.currentInnerIndex;
			currentOuterIndex = cacheItemCTEnable.currentOuterIndex;

			currentFluxloopEnable.setStatus(cacheItemCTEnable.currentFluxloopStatus.clone());
			currentFluxloopEnable.updateEnable();
			currentPickupEnable.setStatus(cacheItemCTEnable.currentPickupStatus.clone());
			currentPickupEnable.updateEnable();

			optimisedFluxloopEnable.setStatus(cacheItemCTEnable.optimisedFluxloopStatus.clone());
			optimisedFluxloopEnable.updateEnable();
			optimisedPickupEnable.setStatus(cacheItemCTEnable.optimisedPickupStatus.clone());
			optimisedPickupEnable.updateEnable();

			currentBestFluxloopEnable.setStatus(cacheItemCTEnable.currentBestFluxloopStatus.clone());
			currentBestFluxloopEnable.updateEnable();
			currentBestPickupEnable.setStatus(cacheItemCTEnable.currentBestPickupStatus.clone());
			currentBestPickupEnable.updateEnable();

			// The temporary enables are loaded from the optimised status, so the getters return
			// the optimised selection rather than the last candidate tried.
			tempFluxloopEnable.setStatus(cacheItemCTEnable.optimisedFluxloopStatus.clone());
			tempFluxloopEnable.updateEnable();
			tempPickupEnable.setStatus(cacheItemCTEnable.optimisedPickupStatus.clone());
			tempPickupEnable.updateEnable();

			minCurrentPosteriorID = cacheItemCTEnable.minCurrentInformationDifference;
			maxCurrentPosteriorID = cacheItemCTEnable.maxCurrentInformationDifference;

			currentPosteriorID = cacheItemCTEnable.currentInformationDifference;
			currentPosteriorKLD = cacheItemCTEnable.currentKLD;
			optimisedPosteriorOP = cacheItemCTEnable.optimisedInformationDifference;
			optimisedPosteriorKLD = cacheItemCTEnable.optimisedKLD;
			currentBestPosteriorID = cacheItemCTEnable.currentBestInformationDifference;
			currentBestPosteriorKLD = cacheItemCTEnable.currentBestKLD;

			iDHistory = cacheItemCTEnable.history.clone();

			// Marks the node changed, since its enables may now differ from the input status
			// arrays.
			setChanged();
		}
	}

	/**************************************************************************
	 * Method to send a status array to enable manager, to update all channel
	 * entities
	 *************************************************************************/
	private void updateCombinedStatus(int[] newStatus){
		int[] newFluxloopStatus = new int[fluxloopNum];
		int[] newPickupStatus = new int[pickupNum];

		for (int i=0;i<fluxloopNum;i++){
			newFluxloopStatus[i] = newStatus[i];
		}

		for (int i=fluxloopNum;i<fluxloopNum+pickupNum;i++){
			newPickupStatus[i-fluxloopNum] = newStatus[i];
		}

		tempFluxloopEnable.setStatus(newFluxloopStatus.clone());
		tempPickupEnable.setStatus(newPickupStatus.clone());

		tempFluxloopEnable.updateEnable();
		tempPickupEnable.updateEnable();
	}

	/**************************************************************************
	 * Class to hold, via cache file/memory, the state of the enable
	 * optimisation.
	 *************************************************************************/
	private static class CacheItemCTEnable implements Serializable {
		private static final long serialVersionUID = 1L;
		public int currentInnerIndex, currentOuterIndex;
		public int[] currentFluxloopStatus, currentPickupStatus;
		public int[] optimisedFluxloopStatus, optimisedPickupStatus;
		public int[] currentBestFluxloopStatus, currentBestPickupStatus;
		public double minCurrentInformationDifference, maxCurrentInformationDifference;
		public double currentKLD, optimisedKLD, currentBestKLD, currentInformationDifference, optimisedInformationDifference, currentBestInformationDifference;
		public double[] history;
		public boolean fullyOptimised;

		public CacheItemCTEnable(int cIIdx, int cOIdx, int[] cFStat, int[] cPStat, int[] oFStat, int[] oPStat, int[] cBFStat, int[] cBPStat,
					double cKLD, double oKLD, double cBKLD, double cID, double oID, double cBID, double minCID, double maxCID,
					double[] hist, boolean fO){
			currentInnerIndex = cIIdx;
			currentOuterIndex = cOIdx;

			currentFluxloopStatus = cFStat;
			currentPickupStatus = cPStat;

			optimisedFluxloopStatus = oFStat;
			optimisedPickupStatus = oPStat;

			currentBestFluxloopStatus = cBFStat;
			currentBestPickupStatus = cBPStat;

			minCurrentInformationDifference = minCID;
			maxCurrentInformationDifference = maxCID;

			currentKLD = cKLD;
			optimisedKLD = oKLD;
			currentBestKLD = cBKLD;

			currentInformationDifference = cID;
			optimisedInformationDifference = oID;
			currentBestInformationDifference = cBID;

			history = hist;

			fullyOptimised = fO;
		}
	}

	/**************************************************************************
	 * Method to retrieve the values associated with pulse number, and load in
	 * the associated cache arrays and indexing.
	 *************************************************************************/
	private void loadResponsesCache(CacheFile[] caches, Object[] key, String typeStr){
		Cache.Key currentsSetKey = new Cache.Key(key);

		String cachePath = MinervaSettings.instance().getPathProperty("minerva.ctenable.cache", System.getProperty("java.io.tmpdir") + "/minerva-ctenablecache/");
		CacheFile index = new CacheFile(cachePath + "/" + typeStr + "/index-" + typeStr + ".bin");

		Integer cacheId = (Integer)index.get(currentsSetKey);
		String cacheCTEnableFileName;

		if (cacheId == null || cacheId.intValue() < 0) {
			Object[] allVals = index.getAllValues();
			cacheId = new Integer(0);

			//Need to find the highest cache ID, and then add 1 to it
			for (int i=0;i<allVals.length;i++) {
				if (((Integer)allVals[i]).intValue() >= (cacheId.intValue())) {
					cacheId = new Integer(((Integer)allVals[i]).intValue()+1);
				}
			}

			System.out.println("CT enables not in cache, creating new cache entry with ID='" + cacheId + "'.");
			index.put(currentsSetKey, cacheId);
		} else {
			System.out.println("Using exising CT enable cache '" + cacheId + "'.");
		}

		// now load actual cached array
		cacheCTEnableFileName = cachePath + "/" + typeStr + "/ctEnable-" + typeStr + "-" + cacheId + ".bin";
		// The cache file is reopened only when the file name changes, so repeated loads for the
		// same pulse reuse the open CacheFile.
		if (caches[0]==null || !caches[0].getFileName().equals(cacheCTEnableFileName)) {
			System.out.print("Loading cached CT enable arrays to '" + typeStr + "' from file '" + cacheCTEnableFileName + "'.. ");
			caches[0] = new CacheFile(cacheCTEnableFileName);
			System.out.println("ready.");
		}
	}

	/**************************************************************************
	 * Method to reset cache arrays and indexes, ready for the insertion of new
	 * values.
	 *************************************************************************/
	private void resetCache(CacheFile[] caches, Object[] key, String typeStr){
		Cache.Key currentsSetKey = new Cache.Key(key);

		String cachePath = MinervaSettings.instance().getPathProperty("minerva.ctenable.cache", System.getProperty("java.io.tmpdir") + "/minerva-ctenablecache/");
		CacheFile index = new CacheFile(cachePath + "/" + typeStr + "/index-" + typeStr + ".bin");

		Integer cacheId = (Integer)index.get(currentsSetKey);
		String cacheCTEnableFileName;

		if (cacheId == null || cacheId.intValue() < 0) {
			Object[] allVals = index.getAllValues();
			cacheId = new Integer(0);

			//Need to find the highest cache ID, and then add 1 to it
			for (int i=0;i<allVals.length;i++) {
				if (((Integer)allVals[i]).intValue() >= (cacheId.intValue())) {
					cacheId = new Integer(((Integer)allVals[i]).intValue()+1);
				}
			}

			System.out.println("CT enables not in cache, creating new cache entry with ID='" + cacheId + "'.");
			index.put(currentsSetKey, cacheId);
		}

		System.err.println("Obliteration old CT enable cache and creating new cache entry with ID='" + cacheId + "'.");

		// now create the cached array file
		cacheCTEnableFileName = cachePath + "/" + typeStr + "/ctEnable-" + typeStr + "-" + cacheId + ".bin";

		// Have to clear and delete the associated cache files, before creating
		// new ones.
		caches[0].clear();
		// The old contents are cleared and the file deleted before reopening, so no earlier entry
		// can be read back from disk.
		new File(cacheCTEnableFileName).delete();

		caches[0] = new CacheFile(cacheCTEnableFileName);
	}

	/**
	 * Order matters here. shotNum is loaded first because it is the cache key. The two status
	 * loads reset all four enable sets to the inputs, and only then is the cached state laid over
	 * them. loadResponsesCache must run before loadCurrentEnableOptimisation, because the latter
	 * reads ctEnableCache[0].
	 */
	@Override
	public void updateState() {
		if (isAncestorChanged("pulse")) loadPulseNumber();

		// A pulse change also reloads both status arrays, so no enable state from the previous
		// pulse survives.
		if (isAncestorChanged("pulse") || isAncestorChanged("fluxloopStatus")) loadFluxloopStatus();

		if (isAncestorChanged("pulse") || isAncestorChanged("pickupStatus")) loadPickupStatus();

		if (
				isAncestorChanged("pulse") || 
				isAncestorChanged("fluxloopStatus") || 
				isAncestorChanged("pickupStatus")
		) {
			loadResponsesCache(ctEnableCache,new Object[]{new double[]{shotNum}},"CTEnable");
			loadCurrentEnableOptimisation();
		}
	}
}
