/*
 * Predicts, per line-of-sight channel, the change in polarisation angle and the final ellipticity
 * of a laser beam crossing a magnetised plasma. updateState runs a chain of cached stages:
 * sight-line geometry, channel enables, initial-polarisation check, laser frequency, field
 * sampling, per-unit-density rotation factors, and density and temperature sampling. A stage
 * rebuilds when its inputs change and then nulls the caches after it; a null dPsi triggers the
 * final prediction. The full model rotates a Stokes vector segment by segment, and the analytic
 * mode integrates density-weighted field terms with the trapezoidal rule. getDPsi and getChi call
 * update() before returning the cached arrays.
 */
package seed.minerva.polarimetry;

import garlenex.Algorithms;

import seed.minerva.ConnectionPoint;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.diagnostics.LineOfSightSystem;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.BooleanArray;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerArray;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.physics.MagneticField;

/***
 * A laser polarimeter. Magnetic field rotates input polarisation, giving observed change in polarisation angle (dPsi) and ellipticity (chi)
 */
public class PolarimeterPredictionNode extends StateFullNodeImpl {
	/**
	 * Degree/radian conversion factors, then the speed of light, electron charge, electron mass
	 * and vacuum permittivity in SI.
	 */
	private static final double d2r = Math.PI/(double)180.0;
	private static final double r2d = 180.0/Math.PI;
	private static final double c = 2.99792458e8;
	private static final double e = 1.60217646e-19;
	private static final double me = 9.10938188e-31;
	private static final double ep0 = 8.85418782e-12;
	private static final double c1 = 2.4568210090586713e-11;
	private static final double c3 = 5.262385341522616e-13;
	
	/**
	 * PLASMA_MODEL_WARM has the same value as PLASMA_MODEL_WARM_MIRNOV, so it selects the Mirnov
	 * terms. Any value other than 2 or 3 is handled as cold plasma.
	 */
	public static final int PLASMA_MODEL_COLD = 1;
	public static final int PLASMA_MODEL_WARM_SEGRE = 2;
	public static final int PLASMA_MODEL_WARM_MIRNOV = 3;
	public static final int PLASMA_MODEL_WARM = 3;

	
	/**
	 * Each input is bound by the constructor's getField call to the field whose name matches the
	 * connection string, so renaming a field means renaming that string too.
	 */
	ScalarND electronDensity;
	ScalarND electronTemperature;
	LineOfSightSystem los;
	IntegerArray dPsiStatus;
	IntegerArray chiStatus;
	MagneticField magneticField;
	DoubleArray psi0;
	DoubleArray chi0;
	DoubleValue laserWavelength;
	BooleanArray returnPass;
	
	/**
	 * Per-channel request: 1 forces a prediction, 3 predicts only when the channel status is 6,
	 * and any other value disables the channel.
	 */
	private int[] predEnableRequest;
	private int plasmaModel = PLASMA_MODEL_COLD;
	private int nChannels;
	private double[] dPsi;
	private double[] chi;
	private boolean[] doublePass;
	
	double w = Double.NaN;  //laser angular frequency
	
	private boolean[] calcDPsi;
	private boolean[] calcChi;
	private boolean approxAnalytic = false;
	private boolean[] psiIs45Degrees;
	
	/**
	 * Indexed [channel][x,y,z][sample]; losDists is [channel][sample] and Bxyz is
	 * [channel][component][sample].
	 */
	private double[][][] losPoints;
	private double[][] losDists;
	private double[][] uPara;
	private double[][] uPerp;
	private double[][][] Bxyz;
	/**
	 * Indexed [channel][magnitude, theta, alpha][sample]; sample 0 is left at zero because every
	 * loop that reads it starts at 1.
	 */
	private double[][][] Bmta;
	private double[][] ne;
	private double[][] Te;
	
	/**
	 * Rotation vector per unit density (cold) or per unit density and temperature (warm), indexed
	 * [channel][sample][3].
	 */
	private double[][][] coldOmegaFact;
	private double[][][] warmOmegaFact;
	
	final double uPhi[] = {0, 1, 0};  //Phi direction in cartesian coords

