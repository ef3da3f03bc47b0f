/*
 * Builds a set of magnetic diagnostic nodes and their measured signals for one pulse, so that a
 * reconstruction can be tested against them. fetchData() first asks the xbase service for the
 * geometry of the pickup coils, saddle coils and flux loops and wraps each in a diagnostic node.
 * It then pulls the matching time traces and the PF circuit currents from the MDS fetcher and
 * stores each as a linear interpolation over time. update(time) reads those interpolations at one
 * instant and writes value and sigma into the nodes. fetchData() must run before update() or any
 * of the get...Data and getPfCurrents methods, since until then the arrays they read are null.
 */
package seed.minerva.magnetics.jet;

import garlenex.LinearInterpolation1D;

import descriptors.JET.PPFDesc;

import mds.JetMDSFetcher;

import seed.minerva.MinervaRuntimeException;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.diagnostics.magnetics.FluxLoop;
import seed.minerva.diagnostics.magnetics.PickupCoil2D;
import seed.minerva.diagnostics.magnetics.SaddleCoil;
import seed.ws.diagnostics.types.SaddleCoil2D;
import seed.ws.math.types.Points;
import seed.ws.math.types.Vector;
import seed.ws.xbase.server.XBase_PortType;
import seed.ws.xbase.types.DotId;
import seed.ws.xbase.types.EntityReference;
import seed.ws.xbase.types.Id;
import seed.ws.xbase.types.Token;
import seed.xbase.XBaseService;

import signals.JET.JPF;
import signals.JET.PPF;

/**
*
* Simple JET magnetic diagnostics and data node for testing the reconstruction process.
*
* Diagnostics and data are fetched by fetchData().
*/
public class JETMagneticData {
    int pulse;
    double time;
    /**
     * Holds the class's canonical name; nothing else in this class reads it.
     */
    String name = this.getClass().getCanonicalName();
    /**
     * Default xbase ids, replaced by setIronModel and setPfModel; of these three, only firstWallId
     * is used for a fetch here.
     */
    Id ironModel = new DotId("jet.magnetics.ironcore.efit.circuits");
    Id pfModel = new DotId("jet.circuits.pf");
    Id firstWallId = new DotId("jet.geometry.firstwall");
    /**
     * Filled on the first call to getFirstWall() and reused after that, so the wall is fetched at
     * most once per instance.
     */
    double firstwall[][]; // 3xN array

    // Linear interpolation of all of the data....
    LinearInterpolation1D pfCurrents[];
    /**
     * Row i interpolates the i-th channel of the pickup signal; update() pairs it with
     * pickupCoils[i], so rows and coils must share order and count. saddleData and fluxLoopData
     * follow the same rule.
     */
    LinearInterpolation1D pickupData[];
    LinearInterpolation1D saddleData[];
    LinearInterpolation1D fluxLoopData[];
    
    /**
     * Built by loadDiagnostics() from xbase references, in the order the service returns them.
     */
    PickupCoil2D      pickupCoils[];
    SaddleCoil        saddleCoils[];
    FluxLoop          fluxLoops[];
    
    /**
     * Relative error used for every sigma, so a reading of 0.5 gets sigma 0.02 * 0.5 = 0.01, and a
     * reading of zero gets sigma zero.
     */
    double relerr = 0.02; // 2% error on all fields...
    
    XBaseService xbase;

    // Grid info...
    double beamR[];
    /**
     * The four beam arrays are parallel, one entry per beam, and stay null until one of the
     * setPlasmaBeamGrid methods runs.
     */
    double beamZ[];
    double beamWidth[];
    double beamHeight[];
    
    /**
     * These return the stored arrays themselves, so changing an element also changes this object's
     * grid.
     */
    public double[] getBeamR(){ return beamR; }
    public double[] getBeamZ(){ return beamZ; }
    public double[] getBeamWidth(){ return beamWidth; }
    public double[] getBeamHeight(){ return beamHeight; }
    
    // Array of [circuits id][MDS node][sign]
    String pfCircuitInfo[][] = {
        {"jet.circuits.pf.P1",      "PF/SC-IP1<MS",  "1"},
        {"jet.circuits.pf.PFX",     "PF/SC-IFX<MS",  "1"},
        {"jet.circuits.pf.SHAPE",   "PF/SC-ISH<MS",  "-1"},
        {"jet.circuits.pf.RADIAL",  "PF/VS-IFRFA<S", "-1"},
        {"jet.circuits.pf.P4VU",    "PF/SC-I2VFA<MS","1"},
        {"jet.circuits.pf.P4VL",    "PF/SC-I1VFA<MS","1"},
        {"jet.circuits.pf.D1",      "PF/SC-ID1<MS",  "1"},
        {"jet.circuits.pf.D2",      "PF/SC-ID2<MS",  "1"},
        {"jet.circuits.pf.D3",      "PF/SC-ID3<MS",  "1"},
        {"jet.circuits.pf.D4",      "PF/SC-ID4<MS",  "1"}
    };
    
