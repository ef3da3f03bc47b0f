/*
 * Supplies the geometry of the interferometer lines of sight and the measured line integrals for
 * one pulse at one time. updateState works in three lazy stages. When the pulse changes, or on the
 * first call, it fetches geometry from xbase and per-channel signals from JET MDS. When the
 * enables change it rebuilds the list of active channels. When the pulse, the time or the fringe
 * corrections change it evaluates the data at the given time. Every getter calls update() first
 * and returns arrays that cover only the active channels, in channel order. The setters mark a
 * property as changed, which triggers the matching stage.
 */
package seed.minerva.interferometry;

import garlenex.DynamicIntArray;
import garlenex.LinearInterpolation1D;

import descriptors.JET.PPFDesc;

import mds.JetMDSFetcher;

import seed.minerva.ConnectionPoint;
import seed.minerva.DataSource;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.diagnostics.types.LineOfSight;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.Token;

import signals.JET.PPF;

public class InterferometerDataSourceJET extends StateFullNodeImpl implements DataSource {

	/**
	 * Inputs: pulse selects which geometry and signals are loaded, and time is where each signal
	 * is evaluated.
	 */
	IntegerValue pulse;
	DoubleValue  time;

	double[] x1;
	double[] y1;
	double[] z1;
	double[] x2;
	double[] y2;
	double[] z2;
	
	/**
	 * Copies of the geometry above, packed down to active channels only.
	 */
	double[] x1_active;
	double[] y1_active;
	double[] z1_active;
	double[] x2_active;
	double[] y2_active;
	double[] z2_active;
	
	String[] losNames;
	String[] losNames_active;
	
	/**
	 * One interpolator per channel; null if the fetch failed, and such a channel is never active.
	 */
	LinearInterpolation1D[] signals;
	
	double[] data;
	double[] var;
	
	/** Whether we should use a given LOS if its signal is ok (=3), always use it (=1) or ignore it (other values) */
	int[] channelEnable;
	
	/**
	 * Maps an active position to a channel number; active {F,T,F,T} gives [1,3].
	 */
	int[] activeChannelIndicies;
	boolean[] active;
	/**
	 * True only where the PPF system status flag equals 1.
	 */
	boolean[] ok;
	
	int numChannels;
	
	/**
	 * Indexed by full channel number, not by active position; a value k adds k*fringe before unit
	 * scaling.
	 */
	int[] fringeCorrections;
	
	double fringe = 1.143E19;
	
	/**
	 * dtype gets the 1-based channel number appended when each signal is fetched.
	 */
	static final String KG1Id = "jet.diagnostics.interferometers.KG1";
	static final String dda = "KG1V";
	static final String dtype = "LID";
	
	
	public InterferometerDataSourceJET() {
		this("Interferometer Data Source JET");
	}
	
	public InterferometerDataSourceJET(String name) {
		super(name);
		// Changes on these inputs are what updateState checks with isAncestorChanged.
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
		addConnectionPoint(new ConnectionPoint("time", DoubleValue.class, false, getField("time")));
	}

	/**
	 * A channel is active if its signal loaded and its enable is 1, or its enable is 3 and its signal is ok. The
	 * active arrays keep the original channel order. data is cleared because its length follows
	 * this ordering.
	 */
	private void updateChannelOrdering() {
		
		// enumerate the active channels 
		DynamicIntArray indices = new DynamicIntArray(numChannels);
		
		active = new boolean[numChannels];
		
		for (int i=0; i<numChannels; i++) {
			// Enable 3 with ok false is skipped, enable 1 is used even if ok is false, and a null
			// signal is always skipped.
			if (((channelEnable[i]==3 && ok[i]) || channelEnable[i]==1) && signals[i]!=null) {
				// active
				active[i] = true;
				indices.add(i);
			}
			else{
				active[i] = false;
			}
		}
		
		// Trimmed so that its length is the number of active channels.
		activeChannelIndicies = indices.getTrimmedArray();
		
		int numActive = activeChannelIndicies.length;
		
		x1_active = new double[numActive];
		y1_active = new double[numActive];
		z1_active = new double[numActive];
		x2_active = new double[numActive];
		y2_active = new double[numActive];
		z2_active = new double[numActive];
		losNames_active = new String[numActive];
		
		int index =0;
		for (int i=0; i<numChannels; i++) {
			if (active[i]) {
				// active
				x1_active[index] = x1[i];
				y1_active[index] = y1[i];
				z1_active[index] = z1[i];
				x2_active[index] = x2[i];
				y2_active[index] = y2[i];
				z2_active[index] = z2[i];
				losNames_active[index] = losNames[i];
				index++;
			}
		}

		// data should be null same as channel ordering
		data = null;
		
	}
	
