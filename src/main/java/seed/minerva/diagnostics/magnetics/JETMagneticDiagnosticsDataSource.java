/*
 * Collects magnetic sensor metadata and time traces for one pulse and serves them as per-type
 * lists, groups of sensors at the same place, and resampled signals with uncertainties. On the
 * first update or a change of the pulse input, updateState reads the sensor entities and DAQ
 * connection lists from XBase, loads the two toroidal field currents and marks listed bad channels
 * in a shared enable table. Raw traces come from getFastestSignal, which tries DAQ prefixes in
 * priority order, can subtract a toroidal field term in getSignal, and splices CF data into C2
 * data. Prepared signals sit in one flat array laid out as pickups, saddles, flux loops, then Hall
 * probes; they are read lazily from a cached PPF pair, which writeAllSignalsToPPF rebuilds when it
 * is absent or has the wrong time base. Most public methods call update() first so these fields
 * match the current pulse.
 */
package seed.minerva.diagnostics.magnetics;

import garlenex.Algorithms;
import garlenex.LinearInterpolation1D;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;

import mds.JetMDSFetcher;

import oneLiners.DataConvertPureJava;
import oneLiners.OneLiners;

import seed.matrix.Mat;
import seed.minerva.ConnectionPoint;
import seed.minerva.Graph;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.MinervaSettings;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.ChannelDataEnable;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.IntegerValue;
import seed.ws.diagnostics.types.Diagnostic;
import seed.ws.diagnostics.types.FluxLoop;
import seed.ws.diagnostics.types.HallProbe2D;
import seed.ws.diagnostics.types.PickupCoil2D;
import seed.ws.diagnostics.types.SaddleCoil2D;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.DotId;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Id;
import seed.ws.xbase.types.Token;

import signals.JET.JPF;
import signals.JET.PPF;

import otherSupport.NotImplementedException;

/**
 * Graph node whose only input is the pulse number; all loaded state is rebuilt from scratch when
 * that input changes.
 */
public class JETMagneticDiagnosticsDataSource extends StateFullNodeImpl{
	/**
	 * Bound to the "pulse" connection point in the constructor; every fetch builds its descriptors
	 * from pulse.getInteger().
	 */
	IntegerValue pulse;	
	
	/**
	 * When true, getSignal subtracts codd*Iodd(t)+ceven*Ieven(t) from each raw trace and the
	 * signal names gain a "_TF" suffix.
	 */
	boolean doToroidalFieldCompensation=true; 

	/**
	 * Tolerances for grouping sensors: two coordinates count as equal when they differ by strictly
	 * less than tolDist, two poloidal angles when they differ by strictly less than tolAngle.
	 */
	double tolDist=0.005;
	double tolAngle=0.03;
	
	/**
	 * DDA and DTYPE of the prepared-signal PPF; the sigma PPF shares the DDA and uses
	 * preCalcDTYPESigma. NaN limits mean updateTimeLimits takes the time base from the MAGN/IPLA
	 * signal.
	 */
	String preCalcDDA="MAGD";
	String preCalcDTYPE="SIGN";
	double tstart=Double.NaN;
	double tend=Double.NaN;	
	int numSamples=1000;
	
	/**
	 * Time window whose sample standard deviation writeAllSignalsToPPF uses as the constant
	 * one-sigma uncertainty of every trace.
	 */
	double tminForSigmaEstimate=32.0;
	double tmaxForSigmaEstimate=34.0;
	String preCalcDTYPESigma="ERR";
	
	
	
	/**
	 * Held per sensor type and set through setters that flag a property change.
	 */
	double sigmaScalingFactorPickups=1.0;
	double sigmaScalingFactorSaddles=1.0;
	double sigmaScalingFactorFluxloops=1.0;
	double sigmaScalingFactorHallprobes=1.0;
	
	/**
	 * XBase entity ids whose contents are lists of references to the sensors of each type, or to
	 * those marked bad.
	 */
	String pickupsId="jet.diagnostics.magnetics.pickupcoils";
	String saddlesId="jet.diagnostics.magnetics.saddlecoils";
	String fluxloopsId="jet.diagnostics.magnetics.fluxloops";
	String hallprobesId="jet.diagnostics.magnetics.hallprobes";
	String badDiagnosticsId="jet.diagnostics.magnetics.bad";
	
	/**
	 * One interpolator per sensor in the flat layout; updateState allocates them empty and slot 0
	 * being null is the sign that loadPreparedSignals has not run yet.
	 */
	LinearInterpolation1D[] preparedSignals;
	LinearInterpolation1D[] preparedSigmas;
	
	String collection="PUBLIC";
	String xbaseUser="guest";
	String xbasePwd="guest";
	
	/**
	 * Enable table over all sensors in the same flat order as preparedSignals; loadDiagnostics
	 * sizes it and sets bad channels, setEnablesAsEFIT rewrites its requests.
	 */
	ChannelDataEnable enable=new ChannelDataEnable();
	
	/**
	 * The order is the priority of getFastestSignal: the first DAQ whose connection list holds a
	 * channel and which yields its signal is used.
	 */
	String[] daqPrefices={"CDH","CDE","CF","C2","C1H","C2E","CQH","CQH","C1"};
	
	/**
	 * Reference lists as returned by XBase; their order fixes both the map order and the per-type
	 * indices.
	 */
	EntityReference[] allDiagnosticsRef;
	EntityReference[] pickupsRef;
	EntityReference[] saddlesRef;
	EntityReference[] fluxloopsRef;
	EntityReference[] hallprobesRef;
	EntityReference[] badRef;
	/**
	 * Parallel to daqPrefices: row i lists the sensors wired to DAQ daqPrefices[i], fetched from
	 * the "PUBLIC" collection.
	 */
	EntityReference[][] daqConnections;
	
	/**
	 * Keyed by full dotted id; insertion order follows the reference lists, so values() order
	 * matches the flat layout.
	 */
	LinkedHashMap<String,Diagnostic> allDiagnostics;
	LinkedHashMap<String,seed.ws.diagnostics.types.PickupCoil2D> pickups;
	LinkedHashMap<String,SaddleCoil2D> saddles;
	LinkedHashMap<String,FluxLoop> fluxloops;
	LinkedHashMap<String,HallProbe2D> hallprobes;
	LinkedHashMap<String,EntityReference> badDiagnostics;
	
	/**
	 * Map the last dotted part of an id (the channel name) to its position within its own type.
	 */
	LinkedHashMap<String,Integer> pickupIndex;
	LinkedHashMap<String,Integer> saddleIndex;
	LinkedHashMap<String,Integer> fluxloopIndex;
	LinkedHashMap<String,Integer> hallprobeIndex;
	
	/**
	 * Remembers, per sensor id, the DAQ prefix where toroidal field coefficients were found, so
	 * later calls skip the search; cleared on pulse change.
	 */
	LinkedHashMap<String,String> toroidalFieldDaqPrefixCache=new LinkedHashMap<String,String>();	
	
	/**
	 * Odd and even toroidal field currents of the current pulse, evaluated at each sample time
	 * during compensation.
	 */
	LinearInterpolation1D Iodd;
	LinearInterpolation1D Ieven;
	
	/**
	 * The no-graph constructors leave the node unattached; the caller adds it to a graph.
	 */
	public JETMagneticDiagnosticsDataSource()
	{
		this("JET magnetic diagnostics data source");
	}
	
	public JETMagneticDiagnosticsDataSource(String name)
	{
		this(null,name);
	}
	
	public JETMagneticDiagnosticsDataSource(Graph g, String name)
	{
		super(name);
		// Binds the "pulse" input to the pulse field so the framework can fill it and report its
		// changes to updateState.
		addConnectionPoint(new ConnectionPoint("pulse", IntegerValue.class, false, getField("pulse")));
		if (g!=null)
			g.addNode(this);
	}
	
	
	/**
	 * Reads the C2-ITFODD and C2-ITFEVN currents from DDA "DA" and wraps each as a linear
	 * interpolator over its own time vector; updateState calls it after every pulse change.
	 */
	private void loadTFCurrents()
	{
		
		JetMDSFetcher jmds=ServiceManager.getInstance().getJETMDSFetcher();		
		
		JPFDesc desc=new JPFDesc(pulse.getInteger(),"DA", "C2-ITFODD", false,false);
		JPF jpf=(JPF) jmds.getSig(desc);
		Iodd=new LinearInterpolation1D((double[]) jpf.getTVectorAsType(double.class),(double[]) jpf.getDataAsType(double.class));
		
		desc=new JPFDesc(pulse.getInteger(),"DA", "C2-ITFEVN", false,false);
		jpf=(JPF) jmds.getSig(desc);
		Ieven=new LinearInterpolation1D((double[]) jpf.getTVectorAsType(double.class),(double[]) jpf.getDataAsType(double.class));
	}
	
	
	/**
	 * Prints load progress, grouping names that share a dotted path on one line, and returns the
	 * path now printed. For "a.b.X1", "a.b.X2", "a.c.Y" it prints "Got a.b.: X1, X2", then a new
	 * line "Got a.c.: Y".
	 */
	private String dispName(String lastPath, String name)
	{
		// The path keeps its trailing dot, so it is either empty or ends in ".", which the
		// caller's initial "BLAH" never matches; the first name therefore always starts a new
		// line.
		String[] parts=name.split("\\.");
		String path="";
		for (int i=0;i<parts.length-1;i++)
			path+=parts[i]+".";
		String nameEnd=parts[parts.length-1];
		
		if (lastPath.equals(path))
		{
			System.out.print(", "+nameEnd);
			return lastPath;
		}
		else
		{
			System.out.print("\nGot "+path+": "+nameEnd);
			return path;
		}
	}
	