	/**
	 * These unit factors multiply every sampled ne and Te before they enter the physics.
	 */
	private double neUnit = ServiceManager.getInstance().getUnitManager().getUnit("ElectronDensity");
	private double TeUnit = ServiceManager.getInstance().getUnitManager().getUnit("ElectronTemperature");
	public PolarimeterPredictionNode(){
		this("Polarimetry predictions");
	}
	
	public PolarimeterPredictionNode(String name){
		super(name);
		
		addConnectionPoint(new ConnectionPoint("magneticField", MagneticField.class, false, getField("magneticField")));
		addConnectionPoint(new ConnectionPoint("electronDensity", ScalarND.class, false, getField("electronDensity")));
		addConnectionPoint(new ConnectionPoint("electronTemperature", ScalarND.class, false, getField("electronTemperature")));
		addConnectionPoint(new ConnectionPoint("los", LineOfSightSystem.class, false, getField("los")));
		addConnectionPoint(new ConnectionPoint("dPsiStatus", IntegerArray.class, false, getField("dPsiStatus")));
		addConnectionPoint(new ConnectionPoint("chiStatus", IntegerArray.class, false, getField("chiStatus")));
		addConnectionPoint(new ConnectionPoint("psi0", DoubleArray.class, false, getField("psi0")));
		addConnectionPoint(new ConnectionPoint("chi0", DoubleArray.class, false, getField("chi0")));
		addConnectionPoint(new ConnectionPoint("laserWavelength", DoubleValue.class, false, getField("laserWavelength")));
		addConnectionPoint(new ConnectionPoint("returnPass", BooleanArray.class, false, getField("returnPass")));

	}

	
	/**
	 * Direction comes from the first two sample points only. uPerp is that direction turned within
	 * the x-z plane. For example, a sight line along x gives uPara=(1,0,0) and uPerp=(0,0,1). A
	 * sight line along y leaves uPerp with zero length, so this throws.
	 */
	private void updateLOS(){
		losPoints = los.getPoints();
		losDists = los.getDistances();
		nChannels = los.getNumLOS();
		doublePass = returnPass.getBooleanArray();
		
		uPara = new double[nChannels][];
		uPerp = new double[nChannels][];
		for(int i=0; i<nChannels; ++i){
			uPara[i] = new double[]{losPoints[i][0][1] - losPoints[i][0][0], losPoints[i][1][1] - losPoints[i][1][0], losPoints[i][2][1] - losPoints[i][2][0]};
			double dl = Math.sqrt(uPara[i][0]*uPara[i][0] + uPara[i][1]*uPara[i][1] + uPara[i][2]*uPara[i][2]); 
			uPara[i][0] /= dl;
			uPara[i][1] /= dl;
			uPara[i][2] /= dl;
			//Perpendicular to the LOS in the x-z plane
			uPerp[i] = new double[]{ -uPara[i][2], 0, uPara[i][0] };
			dl = Math.sqrt(uPerp[i][0]*uPerp[i][0] + uPerp[i][2]*uPerp[i][2]);
			if(dl <= 0){
				throw(new RuntimeException("LOS is parallel to toroidal dir (y) os polarisation is ill defined."));
			}else{
				uPerp[i][0] /= dl;
				uPerp[i][2] /= dl;
			}
			
		}
	}
	
	private void initChannelEnableRequests(){
		// An existing request array of the right length survives sight-line changes; otherwise
		// every channel defaults to 3.
		if(predEnableRequest!=null && predEnableRequest.length==nChannels) return;
		predEnableRequest = new int[nChannels];
		for(int i=0; i<nChannels; ++i) predEnableRequest[i] = 3;
	}
	
	/**
	 * For example, request 3 with status 6 enables the channel, request 3 with status 5 disables
	 * it, and request 1 enables it whatever the status. dPsi and chi are decided separately from
	 * their own status arrays.
	 */
	private void recalcCalculationEnable(){
		int nChannels = los.getNumLOS();
		calcDPsi = new boolean[nChannels];
		calcChi = new boolean[nChannels];
		int[] statusDPsi = dPsiStatus.getIntegerArray();
		int[] statusChi = chiStatus.getIntegerArray();
		for(int i=0; i<nChannels; ++i){
			calcDPsi[i] = predEnableRequest[i]==3 && statusDPsi[i]==6
				|| predEnableRequest[i]==1;
			calcChi[i] = predEnableRequest[i]==3 && statusChi[i]==6
				|| predEnableRequest[i]==1;
		}
	}
	