	private void loadKG1() {
		
		// load from xbase
		XBase_PortType xbase = ServiceManager.getInstance().getXBase();
		Token token = ServiceManager.getInstance().getXBaseToken(null, null, null, null);
		
		try{
			
			seed.ws.diagnostics.types.Interferometer kg1 = (seed.ws.diagnostics.types.Interferometer) 
					xbase.getEntity(token, KG1Id, null);
			
			LineOfSight[] los = kg1.getLos();
			
			// The LOS count sets numChannels, and every per-channel array is sized from it.
			numChannels = los.length;
			
			x1 = new double[numChannels];
			y1 = new double[numChannels];
			z1 = new double[numChannels];
			x2 = new double[numChannels];
			y2 = new double[numChannels];
			z2 = new double[numChannels];
			losNames = new String[numChannels];
			
			for (int i=0; i<numChannels; i++) {
				x1[i] = los[i].getX1();
				y1[i] = los[i].getY1();
				z1[i] = los[i].getZ1();
				x2[i] = los[i].getX2();	
				y2[i] = los[i].getY2();	
				z2[i] = los[i].getZ2();
				losNames[i] = los[i].getName();
			}
			
			
		}catch(Exception ex){
			ex.printStackTrace();
			throw new MinervaRuntimeException("Error connecting to xbase: "+ex.getMessage());
			
		}
		
		// Enables are kept across pulses while the channel count is unchanged; otherwise they
		// reset to 3 and knownPulses may override them.
		if(channelEnable==null || channelEnable.length!=numChannels){
			
			// first time we read the number of channels, default to all channels with an ok signal
			channelEnable=new int[numChannels];
			for(int i=0; i<channelEnable.length; i++)
				channelEnable[i] = 3;
			knownPulses();
			// Forces updateChannelOrdering on the next update.
			activeChannelIndicies = null;
			return;
		}
		
	}
	
	private void loadSignals() {
		
		JetMDSFetcher jmds = ServiceManager.getInstance().getJETMDSFetcher();
		
		signals = new LinearInterpolation1D[numChannels];
		ok = new boolean[numChannels];
		
		for (int i=0; i<numChannels; i++) {
			
			PPF s = null;
			
			signals[i] = null;
			ok[i] = false;
			
			try{
				
				// Channel i reads dtype+(i+1), so channel 0 reads "LID1".
				s = (PPF)jmds.getSig(new PPFDesc(pulse.getInteger(), dda, dtype+(i+1)));
				
				// A signal with another status is still loaded, so a channel with enable 1 can use
				// it.
				if(s.getSystemStatusFlag()==1){
					ok[i] = true;
				}
				
				double[] d = (double[])s.getDataAsType(double.class);
				double[] t = (double[])s.getTVectorAsType(double.class);
				
				// Interpolates the signal in time, so any requested time can be evaluated.
				signals[i] = new LinearInterpolation1D(t, d);
				
			} 
			catch (RuntimeException ex) {
				// Only RuntimeException is caught; the channel keeps a null signal and ok false.
				System.err.println("WARNING: "+ex.getMessage()+", signal not avaliable.");
			} 
			
		}

		activeChannelIndicies = null; // should be null due to channel enabling, but just in case ensure recalculation
		
	}

	private void updateSignals(){
		
		double t = time.getDouble();
		
		// Data is divided by this unit; with a unit of 1e19, a raw 3e19 gives 3.
		double neUnit = ServiceManager.getInstance().getUnitManager().getUnit("ElectronDensity");

		// Both arrays follow the active ordering, and every channel gets the same variance,
		// (1e17/neUnit)^2.
		data = new double[activeChannelIndicies.length];
		var = new double[activeChannelIndicies.length];
		
		
		int index=0;
		for(int i=0; i<numChannels; i++){
			
			if(active[i]){
				
				// active
				
				data[index] = signals[i].eval(t)/neUnit;
				
				// correct for fringe jumps
				if(fringeCorrections!=null) {
					// With k = -2, this subtracts 2*1.143E19/neUnit from the channel.
					data[index]+=fringeCorrections[i]*fringe/neUnit;
				}
				
				// variance 
				var[index] = Math.pow(1e17/neUnit, 2);
				
				index++;
			}
			
		}
		
	}
	