	/**
	 * Rebuilds every sensor map, index map and the enable table from XBase for the current pulse.
	 * Any exception in the fetch is printed and rethrown as a RuntimeException, leaving the fields
	 * partly filled.
	 */
	private void loadDiagnostics()
	{
		allDiagnostics=new LinkedHashMap<String,Diagnostic>();
		pickups=new LinkedHashMap<String,PickupCoil2D>();
		saddles=new LinkedHashMap<String,SaddleCoil2D>();
		fluxloops=new LinkedHashMap<String,FluxLoop>();
		hallprobes=new LinkedHashMap<String,HallProbe2D>();
		badDiagnostics=new LinkedHashMap<String,EntityReference>();
		
		pickupIndex=new LinkedHashMap<String,Integer>();
		saddleIndex=new LinkedHashMap<String,Integer>();
		fluxloopIndex=new LinkedHashMap<String,Integer>();
		hallprobeIndex=new LinkedHashMap<String,Integer>();
		
		// The token comes from getToken, which depends on pulse, so the pulse input must be set
		// before this runs.
		XBase_PortType xbase=ServiceManager.getInstance().getXBase();
		
		try{
		Token token=getToken();
		
		
		// Each sensor entity is fetched once from the "all" list; the typed maps below only look
		// them up, so an id absent from the all list is stored with a null value.
		allDiagnosticsRef=(EntityReference[]) xbase.getEntity(token, "jet.diagnostics.magnetics.all", collection);
		pickupsRef=(EntityReference[]) xbase.getEntity(token, pickupsId, collection);
		saddlesRef=(EntityReference[]) xbase.getEntity(token, saddlesId, collection);
		fluxloopsRef=(EntityReference[]) xbase.getEntity(token, fluxloopsId, collection);
		hallprobesRef=(EntityReference[]) xbase.getEntity(token, hallprobesId, collection);
		badRef=(EntityReference[]) xbase.getEntity(token, badDiagnosticsId, collection);
		
		
		// A null row means no connection list for that prefix; getFastestSignal skips such rows.
		daqConnections=new EntityReference[daqPrefices.length][];
		for (int i=0;i<daqPrefices.length;i++)
		{
			daqConnections[i]=(EntityReference[]) xbase.getEntity(token, "jet.diagnostics.magnetics.daq-prefix."+daqPrefices[i], "PUBLIC");
		}
		
		//Retrieve diagnostics
		
		
		
		String lastPath="BLAH";
		// One XBase request per sensor, keyed in allDiagnostics by its full dotted id.
		for (EntityReference ref : allDiagnosticsRef)
		{
			DotId id=(DotId) ref.getId();			
			Diagnostic diagnostic = (Diagnostic) xbase.getEntity(token, id, collection);
			lastPath=dispName(lastPath, diagnostic.getName());
			allDiagnostics.put(id.getDotid(), diagnostic);
		}
		System.out.println();
		
		// The casts assume each typed list names only entities of that type; a mismatch throws
		// ClassCastException, which the catch below turns into a RuntimeException.
		for (EntityReference ref : pickupsRef)
		{
			String id=((DotId) ref.getId()).getDotid();
			pickups.put(id, (seed.ws.diagnostics.types.PickupCoil2D) allDiagnostics.get(id));
		}
		
		for (EntityReference ref : saddlesRef)
		{
			String id=((DotId) ref.getId()).getDotid();
			SaddleCoil2D saddle = (SaddleCoil2D) allDiagnostics.get(id);
			saddles.put(id,saddle);
		}
		
		for (EntityReference ref : fluxloopsRef)
		{
			String id=((DotId) ref.getId()).getDotid();		
			fluxloops.put(id, (seed.ws.diagnostics.types.FluxLoop) allDiagnostics.get(id));
		}
		
		for (EntityReference ref : hallprobesRef)
		{
			String id=((DotId) ref.getId()).getDotid();
			hallprobes.put(id, (HallProbe2D) allDiagnostics.get(id));
		}
		for (EntityReference ref : badRef)
		{
			DotId id=(DotId) ref.getId();
			badDiagnostics.put(id.getDotid(), ref);
		}
		
		// Index i is the position in the reference array; a duplicated channel name keeps the
		// later position.
		for (int i=0;i<pickupsRef.length;i++)
		{
			pickupIndex.put(getLastIdPart(pickupsRef[i].getId()), i);
		}
		
		for (int i=0;i<saddlesRef.length;i++)
		{
			saddleIndex.put(getLastIdPart(saddlesRef[i].getId()), i);
		}
		
		for (int i=0;i<fluxloopsRef.length;i++)
		{
			fluxloopIndex.put(getLastIdPart(fluxloopsRef[i].getId()), i);
		}
		
		for (int i=0;i<hallprobesRef.length;i++)
		{
			hallprobeIndex.put(getLastIdPart(hallprobesRef[i].getId()), i);
		}
		
		//Blacklist bad diagnostics in the ENABLE table
		
		//1. Set defaults
		enable.setDefaults(numDiagnostics());
		// Defaults must be in place and applied before the status array is read, so the array has
		// one entry per sensor in the flat layout.
		enable.updateEnable();
		
		// The status array is edited in place and written back with setStatus; bad channels get
		// status 5 at their flat index.
		int[] status=enable.getStatus();
		
		
		// The type's start index converts a per-type position into a flat one, e.g. saddle 2 with
		// 40 pickups lands at 42.
		for (int i=0;i<pickupsRef.length;i++)
		{
			if (badDiagnostics.get(((DotId) pickupsRef[i].getId()).getDotid())!=null)
			status[i+pickupStartIndex()]=5;
		}
		
		for (int i=0;i<saddlesRef.length;i++)
		{
			if (badDiagnostics.get(((DotId) saddlesRef[i].getId()).getDotid())!=null)
				status[i+saddleStartIndex()]=5;
		}
		
		for (int i=0;i<fluxloopsRef.length;i++)
		{
			if (badDiagnostics.get(((DotId) fluxloopsRef[i].getId()).getDotid())!=null)
				status[i+fluxloopStartIndex()]=5;
		}
		
		for (int i=0;i<hallprobesRef.length;i++)
		{
			if (badDiagnostics.get(((DotId) hallprobesRef[i].getId()).getDotid())!=null)
				status[i+hallprobeStartIndex()]=5;
		}
		// updateEnable is run again so the enable flags reflect the bad-channel statuses just set.
		enable.setStatus(status);
		enable.updateEnable();
		
		}
		catch (Exception ex)
		{
			// Any XBase failure ends the load; callers see only the generic message, the cause
			// goes to the error stream.
			ex.printStackTrace();
			throw new RuntimeException("Could not retrieve data from xbase.");
		}
	}
	
	/**
	 * Returns the text after the last dot of a DotId, e.g. "x.y.CX01" gives "CX01"; a non-DotId id
	 * throws ClassCastException.
	 */
	private String getLastIdPart(Id dotid)
	{
		String id=((DotId) dotid).getDotid();
		String[] nameParts=id.split("\\.");
		return nameParts[nameParts.length-1];
	}
	
	/**
	 * Each setter records a named property change so the framework can tell dependants.
	 */
	public void setSigmaScalingFactorPickups(double scalingFactor)
	{
		sigmaScalingFactorPickups=scalingFactor;
		setChanged("sigmaScalingFactorPickups");
	}
	
	public double getSigmaScalingFactorPickups()
	{
		return sigmaScalingFactorPickups;
	}
	
	

	public void setSigmaScalingFactorSaddles(double scalingFactor)
	{
		sigmaScalingFactorSaddles=scalingFactor;
		setChanged("sigmaScalingFactorSaddles");
	}
	
	public double getSigmaScalingFactorSaddles()
	{
		return sigmaScalingFactorSaddles;
	}
	
	
	
	public void setSigmaScalingFactorFluxloops(double scalingFactor)
	{
		sigmaScalingFactorFluxloops=scalingFactor;
		setChanged("sigmaScalingFactorFluxloops");
	}
	
	public double getSigmaScalingFactorFluxloops()
	{
		return sigmaScalingFactorFluxloops;
	}
	
	
	public void setSigmaScalingFactorHallprobes(double scalingFactor)
	{
		sigmaScalingFactorHallprobes=scalingFactor;
		setChanged("sigmaScalingFactorHallprobes");
	}
	
	
	public double getSigmaScalingFactorHallprobes()
	{
		return sigmaScalingFactorHallprobes;
	}
	
	/**
	 * Recorded under "toroidalFieldCompensation"; the flag is read at each getSignal call, so
	 * signals fetched afterwards follow the new value.
	 */
	public void setToroidalFieldCompensation(boolean doToroidalFieldCompensation)
	{
		this.doToroidalFieldCompensation=doToroidalFieldCompensation;
		setChanged("toroidalFieldCompensation");
	}
	
	
	public boolean getToroidalFieldCompensation()
	{
		return doToroidalFieldCompensation;
	}
	
	/**
	 * Returns the trace of sensor id from the first DAQ in daqPrefices order that lists it and
	 * yields a non-null signal, or null when none does. A CF hit is merged with the C2 trace of
	 * the same channel so that C2 covers times outside the CF range.
	 */
	public JPF getFastestSignal(String id)
	{
		update();
		JPF signal=null;
		JPF signal2=null;//only != null if DAQ entry is CF
		// An exception from one prefix, e.g. the channel missing from that DAQ, is printed and the
		// loop moves on to the next prefix.
		for (int i=0;i<daqPrefices.length;i++)
		{
			
			String prefix=daqPrefices[i];
			try{
			//if channel exsits in the daq
			if (daqConnections[i]!=null && diagnosticExistsForDaqPrefix(id, prefix))
			{
				// getSignal returns null when the raw fetch failed, so the next prefix is tried.
				signal=getSignal(id, prefix);
				if (signal==null)
					continue;
				//the first DAQ that has the channel and yields a signal is used; for CF the C2 signal is fetched as well
				
				if (prefix.equals("CF"))
				{
					// signal2 stays null if C2 gives nothing, and then the CF trace is returned
					// unspliced.
					signal2=getSignal(id,"C2");
					
				}
				break;				
			}
			}
			catch (Exception ex)
			{
				//this probably means that there is no such signal in this DAQ -> just 
				//continue trying other DAQ entries and do nothing.
				ex.printStackTrace();
			}
			
		}
		// Reached when no prefix produced a signal.
		if (signal==null)
			return null;
		// Debug output is printed only above debug level 3.
		if (MinervaSettings.getDbgLevel()>3)
			System.out.println("JETMagneticDiagnosticsDataSource.getFastestSignal('"+id+"') using "+
				"signal = '"+(signal==null?"NULL":signal.getDescriptor().toString())+"', "+
				"signal2 = '"+(signal2==null?"NULL":signal2.getDescriptor().toString())+"'.");
		// The spliced trace takes C2 samples before the first CF time, all CF samples, then C2
		// samples after the last CF time, under a new "CFC2-" descriptor.
		if (signal!=null && signal2!=null)
		{
			//Splice together: C2 before and after the CF time range, CF within it
			
			JPFDesc desc=new JPFDesc(pulse.getInteger(),"DA", "CFC2-"+nameFromId(id)+(doToroidalFieldCompensation?"_TF":""), false,false); 
			
			// Both JPF traces are read as float arrays for data and time.
			float[] d1=(float[]) signal.getData();
			float[] d2=(float[]) signal2.getData();
			
			float[] t1=(float[]) signal.getTVector();
			float[] t2=(float[]) signal2.getTVector();
			
			// numBefore counts C2 samples up to the CF start, indexAfter and numAfter locate the
			// C2 tail past the CF end; both stay at their defaults if C2 never gets that far.
			int numBefore=-1;
			int numAfter=0;
			int indexAfter=-1;
			
			// Single pass over C2 times, which are taken as ascending: the first time above t1[0]
			// fixes numBefore, the first time above the last CF time fixes the tail and stops the
			// loop.
			for(int i=0;i<t2.length;i++)
			{
				if (numBefore==-1 && t2[i]>t1[0])
					numBefore=i;
				
				if (t2[i]>t1[t1.length-1])
				{
					indexAfter=i;
					// t2.length-(i-1)-1 equals t2.length-i, the number of C2 samples from
					// indexAfter to the end.
					numAfter=t2.length-(i-1)-1;				
					break;
				}
			}
			
			// If no C2 time exceeds the CF start, all C2 samples precede it and there is no tail.
			if (numBefore==-1) numBefore=t2.length;
			// A C2 sample exactly at the CF start is dropped so that time appears once. E.g.
			// t1[0]=40.0 and t2=39.0,40.0,41.0 give numBefore 2, then 1, keeping only 39.0.
			if (numBefore>0 && t2[numBefore-1]==t1[0]) numBefore--;
			
			// Output length is the sum of the three parts, so j ends exactly at the array end.
			float[] tvec=new float[numBefore+t1.length+numAfter];
			float[] d=new float[numBefore+t1.length+numAfter];
			
			int i=0,j=0;
			// j runs on across the three copy loops while i restarts for each source.
			for (i=0;i<numBefore;i++)
			{
				tvec[j]=t2[i];
				d[j]=d2[i];
				j++;
			}
			
			// The CF samples are copied whole, so within the CF range only CF data is used.
			for (i=0;i<t1.length;i++)
			{
				tvec[j]=t1[i];
				d[j]=d1[i];
				j++;
			}
			
			// The tail starts at indexAfter, the first C2 time after the CF end.
			for (i=0;i<numAfter;i++)
			{
				tvec[j]=t2[indexAfter+i];
				d[j]=d2[indexAfter+i];
				j++;
			}
			
			
			// The spliced arrays replace the CF signal; its descriptor is the combined one built
			// above.
			signal=new JPF(desc, d, tvec);
		}
		return signal;	
	}
	
	
	/**
	 * This function averages pickup signals for a set of pickups that have the same position
	 * and calculates the maximum ratio of standard deviation and mean of those signals for 
	 * a given interval on the time axis.
	 * @param id The id of one of the pickups.
	 * @param windowWidth The width of the intervals on the time axis
	 * @param numSamples per intervals
	 * @return The maximum ratio of standard deviation and mean for a given interval.
	 */
	