	/**
	 * Must run after recalcCalculationEnable, because it may switch channels off in the freshly
	 * built enable arrays.
	 */
	private void checkInitialPolarisation(){
		//If we want approximate prediction for dPsi, we assume that psi is either 0 or 45 degrees, then calculate dPsi
		// ToDo - make this work for other initial psi (substitute for actual (psi-psi0) in dPsi calc)
		
		double[] psi0 = this.psi0.getDoubleArray(); //in rads.
		double[] chi0 = this.chi0.getDoubleArray();
		
		psiIs45Degrees = new boolean[nChannels];
		for(int i=0; i<nChannels; ++i){
			// Throws when chi0 is more than 5 degrees from zero.
			if(chi0[i]*chi0[i] > (5*d2r)*(5*d2r))
				throw(new IllegalArgumentException("Analytic approx not valid for chi0 != 0"));
			// Folds psi0 into the range 0 to 180 degrees; for example, -45 degrees becomes 135,
			// which counts as 45-type.
			double psiDegrees = psi0[i]*r2d;
			while(psiDegrees<0) psiDegrees+=180;
			while(psiDegrees>180) psiDegrees-=180;
			if( (psiDegrees>40 && psiDegrees < 50) || (psiDegrees > 130 && psiDegrees < 140)){
				psiIs45Degrees[i] = true;
			}else if(psiDegrees < 5 || psiDegrees > 175 || (psiDegrees > 85 && psiDegrees < 95)){
				psiIs45Degrees[i] = false;
			}else{
				//TODO should we disable the channels? NB we may have multiple channels with different psi0 as the calculation of dPsi is only affected by the projection of F on the local psiPerp direction, and the calculation of chi is only affected by component of F in torodia direction.
				System.err.println("WARNING: Analytic approx not valid for psi0 = " + psiDegrees + " != {0 or +/-45} on channel " + i +". Disabling this channel's prediction. ");
				calcDPsi[i] = false;
				calcChi[i] = false;
			}
		}
	}
	
	/**
	 * A channel with both outputs disabled gets NaN for both. Otherwise the result is derived from
	 * the Stokes vector left after one or two passes.
	 */
	private void doFullPrediction(){
		double[] psi0 = this.psi0.getDoubleArray(); //in rads.
		double[] chi0 = this.chi0.getDoubleArray();
		
		
		
		dPsi = new double[nChannels];
		chi = new double[nChannels];
		for(int i=0; i<nChannels; ++i){
			if(!calcDPsi[i] && !calcChi[i]){
				dPsi[i] = Double.NaN;
				chi[i] = Double.NaN;
			}else{
				// The unit Stokes vector is updated in place by singlePass.
				double[] s = dPsiChiToStokes(psi0[i], chi0[i]);
				
				singlePass(i, s, +1);
				
				// The return pass starts from the forward pass's output and walks the samples in
				// reverse.
				if(doublePass[i]) singlePass(i, s, -1);
				
				double[] dPsiChi = stokesToDPsiChi(s);
				// atan2/2 lies within (-pi/2, pi/2], and the difference from psi0 is not wrapped.
				// The ellipticity is returned with its sign flipped.
				dPsi[i] = (dPsiChi[0] - psi0[i]);
				chi[i] = -dPsiChi[1];
			}
			
		}
	}
	
	
	
