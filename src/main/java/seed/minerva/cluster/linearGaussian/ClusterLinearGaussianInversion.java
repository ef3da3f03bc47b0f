package seed.minerva.cluster.linearGaussian;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.DoubleBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import oneLiners.BinaryMatrixFile;
import oneLiners.OneLiners;

import seed.matrix.BlockSparseMatrix;
import seed.matrix.CholeskyDecomposition;
import seed.matrix.DenseMatrix;
import seed.matrix.DiagonalMatrix;
import seed.matrix.LowerSymmetricDenseMatrix;
import seed.matrix.Mat;
import seed.matrix.Matrix;
import seed.minerva.AbstractInversion;
import seed.minerva.GraphicalModel;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.Multivariate;
import seed.minerva.MultivariateNormal;
import seed.minerva.Node;
import seed.minerva.Normal;
import seed.minerva.ProbabilityNode;
import seed.minerva.RandomManager;
import seed.minerva.TruncatedMultivariateNormal;
import seed.minerva.TruncatedNormal;
import seed.minerva.Univariate;
import seed.minerva.cluster.common.MasterModule;
import seed.minerva.cluster.common.MinervaClusterMaster;
import seed.minerva.cluster.common.SlaveInfo;
import seed.minerva.cluster.comms.CommsLine2;

public class ClusterLinearGaussianInversion extends AbstractInversion implements MasterModule {
	private MinervaClusterMaster master;
	public boolean dMathEnabled;
	private List<ProbabilityNode> observations;
	private List<ProbabilityNode> parameters;
	private	int dim;//Number of parameters in this node set
	private int ndata;//Number of data points in this node set

	private boolean graphChanged = false;

	private double[] startParameters;
	private double[] startData;

	private int currentCycleID;

	private SlaveInfo dMathPrimarySlave;
	private int lastDMathStartSentCycleID;
	private int lastDMathStartedCycleID;

	Object cycleLock = new Object();

	private int rowsPerDispatch;

	private ConcurrentLinkedQueue<Integer> dimsUnassigned = new ConcurrentLinkedQueue<Integer>();

	private int dMathNoProcRows = -1;
	private int dMathNoProcCols = -1;
	private int dMathBlockSize = -1;
	private boolean dMathConfigForced = false;
	private boolean dMathDebug = false;
	private boolean dMathClearStagingAtInit = true;
	private boolean dMathCollectPosteriorCov = false;

	private volatile int nDoneThisCycle;

	private LGSlaveInfo getLGSlaveInfo(SlaveInfo slave){
		synchronized(slave){
			if(slave.moduleInfo == null || !(slave.moduleInfo instanceof LGSlaveInfo)){
				slave.moduleInfo = new LGSlaveInfo();
				((LGSlaveInfo)slave.moduleInfo).clear();
			}
			return (LGSlaveInfo)slave.moduleInfo;
		}
	}

	boolean dcovIsDiagonal;
	Matrix Mlocal;
	Matrix C;//Constant responses [ndata x 1]
	Matrix M;//responses
	Matrix D;//data

	Matrix covDInv;//Inverse of data covariance matrix. [nobs x nobs]
	Matrix dataCov;//Data covariance matrix. [nobs x nobs]
	public BlockSparseMatrix covPriorInv;//Inverse of prior covariance matrix. [dim x dim]
	Matrix priorMean;//Means of parameters. [dim x 1]

	Matrix posteriorMean;//Posterior mean
	Matrix posteriorCov;//Posterior covariance matrix
	Matrix choleskyLower;

	double[] covDInvDiag;
	double[] dataCovDiag;

	double parameterUnitForResponseFactors = 1.0;
	
	long _timingStart;

	public ClusterLinearGaussianInversion(MinervaClusterMaster master, GraphicalModel model){
		this(master, model, false);
	}

	public ClusterLinearGaussianInversion(MinervaClusterMaster master, GraphicalModel model, int dMathNoProcRows, int dMathNoProcCols, int dMathBlockSize, boolean dMathDebug){
		this(master, model, true);
		this.dMathNoProcRows = dMathNoProcRows;
		this.dMathNoProcCols = dMathNoProcCols;
		this.dMathBlockSize = dMathBlockSize;
		this.dMathConfigForced = true;
		this.dMathDebug = dMathDebug;
	}

	public ClusterLinearGaussianInversion(MinervaClusterMaster master, GraphicalModel model, boolean dMathEnabled){
		super(model);
		this.master = master;
		this.dMathEnabled = dMathEnabled;
		master.registerModule(this);
		master.setGraph(null);
	}

	public void refine(){
		createBaseParameters();
		doMainCycle();
		setParameters(posteriorMean.getFlatArray());
		model.broadcastChanges();
		choleskyLower = null;//Force re-calculation on next sample
	}

	//call this before refine to signal that the graph has changed.
	public void setGraphHasChanged(){
		graphChanged = true;
		master.setGraph(null);
	}

	public void createBaseParameters(){//call before refine for diagnostics
		//flatten the model
		getModel().broadcastChanges();
		tic();
		model.broadcastChanges();
		List<ProbabilityNode> newObservations = model.getObservedNodes();
		List<ProbabilityNode> newParameters = model.getUnobservedNodes();

		int newNDim = 0;
		int newNData = 0;
		for(ProbabilityNode n : newParameters){
			newNDim+= n.dim();
		}
		for(ProbabilityNode n : newObservations){
			newNData+= n.dim();
		}


		//check if graph has changed. if not then we can re-dispatch
		if(graphChanged || master.getCurrentGraphData() == null || (newNData != ndata || newNDim != dim || !newObservations.equals(observations) || !newParameters.equals(parameters))){
			observations = newObservations;
			parameters = newParameters;
			dim = newNDim;
			ndata = newNData;
			if(ndata <= 0){
				throw new IllegalArgumentException("No data points to invert.");
			}
			checkModel();

			//Force the module to re-serialise the graph and send it out again
			graphChanged = true;
			master.setGraph(null);
		}
		tocOut("LinearGaussinaInversion.refine-init");		

		createD();
		createPrior();//create prior means and covariance
		try{			
			createCovDInv();

		}catch(Exception ex){
			if(ex instanceof MinervaRuntimeException){
				throw ((MinervaRuntimeException)ex);
			}
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not inverse covariance matrix for data.");
		}
	}

	private void createPrior(){
		createPriorMean();
		try{
			createCovPriorInv();
		}catch(Exception ex){
			if(ex instanceof MinervaRuntimeException){
				throw ((MinervaRuntimeException)ex);
			}
			ex.printStackTrace();
			throw new MinervaRuntimeException("Could not inverse prior covariance matrix.");
		}
	}

	public double[] getPosteriorMean(){
		return posteriorMean.getFlatArray();
	}

	public double[][] getPosteriorCov(){
		return posteriorCov.toArray();
	}

	public double[][] getM(){
		return M.toArray();
	}

	public Matrix getM_Matrix(){
		return M;
	}

	public double[] getC(){
		return C.transpose().toArray()[0];
	}