	public double getMaxRelSigmaForEquivalentPickups(String id, double windowWidth, int numSamples)
	{
		// The local pickups array and the numSamples parameter shadow the fields of the same names
		// within this method.
		update();
		// The group includes the given pickup itself, so a lone pickup gives length 1.
		PickupCoil2D[] pickups=getEquivalentPickups(id);
		// With fewer than two pickups there is no spread to measure, so 0 is returned.
		if (pickups.length<=1)
			return 0.0;
		// Each trace is fetched by the pickup's name; a pickup with no trace makes
		// getFastestSignal return null and the next line throws.
		LinearInterpolation1D[] pickupSignals=new LinearInterpolation1D[pickups.length];
		double maxMint=-1e23;
		double minMaxt=1e23;
		for (int i=0;i<pickups.length;i++)
		{
			JPF jpf=(JPF) getFastestSignal(pickups[i].getName());
			double[] t=(double[]) jpf.getTVectorAsType(double.class);
			double[] s=(double[]) jpf.getDataAsType(double.class);
			pickupSignals[i]=new LinearInterpolation1D(t, s);
			if (maxMint<t[0])
				maxMint=t[0];
			if (minMaxt>t[t.length-1])
				minMaxt=t[t.length-1];			
		}	
		//Safety distance time to boundary
		minMaxt-=1.0;
		// Windows start one second inside the latest start and end one second before the earliest
		// end over all traces.
		maxMint+=1.0;
		// E.g. a common span 41..59 s with windowWidth 2 gives 1+round(18/2)=10 windows, starting
		// at 41, 43, ... 59.
		int numIntervals=1+(int) Math.round((minMaxt-maxMint)/windowWidth);
		
		// Reused for every window: row k holds pickup k sampled at numSamples times.
		double[][] windowSignals=new double[pickupSignals.length][numSamples];
		double[] mean=new double[numIntervals];
		double[] sigma=new double[numIntervals];
		for (int i=0;i<numIntervals;i++)
		{
			double m=0;
			for (int j=0;j<numSamples;j++)
			{
				// Sample j of window i lies at start + i*w + j*w/(numSamples-1), so samples 0 and
				// numSamples-1 are the window ends; numSamples must be at least 2.
				double t=maxMint+i*windowWidth+j*windowWidth/(numSamples-1);
				
				
				
				for (int k=0;k<pickupSignals.length;k++)
				{
					windowSignals[k][j]=pickupSignals[k].eval(t);
					m+=windowSignals[k][j];
					
				}
			}
			// The window mean is over all pickups and all sample times together.
			mean[i]=m/(pickupSignals.length*numSamples);			
			double[] sigmaWindow=new double[numSamples];
			for (int j=0;j<numSamples;j++)
			{
				double sum2=0.0;
				double localMean=0.0;
				for (int k=0;k<pickupSignals.length;k++)
					localMean+=windowSignals[k][j];
				localMean/=pickupSignals.length;
				for (int k=0;k<pickupSignals.length;k++)
				{					
					sum2+=Math.pow(windowSignals[k][j]-localMean,2.0);
				}
				// Sample standard deviation across the pickups at one time, with divisor n-1; n is
				// at least 2 here.
				sigmaWindow[j]=Math.sqrt((1.0/(pickupSignals.length-1))*sum2);
			}			
			// The window's sigma is the average of those per-time spreads.
			sigma[i]=Algorithms.mean(sigmaWindow);
		}
		int[] index=new int[1];
		// The result is the largest ratio of a window's sigma to the absolute mean of that window.
		return Algorithms.max(Mat.divide(sigma,Mat.abs(mean)),index);
		
	}
	
	
	
	/**
	 * Ids come back in the order of the XBase reference list.
	 */
	public String[] getPickupIds()
	{
		update();
		return pickups.keySet().toArray(new String[0]);
	}

	public String[] getSaddleIds()
	{		
		update();
		return saddles.keySet().toArray(new String[0]);		
	}
	
	public String[] getFluxloopIds()
	{
		update();
		return fluxloops.keySet().toArray(new String[0]);	
	}
	
	public String[] getHallprobeIds()
	{
		update();
		return hallprobes.keySet().toArray(new String[0]);	
	}
	
	public String[] getAllIds()
	{
		update();
		return allDiagnostics.keySet().toArray(new String[0]);	
	}
	
	/**
	 * True when id matches a full dotted id in that DAQ's connection list. An unknown prefix gives
	 * index -1 and the array access throws.
	 */
	public boolean diagnosticExistsForDaqPrefix(String id, String daqPrefix)
	{
		// Linear search over daqPrefices; a prefix listed twice resolves to its first position.
		int index=daqIndex(daqPrefix);
		
		for (int j=0;j<daqConnections[index].length;j++)
		{
			if (((DotId) (daqConnections[index][j].getId())).getDotid().equals(id))
			{
				return true;
			}
		}
		return false;
	}
		
	/**
	 * Fetches channel name (last id part) from DAQ daqPrefix. With compensation on, the result is
	 * data - codd*Iodd(t) - ceven*Ieven(t), named with a "_TF" suffix. Any exception is printed.
	 * A signal that was fetched but not compensated is then returned filled with NaN, else null.
	 */
	public JPF getSignal(String id, String daqPrefix)
	{
		// Reads the channel by its last id part, e.g. id "x.y.CX01" with prefix "CDH" requests
		// "CDH-CX01" in DDA "DA".
		update();
		
		JetMDSFetcher jmds=ServiceManager.getInstance().getJETMDSFetcher();
		
		String name=nameFromId(id);
		JPF signal=null;
			try {										
		    	JPFDesc jpfDesc=new JPFDesc(pulse.getInteger(),"DA", daqPrefix + "-"+name, false,false);
				signal = (JPF) jmds.getSig(jpfDesc);
		    	// A failure below, with a raw signal already fetched, is caught by the outer catch
		    	// and turns the result into NaNs.
		    	if (doToroidalFieldCompensation)
		    	{
		    		JPFDesc desc=null;
		    		//search for toroidal field coefficients
		    		JPF tfo=null;
		    		// A cached prefix skips the search and reads TFO from that prefix directly.
		    		String daqPrefixTF=toroidalFieldDaqPrefixCache.get(id);
		    		if (daqPrefixTF==null)
		    		{
			    		// CF channels take their coefficients from C2 first; other prefixes try
			    		// their own DAQ first.
			    		daqPrefixTF=daqPrefix.equals("CF")?"C2":daqPrefix;
			    		try{
			    			desc=new JPFDesc(pulse.getInteger(),"DA",daqPrefixTF+"-"+name+"<TFO",false,false);
			    			tfo=(JPF) jmds.getSig(desc);
			    		}
			    		catch (Exception ex1)
			    		{
			    			// Fallback: the first prefix in daqPrefices order whose TFO signal can
			    			// be read is used.
			    			for (int i=0;i<daqPrefices.length;i++)
			    			{
			    				daqPrefixTF=daqPrefices[i];
			    				try{
			    					desc=new JPFDesc(pulse.getInteger(),"DA",daqPrefixTF+"-"+name+"<TFO",false,false);
			    					tfo=(JPF) jmds.getSig(desc);
			    					break;
			    				}
			    				catch (Exception ex)
			    				{				
			    					continue;
			    				}
			    			}			    		
			    			// The NaN fill and the exception both end in the outer catch, which
			    			// also fills with NaN, so the caller gets a NaN trace rather than an
			    			// exception.
			    			if (tfo==null)
			    			{
			    				signal=fillWithNan(signal);
			    				throw new RuntimeException("No toroidal field compensation coefficients could be found for "+id);			    				    			
			    			}
			    		}
			    		// Stored only after a TFO read succeeded, so a failed search is retried on
			    		// the next call.
			    		toroidalFieldDaqPrefixCache.put(id, daqPrefixTF);
		    		}
		    		else
		    		{
		    			// On a cache hit an exception here also lands in the outer catch.
		    			desc=new JPFDesc(pulse.getInteger(),"DA",daqPrefixTF+"-"+name+"<TFO",false,false);
		    			tfo=(JPF) jmds.getSig(desc);
		    		}
		    		// The even coefficient is always read from the same prefix as the odd one.
		    		desc=new JPFDesc(pulse.getInteger(),"DA",daqPrefixTF+"-"+name+"<TFE",false,false);
		    		JPF tfe=(JPF) jmds.getSig(desc);
		    		
		    		
		    		// Only the first element of each coefficient signal is used, as a constant
		    		// factor.
		    		double codd=((double[]) tfo.getDataAsType(double.class))[0];
		    		double ceven=((double[]) tfe.getDataAsType(double.class))[0];		    		
		    		
		    		float[] data=(float[]) signal.getData();
		    		
		    		float[] t=(float[]) signal.getTVectorAsType(float.class);
		    		
		    		
		    		
		    		// Iodd and Ieven must already be loaded; updateState loads them whenever it
		    		// reloads the sensor list.
		    		for (int i=0;i<data.length;i++)
		    			data[i]=(float) (data[i]-codd*Iodd.eval(t[i])-ceven*Ieven.eval(t[i]));
		    		// The new name carries the prefix of the data, not that of the coefficients.
		    		jpfDesc.setSignal(daqPrefix+"-"+name+"_TF");
		    		signal=new JPF(jpfDesc, data, t);
		    		
		    	}
			} catch (Exception ex) {ex.printStackTrace(); if (doToroidalFieldCompensation && signal!=null) signal=fillWithNan(signal);}			
		// null only if the raw fetch itself failed.
		return signal;
	}
	
