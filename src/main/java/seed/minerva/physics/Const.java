package seed.minerva.physics;

/**
 * Physical constants in SI units.
 */
public class Const {

    public static final double c     = 2.99792458e8;     // m/s
    public static final double e     = 1.60217646e-19;   // Coulomb
    public static final double me    = 9.10938188e-31;   // Kg
    public static final double kB    = 1.3806503e-23;    // J/K = m^2 kg s^-2 K^-1  (Boltzmanns constant)
    /**
     * mu0 is 4*pi*1e-7, and eps0 below is 1/(mu0*c^2).
     */
    public static final double mu0   = 1.256637061435917e-06;   // Tm/A (Vacuum permeability)
    public static final double eps0  = 8.854187817620392e-12; // Farad / m (vacuum permitivity)
    public static final double h     = 6.62606896e-34;    // Joule * seconds, Plancks constant
    
}