	@Override
	public void updateState() {
		
		// Order matters: ordering needs signals and ok, and updateSignals needs active and
		// activeChannelIndicies.
		if(signals==null || isAncestorChanged("pulse")){
			loadKG1();
			loadSignals();
		}
		
		if(activeChannelIndicies==null || this.isPropertyChanged("channelEnable")){
			updateChannelOrdering();
		}
		
		if(data==null || isAncestorChanged("pulse") || isAncestorChanged("time") || isPropertyChanged("fringeCorrections")){
			updateSignals();
		}
	}
	
	@Override	
	public void tidyUpState(){
		super.tidyUpState();
		// channelEnable and fringeCorrections are kept, so user settings survive; the null signals
		// force a full reload on the next update.
		x1 = null;
		y1 = null;
		z1 = null;
		x2 = null;
		y2 = null;
		z2 = null;
		x1_active = null;
		y1_active = null;
		z1_active = null;
		x2_active = null;
		y2_active = null;
		z2_active = null;
		losNames = null;
		losNames_active = null;
		signals = null;
		data = null;
		var = null;
		activeChannelIndicies = null;
		active = null;
		ok = null;
		numChannels = 0;	
	}
	
	/**
	 * Each geometry getter returns the active subset, matching getData element for element.
	 */
	public double[] getLOS_x1() {
		update();
		return x1_active;
	}

	public double[] getLOS_y1() {
		update();
		return y1_active;
	}

	public double[] getLOS_z1() {
		update();
		return z1_active;
	}

	public double[] getLOS_x2() {
		update();
		return x2_active;
	}

	public double[] getLOS_y2() {
		update();
		return y2_active;
	}

	public double[] getLOS_z2() {
		update();
		return z2_active;
	}
	public String[] getLOS_names() {
		update();
		return losNames_active;
	}
	
	public double[] getData() {
		update();
		return data;
	}

	public double[] getVariance() {
		update();
		return var;
	}

	public int[] getActiveChannelIndicies(){
		update();
		return activeChannelIndicies;
	}
	
	public int getNChannels(){
		update();
		return numChannels;
	}

	public void setFringeCorrections(int[] fringeCorrections) {
		this.fringeCorrections = fringeCorrections;
		this.setChanged("fringeCorrections");
	}
	
	public int[] getChannelEnable() {
		update();
		return channelEnable;
	}

	public boolean[] getChannelActive() {
		update();
		return active;
	}

	public int getNumActive() {
		update();
		return activeChannelIndicies.length;
	}
	
	/**
	 * update() runs first so that channelEnable exists and numChannels is known; then every
	 * channel gets the same value.
	 */
	public void setChannelEnable(int channelEnable) {
		update();
		for(int i=0; i<numChannels; i++){
			this.channelEnable[i] = channelEnable;
		}
		this.setChanged("channelEnable");
	}
	
	public void setChannelEnable(int ch, int channelEnable) {
		update();
		// ch is a full channel number, not an active position.
		this.channelEnable[ch] = channelEnable;
		this.setChanged("channelEnable");
	}

	public void setChannelEnable(int[] channelEnable) {
		update();
		if(channelEnable.length!=this.numChannels)
			throw new MinervaRuntimeException("Num channels was "+channelEnable.length+", must be "+this.numChannels);
		// The caller's array is stored as it is, with no copy.
		this.channelEnable = channelEnable;
		this.setChanged("channelEnable");
	}
	
	public void knownPulses(){
		// Two pulse numbers get fixed enable-1 overrides for the channels listed; any other pulse
		// returns without marking a change.
		switch (pulse.getInteger()){
		case 75656:
			channelEnable[3] = 1;
			break;
		case 78625:
			channelEnable[1] = 1;
			channelEnable[2] = 1;
			channelEnable[3] = 1;
			channelEnable[4] = 1;
			channelEnable[5] = 1;
			channelEnable[6] = 1;
			break;
		default:
			return;
		}
		System.err.println("WARNING: Applied Minvera data-Source level configuration override for KG1 (interferometry)");
		this.setChanged("channelEnable");
	}
	
}