	/**
	 * Keeps the descriptor and time vector and replaces every data value with NaN, so callers
	 * still get a trace of the right length.
	 */
	private JPF fillWithNan(JPF signal)
	{
		float[] data=(float[]) signal.getData();		
		float[] t=(float[]) signal.getTVectorAsType(float.class);	
		for (int i=0;i<data.length;i++)
			data[i]=Float.NaN;
		signal=new JPF(signal.getDescriptor(), data, t);
		return signal;
	}
	
	
	/**
	 * Interpolates signal onto numt evenly spaced times from tfrom to tto inclusive;
	 * extrapolationMethod and extrapolationValue are passed to LinearInterpolation1D for times
	 * outside the source range.
	 */
	public JPF resample(JPF signal, double tfrom, double tto, int numt, String postfix, int extrapolationMethod,double extrapolationValue)
	{
		double[] t=(double[]) signal.getTVectorAsType(double.class);
		double[] d=(double[]) signal.getDataAsType(double.class);
		
		// Source times are taken as they come from the JPF; the interpolation uses them in that
		// order.
		LinearInterpolation1D interp=new LinearInterpolation1D(t, d,extrapolationMethod,extrapolationValue);
		double[] tnew=OneLiners.linSpace(tfrom,tto,numt);
		double[] dnew=interp.eval(tnew);		
		//JPF holds float arrays
		
		float[] tnewf=(float[]) DataConvertPureJava.convert1DArray(tnew,new float[tnew.length]);
		float[] dnewf=(float[]) DataConvertPureJava.convert1DArray(dnew,new float[dnew.length]);
		JPFDesc desc=signal.getDescriptor();		
		// postfix is appended to the name held by the descriptor taken from signal; an empty
		// postfix leaves the name as it was.
		desc.setSignal(desc.getSignal()+postfix);
		JPF ret=new JPF(desc, dnewf, tnewf);		
		return ret;
	}
	
	
	/**
	 * Every branch leaves factualDate null, so the token request gets null in all four arguments
	 * whatever the pulse.
	 */
	private Token getToken()
	{
		
		int pulse=this.pulse.getInteger();
		
		Calendar transactionDate=null;
		
		Calendar factualDate=null;
		
		// The two pulse thresholds split the range into three branches that set the same value.
		if (pulse <= 68612) {
			factualDate=null;
		} else if (pulse <= 72257) {
			factualDate=null;						
		} else {
			factualDate=null;
		}		

		return ServiceManager.getInstance().getXBaseToken(null, null,transactionDate,factualDate);
			
	}
	
	/**
	 * Array order follows the XBase reference list, the same order as the flat prepared-signal
	 * layout.
	 */
	public PickupCoil2D[] getPickups() 
	{
		update();
		return pickups.values().toArray(new PickupCoil2D[pickups.values().size()]);
	}
	
	public SaddleCoil2D[] getSaddles() 
	{
		update();
		return saddles.values().toArray(new SaddleCoil2D[saddles.values().size()]);		
	}
	
	public FluxLoop[] getFluxloops()
	{
		update();
		return fluxloops.values().toArray(new FluxLoop[fluxloops.values().size()]);		
	}
	
	public HallProbe2D[] getHallprobes()
	{
		update();
		return hallprobes.values().toArray(new HallProbe2D[hallprobes.values().size()]);		
	}
	
	/**
	 * Calls update and then throws NotImplementedException.
	 */
	public PickupCoil2D[] getPickupsForDaq(String daqPrefix) 
	{
		update();
		throw new NotImplementedException();
	}
	
	public PickupCoil2D[] getSaddlesForDaq(String daqPrefix) 
	{
		update();
		throw new NotImplementedException();		
	}
	
	public PickupCoil2D[] getHallprobesForDaq(String daqPrefix)
	{
		update();
		throw new NotImplementedException();	
	}			
	
	
	/**
	 * Builds one group per pickup from getEquivalentPickups(id); two seeds that yield the same
	 * members give equal sets, which the outer set keeps once. Tolerance matching is not
	 * transitive: with tolDist 0.005 and radii 1.000, 1.004, 1.008 the groups are {1.000,1.004},
	 * {all three} and {1.004,1.008}.
	 */
	public PickupCoil2D[][] getEquivalentPickups()
	{
		update();
		// Outer set order is the order in which each distinct group first appears.
		LinkedHashSet<LinkedHashSet<PickupCoil2D>> equivalenceSets=new LinkedHashSet<LinkedHashSet<PickupCoil2D>>();		
		
		for (String id: pickups.keySet())
		{
			LinkedHashSet<PickupCoil2D> set=new LinkedHashSet<PickupCoil2D>();
			for (PickupCoil2D d : getEquivalentPickups(id))
				set.add(d);
			equivalenceSets.add(set);
		}
		
		PickupCoil2D[][] ret=new PickupCoil2D[equivalenceSets.size()][];
		int index=0;
		for(Set<PickupCoil2D> set : equivalenceSets)
			ret[index++]=set.toArray(new PickupCoil2D[set.size()]);		
		
		return ret;		
	}
	
	public PickupCoil2D[][] getEquivalentPickupsForDaq(String daqPrefix)
	{
		update();
		throw new NotImplementedException();
	}
	
	/**
	 * Returns every pickup whose R and Z are each within tolDist and whose poloidal angle is
	 * within tolAngle of the given pickup, itself included. An unknown id gives a null ref and the
	 * first comparison throws NullPointerException.
	 */
	public PickupCoil2D[] getEquivalentPickups(String pickupId)
	{
		update();
		PickupCoil2D ref=pickups.get(pickupId);
		Set<PickupCoil2D> ret=new LinkedHashSet<PickupCoil2D>();
		for (PickupCoil2D diag : pickups.values())
		{
			// All three tests must pass; position alone does not group coils with different
			// orientations.
			if (equalDist(ref.getR(),diag.getR()) && 
				equalDist(ref.getZ(),diag.getZ()) && 
				equalAngle(ref.getPoloidalAngle(),diag.getPoloidalAngle()))
			ret.add(diag);
		}
		return ret.toArray(new PickupCoil2D[ret.size()]);
		
	}
	
	/**
	 * Same grouping scheme as getEquivalentPickups(), using getEquivalentSaddles(id) per saddle.
	 */
	public SaddleCoil2D[][] getEquivalentSaddles()
	{
		update();
		LinkedHashSet<LinkedHashSet<SaddleCoil2D>> equivalenceSets=new LinkedHashSet<LinkedHashSet<SaddleCoil2D>>();		
		
		for (String id: saddles.keySet())
		{
			LinkedHashSet<SaddleCoil2D> set=new LinkedHashSet<SaddleCoil2D>();
			for (SaddleCoil2D d : getEquivalentSaddles(id))
				set.add(d);
			equivalenceSets.add(set);
		}
		
		SaddleCoil2D[][] ret=new SaddleCoil2D[equivalenceSets.size()][];
		int index=0;
		for(Set<SaddleCoil2D> set : equivalenceSets)
			ret[index++]=set.toArray(new SaddleCoil2D[set.size()]);		
		
		return ret;
	}
	
	/**
	 * Saddles match when inner radius, inner Z, outer radius and outer Z all lie within tolDist;
	 * no angle is compared.
	 */
	public SaddleCoil2D[] getEquivalentSaddles(String saddleId)
	{
		update();
		SaddleCoil2D ref=saddles.get(saddleId);
		Set<SaddleCoil2D> ret=new LinkedHashSet<SaddleCoil2D>();
		for (SaddleCoil2D saddle: saddles.values())
		{
			if (equalDist(ref.getInnerRadius(),saddle.getInnerRadius()) && 
				equalDist(ref.getInnerZ(),saddle.getInnerZ()) &&
				equalDist(ref.getOuterRadius(),saddle.getOuterRadius()) &&
				equalDist(ref.getOuterZ(),saddle.getOuterZ()))
			ret.add(saddle);
		}
		return ret.toArray(new SaddleCoil2D[ret.size()]);
	}
	
	public PickupCoil2D[][] getEquivalentSaddlesForDaq(String daqPrefix)
	{
		update();
		throw new NotImplementedException();
	}
	
	/**
	 * Same grouping scheme as for pickups, seeded from each flux loop.
	 */
	public FluxLoop[][] getEquivalentFluxloops()
	{
		update();
		LinkedHashSet<LinkedHashSet<FluxLoop>> equivalenceSets=new LinkedHashSet<LinkedHashSet<FluxLoop>>();		
		
		for (String id: fluxloops.keySet())
		{
			LinkedHashSet<FluxLoop> set=new LinkedHashSet<FluxLoop>();
			for (FluxLoop d : getEquivalentFluxloops(id))
				set.add(d);
			equivalenceSets.add(set);
		}
		
		FluxLoop[][] ret=new FluxLoop[equivalenceSets.size()][];
		int index=0;
		for(Set<FluxLoop> set : equivalenceSets)
			ret[index++]=set.toArray(new FluxLoop[set.size()]);		
		
		return ret;
	}
	
	/**
	 * Flux loops match on radius and centre Z within tolDist.
	 */
	public FluxLoop[] getEquivalentFluxloops(String fluxloopId)
	{
		update();
		FluxLoop ref=fluxloops.get(fluxloopId);
		Set<FluxLoop> ret=new LinkedHashSet<FluxLoop>();
		for (FluxLoop fluxloop: fluxloops.values())
		{
			if (equalDist(ref.getRadius(),fluxloop.getRadius()) && 
				equalDist(ref.getCentre().getZ(), fluxloop.getCentre().getZ())) 
			ret.add(fluxloop);
		}
		return ret.toArray(new FluxLoop[ret.size()]);
	}
	