    // Active state of various diagnostics
    int okFLME[] = new int[]{
        1, 0, 1, 0, 1, 1
    };
    
    // Active list for saddle coils
    int okSLME[] = new int[]{
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 0, 1, 1, 1, 1,
        1, 1, 0, 0, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    
    // Active list for magnetic pickup coils
    int okBPME[] = new int[] {
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
        1, 1, 0, 1, 0, 1, 0, 1, 1, 1,
        1, 1, 1, 0, 0, 0, 0, 0, 1, 1,
        1, 1, 1, 1, 1, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 1, 1, 0, 0, 0,
        0, 0, 0, 0, 0
    };


    /**
     * Leaves time at 0 until update(time) sets it.
     */
    public JETMagneticData(int pulse){
        this.pulse = pulse;
    }
    
    public JETMagneticData(int pulse, double time){
        this.pulse = pulse;
        this.time = time;
    }

    public int getPulse(){
        return pulse;
    }
    
    public double getTime(){
        return time;
    }
    
    /**
     * Loads geometry before data; both steps turn any failure into a MinervaRuntimeException.
     */
    public void fetchData(){
        loadDiagnostics();
        loadData();
    }
    
    /**
     * Stores the time, then evaluates every interpolation at it. The coil and loop arrays must
     * already be filled by fetchData(), or the loops fail on null.
     */
    public void update(double time){
        this.time = time;
        double d;
        // Set pickupCoil values
        for(int i=0;i<pickupCoils.length;i++){
            d = pickupData[i].eval(time);
            pickupCoils[i].getDataNode().setDouble(d);
            // Sigma uses the absolute value so that negative readings still get a positive error.
            pickupCoils[i].getSigmaNode().setDouble(relerr*Math.abs(d));
        }
        // Set saddle coil values
        for(int i=0;i<saddleCoils.length;i++){
            d = saddleData[i].eval(time);
            saddleCoils[i].getDataNode().setDouble(d);
            saddleCoils[i].getSigmaNode().setDouble(relerr*Math.abs(d));
        }
        // Set fluxloop values
        for(int i=0;i<fluxLoops.length;i++){
            d=fluxLoopData[i].eval(time);
            fluxLoops[i].getDataNode().setDouble(d);
            fluxLoops[i].getSigmaNode().setDouble(relerr*Math.abs(d));
        }
        
    }
    
    /**
    * Set explicitly the beam grid
    */
    public void setPlasmaBeamGrid(double []r, double[] z, double[] dr, double[] dz){
        // Keeps the caller's arrays as they are, without copying them or checking that their
        // lengths match.
        beamR = r;
        beamZ = z;
        beamWidth = dr;
        beamHeight = dz;
    }
    
    /**
    * Make a beam grid inside the first wall
    */
    public void setPlasmaBeamGridInsideFirstWall(double minr, double maxr, int numr, 
                                                    double minz, double maxz, int numz) throws Exception {
        // Fetches the wall (or reuses the cached one) and can throw if the xbase lookup fails.
        double[][] fw = getFirstWall();
        // Rows 0 and 2 of the 3xN wall, x and z, are passed as the R-Z outline that the grid must
        // lie inside.
        PlasmaModelGenerator.BeamDef beamDef = PlasmaModelGenerator.generateGridInsideBoundary(
                new double[][]{fw[0], fw[2]}, minr, maxr, numr, minz, maxz, numz);
        beamR = beamDef.r;
        beamZ = beamDef.z;
        beamWidth = beamDef.dr;
        beamHeight = beamDef.dz;
    }
    
    /**
    * Get the fluxloop nodes
    */
    public FluxLoop[] getFluxLoops(){
        return fluxLoops;
    }
    
    /**
    * Get the pickup coil nodes
    */
    public PickupCoil2D[] getPickupCoils(){
        return pickupCoils;
    }
    /**
    * Get the saddle coil nodes
    */
    public SaddleCoil[] getSaddleCoils(){
        return saddleCoils;
    }
    
    /**
    * Set the name of the model to get the iron model - if not set then a default will be used
    */
    public void setIronModel(String id){
        // Only the id is replaced here; nothing is fetched until it is used.
        ironModel = new DotId(id);
    }
    
    public String getIronModel(){
        // The cast holds because both setters and the field defaults only ever assign a DotId.
        return((DotId)ironModel).getDotid();
    }
    
    /**
    * Set the name of the model to get the PF circuit info
    */
    public void setPfModel(String id){
        pfModel = new DotId(id);
    }
    
    public String getPfModel(){
        return((DotId)pfModel).getDotid();
    }
    
    private double[][] toArray(Vector[] vectors){
        double[][] ret = new double[3][vectors.length];
        for(int i = 0 ;i<vectors.length; i++){
            ret[0][i] = vectors[i].getX();
            ret[1][i] = vectors[i].getY();
            ret[2][i] = vectors[i].getZ();
        }
        return ret;
    }
    
    /**
     * Asks the shared ServiceManager for an xbase token, passing null for all four arguments.
     */
    private Token getToken(){
        return ServiceManager.getInstance().getXBaseToken(null, null, null, null);
    }
    
    private XBase_PortType getXBase(){
        return ServiceManager.getInstance().getXBase();
    }
    
    private JetMDSFetcher getMdsFetcher(){
        return ServiceManager.getInstance().getJETMDSFetcher();
    }
    
    /**
    * Get the first-wall from xbase. Returned as a 3xN array...
    */
    public double[][] getFirstWall() throws Exception {
        // Lazy load: only the first call reaches the service.
        if(firstwall==null){
            // The entity is cast straight to Points, so a different stored type ends in a
            // ClassCastException.
            Points p = (Points)getXBase().getEntity(getToken(), firstWallId, null);
            // Kept as x, y and z rows, matching the 3xN layout that callers index by row.
            firstwall = new double[][]{p.getX(), p.getY(), p.getZ()};
        }
        return firstwall;
    }
    // Fetch the PF currents from MDS
    private void loadPfCurrents(){
        // One interpolation per row of pfCircuitInfo, in the same order, so getPfCurrents can
        // index both tables with one i.
        pfCurrents = new LinearInterpolation1D[pfCircuitInfo.length];
        try{
            for(int i=0;i<pfCurrents.length;i++){
                // The signal path is built from the pulse number and the MDS node in column 1 of
                // the circuit table.
                JPF sig  = (JPF)getMdsFetcher().getSig("jet/"+pulse+"/jpf/"+pfCircuitInfo[i][1]);
                double data[] = (double[])sig.getDataAsType(double.class);
                double time[] = (double[])sig.getTVectorAsType(double.class);
                pfCurrents[i] = new LinearInterpolation1D(time, data);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            // The stack trace is printed, then the checked failure is rethrown as an unchecked
            // MinervaRuntimeException that keeps only the message.
            throw new MinervaRuntimeException("Internal error: "+ex.getMessage());
        }
    }
    
    public double[] getPfCurrents(double time){
        double[] ret = new double[pfCurrents.length];
        for(int i=0;i<ret.length;i++){
            // Column 2 gives the sign as text. For a row marked "-1", an interpolated 1000 comes
            // back as -1000.
            ret[i] = pfCurrents[i].eval(time) * Double.parseDouble(pfCircuitInfo[i][2]);
        }
        return ret;
    }
    
    private void loadPickupData(){
        try{
            // Uses the pulse together with the descriptor fields "MAGN" and "BPME" to select the
            // pickup signal.
            PPF bpme = (PPF)getMdsFetcher().getSig(new PPFDesc(pulse, "MAGN", "BPME"));
            double d[][] = (double[][])bpme.getDataAsType(double.class);
            double t[] = (double[])bpme.getTVectorAsType(double.class);

            // The first index of the data array is taken as the channel, so each channel gets its
            // own interpolation over the shared time vector t.
            pickupData = new LinearInterpolation1D[d.length];
            for(int i=0;i<pickupData.length;i++){
                pickupData[i] = new LinearInterpolation1D(t, d[i]);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new MinervaRuntimeException("Internal error: "+ex.getMessage());
        }
    }
    
    /**
     * Returns raw interpolated values without the sign or the error; fetchData() must have run
     * first.
     */
    public double[] getPickupData(double time){
        double[] ret = new double[pickupData.length];
        for(int i=0;i<ret.length;i++){
            ret[i] = pickupData[i].eval(time);
        }
        return ret;
    }
    
    private void loadSaddleData(){
        try{
            PPF slme = (PPF)getMdsFetcher().getSig(new PPFDesc(pulse, "MAGN", "SLME"));
            double d[][] = (double[][])slme.getDataAsType(double.class);
            // The saddle signal has the same layout: one row per channel over one shared time
            // vector.
            double t[] = (double[])slme.getTVectorAsType(double.class);

            saddleData = new LinearInterpolation1D[d.length];
            for(int i=0;i<saddleData.length;i++){
                saddleData[i] = new LinearInterpolation1D(t, d[i]);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new MinervaRuntimeException("Internal error: "+ex.getMessage());
        }
    }
    
    public double[] getSaddleData(double time){
        double[] ret = new double[saddleData.length];
        for(int i=0;i<ret.length;i++){
            ret[i] = saddleData[i].eval(time);
        }
        return ret;
    }
    
    private void loadFluxLoopData(){
        try{
            PPF flme = (PPF)getMdsFetcher().getSig(new PPFDesc(pulse, "MAGN", "FLME"));
            double d[][] = (double[][])flme.getDataAsType(double.class);
            // The flux loop signal has the same layout: one row per channel over one shared time
            // vector.
            double t[] = (double[])flme.getTVectorAsType(double.class);

            fluxLoopData = new LinearInterpolation1D[d.length];
            for(int i=0;i<fluxLoopData.length;i++){
                fluxLoopData[i] = new LinearInterpolation1D(t, d[i]);
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new MinervaRuntimeException("Internal error: "+ex.getMessage());
        }
    }
    
    public double[] getFluxLoopData(double time){
        double[] ret = new double[fluxLoopData.length];
        for(int i=0;i<ret.length;i++){
            ret[i] = fluxLoopData[i].eval(time);
        }
        return ret;
    }
    
    /**
     * Order matters only in that the PF currents load last; the first failure stops the rest from
     * loading.
     */
    private void loadData(){
        loadPickupData();
        loadSaddleData();
        loadFluxLoopData();
        loadPfCurrents();
    }
    
    /**
     * Only geometry is built here; the nodes get values when update(time) is called.
     */
    private void loadDiagnostics(){
        loadPickupCoils();
        loadSaddleCoils();
        loadFluxLoops();
    }
    
    private void loadPickupCoils(){
        try{
            // The reference list sets how many pickup nodes exist. okBPME is indexed by the same
            // position, so it needs at least as many entries.
            EntityReference[] refs = (EntityReference[]) getXBase().getEntity(getToken(), "jet.diagnostics.magnetics.pickupcoils.MAGN.BPME", null);
            this.pickupCoils = new PickupCoil2D[refs.length];
            for(int i=0;i<refs.length; i++){
                seed.ws.diagnostics.types.PickupCoil2D d = (seed.ws.diagnostics.types.PickupCoil2D) getXBase().resolve(getToken(), refs[i], null);
                // Builds a node from the service's name, R, Z and poloidal angle; the last two
                // arguments are fixed at 0.0 and 1.0 for every coil.
                PickupCoil2D pickup = new PickupCoil2D(d.getName(), d.getR(), d.getZ(), d.getPoloidalAngle(), 0.0, 1.0);
                // A zero flag makes the data node inactive, though update() still writes its value
                // and sigma.
                if(okBPME[i]==0) pickup.getDataNode().setActive(false);
                pickupCoils[i] = pickup;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new MinervaRuntimeException("Internal error: "+ex.getMessage());
        }
    }

    private void loadSaddleCoils(){
        try{
            EntityReference[] refs = (EntityReference[]) getXBase().getEntity(getToken(), "jet.diagnostics.magnetics.saddlecoils.MAGN.SLME", null);
            this.saddleCoils = new SaddleCoil[refs.length];
            for(int i=0;i<refs.length; i++){
                SaddleCoil2D d = (SaddleCoil2D) getXBase().resolve(getToken(), refs[i], null);
                // A saddle node is built from its inner and outer radius and Z, and okSLME is read
                // at the same index just below.
                SaddleCoil saddle = new SaddleCoil(d.getName(), d.getInnerRadius(), d.getInnerZ(), d.getOuterRadius(), d.getOuterZ(), 0.0, 1.0);
                if(okSLME[i]==0) saddle.getDataNode().setActive(false);
                saddleCoils[i] = saddle;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new MinervaRuntimeException("Internal error: "+ex.getMessage());
        }
    }

    private void loadFluxLoops(){
        try{
            EntityReference[] refs = (EntityReference[]) getXBase().getEntity(getToken(), "jet.diagnostics.magnetics.fluxloops.MAGN.FLME", null);
            this.fluxLoops = new FluxLoop[refs.length];
            for(int i=0;i<refs.length; i++){
                seed.ws.diagnostics.types.FluxLoop d = (seed.ws.diagnostics.types.FluxLoop) getXBase().resolve(getToken(), refs[i], null);
                // Only the loop's radius and the Z of its centre are used; okFLME must cover every
                // returned reference.
                FluxLoop fluxLoop = new FluxLoop(d.getName(), d.getRadius(), d.getCentre().getZ(), 0.0, 1.0);
                if(okFLME[i]==0) fluxLoop.getDataNode().setActive(false);
                fluxLoops[i] = fluxLoop;
            }
        }catch(Exception ex){
            ex.printStackTrace();
            throw new MinervaRuntimeException("Internal error: "+ex.getMessage());
        }
    }
    
}