	public Matrix getC_Matrix(){
		return C;
	}

	public double[] getPriorMean(){
		return priorMean.transpose().toArray()[0];
	}

	public Matrix getPriorMean_Matrix(){
		return priorMean;
	}

	public double[][] getPriorCovInverse(){
		return covPriorInv.toArray();
	}

	public double[][] getDataCov(){
		return dataCov.toArray();
	}

	public Matrix getDataCov_Matrix(){
		return dataCov;
	}

	public double[] getD(){
		return D.transpose().toArray()[0];
	}

	public Matrix getD_Matrix(){
		return D;
	}

	public int dim(){
		int ret = 0;
		for(ProbabilityNode n : parameters){
			ret+=n.dim();
		}
		return ret;
	}

	public int ndata(){
		int ret = 0;
		for(ProbabilityNode n : observations){
			ret+=n.dim();
		}
		return ret;
	}

	public void checkModel(){
		for(Node n : parameters){
			if(!(n instanceof MultivariateNormal || n instanceof Normal)){
				throw new MinervaRuntimeException("Model "+getModel().getName()+" not applicable for LinearGaussianInversion: parameter '"+n.getPath()+"' is non-normal: "+n.getClass().getCanonicalName());
			}
			if((n instanceof TruncatedMultivariateNormal 
					&& !((TruncatedMultivariateNormal)n).isNormalLimit()) || (n instanceof TruncatedNormal 
							&& !((TruncatedNormal)n).isNormalLimit())){
				System.err.println("WARNING: Parameter "+n.getPath()+" of model "+getModel().getName()+" is a truncated normal. Linear Gaussian inversion will be performed WITHOUT TRUNCATION.");				
			}

			List<ProbabilityNode> probabilityAncestors = getModel().getActiveProbabilityNodeAncestors(n);
			if(probabilityAncestors.size()>0){
				throw new MinervaRuntimeException("Model "+getModel().getName()+" not applicable for LinearGaussianInversion: hierarchical prior starting at node "+n.getName());
			}
		}
		for(Node n : observations){
			if(!(n instanceof MultivariateNormal || n instanceof Normal)){
				throw new MinervaRuntimeException("Model "+getModel().getName()+" not applicable for LinearGaussianInversion: contains non-normal observation:"+n.getClass().getCanonicalName());
			}
		}
	}