	public FluxLoop[][] getEquivalentFluxloopsForDaq(String daqPrefix)
	{
		update();
		throw new NotImplementedException();
	}
	
	/**
	 * Same grouping scheme as for pickups, seeded from each Hall probe.
	 */
	public HallProbe2D[][] getEquivalentHallprobes()
	{
		update();
		LinkedHashSet<LinkedHashSet<HallProbe2D>> equivalenceSets=new LinkedHashSet<LinkedHashSet<HallProbe2D>>();		
		
		for (String id: hallprobes.keySet())
		{
			LinkedHashSet<HallProbe2D> set=new LinkedHashSet<HallProbe2D>();
			for (HallProbe2D d : getEquivalentHallprobes(id))
				set.add(d);
			equivalenceSets.add(set);
		}
		
		HallProbe2D[][] ret=new HallProbe2D[equivalenceSets.size()][];
		int index=0;
		for(Set<HallProbe2D> set : equivalenceSets)
			ret[index++]=set.toArray(new HallProbe2D[set.size()]);		
		
		return ret;
	}
	
	public HallProbe2D[][] getEquivalentHallprobesForDaq(String daqPrefix)
	{
		update();
		throw new NotImplementedException();
	}
	
	/**
	 * Hall probes match like pickups: R and Z within tolDist and poloidal angle within tolAngle.
	 */
	public HallProbe2D[] getEquivalentHallprobes(String hallProbeId)
	{
		update();
		HallProbe2D ref=hallprobes.get(hallProbeId);
		Set<HallProbe2D> ret=new LinkedHashSet<HallProbe2D>();
		for (HallProbe2D diag : hallprobes.values())
		{
			if (equalDist(ref.getR(),diag.getR()) && 
				equalDist(ref.getZ(),diag.getZ()) && 
				equalAngle(ref.getPoloidalAngle(),diag.getPoloidalAngle()))
			ret.add(diag);
		}
		return ret.toArray(new HallProbe2D[ret.size()]);
		
	}

	
	
	/**
	 * Evaluates each pickup's prepared interpolator at time, loading the PPF on first use.
	 */
	public double[] getPreparedPickupSignals(double time)
	{
		update();
		double[] ret=null;
		// Slot 0 stands for the whole array: loadPreparedSignals fills all slots of both arrays at
		// once.
		if (preparedSignals[0]==null)
			loadPreparedSignals();
	
		ret=new double[pickups.size()];
		int index=0;
		// Flat indices 0..pickups.size()-1 hold the pickups.
		for (int i=pickupStartIndex();i<=pickupEndIndex();i++)
		{
			ret[index++]=preparedSignals[i].eval(time);
		}
		return ret;		
	}
	
	public double[] getPreparedPickupSigmas(double time)
	{
		update();
		double[] ret=null;
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
	
			
		ret=new double[pickups.size()];
		int index=0;
		for (int i=pickupStartIndex();i<=pickupEndIndex();i++)
		{
			ret[index++]=preparedSigmas[i].eval(time);	
		}
		return ret;		
	}
	
	/**
	 * Returns the prepared trace of the index-th pickup on the prepared time grid.
	 */
	public double[] getPreparedPickupSignal(int index)
	{
		update();
		if (preparedSignals[0]==null)
			loadPreparedSignals();
		// Indices above the type's last position throw MinervaRuntimeException.
		if (index>pickups.size()-1)
			throw new MinervaRuntimeException("Index outside range");
		return preparedSignals[pickupStartIndex()+index].getF();
	}
	
	public double[] getPreparedPickupSigma(int index)
	{
		update();
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
		if (index>pickups.size()-1)
			throw new MinervaRuntimeException("Index outside range");
		return preparedSigmas[pickupStartIndex()+index].getF();
	}
	
	/**
	 * Looks the name up in pickupIndex, which must already be filled by an earlier update; an
	 * unknown name returns null.
	 */
	public double[] getPreparedPickupSignal(String name)
	{
		
		// Keys are last id parts such as "CX01", not full dotted ids.
		Integer ret=pickupIndex.get(name);
		if (ret==null)
			return null;
		return getPreparedPickupSignal(ret);	
	}
	
	/**
	 * Saddle k sits at flat index pickups.size()+k.
	 */
	public double[] getPreparedSaddleSignal(int index)
	{
		update();
		if (preparedSignals[0]==null)
			loadPreparedSignals();
		if (index>saddles.size()-1)
			throw new MinervaRuntimeException("Index outside range");
		return preparedSignals[saddleStartIndex()+index].getF();	
	}
	
	
	
	public double[] getPreparedSaddleSigma(int index)
	{
		update();
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
		if (index>saddles.size()-1)
			throw new MinervaRuntimeException("Index outside range");
		return preparedSigmas[saddleStartIndex()+index].getF();	
	}
	
	
	public double[] getPreparedSaddleSignal(String name)
	{
		
		Integer ret=saddleIndex.get(name);
		if (ret==null)
			return null;
		return getPreparedSaddleSignal(ret);	
	}
	
	
	
	/**
	 * Flux loop k sits at flat index pickups.size()+saddles.size()+k.
	 */
	public double[] getPreparedFluxloopSignal(int index)
	{
		update();
		if (preparedSignals[0]==null) loadPreparedSignals();
		if (index>fluxloops.size()-1) throw new MinervaRuntimeException("Index outside range");
		return preparedSignals[fluxloopStartIndex()+index].getF();	
	}
	
	
	
	public double[] getPreparedFluxloopSigma(int index)
	{
		update();
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
		if (index>fluxloops.size()-1)
			throw new MinervaRuntimeException("Index outside range");
		return preparedSigmas[fluxloopStartIndex()+index].getF();	
	}
	
	
	public double[] getPreparedFluxloopSignal(String name)
	{
		
		Integer ret=fluxloopIndex.get(name);
		if (ret==null)
			return null;
		return getPreparedFluxloopSignal(ret);	
	}
		
	//These return the index within the respective diagnostic type
	public int getPickupIndex(String name)
	{
		// Unlike the name-based getPrepared...Signal methods, an unknown name here throws instead
		// of returning null.
		Integer ret=pickupIndex.get(name);
		if (ret==null)
			throw new RuntimeException("Pickup '"+name+"' not found.");
		return ret;
	}
	public int getSaddleIndex(String name)
	{
		Integer ret=saddleIndex.get(name);
		if (ret==null)
			throw new RuntimeException("Saddle '"+name+"' not found.");
		return ret;
	}
	public int getFluxloopIndex(String name)
	{
		Integer ret=fluxloopIndex.get(name);
		if (ret==null)
			throw new RuntimeException("Fluxloop '"+name+"' not found.");
		return ret;
	}
	public int getHallprobeIndex(String name)
	{
		Integer ret=hallprobeIndex.get(name);
		if (ret==null)
			throw new RuntimeException("Hallprobe '"+name+"' not found.");
		return ret;
	}

			
	/**
	 * Hall probe k follows all pickups, saddles and flux loops in the flat layout.
	 */
	public double[] getPreparedHallprobeSignal(int index)
	{
		update();
		if (preparedSignals[0]==null)
			loadPreparedSignals();
		if (index>hallprobes.size()-1)
			throw new MinervaRuntimeException("Index outside range");
		return preparedSignals[hallprobeStartIndex()+index].getF();			
	}
	
	public double[] getPreparedHallprobeSigma(int index)
	{
		update();
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
		if (index>hallprobes.size()-1)
			throw new MinervaRuntimeException("Index outside range");
		return preparedSigmas[hallprobeStartIndex()+index].getF();			
	}
	
	
	public double[] getPreparedHallprobeSignal(String name)
	{
		
		Integer ret=hallprobeIndex.get(name);
		if (ret==null)
			return null;
		return getPreparedHallprobeSignal(ret);	
	}
	
	
	/**
	 * Every prepared interpolator shares the PPF time vector, so slot 0's grid serves for all.
	 * Needs preparedSignals already allocated by updateState, as this method does not call update.
	 */
	public double[] getPreparedTimeVector()
	{
		// The lazy load here also fills preparedSigmas.
		if (preparedSignals[0]==null)
			loadPreparedSignals();
		return preparedSignals[0].getX();
	}
	
	/**
	 * Same scheme as getPreparedPickupSignals over the saddle slice of the flat array.
	 */
	public double[] getPreparedSaddleSignals(double time)
	{
		update();
		double[] ret=null;
		if (preparedSignals[0]==null) loadPreparedSignals();		
		ret=new double[saddles.size()];
		int index=0;
		for (int i=saddleStartIndex();i<=saddleEndIndex();i++)
		{
			ret[index++]=preparedSignals[i].eval(time);
		}
		return ret;		
	}
	
	public double[] getPreparedSaddleSigmas(double time)
	{
		update();
		double[] ret=null;
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
	
			
		ret=new double[saddles.size()];
		int index=0;
		for (int i=saddleStartIndex();i<=saddleEndIndex();i++)
		{
			ret[index++]=preparedSigmas[i].eval(time);	
		}
		return ret;		
	}
	
	public double[] getPreparedFluxloopSignals(double time)
	{
		update();
		double[] ret=null;
		if (preparedSignals[0]==null) loadPreparedSignals();
		
		ret=new double[fluxloops.size()];
		int index=0;
		for (int i=fluxloopStartIndex();i<=fluxloopEndIndex();i++)
		{
			ret[index++]=preparedSignals[i].eval(time);
		}
		return ret;		
	}
	
	public double[] getPreparedFluxloopSigmas(double time)
	{
		update();
		double[] ret=null;
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
	
			
		ret=new double[fluxloops.size()];
		int index=0;
		for (int i=fluxloopStartIndex();i<=fluxloopEndIndex();i++)
		{
			ret[index++]=preparedSigmas[i].eval(time);	
		}
		return ret;		
	}
		
	public double[] getPreparedHallprobeSignals(double time)
	{
		update();
		double[] ret=null;
		if (preparedSignals[0]==null) loadPreparedSignals();
		
		ret=new double[hallprobes.size()];
		int index=0;
		for (int i=hallprobeStartIndex();i<=hallprobeEndIndex();i++)
		{
			ret[index++]=preparedSignals[i].eval(time);
		}
		return ret;		
	}
	