	/**
	 * The segment between samples j-1 and j uses the factors at sample j. Going forward j runs
	 * 1..n-1, and going backward n-1..1, so sample 0 is never read.
	 */
	private void singlePass(int i, double[] s, double dir){
		for(int jj=1; jj<losPoints[i][0].length; ++jj){
			int j = (dir>0) ? jj : losPoints[i][0].length-jj;
			double dl = losDists[i][j] - losDists[i][j-1];
			double[] Omega = new double[]{ne[i][j]*neUnit*coldOmegaFact[i][j][0],  ne[i][j]*neUnit*coldOmegaFact[i][j][1],  ne[i][j]*neUnit*coldOmegaFact[i][j][2] };
			// The warm term is added only for the two warm models, and only then are Te and
			// warmOmegaFact prepared.
			if(plasmaModel==PLASMA_MODEL_WARM_SEGRE || plasmaModel==PLASMA_MODEL_WARM_MIRNOV){
				Omega[0] += ne[i][j]*neUnit*Te[i][j]*TeUnit*warmOmegaFact[i][j][0];
				Omega[1] += ne[i][j]*neUnit*Te[i][j]*TeUnit*warmOmegaFact[i][j][1];
				Omega[2] += ne[i][j]*neUnit*Te[i][j]*TeUnit*warmOmegaFact[i][j][2];
			}
			doRotation(Omega, s, dl);			
		}
			
	}
	
	
	/**
	 * Maps angles to a unit Stokes vector; psi=0, chi=0 gives (1,0,0) and psi=45 degrees gives
	 * (0,1,0).
	 */
	private static final double[] dPsiChiToStokes(double psi, double chi){
		return new double[] {Math.cos(2*chi)*Math.cos(2*psi), Math.cos(2*chi)*Math.sin(2*psi), Math.sin(2*chi)};
	}
	
	/**
	 * The inverse of dPsiChiToStokes, assuming s stays unit length so asin gets a valid argument.
	 */
	private static final double[] stokesToDPsiChi(double[] s){
		double psi = Math.atan2(s[1], s[0])/2;
		double chi = Math.asin(s[2])/2;
		return new double[]{psi, chi};
	}	

	/**
	 * Samples the field only for enabled channels, leaving null entries elsewhere. Theta is the
	 * angle between the field and the sight line; alpha is atan2 of the field along uPerp against
	 * the y component.
	 */
	private void prepMagField(){
		Bxyz = new double[nChannels][][];
		Bmta = new double[nChannels][][];
		for(int i=0; i<nChannels; ++i){
			if(calcDPsi[i] || calcChi[i]){
				Bxyz[i] = magneticField.magneticField(losPoints[i]);
				Bmta[i] = new double[3][losPoints[i][0].length];
				for(int j=1; j<losPoints[i][0].length; ++j){
					//B magnitude
					Bmta[i][0][j] = Math.sqrt(Bxyz[i][0][j]*Bxyz[i][0][j] + Bxyz[i][1][j]*Bxyz[i][1][j] + Bxyz[i][2][j]*Bxyz[i][2][j]);
					//Theta = ang between B and propagation
					double uBB = (uPara[i][0]*Bxyz[i][0][j] + uPara[i][1]*Bxyz[i][1][j] + uPara[i][2]*Bxyz[i][2][j])/Bmta[i][0][j];
					// Rounding can push the cosine just outside [-1,1], where acos would return
					// NaN.
					if(uBB>1) uBB = 1;
					else if(uBB<-1) uBB = -1;
					Bmta[i][1][j] = Math.acos(uBB);
					//Alpha = ang of transverse B comp, from uPerp and toroidal B comp
					Bmta[i][2][j] = Math.atan2(Bxyz[i][0][j]*uPerp[i][0] + Bxyz[i][1][j]*uPerp[i][1] + Bxyz[i][2][j]*uPerp[i][2], Bxyz[i][1][j]);
					
				}
			}else{
				Bxyz[i] = null;
				Bmta[i] = null;
			}
		}
	}
	
	private void prepColdOmegaFacts(){
		coldOmegaFact = new double[nChannels][][];
		for(int i=0; i<nChannels; ++i){
			if(calcDPsi[i] || calcChi[i]){
				coldOmegaFact[i] = new double[losPoints[i][0].length][3];
				for(int j=1; j<losPoints[i][0].length; ++j){
					//Factor per unit ne
					coldOmegaFact[i][j] = coldOmega(1, Bmta[i][0][j], Bmta[i][2][j], Bmta[i][1][j], w);
				}
			}			
		}
	}
	
