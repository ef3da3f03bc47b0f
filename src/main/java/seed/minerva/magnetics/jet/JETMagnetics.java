package seed.minerva.magnetics.jet;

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

import seed.minerva.diagnostics.ServiceManager;
import seed.ws.diagnostics.types.Diagnostic;
import seed.ws.diagnostics.types.FluxLoop;
import seed.ws.diagnostics.types.HallProbe2D;
import seed.ws.diagnostics.types.PickupCoil2D;
import seed.ws.diagnostics.types.SaddleCoil2D;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.DotId;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Token;

import signals.JET.JPF;
import signals.JET.PPF;

import otherSupport.NotImplementedException;

/**
 * <p>
 * This class provides interactive access to the 
 * magnetics diagnostics registered in XBase as well as
 * assistance with using the signals in equivalent sets
 * (i.e., sensors located at nominally identical positions).</p>
 */
public class JETMagnetics 
{
	// General variables.
	/**
	 * True if the currently set pulse number differs from the one that
	 * was set during the last call to "update".
	 */
	boolean pulseChanged = true;
	/**
	 * True if the currently set time-base differs from the one that
	 * was set during the lat call to "update".
	 */
	boolean timebaseChanged = true;
	/**
	 * All signals for the currently set pulse and time-base.
	 */
	double[][] signals;
	/**
	 * The present pulse number set (sic!).
	 */
	int pulse = -1;
	/**
	 * Start-time for the query interval.
	 */
	double from = Double.NaN;
	/**
	 * Stop-time for the query interval.
	 */
	double to = Double.NaN;
	/**
	 * The number of time-instants in the interval to include.
	 */
	int numTimes = -1;
	/**
	 * True if the signals should be corrected for pick-up from the toroidal field.
	 */
	boolean doToroidalFieldCompensation = true;
	/**
	 * The fetcher used for retrieving the JET data signals (cached).
	 */
	JetMDSFetcher jmds;
	/**
	 * The XBase token for the current connection.
	 */
	Token token;
	/**
	 * The XBase interface.
	 */
	XBase_PortType xbase;
	/**
	 * The XBase collection used. Default is "PUBLIC".
	 */
	String collection = "PUBLIC";
	/**
	 * The XBase username. Default is "guest".
	 */
	String xbaseUser = "guest";
	/**
	 * The XBase password for the corresponding user. Default is "guest".
	 */
	String xbasePwd = "guest";
	// Data channels
	/**
	 * The possible names for the data channels.
	 */
	String[] daqPrefices = new String[]{"CDH","CDE","CF","C2","C1H","C2E","CQH","CQH","C1"};
	// Available diagnostics.
	EntityReference[] allDiagnosticsRef;
	EntityReference[] pickupsRef;
	EntityReference[] saddlesRef;
	EntityReference[] fluxloopsRef;
	EntityReference[] hallprobesRef;
	// Data acquisition associations w.r.t. the sensors
	EntityReference[][] daqConnections;	
	// All diagnostic info.
	LinkedHashMap<String,Diagnostic> allDiagnostics;
	LinkedHashMap<String,PickupCoil2D> pickups;
	LinkedHashMap<String,SaddleCoil2D> saddles;
	LinkedHashMap<String,FluxLoop> fluxloops;
	LinkedHashMap<String,HallProbe2D> hallprobes;
	/*
	 * Key: Diagnostic ID
	 */
	LinkedHashMap<String,String> toroidalFieldDaqPrefixCache = new LinkedHashMap<String, String>();
	/**
	 * Interpolation of the "odd" toroidal-field coils.
	 */
	LinearInterpolation1D Iodd;
	/**
	 * Interpolation of the "even" toroidal-field coils.
	 */
	LinearInterpolation1D Ieven;
	/**
	 * The radial or vertical tolerance for considering two 
	 * magnetic diagnostics as equivalent (m).
	 */
	double tolDist = 0.005;
	/**
	 * The maximum difference in poloidal angle allowed for considering
	 * two magnetic diagnostics as equivalent (rad).
	 */
	double tolAngle = 0.03;
	
	
	/**
	 * Here goes the initialisation of the current instance of
	 * the JETMagnetics interface.
	 */
	public JETMagnetics()
	{
		this.jmds = new JetMDSFetcher(ServiceManager.getDataSignalsCachePath());
	}
	
	
	/**
	 * Failures are only printed. xbase then stays null, and the next XBase query fails inside
	 * loadDiagnostics.
	 */
	private void initXbase()
	{
		if (this.xbase==null)
		{
			try
			{
				this.xbase = ServiceManager.getInstance().getXBase();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	
	private void loadTFCurrents()
	{
		// Odd TF coils
		JPFDesc desc = new JPFDesc(pulse, "DA", "C2-ITFODD", false, false);
		// The odd and even TF coil currents for the current pulse are stored as interpolants so
		// they can be evaluated at any sample time of a compensated signal. A fetch failure
		// propagates out of update.
		JPF jpf = (JPF)this.jmds.getSig(desc);
		this.Iodd = new LinearInterpolation1D((double[])jpf.getTVectorAsType(double.class), (double[])jpf.getDataAsType(double.class));
		// Even TF coils
		desc = new JPFDesc(pulse, "DA", "C2-ITFEVN", false, false);
		jpf = (JPF)this.jmds.getSig(desc);
		this.Ieven = new LinearInterpolation1D((double[])jpf.getTVectorAsType(double.class), (double[])jpf.getDataAsType(double.class));
	}
	
	
	private void loadDiagnostics()
	{
		// Diagnostic storage
		this.allDiagnostics = new LinkedHashMap<String, Diagnostic>();
		this.pickups = new LinkedHashMap<String, PickupCoil2D>();
		this.saddles = new LinkedHashMap<String, SaddleCoil2D>();
		this.fluxloops = new LinkedHashMap<String, FluxLoop>();
		this.hallprobes = new LinkedHashMap<String, HallProbe2D>();
		
		try
		{
			// Diagnostic references
			this.allDiagnosticsRef = (EntityReference[])xbase.getEntity(this.token, 
					"jet.diagnostics.magnetics.all", this.collection);
			
			this.pickupsRef = (EntityReference[])xbase.getEntity(this.token, 
					"jet.diagnostics.magnetics.pickupcoils", this.collection);
			
			this.saddlesRef = (EntityReference[])xbase.getEntity(this.token, 
					"jet.diagnostics.magnetics.saddlecoils", this.collection);
			
			this.fluxloopsRef = (EntityReference[])xbase.getEntity(this.token, 
					"jet.diagnostics.magnetics.fluxloops", this.collection);
			
			this.hallprobesRef = (EntityReference[])xbase.getEntity(this.token, 
					"jet.diagnostics.magnetics.hallprobes",this.collection);
			
			// DAQ prefices
			this.daqConnections = new EntityReference[daqPrefices.length][];
			// daqConnections[i] holds the diagnostics sampled by daqPrefices[i]; getFastestSignal
			// and diagnosticExistsForDaqPrefix rely on this index alignment.
			for (int i=0;i<this.daqPrefices.length;i++)
			{
				this.daqConnections[i] = (EntityReference[])xbase.getEntity(this.token, 
						"jet.diagnostics.magnetics.daq-prefix."+daqPrefices[i], "PUBLIC");
			}
			
			// Load all diagnostics
			DotId id;
			Diagnostic diagnostic;
			
			// allDiagnostics is keyed by dot id and holds every diagnostic object. The category
			// maps below take their values from it, so they share the same objects.
			for (EntityReference ref : this.allDiagnosticsRef)
			{
				id = (DotId)ref.getId();
				diagnostic = (Diagnostic)this.xbase.getEntity(this.token, id, this.collection);
				System.out.println("Got "+diagnostic.getName());
				this.allDiagnostics.put(id.getDotid(), diagnostic);
			}
			
			String dotId;
			
			// Load pickups
			for (EntityReference ref : this.pickupsRef)
			{
				dotId = ((DotId)ref.getId()).getDotid();
				// A dot id present in a category list but absent from the "all" list yields a null
				// entry here. An entity of another type fails the cast and surfaces as the
				// RuntimeException below.
				this.pickups.put(dotId, (PickupCoil2D)this.allDiagnostics.get(dotId));
			}
			// Load saddles
			for (EntityReference ref : this.saddlesRef)
			{
				dotId = ((DotId)ref.getId()).getDotid();
				this.saddles.put(dotId, (SaddleCoil2D)this.allDiagnostics.get(dotId));
			}
			// Load flux loops
			for (EntityReference ref : this.fluxloopsRef)
			{
				dotId = ((DotId)ref.getId()).getDotid();
				this.fluxloops.put(dotId, (FluxLoop)this.allDiagnostics.get(dotId));
			}
			// Load Hall-probes
			for (EntityReference ref : this.hallprobesRef)
			{
				dotId = ((DotId)ref.getId()).getDotid();
				this.hallprobes.put(dotId, (HallProbe2D)this.allDiagnostics.get(dotId));
			}
			
			// Create space for all signals.
			this.signals = new double[this.allDiagnostics.size()][];
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			// Any failure ends here, including one caused by a null xbase left by initXbase; the
			// maps stay in their freshly emptied state.
			throw new RuntimeException("Could not retrieve data from xbase.");
		}
	}	
	
	
	/**
	 * If a toroidal field compensation is carried out whenever linear
	 * combinations of the sensors are computed.
	 * 
	 * @param 	doToroidalFieldCompensation		True of a toroidal field compensation should be carried out. Default is true.
	 */
	public void setToroidalFieldCompensation(boolean doToroidalFieldCompensation)
	{
		this.doToroidalFieldCompensation = doToroidalFieldCompensation;
	}
	
	
	/**
	 * <p>If a toroidal field compensation is carried out whenever linear
	 * combinations of the sensors are computed.</p>
	 * 
	 * @return True of a toroidal field compensation is to be carried out, false otherwise.
	 */
	public boolean getToroidalFieldCompensation()
	{
		return this.doToroidalFieldCompensation;
	}
	
	
	/**
	 * <p>Returns the highest time-resolution data requested using the
	 * DAQ channel prefices given above.</p>
	 * 
	 * @param 	id		The identifier for the diagnostic.
	 * @return	The requested signal if it could be retrieved.
	 */
	public JPF getFastestSignal(final String id)
	{
		this.update();
		JPF signal = null;
		JPF signal2 = null;
		
		// The array order of daqPrefices is the search priority here and in the coefficient
		// fallback of getSignal. daqConnections is filled in the same order, so index i refers to
		// the same prefix in both arrays.
		for (int i=0;i<this.daqPrefices.length;i++)
		{
			String prefix=daqPrefices[i];
			try
			{	
				// Check first if there is a data signal with that prefix, and then
				// if that DAQ-channel actually samples the diagnostic under interest.
				if (daqConnections[i]!=null && this.diagnosticExistsForDaqPrefix(id, prefix))
				{	
					signal = this.getSignal(id, prefix);
					// Only the CF prefix gets a C2 companion; for every other prefix signal2 stays
					// null and the single signal is returned without merging.
					if (prefix.equals("CF"))
					{
						signal2 = this.getSignal(id, "C2");
					}
					// The first prefix, in daqPrefices order, that lists this diagnostic ends the
					// search even if getSignal returned null for it. A null then reaches the
					// exception below instead of a later prefix being tried.
					break;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		if (signal==null)
		{
			throw new RuntimeException("No signal for id "+id+" could be found.");
		}
		else 
		{
			if (signal!=null && signal2!=null)
			{
				// The merged signal gets a descriptor of its own, with "_TF" appended when
				// compensation is on, so it can be told apart from the raw CF and C2 channels.
				JPFDesc desc = new JPFDesc(this.pulse,"DA", "CFC2-"+this.nameFromId(id)+(this.doToroidalFieldCompensation?"_TF":""), false, false);
				// Merge the two signals: C2 samples before and after the CF window.
				float[] d1 = (float[])signal.getData();
				float[] d2 = (float[])signal2.getData();
				
				float[] t1 = (float[])signal.getTVector();
				float[] t2 = (float[])signal2.getTVector();
				
				int numBefore = -1;
				int numAfter = 0;
				int indexAfter = -1;
				
				// Scans the C2 time vector once. numBefore becomes the index of the first C2
				// sample at or after the first CF time. indexAfter becomes the first C2 sample
				// strictly after the last CF time, and the break stops the scan there. Example: C2
				// times {0,1,2,3,4,5} and CF times spanning 1.5 to 3.5 give numBefore=2 and
				// indexAfter=4.
				for (int i=0;i<t2.length;i++)
				{
					// The numBefore==-1 guard keeps only the first qualifying index, so later C2
					// samples inside the CF window do not overwrite it.
					if (numBefore==-1 && t2[i]>=t1[0])
					{
						numBefore = i;
					}
					
					if (t2[i]>t1[t1.length-1])
					{
						indexAfter = i;
						// This equals t2.length-indexAfter, the count of C2 samples from
						// indexAfter to the end; in the example above 6-4=2.
						numAfter = t2.length-(i-1)-1;
						break;
					}
				}
				
				if (numBefore==-1)
				{
					numBefore = t2.length;
				}
				
				// The merged length is the C2 samples before the CF window, plus all CF samples,
				// plus the C2 samples after it; in the example 2+len(CF)+2. The three loops below
				// must fill exactly this many entries, in time order.
				float[] tvec = new float[numBefore+t1.length+numAfter];
				float[] d = new float[numBefore+t1.length+numAfter];
				
				int index = 0;
				
				for (int i=0;i<numBefore;i++,index++)
				{
					tvec[index] = t2[i];
					d[index] = d2[i];
				}
				
				for (int i=0;i<t1.length;i++,index++)
				{
					tvec[index] = t1[i];
					d[index] = d1[i];
				}
				
				// Copies from indexAfter onward, so C2 samples lying inside the CF window are
				// dropped and the CF data take their place.
				for (int i=0;i<numAfter;i++,index++)
				{
					tvec[index] = t2[indexAfter+i];
					d[index] = d2[indexAfter+i];
				}
				
				signal = new JPF(desc, d, tvec);
			}
		}
		return signal;
	}
	
	/**
	 * <p>Returns the IDs for all available pick-up coils.</p>
	 * 
	 * @return A list of identifiers.
	 */
	public String[] getPickupIds()
	{
		this.update();
		return this.pickups.keySet().toArray(new String[0]);
	}
	
	/**
	 * <p>Returns the IDs for all available saddle coils.</p>
	 * 
	 * @return A list of identifiers.
	 */
	public String[] getSaddleIds()
	{
		this.update();
		return this.saddles.keySet().toArray(new String[0]);
	}
	
	/**
	 * <p>Returns the IDs for all available flux loops.</p>
	 * 
	 * @return A list of identifiers.
	 */
	public String[] getFluxloopIds()
	{
		this.update();
		return this.fluxloops.keySet().toArray(new String[0]);
	}
	
	/**
	 * <p>Returns the IDs for all available Hall-probes.</p>
	 * 
	 * @return A list of identifiers.
	 */
	public String[] getHallprobeIds()
	{
		this.update();
		return this.hallprobes.keySet().toArray(new String[0]);
	}
	
	/**
	 * Returns the identifiers for all available diagnostics w.r.t. the
	 * currently defined pulse number.
	 * 
	 * @return	An array with the identifiers.
	 */
	public String[] getAllIds()
	{
		this.update();
		return allDiagnostics.keySet().toArray(new String[0]);
	}
	
	
	/**
	 * Returns true if the diagnostic identified by the presented
	 * identifier exists for the currently set pulse w.r.t. the 
	 * requested DAQ channel prefix.
	 * 
	 * @param	id				The identifier for the diagnostic.
	 * @param	daqPrefix		The prefix for the DAQ channel to check.
	 * @return	True if the diagnostic exists for the requested DAQ channel.
	 */
	public boolean diagnosticExistsForDaqPrefix(final String id, final String daqPrefix)
	{
		int index = this.daqIndex(daqPrefix);
		for (int j=0;j<this.daqConnections[index].length;j++)
		{
			if (((DotId)daqConnections[index][j].getId()).getDotid().equals(id))
			{
				return true;
			}
		}
		return false;
	}
	
	
	/**
	 * <p>Returns the data associated with the diagnostic identified by the
	 * provided identifier.</p>
	 * 
	 * <p>If toroidal field cancellation is enabled in order to cancel pickup from 
	 * the toroidal field coils, and if the calculation for fetching the cancellation
	 * coefficients is successful, then get-signal will return a clone of the original
	 * signal with a specifying data channel signal descriptor so that the signal can
	 * be stored.</p>
	 * 
	 * @param 	id			The identifier of the magnetic to extract.
	 * @param 	daqPrefix 	The prefix for the DAQ channel associated with the diagnostic.
	 * @return A signal object with the signal-descriptor specifying the pulse-number (server-side), 
	 * 		   diagnostic-name, and time-vector and data.
	 */
	public JPF getSignal(final String id, final String daqPrefix)
	{
		this.update();
		// Strip away the diagnostics name from the name
		final String name = this.nameFromId(id);
		JPF signal = null;
		
		try
		{
			JPFDesc jpfDesc = new JPFDesc(this.pulse,"DA", daqPrefix+"-"+name, false, false);
			// The raw signal is assigned before compensation starts, so any later failure in this
			// block still returns it uncompensated. If this fetch itself fails, the method returns
			// null.
			signal = (JPF)this.jmds.getSig(jpfDesc);
			
			if (this.doToroidalFieldCompensation)
			{
				// The signal descriptor for the current signal and the coefficient.
				JPFDesc desc = null;
				
				// Get the signal and coefficient descriptor for the odd coil current.
				JPF tfo = null;
				// Get the daqPrefix for cancellation coefficients
				String daqPrefixTF = toroidalFieldDaqPrefixCache.get(id);

				// If the daqPrefix is unknown for the current diagnostic, then retrieve the coefficients
				// for the given channel (C2 instead of CF), and if that fails, try all other daq prefices 
				// as well. Otherwise simply fetch the coefficients for the cached prefix.
				if (daqPrefixTF==null)
				{
					// The coefficients for CF are taken from the C2 channel.
					daqPrefixTF = daqPrefix.equals("CF")?"C2":daqPrefix;
					try
					{
						desc = new JPFDesc(this.pulse,"DA", daqPrefixTF+"-"+name+"<TFO", false, false);
						tfo = (JPF)this.jmds.getSig(desc);
					}
					catch (Exception ex1)
					{
						// Try our cancellation coefficient on all data channels.
						for (int i=0;i<this.daqPrefices.length;i++)
						{
							// daqPrefixTF is left at the last tried prefix when all of them fail,
							// but that value is never cached because the throw below follows.
							daqPrefixTF = daqPrefices[i];
							try
							{
								desc = new JPFDesc(this.pulse,"DA", daqPrefixTF+"-"+name+"<TFO", false, false);
								tfo = (JPF)this.jmds.getSig(desc);
								break;
							}
							catch (Exception ex)
							{
								// No good. Try again. 
							}
						}
						
						// If no TF cancellation coefficients could be found, then give up and 
						// return the uncompensated signal.
						if (tfo==null)
						{
							throw new RuntimeException("No toroidal field compensation coefficients could be found for "+id);
						}
					}
					// Store the best TF compensation for the given signal.
					this.toroidalFieldDaqPrefixCache.put(id, daqPrefixTF);
				}
				// Otherwise simply try the given.
				else
				{
					desc = new JPFDesc(this.pulse,"DA", daqPrefixTF+"-"+name+"<TFO", false, false);
					tfo = (JPF)this.jmds.getSig(desc);
				}
				
				// The even coefficient is read from the same prefix that produced the odd one,
				// with no fallback. If it is missing, the outer catch prints the error and the raw
				// signal fetched above is returned.
				desc = new JPFDesc(this.pulse,"DA", daqPrefixTF+"-"+name+"<TFE", false, false);
				JPF tfe = (JPF)this.jmds.getSig(desc);
				
				// Get the descriptor for the correct cancellation current
				final double codd = ((double[])tfo.getDataAsType(double.class))[0];
				final double ceven = ((double[])tfe.getDataAsType(double.class))[0];
				
				// Extract raw data
				final float[] data = (float[])signal.getData();
				final float[] t = (float[])signal.getTVectorAsType(float.class);
				
				// Subtract the toroidal field pick-up.
				for (int i=0;i<data.length;i++)
				{
					// Subtracts the pick-up as codd*Iodd(t)+ceven*Ieven(t) at each sample time.
					// Example: raw 1.0, codd=0.002 with Iodd=100 and ceven=0.001 with Ieven=100
					// gives 1.0-0.2-0.1=0.7. Iodd and Ieven belong to the pulse loaded in the last
					// update, which is why update runs at the top of this method.
					data[i] = (float)(data[i]-codd*this.Iodd.eval(t[i])-ceven*this.Ieven.eval(t[i]));
				}
				
				// The descriptor returned differs slightly from the native to allow for storage.
				jpfDesc.setSignal(daqPrefix+"-"+name+"_TF");
				// Uses the same time vector t as the raw signal; only the data and the signal name
				// differ.
				signal = new JPF(jpfDesc, data, t);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		
		return signal;
	}
	
	
	/**
	 * Resamples the current signal onto the newly provided time-base
	 * and returns an object identical to the otiginal except for the
	 * modified time-base.
	 * 
	 * @param 	signal			The signal to resample.
	 * @param 	tfrom			The start-time.
	 * @param	tto				The stop-time.
	 * @param	numt			The total numner of samples in the time interval.
	 * @param	postfix			A string appended to the signal identifier.
	 * @return	The resampled signal.
	 */
	public JPF resample(JPF signal, double tfrom, double tto, int numt, String postfix)
    {
        double[]     t = (double[])signal.getTVectorAsType(double.class);
        double[]     d = (double[])signal.getDataAsType(double.class);
        
        LinearInterpolation1D interp = new LinearInterpolation1D(t, d, 1, Double.NaN);
        double[]             tnew = OneLiners.linSpace(tfrom, tto, numt);
        double[]             dnew = interp.eval(tnew);

        // The output is narrowed to float, matching the float arrays JPF is built from elsewhere
        // in this class.
        float[]     tnewf = (float[])DataConvertPureJava.convert1DArray(tnew, new float[tnew.length]);
        float[]     dnewf = (float[])DataConvertPureJava.convert1DArray(dnew, new float[dnew.length]);

        JPFDesc     desc = signal.getDescriptor();
        // postfix is appended to the name in the descriptor obtained from the signal; an empty
        // postfix leaves the name unchanged.
        desc.setSignal(desc.getSignal()+postfix);

        return new JPF(desc, dnewf, tnewf);
    }
	
	
	/**
	 * <p>Updates the interface to reflect the time of the transaction and the time that 
	 * the requested diagnostic information corresponds to.</p>
	 * 
	 * @param transactionDate The time of the transaction.
	 * @param factualDate The time-date.
	 */
	public void setDate(Calendar transactionDate, Calendar factualDate)
	{
		if (this.xbase==null)
		{
			this.initXbase();
		}
		try
		{
			this.token = this.xbase.getToken(this.xbaseUser, this.xbasePwd, transactionDate, factualDate);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	
	private void initToken()
	{
		System.out.println("Token intialised to latest date.");
		// Null dates are passed through to getToken; the printed message treats that as the latest
		// date.
		this.setDate(null, null);
	}
	
	
	/**
	 * Set a token that can be used for retrieving the diagnostic signals.
	 * @param token The token to use.
	 */
	public void setToken(Token token)
	{
		this.token = token;
	}
	
	
	/**
	 * Set an XBase object for fetching the diagnostics without having
	 * to establish the connection.
	 * 
	 * @param xbase The XBase object to use.
	 */
	public void setXbase(XBase_PortType xbase)
	{
		this.xbase = xbase;
	}
	
	
	/**
	 * <p>Returns an array with all defined pickup coils.</p>
	 * 
	 * @return	An array with references to all defined Pickups.
	 */
	public PickupCoil2D[] getPickups()
	{
		this.update();
		return this.pickups.values().toArray(new PickupCoil2D[this.pickups.values().size()]);
	}
	
	
	/**
	 * <p>Returns an array with all defined saddle coils.</p>
	 * 
	 * @return	An array with references to all defined Saddles.
	 */
	public SaddleCoil2D[] getSaddles()
	{
		this.update();
		return this.saddles.values().toArray(new SaddleCoil2D[this.saddles.values().size()]);
	}
	
	
	/**
	 * <p>Returns an array with all defined flux loops.</p>
	 * 
	 * @return	An array with references to all defined Flux loops.
	 */
	public FluxLoop[] getFluxloops()
	{
		this.update();
		return this.fluxloops.values().toArray(new FluxLoop[this.fluxloops.values().size()]);	
	}
	
	
	/**
	 * <p>Returns an array with all defined Hall-probes.</p>
	 * 
	 * @return	An array with references to all defined Hall-probes.
	 */
	public HallProbe2D[] getHallprobes()
	{
		this.update();
		return this.hallprobes.values().toArray(new HallProbe2D[this.hallprobes.values().size()]);
	}
	
	
	/**
	 * <p>Returns all pickup coils sampled by the DAQ channel
	 * with the given prefix.</p>
	 * 
	 * @param	daqPrefix	The prefix for the data acquisition system.
	 * @return	An array with references to all pickup coils sampled by the given data channel.
	 */
	public PickupCoil2D[] getPickupsForDaq(String daqPrefix)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns all saddle coils sampled by the DAQ channel
	 * with the given prefix.</p>
	 * 
	 * @param	daqPrefix	The prefix for the data acquisition system.
	 * @return	An array with references to all saddle coils sampled by the given data channel.
	 */
	public PickupCoil2D[] getSaddlesForDaq(String daqPrefix)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns all Hall-probes sampled by the DAQ channel
	 * with the given prefix.</p>
	 * 
	 * @param	daqPrefix	The prefix for the data acquisition system.
	 * @return	An array with references to all Hall-probes sampled by the given data channel.
	 */
	public PickupCoil2D[] getHallprobesForDaq(String daqPrefix)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns a two-dimensional array for all grouped pick-up coils. That is, all equivalent
	 * pick-up coils (those that have the same position and poloidal angle) are grouped together so that
	 * each row in the returned structure contains the pick-up coils that belong to the same
	 * equivalence set. That is, retval[0]={h1, h2, c1, c2}, retval[1]={d1, d2, d3}, ...</p>
	 * 
	 * <p>Coils for which their is no equivalent coil will be returned as a single element. The
	 * tolerance for equivalence can be adjusted using the tolDist and tolAngle parameters.</p>	
	 * 
	 * @return	An array with references to all groups of equivalent pick-up coils in the tokamak.
	 */
	public PickupCoil2D[][] getEquivalentPickups()
	{
		this.update();
		LinkedHashSet<LinkedHashSet<PickupCoil2D>> equivalenceSets = new LinkedHashSet<LinkedHashSet<PickupCoil2D>>();
		
		// Equivalence is not transitive: A can match B and B can match C while A and C differ. The
		// groups seeded from different coils can therefore overlap, and a coil can appear in more
		// than one row. The outer LinkedHashSet removes only groups with exactly the same members.
		for (String id : this.pickups.keySet())
		{
			LinkedHashSet<PickupCoil2D> set = new LinkedHashSet<PickupCoil2D>();
			for (PickupCoil2D d : getEquivalentPickups(id))
			{
				set.add(d);
			}
			equivalenceSets.add(set);
		}
		// Rows follow the key order of pickups, which is the order of the XBase category list.
		PickupCoil2D[][] ret = new PickupCoil2D[equivalenceSets.size()][];
		int index = 0;
		for (Set<PickupCoil2D> set : equivalenceSets)
		{
			ret[index++] = set.toArray(new PickupCoil2D[set.size()]);
		}
		return ret;
	}
	
	
	/**
	 * <p>Returns all pickup coils sampled by the DAQ channel
	 * with the given prefix grouped in their respective equivalence
	 * sets.</p>
	 * 
	 * @param	daqPrefix	The prefix for the data acquisition system.
	 * @return	A jagged array with references to all groups of pickup coils from the given data channel.
	 */
	public PickupCoil2D[][] getEquivalentPickupsForDaq(String daqPrefix)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns a one-dimensional array for all pick-up coils equivalent
	 * to the one identified by the presented ID. Equivalence means that
	 * the coils have the same position and poloidal angle within the series
	 * of tolerances presented.</p>
	 * 
	 * @param	pickupId		The ID of the pick-up coil for which the equivalent coils should be found.
	 * @return	An array with references to all equivalent pick-up coils in the tokamak.
	 */
	public PickupCoil2D[] getEquivalentPickups(String pickupId)
	{
		this.update();
		// pickupId must be a key of pickups; otherwise ref is null and the first comparison
		// throws.
		PickupCoil2D ref = this.pickups.get(pickupId);
		
		Set<PickupCoil2D> ret = new LinkedHashSet<PickupCoil2D>();
		for (PickupCoil2D diag : this.pickups.values())
		{
			// The reference coil matches itself, so a coil with no partner still returns a
			// one-element array as long as both tolerances are positive.
			if (this.equalDist(ref.getR(), diag.getR()) && 
				this.equalDist(ref.getZ(), diag.getZ()) &&
				this.equalAngle(ref.getPoloidalAngle(), diag.getPoloidalAngle()))
			{
				ret.add(diag);
			}
		}
		
		return ret.toArray(new PickupCoil2D[ret.size()]);
	}
	
	
	/**
	 * <p>Returns a two-dimensional array for all grouped saddle coils. That is, all equivalent
	 * saddle coils (those that have the same inner and outer positions) are grouped together so that
	 * each row in the returned structure contains the saddle coils that belong to the same
	 * equivalence set. That is, retval[0]={h1, h2, c1, c2}, retval[1]={d1, d2, d3}, ...</p>
	 * 
	 * <p>Coils for which there is no equivalent coil will be returned as a single element. The
	 * tolerance for equivalence can be adjusted using the tolDist parameter.</p>	
	 * 
	 * @return	An array with references to all groups of equivalent saddle coils in the tokamak.
	 */
	public SaddleCoil2D[][] getEquivalentSaddles()
	{
		this.update();
		LinkedHashSet<LinkedHashSet<SaddleCoil2D>> equivalenceSets = new LinkedHashSet<LinkedHashSet<SaddleCoil2D>>();
		
		for (String id : this.saddles.keySet())
		{
			LinkedHashSet<SaddleCoil2D> set = new LinkedHashSet<SaddleCoil2D>();
			for (SaddleCoil2D d : getEquivalentSaddles(id))
			{
				set.add(d);
			}
			equivalenceSets.add(set);
		}
		SaddleCoil2D[][] ret = new SaddleCoil2D[equivalenceSets.size()][];
		int index = 0;
		for (Set<SaddleCoil2D> set : equivalenceSets)
		{
			ret[index++] = set.toArray(new SaddleCoil2D[set.size()]);
		}
		return ret;
	}
	
	
	/**
	 * <p>Returns a one-dimensional array for all saddle coils equivalent
	 * to the one identified by the presented ID. Equivalence means that
	 * the coils have the same inner and outer radii and heights within 
	 * the distance tolerance.</p>
	 * 
	 * @param	saddleId		The ID of the saddle coil for which the equivalent coils should be found.
	 * @return	An array with references to all equivalent saddle coils in the tokamak.
	 */
	public SaddleCoil2D[] getEquivalentSaddles(String saddleId)
	{
		this.update();
		SaddleCoil2D ref = this.saddles.get(saddleId);
		
		Set<SaddleCoil2D> ret = new LinkedHashSet<SaddleCoil2D>();
		for (SaddleCoil2D saddle : this.saddles.values())
		{
			// All four corner coordinates must match within tolDist; no angle check applies to
			// saddle coils.
			if (this.equalDist(ref.getInnerRadius(), saddle.getInnerRadius()) && 
				this.equalDist(ref.getInnerZ(), saddle.getInnerZ()) && 
				this.equalDist(ref.getOuterRadius(), saddle.getOuterRadius()) && 
				this.equalDist(ref.getOuterZ(), saddle.getOuterZ()))			
			{
				ret.add(saddle);
			}
		}
		
		return ret.toArray(new SaddleCoil2D[ret.size()]);
	}
	
	
	/**
	 * <p>Returns all saddle coils sampled by the DAQ channel
	 * with the given prefix grouped in their respective equivalence
	 * sets.</p>
	 * 
	 * @param	daqPrefix	The prefix for the data acquisition system.
	 * @return	A jagged array with references to all groups of saddle coils from the given data channel.
	 */
	public PickupCoil2D[][] getEquivalentSaddlesForDaq(String daqPrefix)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns a two-dimensional array for all grouped flux loops. That is, all 
	 * (nominally) equivalent flux loops (those that have the same radius and height) are grouped together 
	 * so that each row in the returned structure contains the flux loops that belong to the 
	 * same equivalence set. That is, retval[0]={h1, h2, c1, c2}, retval[1]={d1, d2, d3}, ...</p>
	 * 
	 * <p>Coils for which their is no equivalent coil will be returned as a single element.</p>	
	 * 
	 * @return	An array with references to all groups of equivalent flux loops in the tokamak.
	 */
	public FluxLoop[][] getEquivalentFluxloops()
	{
		this.update();
		LinkedHashSet<LinkedHashSet<FluxLoop>> equivalenceSets = new LinkedHashSet<LinkedHashSet<FluxLoop>>();
		
		for (String id : this.fluxloops.keySet())
		{
			LinkedHashSet<FluxLoop> set = new LinkedHashSet<FluxLoop>();
			for (FluxLoop d : getEquivalentFluxloops(id))
			{
				set.add(d);
			}
			equivalenceSets.add(set);
		}
		FluxLoop[][] ret = new FluxLoop[equivalenceSets.size()][];
		int index = 0;
		for (Set<FluxLoop> set : equivalenceSets)
		{
			ret[index++] = set.toArray(new FluxLoop[set.size()]);
		}
		return ret;
	}
	
	
	/**
	 * <p>Returns a one-dimensional array for all flux loops equivalent
	 * to the one identified by the presented ID. Equivalence means that
	 * the loops have the same radius and height within the series
	 * of tolerances presented.</p>
	 * 
	 * @param	fluxloopId		The ID of the flux loop for which the equivalent loops should be found.
	 * @return	An array with references to all equivalent flux loops in the tokamak.
	 */
	public FluxLoop[] getEquivalentFluxloops(String fluxloopId)
	{
		this.update();
		FluxLoop ref = this.fluxloops.get(fluxloopId);
		
		Set<FluxLoop> ret = new LinkedHashSet<FluxLoop>();
		for (FluxLoop fluxloop : this.fluxloops.values())
		{
			// Only the radius and the vertical centre position are compared.
			if (this.equalDist(ref.getRadius(), fluxloop.getRadius()) && 
				this.equalDist(ref.getCentre().getZ(), fluxloop.getCentre().getZ()))			
			{
				ret.add(fluxloop);
			}
		}
		
		return ret.toArray(new FluxLoop[ret.size()]);
	}
	
	
	/**
	 * <p>Returns all flux loops sampled by the DAQ channel
	 * with the given prefix grouped in their respective equivalence
	 * sets.</p>
	 * 
	 * @param	daqPrefix	The prefix for the data acquisition system.
	 * @return	A jagged array with references to all groups of flux loops from the given data channel.
	 */
	public FluxLoop[][] getEquivalentFluxloopsForDaq(String daqPrefix)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns a two-dimensional array for all grouped Hall-probes. That is, all 
	 * (nominally) equivalent Hall-probes (those that have identical locations) are grouped 
	 * together so that each row in the returned structure contains the Hall-probes
	 * that belong to the same equivalence set. 
	 * That is, retval[0]={h1, h2, c1, c2}, retval[1]={d1, d2, d3}, ...</p>
	 * 
	 * <p>Coils for which their is no equivalent coil will be returned as a single element.</p>	
	 * 
	 * @return	An array with references to all groups of equivalent Hall-probes in the tokamak.
	 */
	public HallProbe2D[][] getEquivalentHallprobes()
	{
		this.update();
		LinkedHashSet<LinkedHashSet<HallProbe2D>> equivalenceSets = new LinkedHashSet<LinkedHashSet<HallProbe2D>>();
		
		for (String id : this.hallprobes.keySet())
		{
			LinkedHashSet<HallProbe2D> set = new LinkedHashSet<HallProbe2D>();
			for (HallProbe2D d : getEquivalentHallprobes(id))
			{
				set.add(d);
			}
			equivalenceSets.add(set);
		}
		HallProbe2D[][] ret = new HallProbe2D[equivalenceSets.size()][];
		int index = 0;
		for (Set<HallProbe2D> set : equivalenceSets)
		{
			ret[index++] = set.toArray(new HallProbe2D[set.size()]);
		}
		return ret;
	}
	
	
	/**
	 * <p>Returns a jagged array for all grouped Hall-probes sampled by the given data channel. 
	 * That is, all (nominally) equivalent Hall-probes (those that have identical locations) 
	 * are grouped together so that each row in the returned structure contains the Hall-probes
	 * that belong to the same equivalence set. That is, retval[0]={h1, h2, c1, c2}, retval[1]={d1, d2, d3}, ...</p>
	 * 
	 * <p>Coils for which their is no equivalent coil will be returned as a single element.</p>	
	 * 
	 * @param 	daqPrefix	The prefix of the data channel one which to focus.
	 * @return	A jagged array with references to all equivalent Hall-probes sampled by the given data channel.
	 */
	public HallProbe2D[][] getEquivalentHallprobesForDaq(String daqPrefix)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns a one-dimensional array with references for all
	 * Hall-probes that are equivalent to the one identified by the
	 * given ID.</p>
	 * 
	 * @param	hallProbeId		The ID to the Hall-probe of choice.
	 * @return	All equivalent Hall-probes for the given diagnostic reference.
	 */
	public HallProbe2D[] getEquivalentHallprobes(String hallProbeId)
	{
		this.update();
		HallProbe2D ref = this.hallprobes.get(hallProbeId);
		
		Set<HallProbe2D> ret = new LinkedHashSet<HallProbe2D>();
		for (HallProbe2D diag : this.hallprobes.values())
		{
			if (this.equalDist(ref.getR(), diag.getR()) && 
				this.equalDist(ref.getZ(), diag.getZ()) &&
				this.equalAngle(ref.getPoloidalAngle(), diag.getPoloidalAngle()))
			{
				ret.add(diag);
			}
		}
		
		return ret.toArray(new HallProbe2D[ret.size()]);
	}
	
	
	/**
	 * <p>Returns the corrected (w.r.t. to toroidal field pick-up) signal corresponding to 
	 * the given diagnostics ID.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which the signal should be fetched.
	 * @return	A corrected signal.
	 */
	public double[] getSignal(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns the uncorrected (w.r.t. to toroidal field pick-up) signal corresponding to 
	 * the given diagnostics ID.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which the (raw) sampled data should be fetched.
	 * @return	The sampled signal.
	 */
	public double[] getSignalRaw(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns the deviation between the individual diagnostics
	 * that are linearly averaged to an equivalent signal; the
	 * linearly averaged value is searched for using the
	 * presented ID.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which equivalent diagnostics should be found.
	 * @return	The standard deviation for the corrected data w.r.t. the equivalent set.
	 */
	public double getSigmaFluctuation(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns the individual sensors that are linearly averaged to an 
	 * equivalent signal; the linearly averaged value is searched for 
	 * using the presented ID.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which equivalent diagnostics should be found.
	 * @return	A vector of the deviation for the corrected data w.r.t. the equivalent set.
	 */
	public double[] getSigmaEquivalent(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns the individual sensors that are linearly averaged to an 
	 * equivalent signal; the linearly averaged value is searched for 
	 * using the presented ID.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which equivalent diagnostics should be found.
	 * @return	A vector of the mean for the corrected data w.r.t. the equivalent set.
	 */
	public double[] getMeanEquivalent(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns the total number of sensors to which the given one
	 * is equivalent.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which equivalent diagnostics should be found.
	 * @return	The number of equivalent signals that could be found with the given tolerances.
	 */
	public int numEquivalent(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns an enumeration of all diagnostics that are equivalent
	 * to the one specified by the given ID.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which equivalent diagnostics should be found.
	 * @return	All the equivalent diagnostics that could be found with the given tolerances.
	 */
	public Diagnostic[] getEquivalent(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns true if the sensor for the given ID is considered to 
	 * be in nominal working condition. It is still a good idea to carry
	 * out a visual inspection of the data though.</p>
	 * 
	 * @param	id		The ID of the diagnostic for which equivalent diagnostics should be found.
	 * @return	True if the diagnostic has been reported as working, false otherwise.
	 */
	public boolean isWorking(String id)
	{
		this.update();
		throw new NotImplementedException();
	}
	
	
	/**
	 * <p>Returns the data acquisition system / data channel prefixs
	 * that are searched.</p>
	 * 
	 * @return A one-dimensional array with all el. magnetics DAQ prefices.
	 */
	public String[] getDaqPrefices()
	{
		this.update();
		// Returns the field itself, so changes made by the caller alter the search order used by
		// getFastestSignal.
		return this.daqPrefices;
	}
	
	
	/**
	 * <p>Set the pulse-number for the subsequent call to 
	 * e.g. "getPickups" or "getEquivalentPickups".</p>
	 * 
	 * @param pulse		The present pulse number.
	 */
	public void setPulse(int pulse)
	{
		this.pulse = pulse;
		pulseChanged = true;
	}
	
	
	/**
	 * <p>Returns the current shot.</p>
	 * 
	 */
	public int getPulse()
	{
		return pulse;
	}
	
	/**
	 * Defines the time interval for which data should be fetched.
	 * 
	 * @param	num			The number of samples in the interval.
	 */
	public void setTimebase(int num)
	{
		// NaN marks an unset interval end and -1 an unset sample count.
		this.setTimebase(Double.NaN, Double.NaN, num);
	}
	
	
	/**
	 * Defines the time interval for which data should be fetched.
	 * 
	 * @param	from		A scalar containing the start-time for the interval.
	 * @param	to			A scalar containing the stop-time for the interval.
	 */
	public void setTimebase(double from, double to)
	{
		this.setTimebase(from, to, -1);
	}
	
	
	/**
	 * Defines the time interval for which data should be fetched.
	 * 
	 * @param	from		A scalar containing the start-time for the interval.
	 * @param	to			A scalar containing the stop-time for the interval.
	 * @param	num			The number of samples in the interval.
	 */
	public void setTimebase(double from, double to, int num)
	{
		this.from = from;
		this.to = to;
		this.numTimes = num;
		timebaseChanged = true;
	}
	
	
	private void update()
	{
		// -1 is the unset marker from the field initialiser. Every public query goes through here,
		// so none of them works before setPulse.
		if (pulse==-1)
		{
			throw new RuntimeException("No pulse number has been given.");
		}
		// Diagnostics and TF currents are reloaded only after setPulse. Calling setPulse with the
		// same number still forces a full reload.
		if (pulseChanged)
		{
			this.initXbase();
			
			if (this.token==null)
			{
				this.initToken();
			}
			
			// Must follow initXbase and the token setup, since loadDiagnostics queries XBase with
			// both.
			this.loadDiagnostics();
			this.loadTFCurrents();
			// Prefixes cached for one pulse need not hold for another, so the cache is emptied
			// whenever a new pulse is loaded.
			this.toroidalFieldDaqPrefixCache.clear();
		}
		
		// Reached only if loading succeeded. An exception above leaves pulseChanged true, so the
		// next call reloads everything.
		pulseChanged = false;
		timebaseChanged = false;
	}
	
	
	// Get help functions.
	private int daqIndex(String prefix)
	{
		for (int i=0;i<this.daqPrefices.length;i++)
		{
			if (prefix.equals(this.daqPrefices[i]))
			{
				return i;
			}
		}
		return -1;
	}
	
	
	
	private String nameFromId(String id)
	{
		// Keeps the text after the last dot, e.g. "a.b.c" gives "c"; an id without dots is
		// returned unchanged.
		final String[] parts = id.split("\\.");
		return parts[parts.length-1];
	}
	
	
	/**
	 * <p>Set the maximum tolerance between two radial or vertical 
	 * positions (magnetic diagnostics) for which the two diagnostics
	 * are considered equivalent (m).</p>
	 * 
	 * @param tolDist The tolerance to set.
	 */
	public void setTolDist(final double tolDist)
	{
		this.tolDist = tolDist;
	}
	
	
	/**
	 * <p>Returns the maximum tolerance used to determine if two 
	 * diagnostics are to be considered equivalent (m).</p>
	 * 
	 * @return The tolerance previously set.
	 */
	public double getTolDist()
	{
		return this.tolDist;
	}
	
	
	/**
	 * <p>Set the maximum angle between two 2D diagnostics 
	 * that are to be considered equivalent. (rad)</p>
	 * 
	 * @param tolAngle The angle tolerance to set.
	 */
	public void setTolAngle(final double tolAngle)
	{
		this.tolAngle = tolAngle;
	}
	
	
	/**
	 * <p>Returns the maximum angle tolerance used to 
	 * determine if two diagnostics are to be considered equivalent. (rad)</p>
	 * 
	 * @return The angle tolerance.
	 */
	public double getTolAngle()
	{
		return this.tolAngle;
	}
	
	
	private boolean equalDist(final double a, final double b)
	{
		// Strict comparison: two values exactly tolDist apart are not equal. With tolDist at zero
		// or below, no pair passes, not even a coil compared with itself.
		if (Math.abs(a-b)<this.tolDist)
		{
			return true;
		}
		return false;
	}
	
	
	private boolean equalAngle(final double a, final double b)
	{
		// Angles are compared as plain numbers in radians, so values differing by a full turn
		// count as different.
		if (Math.abs(a-b)<this.tolAngle)
		{
			return true;
		}
		return false;
	}
	
	
	public void writeAllSignalsToPPF(double tmin, double tmax, int numSamples, String dda, String dtype, String uid) throws Exception
	{
		this.update();
		// A fresh instance does the fetching. It copies the pulse and tolerances but keeps its own
		// defaults for token, XBase connection, collection and TF compensation, which is on.
		JETMagnetics m = new JETMagnetics();
		m.setTolDist(this.tolDist);
		m.setTolAngle(this.tolAngle);
		m.setPulse(this.pulse);
		
		PickupCoil2D[] pickups = m.getPickups();
		SaddleCoil2D[] saddles = m.getSaddles();
		FluxLoop[] fluxloops = m.getFluxloops();
		HallProbe2D[] hallprobes = m.getHallprobes();
		
		// Number of signals.
		int numDiagnostics = pickups.length+saddles.length+fluxloops.length+hallprobes.length;
		float[][] signals = new float[numDiagnostics][];
		int index = 0;
		
		JPF jpf;
		
		for (int i=0;i<pickups.length;i++)
		{
			jpf = m.resample(m.getFastestSignal(pickups[i].getName()), tmin, tmax, numSamples, "");
			signals[index] = (float[])jpf.getData();
			index++;
		}
		for (int i=0;i<saddles.length;i++)
		{	
			jpf = m.resample(m.getFastestSignal(saddles[i].getName()), tmin, tmax, numSamples, "");
			signals[index] = (float[])jpf.getData();
			index++;
		}
		for (int i=0;i<fluxloops.length;i++)
		{	
			jpf = m.resample(m.getFastestSignal(fluxloops[i].getName()), tmin, tmax, numSamples, "");
			signals[index] = (float[])jpf.getData();
			index++;
		}
		for (int i=0;i<hallprobes.length;i++)
		{	
			// Missing Hall-probe signals are filled with NaN.
			jpf = null;
			try
			{
				jpf = m.resample(m.getFastestSignal(hallprobes[i].getName()), tmin, tmax, numSamples, "");
				signals[index] = (float[])jpf.getData();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Only Hall-probe failures are replaced. A failure in any other group propagates
				// out, and nothing is written for this pulse.
				signals[index] = OneLiners.fillFloatArray(Float.NaN, numSamples);
			}
			
			index++;
		}
		
		// x holds one abscissa per row, spread from 0 to numDiagnostics-1.
		float[] x = (float[])DataConvertPureJava.convert1DArray(OneLiners.linSpace(0.0, numDiagnostics-1, numDiagnostics), 
				new float[numDiagnostics]);
		// The time axis is rebuilt in float from tmin, tmax and numSamples, the same arguments
		// each row was resampled with.
		writePPF(this.pulse, dda, dtype, uid, signals, x, OneLiners.linSpaceFloat((float)tmin, (float)tmax, numSamples));
	}	
	

	private void writePPF(int pulse, String dda, String dtype, String writeUserId, Object signal, float[] x, float[] t) throws Exception
	{	
		PPFDesc desc = new PPFDesc(pulse, dda, dtype, writeUserId);
		
		// Chooses the form without an x axis when x is null; writeAllSignalsToPPF always passes
		// one.
		PPF ppf = x==null?new PPF(desc, signal, t):new PPF(desc, signal, x, t);
		ppf.writeToCache(ServiceManager.getDataSignalsCachePath());
		System.out.println("Written PPF: "+desc.toString());
	}
	
	
	
	
	/**
	 * Command-line interface for the JETMagnetics class.
	 * 
	 * @param args	No arguments are needed.
	 * @throws Exception Forwarded exception.
	 */
	public static void main(String[] args) throws Exception
	{
		writePPFs();
	}
	
	
	protected static void writePPFs() throws Exception
	{
		JETMagnetics m = new JETMagnetics();
		int num = 20;
		for (int i=0;i<num;i++)
		{
			try
			{
				// Integer arithmetic, multiplied before dividing: i=1 gives 73000+5000/20=73250
				// and i=19 gives 73000+95000/20=77750, so 20 pulses 250 apart.
				m.setPulse(73000+5000*i/num);
				m.writeAllSignalsToPPF(40.0, 70.0, 100, "magd", "sign", "pjds");
			}
			catch (Exception ex)
			{
				// A failing pulse is printed and skipped, so the remaining pulses are still
				// written.
				ex.printStackTrace();
			}
		}
	}
}