	public double[] getPreparedHallprobeSigmas(double time)
	{
		update();
		double[] ret=null;
		if (preparedSigmas[0]==null)
			loadPreparedSignals();
	
			
		ret=new double[hallprobes.size()];
		int index=0;
		for (int i=hallprobeStartIndex();i<=hallprobeEndIndex();i++)
		{
			ret[index++]=preparedSigmas[i].eval(time);	
		}
		return ret;		
	}
	
	
	/**
	 * Copies the pickup slice of the shared enable request and status arrays into a new,
	 * independent ChannelDataEnable. Relies on enable and the maps being loaded; it does not call
	 * update.
	 */
	public ChannelDataEnable createPickupsChannelDataEnable()
	{
		ChannelDataEnable ret=new ChannelDataEnable();
		
		// Full-length arrays in flat order; the loop below takes positions
		// pickupStartIndex..pickupEndIndex.
		int[] enableRequestAll=enable.getEnableRequest();
		int[] statusAll=enable.getStatus();
		int[] enableRequest=new int[pickups.size()];
		int[] status=new int[pickups.size()];
		
		int index=0;
		// index restarts at 0 so the new table is indexed per pickup.
		for (int i=pickupStartIndex();i<=pickupEndIndex();i++)
		{
			enableRequest[index]=enableRequestAll[i];
			status[index++]=statusAll[i];
		}
		ret.setEnableRequest(enableRequest);
		ret.setStatus(status);
		// updateEnable computes the new table's enable flags from the copied request and status.
		ret.updateEnable();		
		return ret;
	}
	public ChannelDataEnable createSaddlesChannelDataEnable()
	{
		ChannelDataEnable ret=new ChannelDataEnable();
		
		int[] enableRequestAll=enable.getEnableRequest();
		int[] statusAll=enable.getStatus();
		int[] enableRequest=new int[saddles.size()];
		int[] status=new int[saddles.size()];
		
		int index=0;
		for (int i=saddleStartIndex();i<=saddleEndIndex();i++)
		{
			enableRequest[index]=enableRequestAll[i];
			status[index++]=statusAll[i];
		}
		ret.setEnableRequest(enableRequest);
		ret.setStatus(status);
		ret.updateEnable();		
		return ret;
	}
	public ChannelDataEnable createFluxloopsChannelDataEnable()
	{
		ChannelDataEnable ret=new ChannelDataEnable();
		
		int[] enableRequestAll=enable.getEnableRequest();
		int[] statusAll=enable.getStatus();
		int[] enableRequest=new int[fluxloops.size()];
		int[] status=new int[fluxloops.size()];
		
		int index=0;
		for (int i=fluxloopStartIndex();i<=fluxloopEndIndex();i++)
		{
			enableRequest[index]=enableRequestAll[i];
			status[index++]=statusAll[i];
		}
		ret.setEnableRequest(enableRequest);
		ret.setStatus(status);
		ret.updateEnable();		
		return ret;
	}
	
	public ChannelDataEnable createHallprobesChannelDataEnable()
	{
		ChannelDataEnable ret=new ChannelDataEnable();
		
		int[] enableRequestAll=enable.getEnableRequest();
		int[] statusAll=enable.getStatus();
		int[] enableRequest=new int[hallprobes.size()];
		int[] status=new int[hallprobes.size()];
		
		int index=0;
		for (int i=hallprobeStartIndex();i<=hallprobeEndIndex();i++)
		{
			enableRequest[index]=enableRequestAll[i];
			status[index++]=statusAll[i];
		}
		ret.setEnableRequest(enableRequest);
		ret.setStatus(status);
		ret.updateEnable();		
		return ret;
	}
	

	/**
	 * Turns the signal and sigma PPFs into one interpolator per sensor, row i of each PPF going to
	 * flat slot i.
	 */
	private void loadPreparedSignals()
	{
		// Element 0 is the signal PPF, element 1 the sigma PPF; both share the same time base.
		PPF[] ppf=updatePreparedSignals();
		double[][] data;

		// Rows are sensors in the order writeAllSignalsToPPF wrote them, columns are times.
		data=(double[][]) ppf[0].getDataAsType(double.class);
		double[] t=(double[]) ppf[0].getTVectorAsType(double.class);
		double[][] sigma;

		sigma=(double[][]) ppf[1].getDataAsType(double.class);

		// Both arrays must have the length set by updateState, equal to the row count of the PPFs
		// written for the same sensor list.
		for (int i=0;i<preparedSignals.length;i++)
			preparedSignals[i]=new LinearInterpolation1D(t,data[i]);

		for (int i=0;i<preparedSigmas.length;i++)
			preparedSigmas[i]=new LinearInterpolation1D(t,sigma[i]);


	}

	/**
	 * Returns the prepared signal and sigma PPFs for the current pulse, writing them first when
	 * they cannot be read or when their time vector differs from tstart, tend and numSamples.
	 */
	private PPF[] updatePreparedSignals()
	{
		// Resolves NaN limits first so the time base check below compares against real numbers.
		updateTimeLimits();
		// The UID is read from Minerva settings with "magusr" as default; it is used both to read
		// and to write.
		String preCalcUid=MinervaSettings.instance().getProperty("minerva.magnetics.JET.preCalc.UID","magusr");
		JetMDSFetcher jmds=ServiceManager.getInstance().getJETMDSFetcher();

		//fastest signals and signal sigma estimations
		PPFDesc signalDesc;
		PPF signalPpf=null;
		PPFDesc sigmaDesc;
		PPF sigmaPpf=null;

		// Signal and sigma PPFs differ only in DTYPE.
		signalDesc=new PPFDesc(pulse.getInteger(),preCalcDDA,preCalcDTYPE,preCalcUid);
		sigmaDesc=new PPFDesc(pulse.getInteger(),preCalcDDA,preCalcDTYPESigma,preCalcUid);
		// If either read fails, both are written anew and read again.
		try {
			signalPpf=(PPF) jmds.getSig(signalDesc);
			sigmaPpf=(PPF) jmds.getSig(sigmaDesc);
		} catch (Exception ex) {
			System.out.println("No prepared PPF signal found, creating new one, this will probably take a few minues.");
			try{
				// A write failure is printed and reported as a MinervaRuntimeException naming the
				// DDA/DTYPE and pulse.
				writeAllSignalsToPPF(tstart, tend, numSamples, preCalcDDA, preCalcDTYPE, preCalcDTYPESigma, preCalcUid);
			}
			catch (Exception ex1)
			{
				ex1.printStackTrace();
				throw new MinervaRuntimeException("Failed to load prepared signals PPF: "+preCalcDDA+"/"+preCalcDTYPE+", pulse "+this.pulse.getInteger());
			}
			// Exceptions from these re-reads are not caught here and reach the caller.
			signalPpf=(PPF) jmds.getSig(signalDesc);
			sigmaPpf=(PPF) jmds.getSig(sigmaDesc);
		}
		// Only the signal PPF's time vector is checked; the sigma PPF is written with the same
		// grid.
		double[] tppf=(double[]) signalPpf.getTVectorAsType(double.class);
		// Mismatch test: length must equal numSamples and both ends must match within 1e-12; e.g.
		// a PPF with 1000 samples when numSamples is 2000 is rewritten.
		if (tppf.length!=numSamples || Math.abs(tppf[0]-tstart)>1e-12 || Math.abs(tppf[tppf.length-1]-tend)>1e-12)
		{
			System.out.println("Prepared PPF has wrong time vector, creating new one, this will probably take a few minues.");
			try{
				writeAllSignalsToPPF(tstart, tend, numSamples, preCalcDDA, preCalcDTYPE, preCalcDTYPESigma, preCalcUid);
			}
			catch (Exception ex1)
			{
				ex1.printStackTrace();
				throw new MinervaRuntimeException("Failed to load prepared signals PPF: "+preCalcDDA+"/"+preCalcDTYPE+", pulse "+this.pulse.getInteger());
			}
			signalPpf=(PPF) jmds.getSig(signalDesc);
			sigmaPpf=(PPF) jmds.getSig(sigmaDesc);
		}

		return new PPF[]{signalPpf,sigmaPpf};

	}

	/**
	 * Fills NaN limits from the time vector of MAGN/IPLA, also taking its sample count, so the
	 * prepared grid then spans that signal's full range.
	 */
	private void updateTimeLimits()
	{
		JetMDSFetcher jmds=ServiceManager.getInstance().getJETMDSFetcher();
		// Only tstart is tested; NaN tstart is taken to mean all three limits are unset.
		if (Double.isNaN(tstart))
		{
			// An exception here reaches the caller of updatePreparedSignals uncaught.
			PPF magn=(PPF) jmds.getSig(new PPFDesc(pulse.getInteger(),"MAGN","IPLA"));
			double tmagn[]=(double[]) magn.getTVectorAsType(double.class);
			tstart=tmagn[0];
			tend=tmagn[tmagn.length-1];
			numSamples=tmagn.length;
		}
	}

	/**
	 * Restores the unset state; updateState calls this on pulse change, so limits set for one
	 * pulse do not carry over.
	 */
	private void resetTimeLimits()
	{		
		tstart=Double.NaN;
		tend=Double.NaN;		
		numSamples=1000;
	}

	/**
	 * Stores explicit limits for the prepared grid; the next update sees the "timeLimits" change
	 * and allocates fresh, empty interpolator arrays.
	 */
	public void setTimeLimits(double tstart, double tend, int numSamples)
	{
		// update runs before the new values are stored, so a pending pulse change resets the
		// limits first and does not overwrite these.
		update();
		this.tstart=tstart;
		this.tend=tend;
		this.numSamples=numSamples;
		// The change flag is what makes updateState drop the interpolators built on the old grid.
		setChanged("timeLimits");		
	}


	/**
	 * These bounds define the flat layout. E.g. 3 pickups, 2 saddles, 4 flux loops and 1 Hall
	 * probe give pickups 0-2, saddles 3-4, flux loops 5-8 and the Hall probe at 9.
	 */
	private int pickupStartIndex()
	{
		return 0;
	}
	private int pickupEndIndex()
	{
		return pickups.size()-1;
	}
	/**
	 * Start index of one type equals the end index of the previous type plus one.
	 */
	private int saddleStartIndex()
	{
		return pickups.size();
	}
	private int saddleEndIndex()
	{
		return pickups.size()+saddles.size()-1;
	}
	private int fluxloopStartIndex()
	{
		return pickups.size()+saddles.size();
	}
	private int fluxloopEndIndex()
	{
		return pickups.size()+saddles.size()+fluxloops.size()-1;
	}
	/**
	 * End indices are inclusive, so an empty type has end = start-1 and its loops run zero times.
	 */
	private int hallprobeStartIndex()
	{
		return pickups.size()+saddles.size()+fluxloops.size();
	}
	private int hallprobeEndIndex()
	{
		return pickups.size()+saddles.size()+fluxloops.size()+hallprobes.size()-1;
	}

	
	//The following methods are not implemented and always throw NotImplementedException
	public double[] getSignal(String id){
		// Every method in this group calls update and then throws NotImplementedException.
		update();
		throw new NotImplementedException();
	};
	