	private void prepWarmOmegaFacts(){
		warmOmegaFact = new double[nChannels][][];
		for(int i=0; i<nChannels; ++i){
			if(calcDPsi[i] || calcChi[i]){
				warmOmegaFact[i] = new double[losPoints[i][0].length][3];
				for(int j=1; j<losPoints[i][0].length; ++j){
					//Factor per unit ne and Te
					warmOmegaFact[i][j] = warmOmegaTerm(1, 1, Bmta[i][0][j], Bmta[i][2][j], Bmta[i][1][j], w, plasmaModel);
				}
			}			
		}
	}
	
	/**
	 * Splits s into a=(W×s)/|W|, the part b perpendicular to W and the part c along W, then turns
	 * it by |W|*dl, which keeps its length. For example, W=(0,0,k) and s=(1,0,0) give s=(cos kdl,
	 * sin kdl, 0), so psi turns by kdl/2. A zero W leaves s unchanged.
	 */
	private static final void doRotation(double[] W, double[] s, double dl){
		double Wmag2 = (W[0]*W[0]+W[1]*W[1]+W[2]*W[2]);
		if(Wmag2==0) return;
		
		double Wmag = Math.sqrt(Wmag2);
		//Rotate s about W by the angle |W|*dl
		double[] a = new double[]{ (W[1]*s[2]-W[2]*s[1])/Wmag, (-W[0]*s[2]+W[2]*s[0])/Wmag, (W[0]*s[1]-W[1]*s[0])/Wmag };
		double Ws = W[0]*s[0]+W[1]*s[1]+W[2]*s[2];
		double[] b = new double[]{ s[0]-Ws*W[0]/Wmag2, s[1]-Ws*W[1]/Wmag2, s[2]-Ws*W[2]/Wmag2 };
		double[] c = new double[]{ Ws*W[0]/Wmag2, Ws*W[1]/Wmag2, Ws*W[2]/Wmag2 };
		
		
		for(int j=0; j<3; ++j){
			s[j] = a[j]*Math.sin(Wmag*dl) + b[j] * Math.cos(Wmag*dl) + c[j];
		}
		
		
	}
	
	
	
	/**
	 * Component 2 scales with Y*cos(theta), so it follows the field along the propagation
	 * direction. Components 0 and 1 scale with Y²*sin²(theta) and are split by 2*alpha between the
	 * first two Stokes axes. All three share the factor w*X/(2c(1-Y²)).
	 */
	private static final double[] coldOmega(double ne, double BMag, double alpha, double theta, double w){
		final double wpFact = e*e/(me*ep0);  //wp^2=wpFact*ne;
		final double em = e/me;
		final double c = 2.99792458e8;

		double cosThe = Math.cos(theta);
		double sinThe = Math.sin(theta);
		double cos2Al = Math.cos(2*alpha);
		double sin2Al = Math.sin(2*alpha);
		
		double[] v = new double[3];
		
		double wp2 = wpFact*ne;
		double wc = em*BMag;
		double wc2 = wc*wc;
		double X = wp2/(w*w);
		double Y = wc/w;
		double Y2 = Y*Y;
		
		double s = X/(2*c*w*(1-Y2)) ;
		
		v[0] = w*X/(2*c*(1-Y2)) * Y2*sinThe*sinThe*cos2Al;
		v[1] = w*X/(2*c*(1-Y2)) * Y2*sinThe*sinThe*sin2Al;
		v[2] = w*X/(2*c*(1-Y2)) * 2*Y*cosThe; 
		
		
		return v;
	}
	
