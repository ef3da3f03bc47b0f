package seed.minerva.toBeGeneral;

import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;

import seed.minerva.ConnectionPoint;
import seed.minerva.GraphicalModel;
import seed.minerva.Node;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.nodetypes.ScalarFunction1D;
import seed.minerva.nodetypes.ScalarND;
import seed.minerva.physics.FluxCoordinateTransform;

/** 
 * Connecting a 1D function  (as realised by a  ScalarFunction1D node) to a function of
 * flux  (as realised by a FluxCoordinateTransform) to get a 2D function of R and Z.
 * 
 * This caches the PsiN for each R and Z such that if the R and Z have not changed,
 * the psiN need not be recomputed. This is normally a far more expensive operation that
 * computing the function value of the 1D function at the given PsiN, and so we accelerate
 * fitting of flux functions in the case where the input magnetics have not changed.
 */
public class FluxMappedFunction  extends StateFullNodeImpl implements ScalarND {
    
	
	
	ScalarFunction1D function1D;
	FluxCoordinateTransform flux;
	
	/** If fluxCoord(R,Z) is NaN this specifies what to do */
	public static final int NAN_PSIN_EVAL_AT_VAL = 1;
	/** If fluxCoord(R,Z) is NaN this specifies what to do */
	public static final int NAN_PSIN_RETURN_VAL = 2;
	/** If fluxCoord(R,Z) is NaN this specifies what to do */
	public static final int NAN_PSIN_THROW_EXCEPTION = 3;
	
	private int nanPsiNMode;
	private double nanPsiNVal;
	
	/**
	 * Key that compares requested positions by content, so equal coordinates in a new array still
	 * hit the cache.
	 */
	public static class PsiNCacheKey implements Serializable {
		 
		private static final long serialVersionUID = 1L;
		double [][] request;
		
		public PsiNCacheKey(double[][] request) {
			// Needs at least one row and assumes all rows have the length of row 0.
			int n = request.length;
			int m = request[0].length;
			this.request = new double[n][m];
			
			// Takes a copy, so a caller refilling its position array afterwards cannot change a
			// key already stored in the map.
			for(int i=0;i<n;i++) System.arraycopy(request[i], 0, this.request[i], 0, m);
		}
		
		@Override
		public boolean equals(Object other)
		{
		  // Compares element by element, to match deepHashCode below.
		  return Arrays.deepEquals(this.request, ((PsiNCacheKey) other).request);
		}

		@Override
		public int hashCode()
		{
		  return Arrays.deepHashCode(this.request);
		}
		  
	}
	  
	private boolean enablePsiNCache = true;
	HashMap<PsiNCacheKey,double[]> psiNCache = new HashMap<PsiNCacheKey,double[]>();
	
    public FluxMappedFunction(String name) {
		this(null, name, null,null,NAN_PSIN_THROW_EXCEPTION,Double.NaN);
	}
    public FluxMappedFunction(String name, int nanPsiNMode, double nanPsiNVal) {
		this(null, name, null,null,nanPsiNMode,nanPsiNVal);
	}
	
	public FluxMappedFunction(GraphicalModel g, String name, ScalarFunction1D function1D, FluxCoordinateTransform flux) {
		this(g, name, function1D, flux, NAN_PSIN_THROW_EXCEPTION, Double.NaN);
	}
	
	public FluxMappedFunction(GraphicalModel g, String name, ScalarFunction1D function1D, FluxCoordinateTransform flux, int nanPsiNMode, double nanPsiNVal) {
		super(name);
		this.nanPsiNMode = nanPsiNMode;
		this.nanPsiNVal = nanPsiNVal;
	    addConnectionPoint(new ConnectionPoint("function1D", ScalarFunction1D.class, false, getField("function1D")));
	    addConnectionPoint(new ConnectionPoint("flux", FluxCoordinateTransform.class, false, getField("flux")));
			
		if(g != null) 	g.add(this);
		if(function1D != null) setConnection("function1D", (Node) function1D);
		if(flux != null) 		 	setConnection("flux", (Node) flux);
			
	}

	/** Compute PsiN from cache */
	private double [] toFluxCoordViaCache(double[][] pos) {
		PsiNCacheKey key = new PsiNCacheKey(pos);
		// The cached array itself is returned, so every caller with the same positions gets the
		// same instance. Entries build up for each new position set until the cache is cleared.
		double [] psiN = psiNCache.get(key);
		
		if(psiN == null) {
			// pos rows 0, 1 and 2 are passed as the three coordinates, and only the first output
			// row is kept as psiN.
			psiN = flux.toFluxCoord(pos[0], pos[1], pos[2])[0];
			psiNCache.put(key, psiN);
		}
		return psiN;
	}
	
	@Override
	public double[] eval(double[][] pos) {
		super.update();
		
		double [] psiN;
		if(enablePsiNCache) psiN = toFluxCoordViaCache(pos); 
		else 				psiN = flux.toFluxCoord(pos[0], pos[1], pos[2])[0];
		
		double [] ret =  function1D.eval(psiN);
		
		/** Function value at nanPsiNVal, used for NaN psiN in NAN_PSIN_EVAL_AT_VAL mode */
		double [] psiNaNEval = null;
		// Evaluated once per call, not once per NaN point.
		if(nanPsiNMode ==  NAN_PSIN_EVAL_AT_VAL) psiNaNEval = function1D.eval(new double[] {nanPsiNVal});
		
		for(int i=0;i<ret.length;i++) {
			if(Double.isNaN(psiN[i])) {
				switch(nanPsiNMode) {
					case NAN_PSIN_EVAL_AT_VAL: 
						ret[i] = psiNaNEval[0];
						break;
					case NAN_PSIN_RETURN_VAL:
						ret[i] = nanPsiNVal;
						break;
					case NAN_PSIN_THROW_EXCEPTION:
					// Any mode other than 1 or 2 also throws, and it does so at the first NaN
					// point.
					default:
						throw new IllegalArgumentException("NaN PsiN with nanPsiMode invalid or set to NAN_PSIN_THROW_EXCEPTION.");
				}
			}
		} 
		
		return ret;
	}

	public double [] getPsi(double [][] pos) {
		super.update();
		return (enablePsiNCache) ? toFluxCoordViaCache(pos)  : flux.toFluxCoord(pos[0], pos[1], pos[2])[0];
	}
	
	
	@Override
	public void updateState() {
		/** Clear the cache if something has changed preventing use of cache */
		if(( super.isPropertyChanged("enablePsiNCache")
		   || super.isAncestorChanged("flux")) && enablePsiNCache)
			psiNCache.clear();
		
	}
	
	@Override
	public void tidyUpState() {
		super.tidyUpState();
		// Also emptied on tidy-up, so the cache does not hold memory between uses.
		psiNCache.clear();
	}
	public void setEnablePsiNCache(boolean enablePsiNCache) {
		this.enablePsiNCache = enablePsiNCache;
		super.setChanged("enablePsiNCache");
	}
	
}