	public double[] getSignalRaw(String id){
		update();
		throw new NotImplementedException();
	};

	public double getSigmaFluctuation(String id)
	{
		update();
		throw new NotImplementedException();
	};

	public double[] getSigmaEquivalent(String id)
	{
		update();
		throw new NotImplementedException();
	}; 
	
	public double[] getMeanEquivalent(String id)
	{
		update();
		throw new NotImplementedException();
	};
	
	public int numEquivalent(String id)
	{
		update();
		throw new NotImplementedException();
	};
	
	public Diagnostic[] getEquivalent(String id)
	{
		update();
		throw new NotImplementedException();
	};
	
	public boolean isWorking(String id)
	{
		update();
		throw new NotImplementedException();
	};
	
	/**
	 * Returns the field array itself, in priority order.
	 */
	public String[] getDaqPrefices()
	{
		update();
		return daqPrefices;
	}
	
	/**
	 * Returns the first position of prefix in daqPrefices, or -1 when absent.
	 */
	private int daqIndex(String prefix)
	{
		for (int i=0;i<daqPrefices.length;i++)
			if (prefix.equals(daqPrefices[i]))
				return i;
		// Callers index arrays with the result, so -1 leads to an ArrayIndexOutOfBoundsException
		// there.
		return -1;
	}
	
	/**
	 * Same last-dot split as getLastIdPart, but on a plain string; a string without dots is
	 * returned whole.
	 */
	private String nameFromId(String id)
	{
		String[] parts=id.split("\\.");
		return parts[parts.length-1];
	}

	/**
	 * Recorded as a property change; grouping methods read the new tolerance at their next call.
	 */
	public void setTolDist(double tolDist)
	{
		this.tolDist=tolDist;
		setChanged("tolDist");			
	}

	public double getTolDist()
	{
		return tolDist;
	}
	
	public void setTolAngle(double tolAngle)
	{
		this.tolAngle=tolAngle;
		setChanged("tolAngle");			
	}

	public double getTolAngle()
	{
		return tolAngle;
	}
	

	/**
	 * Strict comparison: with tolDist 0.005 a difference of 0.004 matches, 0.005 does not.
	 */
	private boolean equalDist(double first, double second)
	{
		// The difference is taken in absolute value, so argument order does not matter.
		if (Math.abs(first-second)<tolDist)
			return true;
		return false;
	}
	
	/**
	 * Angles are compared as plain numbers with no wrap-around, so values on either side of a 2π
	 * boundary do not match.
	 */
	private boolean equalAngle(double first, double second)
	{		
		if (Math.abs(first-second)<tolAngle)
			return true;		
		else
			return false;
	}
	
	
	/**
	 * Fetches every sensor's fastest trace, estimates a constant sigma from the fixed window,
	 * resamples both onto numSamples points from tmin to tmax and writes one signal PPF and one
	 * sigma PPF with a row per sensor in flat order.
	 */
	public void writeAllSignalsToPPF(double tmin, double tmax, int numSamples, String dda, String signalDtype, String sigmaDtype, String uid) throws Exception
	{
		// update must run first so the typed maps hold the current pulse's sensors.
		update();
		//retrieve signals

		seed.ws.diagnostics.types.PickupCoil2D[] pickups=getPickups();
		SaddleCoil2D[] saddles=getSaddles();
		FluxLoop[] fluxloops=getFluxloops();
		HallProbe2D[] hallprobes=getHallprobes();
		
		// Row count written here must match the numDiagnostics used to size preparedSignals, or
		// loadPreparedSignals reads the wrong rows.
		int numDiagnostics=pickups.length+saddles.length+fluxloops.length+hallprobes.length;

		float[][] signals=new float[numDiagnostics][];
		float[][] sigmas=new float[numDiagnostics][];

		// One NaN array is shared by every missing sensor's signal and sigma rows.
		float[] invalidArray=OneLiners.fillFloatArray(Float.NaN, numSamples);
		int index=0;
		for (int i=0;i<pickups.length;i++)
		{

			JPF fastSignal=getFastestSignal(pickups[i].getName());
			if (fastSignal!=null)
			{
				// Sigma is the standard deviation of the raw trace between tminForSigmaEstimate
				// and tmaxForSigmaEstimate, repeated over the full time vector.
				JPF fastSigma=estimateSigmaFromTimeWindow(fastSignal,tminForSigmaEstimate,tmaxForSigmaEstimate,null);
				// Signal and sigma are resampled with extrapolation methods 1 and 2 respectively,
				// with NaN as the extrapolation value.
				JPF resampledSignal=resample(fastSignal, tmin, tmax, numSamples,"",1,Double.NaN);
				JPF resampledSigma=resample(fastSigma,tmin,tmax,numSamples,"",2,Double.NaN);

				signals[index]=(float[]) resampledSignal.getData();

				sigmas[index]=(float[]) resampledSigma.getData();
			}
			else
			{
				System.err.println("WARNING: No signal avaliable for pickup '"+pickups[i].getName()+"'.");
				// A sensor without a trace still takes its row, so flat indices stay aligned.
				signals[index]=invalidArray;
				sigmas[index]=invalidArray;
			}
			index++;
		}

		for (int i=0;i<saddles.length;i++)
		{
			JPF fastSignal=getFastestSignal(saddles[i].getName());
			if (fastSignal!=null)
			{
				JPF fastSigma=estimateSigmaFromTimeWindow(fastSignal, tminForSigmaEstimate, tmaxForSigmaEstimate,null);
				JPF resampledSignal=resample(fastSignal, tmin, tmax, numSamples,"",1,Double.NaN);
				JPF resampledSigma=resample(fastSigma,tmin,tmax,numSamples,"",2,Double.NaN);

				// Saddle signals and their sigmas are both multiplied by 1/8, so relative
				// uncertainty is kept.
				signals[index]=Mat.mul((float[]) resampledSignal.getData(),1.0/8.0); //Scale saddle signals by 1/8
				sigmas[index]=Mat.mul((float[]) resampledSigma.getData(),1.0/8.0);
			}
			else
			{
				System.err.println("WARNING: No signal avaliable for saddle '"+saddles[i].getName()+"'.");
				signals[index]=invalidArray;
				sigmas[index]=invalidArray;
			}
			index++;
		}

		for (int i=0;i<fluxloops.length;i++)
		{
			JPF fastSignal=getFastestSignal(fluxloops[i].getName());
			if (fastSignal!=null)
			{
				JPF fastSigma=estimateSigmaFromTimeWindow(fastSignal, tminForSigmaEstimate, tmaxForSigmaEstimate,null);
				JPF resampledSignal=resample(fastSignal, tmin, tmax, numSamples,"",1,Double.NaN);
				JPF resampledSigma=resample(fastSigma,tmin,tmax,numSamples,"",2,Double.NaN);



				signals[index]=(float[]) resampledSignal.getData();

				sigmas[index]=(float[]) resampledSigma.getData();
			}
			else
			{
				System.err.println("WARNING: No signal avaliable for fluxloop '"+fluxloops[i].getName()+"'.");
				signals[index]=invalidArray;
				sigmas[index]=invalidArray;
			}
			index++;
		}

		for (int i=0;i<hallprobes.length;i++)
		{
			JPF fastSignal=getFastestSignal(hallprobes[i].getName());
			if (fastSignal!=null)
			{
				JPF fastSigma=estimateSigmaFromTimeWindow(fastSignal, tminForSigmaEstimate, tmaxForSigmaEstimate,null);
				JPF resampledSignal=resample(fastSignal, tmin, tmax, numSamples,"",1,Double.NaN);
				JPF resampledSigma=resample(fastSigma,tmin,tmax,numSamples,"",2,Double.NaN);



				signals[index]=(float[]) resampledSignal.getData();

				sigmas[index]=(float[]) resampledSigma.getData();
			}
			else
			{
				System.err.println("WARNING: No signal avaliable for hallprobe '"+hallprobes[i].getName()+"'.");
				signals[index]=invalidArray;
				sigmas[index]=invalidArray;
			}
			index++;
		}


		// The x axis is the row number 0..numDiagnostics-1 as floats.
		float[] x=(float[]) DataConvertPureJava.convert1DArray(OneLiners.linSpace(0,numDiagnostics-1,numDiagnostics),new float[numDiagnostics]);
		// Both PPFs get the same grid, built from tmin and tmax as floats, which
		// updatePreparedSignals compares with tstart and tend after reading back.
		writePPF(pulse.getInteger(), dda, signalDtype, uid,signals, x, OneLiners.linSpaceFloat((float) tmin, (float) tmax, numSamples));
		writePPF(pulse.getInteger(), dda, sigmaDtype, uid,sigmas, x, OneLiners.linSpaceFloat((float) tmin, (float) tmax, numSamples));
	}
	
	/**
	 * Estimates the one sigma signal fluctuation of a given signal by choosing a given time window and estimating the sigma fluctuation for that interval. 
	 * @param signal  The signal for which the one sigma signal fluctuation is estimated.
	 * @param tmin start time for uncertainty estimation
	 * @param tmax end time for uncertainty estimation
	 * @param postfix appended to the signal name, "_sigma" if null
	 * @return A JPF signal which has one sigma signal fluctuation for all t.
	 */
	private JPF estimateSigmaFromTimeWindow(JPF signal, double tmin, double tmax, String postfix)
	{
		// Reads the trace as doubles, takes samples between the two indices inclusive, and returns
		// a signal of the same length holding that one standard deviation at every time.
		double[] d=(double[]) signal.getDataAsType(double.class);
		double[] td=(double[]) signal.getTVectorAsType(double.class);
		
		// getNearestLowerIndex is applied to both ends, so the window runs from the tmin index to
		// the tmax index inclusive.
		int tminIndex=OneLiners.getNearestLowerIndex(td, tmin);
		int tmaxIndex=OneLiners.getNearestLowerIndex(td, tmax);
		
		// If tmaxIndex is below tminIndex, numSamples is zero or negative and the array allocation
		// fails or the window is empty.
		int numSamples=tmaxIndex-tminIndex+1;
		
		double[] window=new double[numSamples];
		
		for (int i=0;i<numSamples;i++)
			window[i]=d[i+tminIndex];
		
		// One value for the whole trace; any change of noise over time is not represented.
		double sigma=Algorithms.std(window);
				
		JPFDesc desc=signal.getDescriptor();
		desc.setSignal(desc.getSignal()+(postfix==null?"_sigma":postfix));
		
		// The time vector is cloned so the returned signal keeps its own copy.
		JPF ret=new JPF(desc, Mat.fillArray(sigma,td.length), td.clone());
		
		return ret;
	}
	/**
	 * Writes a PPF to the local data-signal cache at ServiceManager.getDataSignalsCachePath(); a
	 * null x gives a one-axis PPF, otherwise x is the second axis.
	 */
	private void writePPF(int pulse, String dda, String dtype,String writeUserId, Object signal, float[] x, float[] t) throws Exception
	{
		PPFDesc desc=new PPFDesc(pulse, dda, dtype,writeUserId);		
		// The PPF constructor is chosen by whether x is given.
		PPF ppf=x==null?new PPF(desc, signal, t):new PPF(desc, signal, x, t);
		ppf.writeToCache(ServiceManager.getDataSignalsCachePath());
		System.out.println("Written PPF: "+desc.toString());		
	}
	/**
	 * Total over all four types; equals hallprobeEndIndex()+1.
	 */
	private int numDiagnostics()
	{
		return pickups.size()+saddles.size()+fluxloops.size()+hallprobes.size();		
	}