	private void createPosteriorLocal(){
		boolean dbgTiming = MinervaSettings.getDbgLevel()>2;
		long t0 = 0;
		String tmpPath = MinervaSettings.instance().getProperty("minerva.cluster.linearGaussian.tmpPath", System.getProperty("java.io.tmpdir")+"/lgi");
		OneLiners.makePath(tmpPath+"/blah");//Concat with junk to ensure last portion is folder			


		if(posteriorCov != null){posteriorCov.abandon();posteriorCov = null;}

		String dbgID = "-"+ndata+"x"+dim;

		if(dbgTiming){System.out.print("Creating inverse posterior covariance ( M' . invCov_D . M  + invCov_P )... ");t0 = System.nanoTime();}
		BinaryMatrixFile.mustWrite(tmpPath+"/M"+dbgID+".bin",M.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/Mlocal"+dbgID+".bin",M.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/covDInvDiag"+dbgID+".bin",covDInvDiag);
		BinaryMatrixFile.mustWrite(tmpPath+"/covPriorInv"+dbgID+".bin",covPriorInv.toArray(),false);

		Matrix MtcovDInv;
		if(dcovIsDiagonal){
			//If the data are independent the covariance matrix is diagonal and hence 
			//we can use a faster method. 
			MtcovDInv = Mat.mul(M, true, new DiagonalMatrix(covDInvDiag), false); 
		}else{
			//Data is not independent and we must do full matrix multiplication as per the 
			//textbook
			MtcovDInv = Mat.mul(M, true, covDInv, false); //[nresp x nobs]
		}
		BinaryMatrixFile.mustWrite(tmpPath+"/MtcovDInv"+dbgID+".bin",MtcovDInv.toArray(),false);
		Matrix MtCovDInvM = MtcovDInv.times(M);//[nresp x nresp]
		BinaryMatrixFile.mustWrite(tmpPath+"/MtcovDInvM"+dbgID+".bin",MtCovDInvM.toArray(),false);
		Matrix t = MtCovDInvM.plus(covPriorInv); //[nresp x nresp]
		BinaryMatrixFile.mustWrite(tmpPath+"/t"+dbgID+".bin",t.toArray(),false);

		MtCovDInvM.abandon();MtCovDInvM = null;System.gc();

		if(dbgTiming){System.out.println("done ["+(System.nanoTime()-t0)/1000L+" us].");}

		if(dbgTiming){System.out.print("Inverting to posterior covariance... ");t0 = System.nanoTime();}
		Matrix pcov = Mat.inv(t);
		BinaryMatrixFile.mustWrite(tmpPath+"/pcov"+dbgID+"-preSym.bin",pcov.toArray(),false);		
		t.abandon();t=null;
		if(dbgTiming){System.out.println("done ["+(System.nanoTime()-t0)/1000L+" us].");}
		//Force the matrix to be symmetric by copying the lower triangle to the upper one
		if(dbgTiming){System.out.print("Symmetrising... ");t0 = System.nanoTime();}
		for(int i=0;i<pcov.getNumRows();i++){
			for(int j=0;j<=i;j++){
				pcov.set(j, i, pcov.get(i, j));
			}
		}
		if(dbgTiming){System.out.println("done ["+(System.nanoTime()-t0)/1000L+" us].");}


		posteriorCov = pcov;

		Matrix Mmp = M.times(priorMean);
		Matrix DCMmp = D.minus(C).minus(Mmp);
		posteriorMean = priorMean.plus(posteriorCov.times(MtcovDInv).times(DCMmp));

		BinaryMatrixFile.mustWrite(tmpPath+"/C"+dbgID+".bin",C.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/D"+dbgID+".bin",D.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/Mmp"+dbgID+".bin",Mmp.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/DCMmp"+dbgID+".bin",DCMmp.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/posteriorMean"+dbgID+".bin",posteriorMean.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/priorMean"+dbgID+".bin",priorMean.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/Mmp"+dbgID+".bin",Mmp.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/DCMmp"+dbgID+".bin",DCMmp.toArray(),false);

		posteriorMean = priorMean.plus(posteriorCov.times(MtcovDInv).times(DCMmp));
		BinaryMatrixFile.mustWrite(tmpPath+"/posteriorMean"+dbgID+".bin",posteriorMean.toArray(),false);
		MtcovDInv.abandon();MtcovDInv=null;System.gc();
	}

	private void createPosteriorCholeskyDecomposition(){
		CholeskyDecomposition chol = new CholeskyDecomposition(posteriorCov);
		if(!chol.isSPD()){
			throw new RuntimeException("Posterior covariance is not SPD.");
		}
		choleskyLower = chol.getL();
	}

	private void createD(){
		tic();
		double[] ret = new double[ndata];
		int index = 0;
		for(ProbabilityNode n : observations){
			if(n.isUnivariate()){
				ret[index] = ((Univariate)n).getDouble();
				index++;
			}else{
				double[] v = ((Multivariate)n).getDoubleArray();
				for(int i=0;i<v.length;i++){
					ret[index] = v[i];
					index++;
				}
			}
		}
		D = new DenseMatrix(new double[][]{ret}).transpose();
		tocOut("createD");
	}

	private void createCovDInv(){
		tic();
		if(MinervaSettings.getDbgLevel()>0)System.out.print("Inverting data matrix ("+ndata+"x"+ndata+") ... ");
		dcovIsDiagonal = true;
		for(ProbabilityNode n : observations){
			dcovIsDiagonal&= n.isUnivariate() || ((MultivariateNormal)n).isDiagonal();
		}
		if(dcovIsDiagonal){
			if(MinervaSettings.getDbgLevel()>0)System.out.print("(Diagonal) ");
			double[] covDiag = new double[ndata];
			int row = 0;
			for(ProbabilityNode n : observations){
				if(n.isUnivariate()){
					covDiag[row] = Math.pow(((Normal)n).sigma1D(), 2);
					row++;
				}else{
					double[] covpDiag = ((MultivariateNormal)n).getCovDiag();
					if(covpDiag == null){
						throw new MinervaRuntimeException("No covariance matrix defined for node "+n.getName());
					}
					for(int i=0;i<covpDiag.length;i++){
						for(int j=0;j<covpDiag.length;j++){
							covDiag[row+i] =covpDiag[i];
						}
					}
					row += covpDiag.length;
				}
			}
			covDInvDiag = new double[ndata];
			for(int i=0;i<ndata;i++){
				covDInvDiag[i] = (1/covDiag[i]);
			}
			covDInv = null;//Force NULL to help debug
			dataCov=new DiagonalMatrix(covDiag);		
		}else{
			double[][] cov = new double[ndata][ndata];
			int row = 0;
			for(ProbabilityNode n : observations){
				if(n.isUnivariate()){
					cov[row][row] = Math.pow(((Normal)n).sigma1D(), 2);
					row++;
				}else{	
					if(((MultivariateNormal)n).isDiagonal()){
						double[] covpDiag = ((MultivariateNormal)n).getCovDiag();
						if(covpDiag == null){
							throw new MinervaRuntimeException("No covariance matrix defined for node "+n.getName());
						}
						for(int i=0;i<covpDiag.length;i++){
							cov[row+i][row+i] = covpDiag[i];
						}
						row += covpDiag.length;
					}else{
						double[][] covp = ((MultivariateNormal)n).getCov();
						if(covp == null){
							throw new MinervaRuntimeException("No covariance matrix defined for node "+n.getName());
						}
						for(int i=0;i<covp.length;i++){
							for(int j=0;j<covp.length;j++){
								cov[row+i][row+j] = covp[i][j];
							}
						}
						row += covp.length;
					}
				}
			}

			dataCov = new LowerSymmetricDenseMatrix(cov);

			covDInv = Mat.inv(dataCov);

			dataCovDiag = null;
			covDInvDiag = null;
		}
		if(MinervaSettings.getDbgLevel()>0)System.out.println("Ready.");
		tocOut("createCovDInv");
	}

	public double[] predictData(){
		double[] ret = new double[ndata];
		int index = 0;
		for(ProbabilityNode n : observations){
			if(n.isUnivariate()){
				ret[index] = ((Normal)n).mean1D();
				index++;
			}else{
				double[] v = ((MultivariateNormal)n).mean();
				for(int i=0;i<v.length;i++){
					ret[index] = v[i];
					index++;
				}
			}
		}		
		return ret;
	}

	private void createC(){
		tic();
		if(MinervaSettings.getDbgLevel()>0)System.out.print("Calculating constant responses... ");
		Matrix I = new DenseMatrix(new double[][]{getParameters()}).transpose();
		Matrix D0 = new DenseMatrix(new double[][]{predictData()}).transpose();
		C = D0.minus(M.times(I));
		String tmpPath = MinervaSettings.instance().getProperty("minerva.cluster.linearGaussian.tmpPath", System.getProperty("java.io.tmpdir")+"/lgi");
		String dbgID = "-"+ndata+"x"+dim;
		BinaryMatrixFile.mustWrite(tmpPath+"/D0"+dbgID+".bin",D0.toArray(),false);
		BinaryMatrixFile.mustWrite(tmpPath+"/P0"+dbgID+".bin",I.toArray(),false);
		if(MinervaSettings.getDbgLevel()>0)System.out.println("Ready.");
		tocOut("createC");
	}

	public void createCovPriorInv(){
		tic();

		BlockSparseMatrix blockCovPriorInv = new BlockSparseMatrix(dim,dim);
		int row = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				blockCovPriorInv.addBlock(row,row,1,1,new double[]{Math.pow(((Normal)n).sigma1D(), -2)},false);
				row++;
			}else{
				if(((MultivariateNormal)n).isDiagonal()){
					double[] invCovDiagP = ((MultivariateNormal)n).getInvCovDiag();
					blockCovPriorInv.addBlock(row,row,new DiagonalMatrix(invCovDiagP));
					row += invCovDiagP.length;
				}else{
					double[][] nodeInvCov = ((MultivariateNormal)n).getInvCov();
					blockCovPriorInv.addBlock(row,row,new LowerSymmetricDenseMatrix(nodeInvCov));
					row += nodeInvCov.length;
				}
			}
		}
		tocOut("createCovPrioInv");