	/**
	 * Only the two warm models are accepted; any other model throws. Both scale with tau*X and
	 * share the sin²(theta) and cos(theta) structure of the cold terms.
	 */
	private static final double[] warmOmegaTerm(double Ne, double Te, double B, double alpha, double theta, double w, int model){
		final double wpFact = e*e/(me*ep0);  //wp^2=wpFact*ne;
		final double em = e/me;
		final double c = 2.99792458e8;
		final double tauFact = e/(me*c*c);   
		
		double tau = tauFact*Te;
		double wp2 = wpFact*Ne;
		double wc2 = em*em*B*B;
		
		double X = wp2/(w*w);
		double Y2 = wc2/(w*w);
		double Y = Math.sqrt(Y2);
		
		double sinThe = Math.sin(theta);
		double cosThe = Math.cos(theta);
		double sin2Al = Math.sin(2*alpha);
		double cos2Al = Math.cos(2*alpha);

		double[] v = new double[3];
		v[0] = 0;
		v[1] = 0;
		v[2] = 0;
		if(model == PLASMA_MODEL_WARM_MIRNOV){
			double N = 1;  //TODO = N = index of refraction. Actually dependent in Te as well as other factors. Note I think we want to distinguish the orthogonal polarisations.
			v[0] += 3*tau*w*X/c*( (2*N*N-5.0/4.0)*Y2*sinThe*sinThe*cos2Al );
			v[1] += 3*tau*w*X/c*( (2*N*N-5.0/4.0)*Y2*sinThe*sinThe*sin2Al );
			v[2] += 3*tau*w*X/c*( (N*N - 5.0/3.0)*Y*cosThe );
		}else if(model == PLASMA_MODEL_WARM_SEGRE){
			v[0] += 3*tau*w*X/c*( (2*Y2)*sinThe*sinThe*cos2Al );
			v[1] += 3*tau*w*X/c*( (2*Y2)*sinThe*sinThe*sin2Al );
			v[2] += 3*tau*w*X/c*( (Y)*cosThe );
		}else{
			throw(new IllegalArgumentException("Unknown warm plasma model."));
		}	
		return v;
	}
	
	
	/**
	 * Assumes evenly spaced samples, taking the step from the first two distances. A double pass
	 * doubles dPsi. chi is forced to zero unless psi0 is 45-type and the beam makes a single pass.
	 */
	private void doAnalyticPrediction(){
		double lambda = laserWavelength.getDouble();
		double c1l3 = c1*lambda*lambda*lambda;
		double c3l2 = c3*lambda*lambda;
		
		double neUnit = ServiceManager.getInstance().getUnitManager().getUnit("ElectronDensity");
		
		dPsi = new double[nChannels];
		chi = new double[nChannels];
		for(int i=0; i<nChannels; ++i){
			
			if(!calcDPsi[i] && !calcChi[i]){
				dPsi[i] = Double.NaN;
				chi[i] = Double.NaN;
			}else{
				double dx = losDists[i][1]-losDists[i][0];
				double[] neBPara = new double[losPoints[i][0].length];
				double[] neBTor2 = new double[losPoints[i][0].length];
				if(calcDPsi[i]){
					for(int j=0; j<losPoints[i][0].length; ++j){
						//TODO add warm plasma to this or remove this options altogether??
						neBPara[j] = Bxyz[i][0][j]*uPara[i][0] + Bxyz[i][1][j]*uPara[i][1] + Bxyz[i][2][j]*uPara[i][2];
						neBPara[j] *= ne[i][j]*neUnit;
					}
					
					dPsi[i] = 0.5*c3l2*Algorithms.trapz(neBPara,dx);
					
					if(doublePass[i]) dPsi[i] *= 2;
				}
				if(calcChi[i]){
					if(!psiIs45Degrees[i] || doublePass[i]) chi[i] = 0;
					else{
						for(int j=0; j<losPoints[i][0].length; ++j) 
							neBTor2[j] = Bxyz[i][1][j]*Bxyz[i][1][j]*ne[i][j]*neUnit;
						chi[i] = 0.5*c1l3*Algorithms.trapz(neBTor2,dx); 
					}
				}
			}
		}
	}
	
	
	@Override
	public void updateState() {
		// Warm terms apply only in full mode with a warm model.
		boolean warm = !approxAnalytic && (plasmaModel==PLASMA_MODEL_WARM_MIRNOV || plasmaModel==PLASMA_MODEL_WARM_SEGRE );
		
		if(isPropertyChanged("plasmaModel")){
			warmOmegaFact = null;
			dPsi = null;
		}
		// A sight-line change reallocates the geometry and clears calcDPsi, which cascades into
		// every later stage.
		if(losPoints==null || isAncestorChanged("los") || isAncestorChanged("returnPass")){
			updateLOS();
			initChannelEnableRequests();
			calcDPsi = null;
		}
		if(calcDPsi==null || isAncestorChanged("dPsiStatus") || isAncestorChanged("chiStatus") || isPropertyChanged("predEnableRequest")){
			recalcCalculationEnable();
			Bxyz = null;
			ne = null;
			Te = null;
			dPsi = null;
			psiIs45Degrees = null;
		}

		if(psiIs45Degrees==null || isAncestorChanged("psi0") || isAncestorChanged("chi0") || isPropertyChanged("approxAnalytic")){
			if(approxAnalytic) checkInitialPolarisation();
			dPsi = null;
		}
		// w starts as NaN, so the first update always computes it.
		if(Double.isNaN(w) || isAncestorChanged("laserWavelength")){
			//w = 2*pi*c / lambda
			w = 1.8836515673088531e9 / laserWavelength.getDouble();
			coldOmegaFact = null;
			warmOmegaFact = null;
		}
		if(Bxyz==null || isAncestorChanged("magneticField")){
			prepMagField();
			coldOmegaFact = null;
			warmOmegaFact = null;
			dPsi = null;
		}
		
		// Cold factors are built only in full mode; the analytic path reads Bxyz directly.
		if(!approxAnalytic && coldOmegaFact == null){			
			prepColdOmegaFacts();
			dPsi = null;
		}
		
		if(warm && warmOmegaFact == null){
			prepWarmOmegaFacts();
			dPsi = null;
		}
		
		
		
		if(ne==null || isAncestorChanged("electronDensity")){
			ne = new double[nChannels][];
			// Density is sampled only for enabled channels; disabled channels keep null, which the
			// prediction loops never read.
			for(int i=0; i<nChannels; ++i) ne[i] = (!calcDPsi[i] && !calcChi[i]) ? null : electronDensity.eval(losPoints[i]);  //TODO fix this if we properly consider warm plasma
			dPsi = null;
		}
		if(warm && (Te==null || isAncestorChanged("electronTemperature"))){
			Te = new double[nChannels][];
			for(int i=0; i<nChannels; ++i) Te[i] = (!calcDPsi[i] && !calcChi[i]) ? null : electronTemperature.eval(losPoints[i]); 
			dPsi = null;
		}
		
		// Any upstream change above nulled dPsi, so the prediction reruns only when needed.
		if(dPsi == null){
			if(approxAnalytic) doAnalyticPrediction();
			else doFullPrediction();
		}
	}