	/**
	 * Reloads everything tied to the pulse when nothing is loaded yet or the pulse changed, then
	 * allocates empty interpolator arrays when they are missing or the time limits changed.
	 */
	@Override
	public void updateState() {
		// allDiagnostics is null after construction and after tidyUpState, so either triggers a
		// full reload.
		if(allDiagnostics==null || isAncestorChanged("pulse"))
		{
			// Order matters: limits reset before loading, TF currents reloaded for the new pulse,
			// the coefficient cache cleared, and preparedSignals nulled so the block below
			// reallocates with the new sensor count.
			resetTimeLimits();
			loadDiagnostics();
			loadTFCurrents();
			toroidalFieldDaqPrefixCache.clear();
			preparedSignals=null;
		}
		
		// The arrays start with null slots; the first prepared-signal access finds slot 0 null and
		// calls loadPreparedSignals.
		if (preparedSignals==null || isPropertyChanged("timeLimits"))
		{
			// Both arrays are sized from the maps just loaded, matching the flat layout.
			preparedSignals=new LinearInterpolation1D[numDiagnostics()];
			preparedSigmas=new LinearInterpolation1D[numDiagnostics()];
		}	
	}

	/**
	 * Releases loaded data; the next update sees allDiagnostics null and reloads.
	 */
	@Override
	public void tidyUpState() {
		super.tidyUpState();
		// enable, the reference arrays, the TF currents and the coefficient cache are kept; the
		// reload replaces them all except the cache, which it clears.
		allDiagnostics=null;
		pickups=null;
		saddles=null;
		fluxloops=null;
		hallprobes=null;
		badDiagnostics=null;
		
		pickupIndex=null;
		saddleIndex=null;
		fluxloopIndex=null;
		hallprobeIndex=null;
		preparedSignals=null;
		preparedSigmas=null;
	}
	
	//Lists of sensors employed by EFIT: the first entry is the EFIT PPF dtype, followed by the sensor names
	public static final String[][] efitSensorLists = {
	{"chib",
	 "CX01",
	 "CX02",
	 "CX03",
	 "CX04",
	 "CX05",
	 "CX06",
	 "CX07",
	 "CX08",
	 "CX09",
	 "CX10",
	 "CX11",
	 "CX12",
	 "CX13",
	 "CX14",
	 "CX15",
	 "CX16",
	 "CX17",
	 "CX18",
	 "TP201",
	 "TP202",
	 "TP203",
	 "TP204",
	 "TP205",
	 "TP206",
	 "TP207",
	 "TP208",
	 "TP209",
	 "TP210",
	 "TP211",
	 "TN201",
	 "TN202",
	 "TN203",
	 "TN204",
	 "TN205",
	 "TN206",
	 "TN207",
	 "TN208",
	 "TN209",
	 "TN210",
	 "TN211",
	 "P801B",
	 "P802B",
	 "P803B",
	 "P804B",
	 "P805B",
	 "P806B",
	 "P807B",
	 "UP801",
	 "UP802",
	 "UP803",
	 "UN801",
	 "UN802",
	 "UN803",
	 "UN804",
	 "I801",
	 "I802",
	 "I803",
	 "TP131",
	 "TP132",
	 "TP133",
	 "TP134",
	 "TP135",
	 "TP136",
	 "TP137",
	 "TN131",
	 "TN132",
	 "TN133",
	 "TN134",
	 "TN135",
	 "TN136",
	 "TN137",
	 "UP4E1",
	 "UP4E2",
	 "UP4E3",
	 "UP4E4",
	 "UN4E1",
	 "UN4E2",
	 "UN4E3",
	 "UN4E4",
	 "PP400",
	 "PP401",
	 "PP402",
	 "PP403",
	 "PP404",
	 "PP405",
	 "PP406",
	 "PP407",
	 "PN400",
	 "PN401",
	 "PN402",
	 "PN403",
	 "PN404",
	 "PN405",
	 "PN406",
	 "PN407",
	 "CY01",
	 "CY02",
	 "CY03",
	 "CY04",
	 "CY05",
	 "CY06",
	 "CY07",
	 "CY08",
	 "CY09",
	 "CY10",
	 "CY11",
	 "CY12",
	 "CY13",
	 "CY14",
	 "CY15",
	 "CY16",
	 "CY17",
	 "CY18",
	 "TP601",
	 "TP602",
	 "TP603",
	 "TP604",
	 "TP605",
	 "TP606",
	 "TP607",
	 "TP608",
	 "TP609",
	 "TP610",
	 "TP611",
	 "TN601",
	 "TN602",
	 "TN603",
	 "TN604",
	 "TN605",
	 "TN606",
	 "TN607",
	 "TN608",
	 "TN609",
	 "TN610",
	 "TN611",
	 "P801A",
	 "P802A",
	 "P803A",
	 "P804A",
	 "P805A",
	 "P806A",
	 "P807A",
	 "TP251",
	 "TP252",
	 "TP253",
	 "TP254",
	 "TP255",
	 "TP256",
	 "TP257",
	 "TN251",
	 "TN252",
	 "TN253",
	 "TN254",
	 "TN255",
	 "TN256",
	 "TN257",
	 "UP8E1",
	 "UP8E2",
	 "UP8E3",
	 "UP8E4",
	 "UN8E1",
	 "UN8E2",
	 "UN8E3",
	 "UN8E4",
	 "PP800",
	 "PP801",
	 "PP802",
	 "PP803",
	 "PP804",
	 "PP805",
	 "PP806",
	 "PP807",
	 "PN800",
	 "PN801",
	 "PN802",
	 "PN803",
	 "PN804",
	 "PN805",
	 "PN806",
	 "PN807"}, 
	{"chis",
	 "SX01",
	 "SX02",
	 "SX03",
	 "SX04",
	 "SX05",
	 "SX06",
	 "SX07",
	 "SX08",
	 "SX09",
	 "SX10",
	 "SX11",
	 "SX12",
	 "SX13",
	 "SX14",
	 "TS601",
	 "TS602",
	 "TS603",
	 "TS604",
	 "TS605",
	 "TS606",
	 "TS607",
	 "TS608",
	 "TS609",
	 "TS610",		
	 "TS611",
	 "TS612",
	 "S3O",
	 "S3I",
	 "S3U",
	 "S3L",
	 "SY01",
	 "SY02",
	 "SY03",
	 "SY04",
	 "SY05",
	 "SY06",
	 "SY07",
	 "SY08",
	 "SY09",
	 "SY10",
	 "SY11",
	 "SY12",
	 "SY13",
	 "SY14",
	 "TS201",
	 "TS202",
	 "TS203",
	 "TS204",
	 "TS205",
	 "TS206",
	 "TS207",
	 "TS208",
	 "TS209",
	 "TS210",
	 "TS211",
	 "TS212",
	 "S7O",
	 "S7I",
	 "S7U",
	 "S7L"}, 
	{"chif",
	 "FL05",
	 "FL11",
	 "FLRRU",
	 "FLRRL",
	 "FLD2",
	 "FLD3"}};

	
	
		
	
	
	/**
	 * Sets every enable request to 2, then sets 1 for each pickup, flux loop or saddle whose chi
	 * value in the matching EFIT PPF is positive at mid-pulse. Hall probe entries are never set to
	 * 1 here.
	 */
	public void setEnablesAsEFIT()
	{
		// The request array is edited in place and written back with setEnableRequest.
		int[] enReq = enable.getEnableRequest();
		for (int i=0;i<enReq.length;i++)
			enReq[i] = 2;

		JetMDSFetcher jmds=ServiceManager.getInstance().getJETMDSFetcher();

		// One EFIT PPF per list: the first entry gives its DTYPE, the rest name the sensors in PPF
		// row order.
		for (int i=0;i<efitSensorLists.length;i++)
		{
			PPF chiPPF = null;
			try {
				// Only RuntimeException is caught; then a message is printed and the whole list
				// keeps request 2.
				chiPPF = (PPF) jmds.getSig(new PPFDesc(pulse.getInteger(), "EFIT", efitSensorLists[i][0]));
			} catch (RuntimeException e) {
				System.err.println("Could not read EFIT PPF " + efitSensorLists[i][0] + " for sensor enabling, those sensors will all be disabled. Error follows: ");
				e.printStackTrace();
			}
			// chiPPF is null only when the read above failed.
			if (chiPPF!=null)
			{
				//The data is read as a 2D float array
				float[][] chi = (float[][]) chiPPF.getData();
				// ti is the middle time column, e.g. 7 for 15 columns; only that one time decides
				// each sensor.
				int ti = chi[0].length/2;  // get sensor values for mid-pulse to decide if working or not.
				// Rows beyond either the name list or the PPF are ignored, so a shorter PPF leaves
				// the remaining names at 2.
				int n = Math.min(efitSensorLists[i].length-1,chi.length);
				for (int j=0;j<n;j++)
				{
					// Row j belongs to name j+1, since entry 0 is the DTYPE.
					if (chi[j][ti] > 0.0f)
					{
						// A name may match in several index maps; each match sets its own flat
						// slot.
						Integer puIdx = pickupIndex.get(efitSensorLists[i][j+1]);
						
						if (puIdx!=null) // if its a pickup
							enReq[pickupStartIndex() + puIdx] = 1;
						
						Integer flIdx = fluxloopIndex.get(efitSensorLists[i][j+1]);
						
						if (flIdx!=null) // if its a fluxloops
							enReq[fluxloopStartIndex() + flIdx] = 1;
						
						Integer slIdx = saddleIndex.get(efitSensorLists[i][j+1]);
						
						if (slIdx!=null) // if its a saddle sensor
							enReq[saddleStartIndex() + slIdx] = 1;
					}
					
					
				}
			}

		}

		// updateEnable applies the new requests together with the existing statuses, so channels
		// marked bad keep their status.
		enable.setEnableRequest(enReq);
		enable.updateEnable();
		// Recorded as a property change named "enable" so dependants see the new enables.
		setChanged("enable");
	}
	
	
}
