/*
 * Supplies a circular model of flux surfaces in the (R, Z) plane. psi grows with the squared
 * distance from a settable centre, and it is normalised so that the centre is 0 and the circle of
 * the given radius is 1.
 */
package seed.minerva.magnetics.jet;

import seed.minerva.GraphicalModel;
import seed.minerva.NodeImpl;
import seed.minerva.physics.FluxCoordinateTransform;

public class CylinderFlux extends NodeImpl implements FluxCoordinateTransform {
		
	double radius = 1.0;
	double r0 = 3.0;
	double z0 = 0.0;
	
	public CylinderFlux(GraphicalModel g, String name) {
		super(name);
		if(g!=null) g.add(this);
	}

	public CylinderFlux(String name) {
		this(null, name);
	}
	
	public CylinderFlux() {
		this(null, "Cylinder Flux");
	}
	

	@Override
	public double[][] toFluxCoord(double[] x, double[] y, double[] z) {
		// The y coordinate is ignored, and the result holds one row of normalised flux.
		return new double[][]{psin(x, z)};
	}
	
	
	private double[] psin(double[] r, double[] z)
	{
		//TODO: Memoise psi0, psib for faster evaluation
		double psi0 = psi(r0, z0);
		// psi0 is always 0 and psib is radius squared over 2, so psin equals (distance/radius)^2.
		// With radius 1 and centre (3, 0), the point (3.5, 0) gives 0.125/0.5 = 0.25. A zero
		// radius makes the denominator zero.
		double psib = psi(r0 + radius, z0); 
		double [] psin = new double[r.length]; 
		for(int i=0; i<psin.length; i++)
			psin[i] = (psi(r[i], z[i]) - psi0)/(psib - psi0);
		return psin;
	}
	
	
	public void setRadius(double radius) {
		this.radius = radius;
	}
	
	public double getRadius() {
		return radius;
	}
	
	public void setCentre(double r0, double z0) {
		this.r0 = r0;
		this.z0 = z0;
	}
	
	public double [] getCentre(){
		return new double[]{r0, z0};
	}

	
	//We will just use cylindrical flux
	private double psi(double r, double z)
	{
		return 0.5*((r-r0)*(r-r0) + (z-z0)*(z-z0));
	}

}