	/**
	 * Returns the node's own cached array after update(), with NaN for disabled channels.
	 */
	public double[] getDPsi(){
		update();
		return dPsi;
	}
	
	public double[] getChi(){
		update();
		return chi;
	}
	
	/**
	 * Writes into the existing request array. Before the first update, nChannels is 0, so nothing
	 * is written and the first update then defaults every channel to 3.
	 */
	public void setPredictionEnableRequest(int predEnableRequest){
		for(int i=0; i<nChannels; ++i) this.predEnableRequest[i] = predEnableRequest;
		setChanged("predEnableRequest");
	}
	
	/**
	 * Calls update() first so nChannels is known and a length mismatch can throw. It stores the
	 * caller's array itself, so later edits to that array change the requests.
	 */
	public void setPredictionEnableRequest(int[] predEnableRequest){
		update();
		if(predEnableRequest.length != nChannels)
			throw(new IllegalArgumentException("Have " + nChannels + " channels but were passed "+predEnableRequest.length+" enables"));
		this.predEnableRequest = predEnableRequest;
		setChanged("predEnableRequest");
	}
	
	
	/**
	 * Marking the property changed makes the next updateState recheck the initial polarisation and
	 * rerun the prediction.
	 */
	public void setAnalyticApprox(boolean approxAnalytic){
		this.approxAnalytic = approxAnalytic;
		setChanged("approxAnalytic");
	}
	
	/**
	 * The next updateState drops the warm factors and the cached prediction.
	 */
	public void setPlasmaModel(int plasmaModel){
		this.plasmaModel = plasmaModel;
		setChanged("plasmaModel");
	}
}