		covPriorInv = blockCovPriorInv;
	}

	public Matrix createCovPrior(){
		tic();
		double[][] cov = new double[dim][dim];
		int row = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				cov[row][row] = Math.pow(((Normal)n).sigma1D(), 2);
				row++;
			}else{
				double[][] covp = ((MultivariateNormal)n).getCov();
				for(int i=0;i<covp.length;i++){
					for(int j=0;j<covp.length;j++){
						cov[row+i][row+j] = covp[i][j];
					}
				}
				row += covp.length;
			}
		}
		Matrix ret = new LowerSymmetricDenseMatrix(cov);
		tocOut("createCovPrior");

		return ret;
	}

	private void createPriorMean(){
		tic();
		double[] ret = new double[dim];
		int index = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				ret[index] = ((Normal)n).mean1D();
				index++;
			}else{
				double[] v = ((MultivariateNormal)n).mean();
				for(int i=0;i<v.length;i++){
					ret[index] = v[i];
					index++;
				}
			}
		}		
		priorMean = new DenseMatrix(new double[][]{ret}).transpose();
		tocOut("createPriorMean");
	}

	public boolean moduleInstruction(byte insCode, SlaveInfo slave, ByteBuffer packet) {
		boolean handled = false;
		CommsLine2 comms = slave.comms;
		LGSlaveInfo lgInfo = getLGSlaveInfo(slave);
		synchronized(cycleLock){
			switch(insCode){
			case 10:{//Init rows calc response
				int cycleID = packet.getInt();
				double[] dataCheck = (double[])comms.getArray1D();
				handled = true;
				if(cycleID != currentCycleID){
					System.err.println(comms.idStr()+": RowCalc init response with cycleID "+cycleID+" but we're on "+currentCycleID);
					lgInfo.lastInitCycleIDSent = -1;
					lgInfo.lastInitCycleID = cycleID;
				}else if(!checkData(slave, dataCheck, startData)){
					synchronized(lgInfo){
						lgInfo.lastInitCycleIDSent = -1;
						lgInfo.lastInitCycleID = -1;
					}
				}else{
					synchronized(lgInfo){
						lgInfo.lastInitCycleIDSent = -1;
						lgInfo.lastInitCycleID = cycleID;
						lgInfo.dMathRowsSlaveHolding.clear();
						lgInfo.rowsSentToSlave.clear();
					}
				}

			}break;			
			case 11:{//Single row calc response
				int cycleID = packet.getInt();
				int responseDim = packet.getInt();
				double[] deltaD = (double[])comms.getArray1D();
				handled = true;	
				if(dMathEnabled){
					System.err.println("Ignoring non dMath row response in dMath mode");
					break;
				}
				if(cycleID != currentCycleID){
					System.err.println(comms.idStr()+": Row calc response with cycleID "+cycleID+" but we're on "+currentCycleID);
					break;
				}
				if(lgInfo.lastInitCycleID != currentCycleID){
					System.err.println(comms.idStr()+": Row calc response with correct cycleID but we don't think it was last init'ed with that??");
					//this just signals that the init row calc request from start of the cycle hasnt been remitted yet but 
					//other rows have returned since it has been sent
					break;
				}
				nDoneThisCycle++;
				if(master.getDebugLevel()>=2){
					System.out.println(comms.idStr()+": Done row calc "+responseDim);
				}else{//If we are not in super debug mode then print a # for each response
					if(nDoneThisCycle % 50 == 0){//Print every 50 reponses
						System.out.println("[#"+nDoneThisCycle+"]");
					}else{
						System.out.print("#");
					}
				}
				//Slave is responding with the response factors for one parameter:
				//store them as column responseDim of M
				for(int j=0;j<ndata;j++){
					M.set(j, responseDim, deltaD[j]);
				}
				//set M[ -- ; responseDim] as having been returned by slave
				synchronized(lgInfo){
					//remove the row from those still outstanding at this slave
					for(int i=0;i<lgInfo.rowsSentToSlave.size();i++){
						if(lgInfo.rowsSentToSlave.get(i) == responseDim){
							lgInfo.rowsSentToSlave.remove(i);
						}
					}
				}				
			}break;
			case 12:{//dMath row calc response
				int cycleID = packet.getInt();
				int responseDim = packet.getInt();
				if(!dMathEnabled){
					System.err.println("Ignoring dMath row response in non dMath mode");
					break;
				}
				if(cycleID != currentCycleID){
					System.err.println(comms.idStr()+": dMath row calc response with cycleID "+cycleID+" but we're on "+currentCycleID);
					break;
				}
				if(lgInfo.lastInitCycleID != currentCycleID){
					System.err.println(comms.idStr()+": dMath row calc response with correct cycleID but we don't think it was last init'ed with that??");
					//this just signals that the init row calc request from start of the cycle hasnt been remitted yet but 
					//other rows have returned since it has been sent
					break;
				}
				if(master.getDebugLevel()>=2){
					System.out.println(comms.idStr()+": Done dMath row calc "+responseDim);
				}else{
					nDoneThisCycle++;
					//If we are not in super debug mode then print a # for each response
					if(nDoneThisCycle % 50 == 0){//Print every 50 reponses
						System.out.println("[#"+nDoneThisCycle+"]");
					}else{
						System.out.print("#");
					}
				}
				//The slave keeps the calculated row itself; record that it is holding it
				synchronized(lgInfo){
					lgInfo.dMathRowsSlaveHolding.add(responseDim);
					//remove the row from those still outstanding at this slave
					for(int i=0;i<lgInfo.rowsSentToSlave.size();i++){
						if(lgInfo.rowsSentToSlave.get(i) == responseDim){
							lgInfo.rowsSentToSlave.remove(i);
						}
					}
					handled = true;
				}	
			}break;
			case 13:{//dMath prep response
				int cycleID = packet.getInt();
				String appEntry = comms.getString();
				handled = true;
				if(cycleID != currentCycleID){
					System.err.println(comms.idStr()+": dMath row prep response with cycleID "+cycleID+" but we're on "+currentCycleID);
					break;
				}	
				synchronized(lgInfo){
					lgInfo.lastDMathPrepCycleIDSent = -1;
					lgInfo.lastDMathPrepCycleID = cycleID;
					lgInfo.dMathAppEntry = appEntry;						
				}
				if(master.getDebugLevel()>=2){
					System.out.println(comms.idStr()+": Done dMath prep. ");
				}
			}break;
			case 14:{//dMath start response
				int cycleID = packet.getInt();
				String cmd = comms.getString();
				handled = true;
				if(cycleID != currentCycleID || cycleID != lastDMathStartSentCycleID){
					System.err.println(comms.idStr()+": dMath start response with cycleID "+cycleID+", we're on "+currentCycleID+" and last start sent was "+lastDMathStartSentCycleID);
					break;
				}
				if(master.getDebugLevel()>=1){
					System.out.println(comms.idStr()+": dMath started with command '"+cmd+"'");
				}
				dMathPrimarySlave = slave;
				lastDMathStartedCycleID = cycleID;
				//We have now got the acknowledgement from the slave that they have got the 
				//data, options and are ready to go.
			}break;
			case 15:{//dMath complete
				int cycleID = packet.getInt();
				int responseCode = packet.get();
				double[] postMean = (responseCode == 101)?((double[])comms.getArray1D()):(null);
				handled = true;
				if(cycleID != currentCycleID){
					System.err.println(comms.idStr()+": dMath complete with cycleID "+cycleID+" but we're on "+currentCycleID);
					break;
				}	
				if(postMean == null){
					//Something went wrong
					System.err.println(comms.idStr()+": "
							+"**** ERROR ****\n"
							+"The LGI-DMATH MPI program failed."
							+"This program will continue to spin incase there is any more output coming from the slave");
					break;
				}
				if(master.getDebugLevel()>=1){
					System.out.println(comms.idStr()+": dMath complete.");
				}
				//We have now got the final result from the slave
				posteriorMean = new DenseMatrix(new double[][]{postMean}).transpose();
			}break;
			case 16:{//dMath posterior covariance
				int cycleID = packet.getInt();
				int n = packet.getInt();
				handled = true;
				if(n < 0 || (long)n * n * 8L > packet.remaining()){
					System.err.println(comms.idStr()+": Received dMath posterior cov of size "+n+" but packet only holds "+packet.remaining()+" bytes");
					break;
				}
				double[][] cov = new double[n][n];
				
				DoubleBuffer dblBuff = packet.asDoubleBuffer();
				for(int i=0;i<n;i++) dblBuff.get(cov[i]);
				
				//Jump the buffer
				packet.position(packet.position()+n*n*8);
				handled = true;
				if(cycleID != currentCycleID){
					System.err.println(comms.idStr()+": Received dMath posterior cov with cycleID "+cycleID+" but we're on "+currentCycleID);
					break;
				}	
				posteriorCov = new DenseMatrix(cov);
				if(master.getDebugLevel()>=1){
					System.out.println(comms.idStr()+": Received dMath posterior covariance.");
				}
			}break;
			default:{
				//unknown instruction
				System.err.println("WARNING: Unknown instruction "+insCode+" from LG module");
				handled = false;
			}
			}
		}
		return handled;
	}


	public void slaveStatusUpdate(SlaveInfo slave) {
		checkRowCalcInitRequest(slave, startParameters);//May be slow, consider cluster latency in deciding whether we should do it in the main or client thread
		checkNextRowCalcRequest(slave);
		if(dMathEnabled){			
			checkDMathPrep(slave);
			checkDMathStart();
		}
	}

	private void checkRowCalcInitRequest(SlaveInfo slave, double[] initialParams){
		LGSlaveInfo lgInfo = getLGSlaveInfo(slave);
		synchronized(lgInfo){
			//Check whether we've sent the init request to this slave for this cycle
			if(lgInfo.lastInitCycleID == currentCycleID || lgInfo.lastInitCycleIDSent == currentCycleID){
				return;//We have already sent a init row calc request to this slave for this cycle
			}
			if(!master.slaveHasCorrectGraph(slave)){
				return; //This slave still needs to get the graph
			}

			if(master.getDebugLevel()>=2){
				System.out.println("Sending LG row calc INIT request.");
			}

			//Pack up the initial parameter values in a comms packet and send it out to this slave
			synchronized(slave.comms){
				ByteBuffer out = slave.comms.packetStart(18+initialParams.length*8);//6;3;2;::I4;::I4;::ARY1DF8;::BYTE;::BYTE
				out.put((byte)6);
				out.put((byte)3);
				out.put((byte)2);//Code for send init rows calc message
				out.putInt(currentCycleID);
				out.putInt(dim);
				slave.comms.putArray1D(initialParams);
				out.put((byte)(dMathEnabled?-1:0));
				out.put((byte)(dMathClearStagingAtInit?-1:0));
				slave.comms.packetDone();
			}
			lgInfo.lastInitCycleIDSent = currentCycleID;
		}
	}

	public void checkNextRowCalcRequest(SlaveInfo slave){
		LGSlaveInfo lgInfo = getLGSlaveInfo(slave);
		synchronized(lgInfo){
			//check whether this slave doesn't have anything to do
			if(lgInfo.rowsSentToSlave.size() > 0 || lgInfo.lastInitCycleID != currentCycleID){
				//This slave is still working or hasn't inited the current cycle yet.
				return;
			}
			//Is there a row that is currently unassigned that we can send this slave
			for(int i=0;i<rowsPerDispatch;i++){
				Integer nextDim = dimsUnassigned.poll();
				if(nextDim == null){
					//There are no more dimensions left to process. 
					//The main loop waits for the cycle to be complete
					//so we can just do nothing.
					return;
				}else{
					if(master.getDebugLevel()>2){
						System.out.println(slave.comms.idStr()+": Sending LG row calc request ("+(dMathEnabled?"dMath":"Standard")+") for row "+nextDim);
					}
					//Pack up the a row calc request to deliver to slave
					synchronized(slave.comms){
						ByteBuffer out = slave.comms.packetStart(19);//6;3;code;::I4;::I4;::F8
						out.put((byte)6);
						out.put((byte)3);
						out.put(dMathEnabled?(byte)4:(byte)3);//Code for dMath or standard single row calc message
						out.putInt(currentCycleID);
						out.putInt(nextDim);
						out.putDouble(parameterUnitForResponseFactors);
						slave.comms.packetDone();
					}
					lgInfo.rowsSentToSlave.add(nextDim);
				}
			}
		}
	}

	public void checkDMathPrep(SlaveInfo slave){		
		if(dimsUnassigned.size()>0){
			return; //All rows not assigned yet
		}
		//if all rows have been assigned and returned 
		//	we can now send a dMath inv prep request
		LGSlaveInfo lgInfo = getLGSlaveInfo(slave);
		synchronized(lgInfo){	
			//So, this slave must have finished the cycle for us to ask it now about dMath
			if(lgInfo.lastInitCycleID != currentCycleID){
				return;
			}
			if(lgInfo.lastDMathPrepCycleID == currentCycleID || lgInfo.lastDMathPrepCycleIDSent == currentCycleID){
				return;//We have already sent a prepare request to this slave for this cycle	
			}
			//ok lets send it out
			System.out.println(slave.comms.idStr()+": Sending LG DMath prepare request.");
			synchronized(slave.comms){
				ByteBuffer out = slave.comms.packetStart(7);//6;3;5;::I4
				out.put((byte)6);out.put((byte)3);
				out.put((byte)5);//Code for send dMath prep request
				out.putInt(currentCycleID);
				slave.comms.packetDone();
			}
			getLGSlaveInfo(slave).lastDMathPrepCycleIDSent = currentCycleID;
		}
	}

	public void checkDMathStart(){
		//Check that it's ok to go ahead with starting the dMath analysis
		//which means that all the slaves have to be ready (.dMathAppEntry!=null)
		//and inited on this cycle.

		if(lastDMathStartSentCycleID == currentCycleID || lastDMathStartedCycleID == currentCycleID){
			//Already sent a request for the current cycle
			return;
		}
		if(dimsUnassigned.size()>0){
			return; //All rows not assigned yet
		}

		List<SlaveInfo> slaves = master.getActiveSlaves();

		//Check all slaves for readiness
		int nPreped = 0;
		for(SlaveInfo s : slaves){
			LGSlaveInfo inf = getLGSlaveInfo(s);	
			synchronized(inf){
				if(inf.lastDMathPrepCycleID == currentCycleID){
					nPreped++;
				}else if(inf.dMathRowsSlaveHolding.size()>0 || inf.rowsSentToSlave.size()>0){
					//This slave holds or is still calculating rows but hasn't prepared yet,
					//so we can't start the dMath algorithm.
					return;
				}
			}
		}

		int nSlaves = master.getActiveSlaves().size();

		if(dMathConfigForced){
			if(nSlaves < dMathNoProcCols*dMathNoProcRows){
				throw new RuntimeException("dMath proc grid is forced to "+dMathNoProcCols+" x "+dMathNoProcRows+" but we only have "+nSlaves+" active slaves");
			}else{
				calcDMathProcGrid(nSlaves);
			}
		}else{
			if(dMathNoProcCols <= 0){
				calcDMathProcGrid(nSlaves);
			}
		}

		if(nPreped < dMathNoProcCols*dMathNoProcRows){
			return; //There are not enough ready slaves to start yet
		}

		//Now compose the start request

		int nRowsInvolvedCheck = 0;
		List<SlaveInfo> involvedList = new ArrayList<SlaveInfo>();
		int appEntriesSize = 0;
		for(SlaveInfo s : slaves){
			LGSlaveInfo inf = getLGSlaveInfo(s);	
			if(inf.lastDMathPrepCycleID == currentCycleID && inf.dMathAppEntry != null){
				involvedList.add(s);
				nRowsInvolvedCheck+= inf.dMathRowsSlaveHolding.size();
				appEntriesSize+= 4+inf.dMathAppEntry.length();//length:HEREAPPENTRY
			}
		}
		int nInvolved = involvedList.size();

		if(nRowsInvolvedCheck != dim){
			throw new RuntimeException("About to start a dMath prep but all the involved slave have "+nRowsInvolvedCheck+" of "+dim+" rows between them.");
		}

		//select the primary slave
		dMathPrimarySlave = involvedList.get(0);

		System.out.println(dMathPrimarySlave.comms.idStr()+": Sending LG DMath start request.");

		byte[] covPriorInvCompactBinary;
		try{//serialise first so that the length is known for the packet size
			ByteArrayOutputStream bos = new ByteArrayOutputStream();			
			covPriorInv.outputCompactBinary(bos);			
			covPriorInvCompactBinary= bos.toByteArray();
		}catch(IOException e){
			e.printStackTrace();
			return;
		}

		int packetLen= 11			+//6;3;6;::I4;::I4
					nInvolved*4		+//For the remote IDs
					appEntriesSize	+//::STRING for each app entry (::I4 and string)
					5				+//::ARY1DF8 for covD_inv
					8*covDInvDiag.length+
					5				+//::ARY1DF8 for prior mean
					8*priorMean.getFlatArray().length+
					4				+//::I4 for covPriorInv size
					covPriorInvCompactBinary.length+
					5				+//::ARY1DF8 for D
					8*D.getFlatArray().length+			
					4				+//::I4 for dMathNoProcCols
					4				+//::I4 for dMathNoProcRows
					4				+//::I4 for dMathBlockSize
					1				+//::BYTE for dMathDebug
					1;				//::BYTE for dMathCollectPosteriorCov					



		synchronized(dMathPrimarySlave.comms){//Set up the start command
			ByteBuffer out = dMathPrimarySlave.comms.packetStart(packetLen);
			out.put((byte)6);out.put((byte)3);
			out.put((byte)6);//Code for start dMath
			out.putInt(currentCycleID);
			out.putInt(nInvolved);

			//Put in the remote IDs
			for(SlaveInfo s : involvedList){
				out.putInt(s.comms.getRemoteID());//::I4
				dMathPrimarySlave.comms.putString(getLGSlaveInfo(s).dMathAppEntry);//::I4 and string
			}			
			dMathPrimarySlave.comms.putArray1D(covDInvDiag);//::ARY1DF8
			dMathPrimarySlave.comms.putArray1D(priorMean.getFlatArray());//::ARY1DF8

			out.putInt(covPriorInvCompactBinary.length);
			out.put(covPriorInvCompactBinary);


			dMathPrimarySlave.comms.putArray1D(D.getFlatArray());//::ARY1DF8
			out.putInt(dMathNoProcCols);
			out.putInt(dMathNoProcRows);
			out.putInt(dMathBlockSize);
			out.put((byte)(dMathDebug?-1:0));
			out.put((byte)(dMathCollectPosteriorCov?-1:0));
			dMathPrimarySlave.comms.packetDone();
		}
		lastDMathStartSentCycleID = currentCycleID;
	}

	private void doMainCycle(){
		//Make sure comms manager is running
		master.getCommsManager().doCycleInThread(false);

		//lock until we are ready
		synchronized(cycleLock){
			int newCycleID = 0;
			do{
				newCycleID = (int)RandomManager.instance().nextUniform(1,Integer.MAX_VALUE);
			}while(newCycleID == currentCycleID);
			currentCycleID = newCycleID;
		}

		int nSlaves = master.getActiveSlaves().size();
		rowsPerDispatch = Math.max(1, dim/(4*((nSlaves>1)?nSlaves:1)));//Divide up the rows into no. of dispatches = 4* no of slaves

		if(!dMathConfigForced){
			dMathNoProcCols = -1;
			dMathNoProcRows = -1;
		}



		dimsUnassigned.clear();
		startParameters = getParameters();
		startData = predictData();
		posteriorMean = null;
		if(!dMathEnabled){
			M = new DenseMatrix(ndata,dim);//A DenseMatrix is used for Constant and Response Factors
			Mlocal = new DenseMatrix(ndata,dim);
		}

		if(graphChanged){
			master.setGraph(model);
			graphChanged = false;
		}

		//force a check that it is the right graph!
		master.forceGraphDistributionCheck();

		dimsUnassigned.clear();
		for(int i=0;i<dim;i++){
			dimsUnassigned.offer(i);
		}
		//Signal the local cycles that we are ready
		for(SlaveInfo slave : master.getActiveSlaves()){
			checkRowCalcInitRequest(slave, startParameters);
		}

		nDoneThisCycle = 0;
		do{
			try{
				Thread.sleep(5000L);//Poll every five seconds
			}catch(InterruptedException ex){
				Thread.currentThread().interrupt();
				throw new MinervaRuntimeException("LGI master cycle '"+currentCycleID+"' interrupted.");

			}
			System.out.println(getStatusInfoString());
			if((!dMathEnabled) && (nDoneThisCycle >= dim)) {//Check if all the rows are done
				if(!dimsUnassigned.isEmpty()){
					throw new RuntimeException(nDoneThisCycle+" of "+dim+" dims have been calced, but there are "+dimsUnassigned.size()+" left to assign!?!");
				}
				for(SlaveInfo slave : master.getActiveSlaves()){
					LGSlaveInfo lgInfo = getLGSlaveInfo(slave);
					synchronized(lgInfo){
						if(lgInfo.rowsSentToSlave.size()>0){
							throw new RuntimeException(nDoneThisCycle+" of "+dim+" dims have been calced, but there are "+lgInfo.rowsSentToSlave.size()+" still assigned to "+slave.comms.getRemoteID());
						}
					}
				}
				//all rows have come back - now calculate the constant responses
			    createC();
				//and now try to solve it locally
				createPosteriorLocal();
			}
		}while(posteriorMean == null || (dMathEnabled && dMathCollectPosteriorCov && posteriorCov == null));

		if(master.getDebugLevel()>=1){
			System.out.println("LGI Master cycle '"+currentCycleID+"' complete.");
		}
	}

	private String getStatusInfoString() {		
		String statusStr = "\nStatus:";
		List<SlaveInfo> slaves = master.getActiveSlaves();
		int i=0;
		int nGraphDone = 0, nGraphSent = 0;
		int nInitDone = 0, nInitSent = 0;
		int nPrepDone = 0, nPrepSent = 0;
		int nRowsDone = 0, nRowsPending = 0;
		for(SlaveInfo slave : slaves){
			statusStr+= "["+slave.comms.idStr()+":";
			LGSlaveInfo lgInfo = getLGSlaveInfo(slave);
			if(master.getCurrentGraphCRC() == null){
				statusStr+= "g";
			}else if(slave.lastGraphDeserialsedCRC != null 
					&& slave.lastGraphDeserialsedCRC.getValue() == master.getCurrentGraphCRC().getValue()){
				statusStr+= "G"; //Graph done and same
				nGraphDone++;
			}else if(slave.lastGraphSentCRC != null 
					&& slave.lastGraphSentCRC.getValue() == master.getCurrentGraphCRC().getValue()){
				statusStr+= "{G}";//Graph send 
				nGraphSent++;
			}else{
				statusStr+= "g";
			}
			synchronized(lgInfo){
				if(lgInfo.lastInitCycleID == currentCycleID){
					statusStr+= "I";//Rows init done
					nInitDone++;
				}else{
					if(lgInfo.lastInitCycleIDSent == currentCycleID){
						statusStr+= "{I}";//Rows init send
						nInitSent++;
					}else{
						statusStr+= "i";
					}
				}

				if(lgInfo.lastDMathPrepCycleID == currentCycleID){
					statusStr+= "P";//Prep done
					nPrepDone++;
				}else{
					if(lgInfo.lastDMathPrepCycleIDSent == currentCycleID){
						statusStr+= "{P}";//Prep sent
						nPrepSent++;
					}else{
						statusStr+= "p";
					}
				}
				statusStr+="("+lgInfo.rowsSentToSlave.size()+")";
				nRowsPending+= lgInfo.rowsSentToSlave.size();
			}
			statusStr+= "] ";
			if(i%10 == 9){
				statusStr+="\n";
			}
			i++;
		}
		statusStr+= "\nnTotal = "+slaves.size()+", "
		+"nGraphDone = "+nGraphDone+"("+nGraphSent+" pending"+")"+", "
		+"nInitDone = "+nInitDone+"("+nInitSent+" pending"+")"+", "
		+"nPrepDone = "+nPrepDone+"("+nPrepSent+" pending"+")"+"\n";
		if(dMathEnabled){
			if(dMathConfigForced){
				statusStr+= "dMath: Enabled, process grid is forced ("+dMathNoProcCols+" x "+dMathNoProcRows+") with blockSize = "+dMathBlockSize+"\n";
			}else if(dMathNoProcCols > 0){
				statusStr+= "dMath: Enabled, process grid is automatic ("+dMathNoProcCols+" x "+dMathNoProcRows+") with blockSize = "+dMathBlockSize+"\n";
			}else{
				statusStr+= "dMath: Enabled, process grid is automatic and not yet init'ed\n";
			}

			SlaveInfo dmathSlave = dMathPrimarySlave;
			if(lastDMathStartedCycleID == currentCycleID){
				statusStr+= "dMath: lgidmath started on slave "+((dmathSlave!=null)?(dmathSlave.comms.idStr()):("(disappeared)"))+"\n";
			}else if(lastDMathStartSentCycleID == currentCycleID){
				statusStr+= "dMath: lgidmath start sent to slave "+((dmathSlave!=null)?(dmathSlave.comms.idStr()):("(disappeared)"))+"\n";
			}else{
				statusStr+= "dMath: lgidmath start not sent.\n";
			}
		}else{
			statusStr+= "dMath: Disabled.\n";
		}
		nRowsDone = dim-dimsUnassigned.size()-nRowsPending;
		statusStr+= "Rows done: "+nRowsDone+" / "+dim+" ("+nRowsPending+" pending)\n";		
		return statusStr;
	}

	private void calcDMathProcGrid(int nSlaves){
		if(!dMathConfigForced){
			dMathNoProcCols = (int)Math.sqrt(nSlaves);
			dMathNoProcRows = (int)dMathNoProcCols;
			dMathBlockSize = Math.min(dim/(4*dMathNoProcRows),dim/(4*dMathNoProcCols));
			System.out.print("dMath process grid auto setup: ");
		}else{
			System.out.print("dMath process grid external setup: ");
		}
		System.out.println("nRows = "+dMathNoProcRows+", nCols = "+dMathNoProcCols+", blockSize = "+dMathBlockSize+", debug = "+(dMathDebug?"YES":"NO")+".");
	}

	private boolean checkData(SlaveInfo slave, double[] responseData, double[] predictedData){
		double maxDataCheckFracDiff = 1E-10;//Allowed fractional difference in returned data

		//Check that the data returned by the slave is the same data as the main thread currently has in its graph:

		for(int j=0;j<ndata;j++){
			double fracDiff = Math.abs(2*(responseData[j] - predictedData[j])/(responseData[j] + predictedData[j]));
			if(fracDiff > maxDataCheckFracDiff){
				//The slave does not agree with the master's graph, so drop the slave
				System.err.println(slave.comms.idStr()+": Slave returned data check that did not match local calculation:\n"
						+"local["+j+"] = "+((double)predictedData[j])+"\n"
						+"remote["+j+"] = "+((double)responseData[j])+"\n"
						+"Dropping Slave. Observations are:");

				int idx = 0;
				for(ProbabilityNode n : observations){
					System.err.println(idx+": "+n.getPath());
					if(n instanceof Univariate){
						idx++;
					}else{
						if(n instanceof Multivariate){
							idx+=((Multivariate)n).dim();
						}
					}
				}

				try{
					slave.comms.close();
				}catch(IOException ex){
				}
				return false;
			}
		}
		if(master.getDebugLevel()>=2){
			System.out.println(slave.comms.idStr()+": Slave data evaluation check OK.");
		}
		return true;
	}

	private void setParameters(double[] p){
		int index = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				((Univariate)n).setDouble(p[index]);
				index++;
			}else{
				int dimp = n.dim();
				double[] pp = new double[dimp];
				for(int i=0;i<dimp;i++){
					pp[i] = p[index];
					index++;
				}
				((Multivariate)n).setDoubleArray(pp);
			}
		}
	}

	public double[] getParameters(){
		double[] ret = new double[dim];
		int index = 0;
		for(ProbabilityNode n : parameters){
			if(n.isUnivariate()){
				ret[index] = ((Univariate)n).getDouble();
				index++;
			}else{
				int dimp = n.dim();
				double[] pp = ((Multivariate)n).getDoubleArray();
				for(int i=0;i<dimp;i++){
					ret[index] = pp[i];
					index++;
				}
			}
		}
		return ret;
	}


	public double[] sample(){
		if(choleskyLower == null){
			createPosteriorCholeskyDecomposition();
		}
		double[][] L = choleskyLower.toArray();

		double[] sample = new double[dim];

		double[] standardNormal = new double[dim];
		for(int i=0;i<dim;i++){
			standardNormal[i] = RandomManager.instance().nextNormal(0,1);
		}
		for(int i=0;i<dim;i++){
			sample[i] = posteriorMean.get(i, 0);
			for(int j=0;j<=i;j++){
				sample[i]+= L[i][j]*standardNormal[j];				
			}
		}
		return sample;
	}

	public double[] sampleAndSet(){
		double[] sample = sample();
		setParameters(sample);
		model.broadcastChanges();
		return sample;
	}

	public double logEvidence(){
		createBaseParameters();
		//A. Invert the prior inverse covariance and make sure it is positive definite
		Matrix sp = Mat.inv(covPriorInv);
		CholeskyDecomposition chol = new CholeskyDecomposition(sp);
		if(!chol.isSPD()){
			if(MinervaSettings.getDbgLevel()>0)System.out.print("logEvidence: prior covariance is not spd, trying to find nearest spd. ");
			sp = Mat.makeSPD(sp,1E-12);
			if(MinervaSettings.getDbgLevel()>0)System.out.println(" Ready.");
		}
		tic();
		//B. Calculate the implied multivariate normal of the data
		//   with mean M*priorMean + C and covariance dataCov + M*sp*M^T
		Matrix my = M.times(priorMean).plus(C);
		Matrix sy = dataCov.plus(M.times(sp).times(M.transpose()));
		chol = new CholeskyDecomposition(sy);
		if(!chol.isSPD()){
			if(MinervaSettings.getDbgLevel()>0)System.out.print("logEvidence: data covariance is not spd, trying to find nearest spd. ");
			sy = Mat.makeSPD(sy,1E-12);
			if(MinervaSettings.getDbgLevel()>0)System.out.println(" Ready.");
		}
		double N = dataCov.getNumRows();

		double sy_logAbsDet = Mat.logAbsDet(sy);//log(abs(det(sy)))

		double res1 =  -N/2.0*Mat.log(2*Math.PI) - 0.5 * sy_logAbsDet;
		
		
		//C. Add the quadratic term of the data
		Matrix sy_inv = Mat.inv(sy);
		double res2 = -0.5 * D.minus(my).transpose().times(sy_inv).times(D.minus(my)).get(0,0);

		double logEvidence = res1 + res2;
		tocOut("Calculated evidence");
		return logEvidence;
	}


	public double logEvidence(Matrix M,Matrix priorMean,Matrix covPrior){
		Matrix savedM = this.M;
		this.M = M;
		createD();
		createCovDInv();
		createC();

		Matrix my = M.times(priorMean).plus(C);
		Matrix sy = dataCov.plus(M.times(covPrior).times(M.transpose()));

		double N = dataCov.getNumRows();
		double logEvidence = -N/2.0*Mat.log(2*Math.PI) - 0.5*Mat.log(Mat.det(sy));
		logEvidence += -0.5 * D.minus(my).transpose().times(Mat.inv(sy)).times(D.minus(my)).get(0,0);

		this.M = savedM;

		return logEvidence;
	}

	public double logEvidence(Matrix covPrior){

		Matrix my = M.times(priorMean).plus(C);
		Matrix sy = dataCov.plus(M.times(covPrior).times(M.transpose()));

		double N = dataCov.getNumRows();
		double logEvidence = -N/2.0*Mat.log(2*Math.PI) - 0.5*Mat.log(Mat.det(sy));
		logEvidence += -0.5 * D.minus(my).transpose().times(Mat.inv(sy)).times(D.minus(my)).get(0,0);

		return logEvidence;
	}

	public double getParameterUnitForResponseFactors() {
		return parameterUnitForResponseFactors;
	}
	public void setParameterUnitForResponseFactors(double parameterUnitForResponseFactors) {
		this.parameterUnitForResponseFactors = parameterUnitForResponseFactors;
	}
	private void tic(){_timingStart = System.currentTimeMillis();}
	private long toc(){return (System.currentTimeMillis()-_timingStart);}
	private void tocOut(String name){System.out.println("Time "+name+" [ms]: "+toc());}

	//Debugging methods:
	public void dumpInternals(String path, String filePostfix){
		Mat.dump(C,path+"/C"+filePostfix+".txt");
		Mat.dump(M,path+"/M"+filePostfix+".txt");	
		Mat.dump(D,path+"/D"+filePostfix+".txt");
		if(covDInv!=null){Mat.dump(covDInv,path+"/covDInv"+filePostfix+".txt");}
		if(dataCov != null){Mat.dump(dataCov,path+"/dataCov"+filePostfix+".txt");}
		if(covDInvDiag != null){Mat.dump(covDInvDiag,path+"/covDInvDiag"+filePostfix+".txt");}
		if(dataCovDiag != null){Mat.dump(dataCovDiag,path+"/dataCovDiag"+filePostfix+".txt");}
		Mat.dump(covPriorInv,path+"/covPriorInv"+filePostfix+".txt");
		Mat.dump(priorMean,path+"/priorMean"+filePostfix+".txt");
		Mat.dump(posteriorMean,path+"/posteriorMean"+filePostfix+".txt");
		Mat.dump(posteriorCov,path+"/posteriorCov"+filePostfix+".txt");
		
		if(choleskyLower != null){
			Mat.dump(choleskyLower,path+"/choleskyLower"+filePostfix+".txt");
		}
	}

	public void slaveAdded(SlaveInfo slave) {
		 if(slave != null) getLGSlaveInfo(slave);
	}

	public void slaveLost(SlaveInfo slave) {
		if(	slave!=null && slave.moduleInfo!=null && (slave.moduleInfo instanceof LGSlaveInfo)){
			//If we were in the middle of doing something return all rows sent to slave to be recalculated
			LGSlaveInfo lgInfo = (LGSlaveInfo)slave.moduleInfo;
			synchronized(lgInfo){
				//We need to put LISTED rows that were sent to this slave but not responded 
				//in to the unassigned so that they can be resent
				for(Integer  dimReq : lgInfo.rowsSentToSlave){
					dimsUnassigned.offer(dimReq);
				}
				//In dMath mode the rows held by the slave are lost too, so they are re-queued
				if(dMathEnabled){

					for(Integer  dimReq : lgInfo.dMathRowsSlaveHolding){
						dimsUnassigned.offer(dimReq);
					}
				}
			}
		}
		if(slave.comms.isConnected()){//the comms line may already have been dropped
			try {
				slave.comms.close();
			} catch (IOException e2) {}
		}
	}

	public byte getModuleID() {
		return (byte)3;
	}

	public void shutdown() {

	}

	public void setDMathDebug(boolean dMathDebug) {
		this.dMathDebug = dMathDebug;
	}
	public void setDMathClearStagingAtInit(boolean dMathClearStagingAtInit) {
		this.dMathClearStagingAtInit = dMathClearStagingAtInit;
	}
	public void setDMathCollectPosteriorCov(boolean dMathCollectPosteriorCov) {
		this.dMathCollectPosteriorCov = dMathCollectPosteriorCov;
	}

}
