/*
 * Computes the axisymmetric magnetic field, the toroidal vector potential and the toroidal current
 * density of a model built from rectangular plasma current beams, optional iron core and passive
 * structure currents, PF coil currents and an optional total toroidal field current. updateState
 * prepares the per-source response caches, the plasma circuit model, a beam lookup grid and the
 * flat current vector I. magneticField and vectorPotential then get per-position response factors
 * for each source, either from the caches or from the Mag3D service, check their counts against
 * the current inputs, and sum current times response. Requests longer than the service limit are
 * split in halves recursively and the partial results are joined back in position order.
 * toroidalCurrentDensity maps each point to the beam that contains it and divides that beam's
 * current by its area.
 */
package seed.minerva.magnetics.jet;

import garlenex.Algorithms;
import garlenex.CubicInterpolation2D;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Calendar;

import seed.minerva.ConnectionPoint;
import seed.minerva.MinervaRuntimeException;
import seed.minerva.StateFullNodeImpl;
import seed.minerva.cache.Cache;
import seed.minerva.cache.CacheFile;
import seed.minerva.diagnostics.ServiceManager;
import seed.minerva.nodetypes.BooleanArray;
import seed.minerva.nodetypes.DoubleArray;
import seed.minerva.nodetypes.DoubleValue;
import seed.minerva.nodetypes.IntegerArray;
import seed.minerva.nodetypes.StringValue;
import seed.minerva.physics.MagneticField;
import seed.minerva.physics.ToroidalCurrent;
import seed.minerva.physics.VectorPotential;
import seed.ws.mag3d.Mag3DService;
import seed.ws.mag3d.server.Vectors;
import seed.ws.magnetics.types.SerialCircuitSet;

/**
 * Positions are passed as [3][nPoints] arrays where row 0 is R and row 2 is Z; row 1 is not used
 * in any calculation here. Returned arrays use rows 0, 1 and 2 for the R, toroidal and Z
 * components.
 */
public class MagneticModelAxiSym extends StateFullNodeImpl implements MagneticField, VectorPotential, ToroidalCurrent
{
    /**
     * Currents of the plasma beams, one per beam. Their order must match plasmaBeamR, plasmaBeamZ,
     * plasmaBeamWidth and plasmaBeamHeight, which together give each beam's centre and rectangular
     * cross-section.
     */
    DoubleArray plasmaBeamCurrents;
    DoubleArray plasmaBeamR;
    DoubleArray plasmaBeamZ;
    DoubleArray plasmaBeamWidth;
    DoubleArray plasmaBeamHeight;
    /**
     * Optional per-beam switch. getCurrents zeroes the current of each beam whose entry is false,
     * and throws if the length differs from the number of beams.
     */
    BooleanArray plasmaBeamEnable;
    DoubleArray ironCurrents;
    DoubleArray pfCurrents;
    DoubleArray passiveCurrents1;
    DoubleArray passiveCurrents2;
    StringValue ironModelId;
    StringValue pfModelId;
    StringValue passiveModelId;
    /**
     * Optional. When set, magneticField adds a toroidal component of 2e-7*I/R and vectorPotential
     * fills the R and Z rows.
     */
    DoubleValue totalTFCurrent;
    /**
     * Optional per-element selector for the passive block: 1 takes the next value from
     * passiveCurrents1, 2 takes the next from passiveCurrents2, and any other value gives zero
     * current.
     */
    IntegerArray passiveCurrentsFlag = null;
    DoubleArray passiveCurrentsFactor1 = null;
    DoubleArray passiveCurrentsFactor2 = null;
    /**
     * Flat current vector built by getCurrents in the order plasma beams, iron, passives, PF
     * coils. The summing loops in magneticField and vectorPotential index into it with the same
     * block offsets.
     */
    double[] I;

    // For beam index lookup in gridded search area:
    private double beamLookupR0;
    /**
     * Bounds of the lookup grid, set by createBeamLookupGrid: R0 and Z0 are the lower corner, R1
     * and Z1 the upper limits.
     */
    private double beamLookupR1;
    private double beamLookupZ0;
    private double beamLookupZ1;
    /**
     * Cell sizes along R and Z.
     */
    private double beamLookupDR;
    private double beamLookupDZ;
    /**
     * Number of grid cells along R and Z; NZ is also the stride of the R cell index in
     * beamLookupIdxs.
     */
    private int beamLookupNR;
    private int beamLookupNZ;
    /**
     * Flattened [NR][NZ][4] table of beam indices per grid cell, with -1 in empty slots. A null
     * value makes updateState rebuild the plasma part.
     */
    private int[] beamLookupIdxs;
    
    /**
     * Each array has two slots filled through MagneticsCacheService. Slot 0 holds vector potential
     * responses (CacheItemA) and slot 1 holds magnetic field responses (CacheItemB); entries are
     * keyed by the R and Z position arrays.
     */
    CacheFile[] plasmaResponsesCache = null;
    CacheFile[] ironReponsesCache = null;
    CacheFile[] pfResonpsesCache = null;
    CacheFile[] passiveResonpsesCache = null;


    /**
     * Unit scale for currents, taken from the service unit manager. It is sent with every response
     * request, forms part of every cache identity, and scales the toroidal field terms.
     */
    double currentUnit = ServiceManager.getInstance().getUnitManager().getUnit("Current");

    /**
     * Plasma beam circuit model built from the beam geometry. It is sent to the service directly,
     * while the other sources are referred to by their model id strings.
     */
    SerialCircuitSet plasmaModel;
    SerialCircuitSet pfModel;
    SerialCircuitSet ironModel;
    SerialCircuitSet passiveModel;

    Calendar transactionDate = null;
    Calendar factualDate = null;
    
    int toroidalCurrentGridNumR = 40;
    int toroidalCurrentGridNumZ = 40;
    CubicInterpolation2D toroidalCurrentDensity;
    
    public MagneticModelAxiSym()
    {
        this("MagneticModelAxiSym");
    }

    /**
     * Registers one connection point per input. The inputs registered with true are among those
     * the class tests for null before use.
     */
    public MagneticModelAxiSym(String name)
    {
        super(name);
        addConnectionPoint(new ConnectionPoint("plasmaBeamCurrents", DoubleArray.class, false, getField("plasmaBeamCurrents")));
        addConnectionPoint(new ConnectionPoint("plasmaBeamR", DoubleArray.class, false, getField("plasmaBeamR")));
        addConnectionPoint(new ConnectionPoint("plasmaBeamZ", DoubleArray.class, false, getField("plasmaBeamZ")));
        addConnectionPoint(new ConnectionPoint("plasmaBeamWidth", DoubleArray.class, false, getField("plasmaBeamWidth")));
        addConnectionPoint(new ConnectionPoint("plasmaBeamHeight", DoubleArray.class, false, getField("plasmaBeamHeight")));
        addConnectionPoint(new ConnectionPoint("plasmaBeamEnable", BooleanArray.class, true, getField("plasmaBeamEnable")));
        addConnectionPoint(new ConnectionPoint("ironModelId", StringValue.class, true, getField("ironModelId")));
        addConnectionPoint(new ConnectionPoint("pfModelId", StringValue.class, false, getField("pfModelId")));
        addConnectionPoint(new ConnectionPoint("passiveModelId", StringValue.class, true, getField("passiveModelId")));
        addConnectionPoint(new ConnectionPoint("ironCurrents", DoubleArray.class, true, getField("ironCurrents")));
        addConnectionPoint(new ConnectionPoint("pfCurrents", DoubleArray.class, false, getField("pfCurrents")));
        addConnectionPoint(new ConnectionPoint("totalTFCurrent", DoubleValue.class, true, getField("totalTFCurrent")));
        addConnectionPoint(new ConnectionPoint("passiveCurrents1", DoubleArray.class, true, getField("passiveCurrents1")));
        addConnectionPoint(new ConnectionPoint("passiveCurrents2", DoubleArray.class, true, getField("passiveCurrents2")));
        addConnectionPoint(new ConnectionPoint("passiveCurrentsFlag", IntegerArray.class, true, getField("passiveCurrentsFlag")));
    }

    /**
     * Iron contributes only when both its currents and its model id are connected. Otherwise its
     * response block is skipped and it takes no slots in I.
     */
    private final boolean ironPresent()
    {
        if(ironCurrents != null && ironModelId != null)
            return true;
        return false;
    }

    
    /**
     * Passives contribute when a model id is set and at least one of the two passive current
     * arrays is connected.
     */
    private final boolean passivesPresent()
    {
        if((passiveCurrents1 == null && passiveCurrents2 == null) || passiveModelId == null)
            return false;
        return true;
    }

    
    /**
     * Splits every row of pos at the same index into a first and a second half. For an odd length
     * the second half gets the extra point, e.g. 7 points give 3 and 4.
     */
    private double[][][] bisectPosRequest(double[][] pos)
    {
        int size1 = pos[0].length / 2;
        int size2 = pos[0].length - size1;
        double[][] h1 = new double[pos.length][size1];
        double[][] h2 = new double[pos.length][size2];
                
        for(int i=0; i<pos.length; i++)
        {
            System.arraycopy(pos[i], 0, h1[i], 0, size1);
            System.arraycopy(pos[i], size1, h2[i], 0, size2);
        }
        
        return new double[][][] {h1, h2};
    }
    
    
    /**
     * Inverse of bisectPosRequest: joins results component by component along the position axis,
     * in the order of parts. For parts of widths 3 and 4, row j of the result holds 7 values, with
     * the second part starting at offset 3.
     */
    private double[][] concatRequestResults(double[][][] parts)
    {
        int total = 0;
        for(int i=0; i<parts.length; i++)
            total += parts[i][0].length; 
        // Result rows follow the row count of parts[0]; each row is as long as the sum of the
        // parts' widths, measured on row 0 of each part.
        double[][] ret = new double[parts[0].length][total];
        int pos = 0;
        for(int i=0; i<parts.length; i++)
        {
            for(int j=0; j<parts[0].length; j++)
                System.arraycopy(parts[i][j], 0, ret[j], pos, parts[i][0].length);
            pos += parts[i][0].length;
        }
        
        return ret;
    }
    
    
    /**
     * Single-call entry point: the whole request counts as the total and nothing as done, which
     * only affects the progress messages.
     */
    @Override
    public double[][] magneticField(double[][] pos)
    {
        return magneticField(pos, pos[0].length, 0);
    }
    
    /**
     * nTotal and nDone are used only for progress output. The recursion advances nDone by the size
     * of the first half, so messages from the second half report the correct progress.
     */
    public double[][] magneticField(double[][] pos, int nTotal, int nDone)
    {        
        // update() precedes any use of the caches, plasmaModel and I, which are prepared in
        // updateState.
        update();
        
        // Over-long requests are halved and each half is recursed on until it fits. With a limit
        // of 400, 1000 points become 500+500 and each of those 250+250, so four service calls are
        // made per source and the results are concatenated back in input order.
        if(pos[0].length > MagneticsCacheService.getMag3DMaxRequestLength())
        {
            double[][][] halfPos = bisectPosRequest(pos);
            double[][] ret1 = magneticField(halfPos[0], nTotal, nDone);
            double[][] ret2 = magneticField(halfPos[1], nTotal, nDone+ret1[0].length);
            return concatRequestResults(new double[][][] {ret1,  ret2});
        }
        
        // The cache key depends only on the R and Z arrays, so the same point set finds the same
        // stored responses whatever the current values are.
        Cache.Key reqKey = new Cache.Key(pos[0], pos[2]);
        Vectors[] plasma_c, iron_c, pf_c, passive_c;
        double[][] cBrPlasma, cBzPlasma, cBrIrons, cBzIrons, cBrPassives, cBzPassives, cBrPFs, cBzPFs;  // sized [nPos][nParam]

        int nPos = pos[0].length;
        // R is passed as x, a zero array as y, and Z as z. The x and z parts of each returned
        // response are then taken as the Br and Bz factors.
        Vectors posVecs = new Vectors(pos[0], new double[nPos], pos[2]);

        try {
                    // A cache miss means a service round trip. The responses are stored afterwards
                    // so that later calls with the same points skip the service.
                    CacheItemB cacheItemBplasma = (CacheItemB)plasmaResponsesCache[1].get(reqKey);
                    if(cacheItemBplasma == null)
                    {
                        System.out.print("Requesting " + pos[0].length + " B responses to plasma currents from server (" + nDone + "/" + nTotal + " done)...  ");
                        Mag3DService mag3d = ServiceManager.getInstance().getMag3D();
                        plasma_c = mag3d.bfieldResponseFactors(plasmaModel, posVecs, currentUnit);
                        System.out.println("Done");

                        cBrPlasma = new double[nPos][plasma_c.length];
                        cBzPlasma = new double[nPos][plasma_c.length];
                        
                        // Loops over sources first, then positions, turning one service vector per
                        // source into the [position][source] layout that CacheItemB stores.
                        for(int j=0; j<plasma_c.length; j++)
                        {
                            double[] rvec = plasma_c[j].getX();
                            double[] zvec = plasma_c[j].getZ();
                            for(int i=0; i<nPos; i++)
                            {
                                cBrPlasma[i][j] = rvec[i];
                                cBzPlasma[i][j] = zvec[i];
                            }
                        }
                        plasmaResponsesCache[1].put(reqKey, new CacheItemB(cBrPlasma, cBzPlasma));
                    }
                    else
                    {
                        cBrPlasma = cacheItemBplasma.cBr;
                        cBzPlasma = cacheItemBplasma.cBz;
                    }
                    int nPlasmaBeams = plasmaBeamCurrents.getDoubleArray().length;
                    if(cBrPlasma[0].length != nPlasmaBeams)
                        throw new RuntimeException("Plasma beam B responses length (" + cBrPlasma[0].length + ") does not match number of current beams (" + nPlasmaBeams + ")");
                    
                    // When iron is absent, both arrays stay null and the iron block counts as zero
                    // columns below; the passive block follows the same pattern.
                    if(ironPresent())
                    {
                        CacheItemB cacheItemBirons = (CacheItemB)ironReponsesCache[1].get(reqKey);
                        if(cacheItemBirons == null)
                        {
                            System.out.print("Requesting " + pos[0].length + " B responses to iron core currents from server (" + nDone + "/" + nTotal + " done)...  ");
                            Mag3DService mag3d = ServiceManager.getInstance().getMag3D();
                            iron_c = mag3d.bfieldDBResponseFactors(ironModelId.getString(), posVecs, currentUnit, transactionDate, factualDate);
                            System.out.println("Done");

                            cBrIrons = new double[nPos][iron_c.length];
                            cBzIrons = new double[nPos][iron_c.length];
                            for(int j=0; j<iron_c.length; j++)
                            {
                                double[] rvec = iron_c[j].getX();
                                double[] zvec = iron_c[j].getZ();
                                for(int i=0; i<nPos; i++)
                                {
                                    cBrIrons[i][j] = rvec[i];
                                    cBzIrons[i][j] = zvec[i];
                                }
                            }
                            ironReponsesCache[1].put(reqKey, new CacheItemB(cBrIrons, cBzIrons));
                        }
                        else
                        {
                            cBrIrons = cacheItemBirons.cBr;
                            cBzIrons = cacheItemBirons.cBz;
                        }
                        int nIrons = ironCurrents.getDoubleArray().length;
                        if(cBrIrons[0].length != nIrons)
                            throw new RuntimeException("Iron current B responses length (" + cBrIrons[0].length + ") does not match number of iron currents (" + nIrons + ")");
                    }
                    else
                        cBrIrons = cBzIrons = null;
                    
                    if(passivesPresent())
                    {
                        CacheItemB cacheItemBpassives = (CacheItemB)passiveResonpsesCache[1].get(reqKey);
                        if(cacheItemBpassives == null)
                        {
                            System.out.print("Requesting " + pos[0].length + " B responses to passive currents from server (" + nDone + "/" + nTotal + " done)...  ");
                            Mag3DService mag3d = ServiceManager.getInstance().getMag3D();    
                            passive_c = mag3d.bfieldDBResponseFactors(passiveModelId.getString(), posVecs, currentUnit, transactionDate, factualDate);
                            System.out.println("Done");

                            cBrPassives = new double[nPos][passive_c.length];
                            cBzPassives = new double[nPos][passive_c.length];                        
                            for(int j=0; j<passive_c.length; j++)
                            {
                                double[] rvec = passive_c[j].getX();
                                double[] zvec = passive_c[j].getZ();
                                for(int i=0; i<nPos; i++)
                                {
                                    cBrPassives[i][j] = rvec[i];
                                    cBzPassives[i][j] = zvec[i];
                                }
                            }
                            passiveResonpsesCache[1].put(reqKey, new CacheItemB(cBrPassives, cBzPassives));   
                        }
                        else
                        {
                            cBrPassives = cacheItemBpassives.cBr;
                            cBzPassives = cacheItemBpassives.cBz;
                        }
                        // The passive response count is checked against the flag array length, or
                        // passiveCurrents1 without flags, the same length getCurrents uses for the
                        // passive block of I.
                        int nPassives = passiveCurrentsFlag != null ? passiveCurrentsFlag.getIntegerArray().length : passiveCurrents1.getDoubleArray().length;
                        if(cBrPassives[0].length != nPassives)
                            throw new RuntimeException("Passive current B responses length (" + cBrPassives[0].length + ") does not match number of passive current flags (" + nPassives + ")");
                    }
                    else
                        cBrPassives = cBzPassives = null;
                    

                    // PF coils are not optional: pfModelId and pfCurrents are read without null
                    // checks.
                    CacheItemB cacheItemBpfs = (CacheItemB)pfResonpsesCache[1].get(reqKey);
                    if(cacheItemBpfs == null)
                    {
                        System.out.print("Requesting " + pos[0].length + " B responses to PF coil currents from server (" + nDone + "/" + nTotal + " done)...  ");
                        Mag3DService mag3d = ServiceManager.getInstance().getMag3D();    
                        pf_c = mag3d.bfieldDBResponseFactors(pfModelId.getString(), posVecs, currentUnit, transactionDate, factualDate);
                        System.out.println("Done");
                        
                        cBrPFs = new double[nPos][pf_c.length];
                        cBzPFs = new double[nPos][pf_c.length];
                        for(int j=0; j<pf_c.length; j++)
                        {
                            double[] rvec = pf_c[j].getX();
                            double[] zvec = pf_c[j].getZ();
                            for(int i=0; i<nPos; i++)
                            {
                                cBrPFs[i][j] = rvec[i];
                                cBzPFs[i][j] = zvec[i];
                            }
                        }
                        pfResonpsesCache[1].put(reqKey, new CacheItemB(cBrPFs, cBzPFs));                    
                    }
                    else
                    {
                        cBrPFs = cacheItemBpfs.cBr;
                        cBzPFs = cacheItemBpfs.cBz;
                    }
                    int nPFs = pfCurrents.getDoubleArray().length;
                    if(cBrPFs[0].length != nPFs)
                        throw new RuntimeException("PF coil current B responses length (" + cBrPFs[0].length + ") does not match number of PF coil currents (" + nPFs + ")");
            
        } catch(RemoteException ex) {
            ex.printStackTrace();
            throw new MinervaRuntimeException(ex.getMessage());
        }
        
        // The Bphi row stays zero unless totalTFCurrent is set.
        double[][] ret = new double[3][nPos];  // [component (Br,Bphi,Bz), pos]
        
        int nPlasma = cBrPlasma[0].length;
        int nIrons = cBrIrons!=null?cBrIrons[0].length:0;
        int nPassives = cBrPassives!=null?cBrPassives[0].length:0;
        int nPFs = cBrPFs[0].length;

        for(int i=0; i<nPos; i++)
        {
            for(int j=0; j<nPlasma; j++)
            {
                ret[0][i] += I[j] * cBrPlasma[i][j];
                ret[2][i] += I[j] * cBzPlasma[i][j];
            }

            for(int j=0; j<nIrons; j++)
            {
                ret[0][i] += I[nPlasma+j] * cBrIrons[i][j];
                ret[2][i] += I[nPlasma+j] * cBzIrons[i][j];
            }

            for(int j=0; j<nPassives; j++)
            {
                ret[0][i] += I[nPlasma+nIrons+j] * cBrPassives[i][j];
                ret[2][i] += I[nPlasma+nIrons+j] * cBzPassives[i][j];
            }

            for(int j=0; j<nPFs; j++)
            {
                ret[0][i] += I[nPlasma+nIrons+nPassives+j] * cBrPFs[i][j];
                ret[2][i] += I[nPlasma+nIrons+nPassives+j] * cBzPFs[i][j];
            }
        }
        // Both branches return the same array; only the toroidal field branch fills row 1.
        if(totalTFCurrent != null)
        {
            double Itf = totalTFCurrent.getDouble();
            for(int i=0; i<pos[0].length; i++)
            {   
                // Toroidal field of the total current threading the axis, mu0*I/(2*pi*R) written
                // as 2e-7*I/R and scaled by currentUnit. For example, Itf = 1e6 at R = 2 with a
                // unit of 1 gives 0.1. R must be nonzero.
                ret[1][i] = 2e-7 / pos[0][i] * Itf * currentUnit;
            }
            return ret;
        }
        else
            return ret;

    }

    
    @Override
    public double[][] vectorPotential(double[][] pos)
    {
        return vectorPotential(pos, pos[0].length, 0);
    }
    
    /**
     * Same structure as magneticField, but it uses slot 0 of each cache and only the y part of
     * each response, taken as the toroidal component.
     */
    public double[][] vectorPotential(double[][] pos, int nTotal, int nDone)
    {
        update();
        
        if(pos[0].length > MagneticsCacheService.getMag3DMaxRequestLength())
        {
            double[][][] halfPos = bisectPosRequest(pos);
            double[][] ret1 = vectorPotential(halfPos[0], nTotal, nDone);
            double[][] ret2 = vectorPotential(halfPos[1], nTotal, nDone+ret1[0].length);
            return concatRequestResults(new double[][][] {ret1,  ret2});
        }
        
        int nPos = pos[0].length;
        Cache.Key reqKey = new Cache.Key(pos[0], pos[2]);
        Vectors[] plasma_c, iron_c, pf_c, passive_c;
        double[][] AphiPlasma, AphiIrons, AphiPassives, AphiPFs;  // sized [nPos][nParam]

        Vectors posVecs = new Vectors(pos[0], new double[nPos], pos[2]);
        
        boolean deadReq = false;
        try {
            
                    CacheItemA cacheItemAplasma = (CacheItemA)plasmaResponsesCache[0].get(reqKey);
                    if(cacheItemAplasma == null || deadReq)
                    {
                        System.out.print("Requesting " + nPos + " A responses to plasma current beams from server (" + nDone + "/" + nTotal + " done)... ");
                        Mag3DService mag3d = ServiceManager.getInstance().getMag3D();    
                        plasma_c = mag3d.afieldResponseFactors(plasmaModel, posVecs, currentUnit);
                        System.out.println("Done");

                        // Only the y part of each response is kept, stored as [position][source].
                        AphiPlasma = new double[nPos][plasma_c.length];
                        for(int j=0; j<plasma_c.length; j++)
                        {
                            double[] yvec = plasma_c[j].getY();
                            for(int i=0; i<nPos; i++)
                            {
                                AphiPlasma[i][j] = yvec[i];
                            }
                        }
                        plasmaResponsesCache[0].put(reqKey, new CacheItemA(AphiPlasma));
                    }
                    else
                    {
                        AphiPlasma = cacheItemAplasma.cAphi;
                    }
                    int nPlasmaBeams = plasmaBeamCurrents.getDoubleArray().length;
                    if(AphiPlasma[0].length != nPlasmaBeams)
                        throw new RuntimeException("Plasma beam A responses length (" + AphiPlasma[0].length + ") does not match number of beams (" + nPlasmaBeams + ")");
                
                    if(ironPresent())
                    {
                        CacheItemA cacheItemAirons = (CacheItemA)ironReponsesCache[0].get(reqKey);
                        if(cacheItemAirons == null || deadReq)
                        {
                            System.out.print("Requesting " + nPos + " A responses to iron core currents from server... " + "(" + nDone + "/" + nTotal + " done)");
                            Mag3DService mag3d = ServiceManager.getInstance().getMag3D();    
                            iron_c = mag3d.afieldDBResponseFactors(ironModelId.getString(), posVecs, currentUnit, transactionDate, factualDate);
                            System.out.println("Done");

                            AphiIrons = new double[nPos][iron_c.length];
                            for(int j=0; j<iron_c.length; j++)
                            {
                                double[] yvec = iron_c[j].getY();
                                for(int i=0; i<nPos; i++)
                                {
                                    AphiIrons[i][j] = yvec[i];
                                }
                            }
                            ironReponsesCache[0].put(reqKey, new CacheItemA(AphiIrons));
                        }
                        else
                        {
                            AphiIrons = cacheItemAirons.cAphi;
                        }
                        int nIrons = ironCurrents.getDoubleArray().length;
                        if(AphiIrons[0].length != nIrons)
                            throw new RuntimeException("Iron current A responses length (" + AphiIrons[0].length + ") does not match number of iron currents (" + nIrons + ")");
                    }
                    else
                        AphiIrons = null;
                    
                    if(passivesPresent())
                    {
                        CacheItemA cacheItemApassives = (CacheItemA)passiveResonpsesCache[0].get(reqKey);
                        if(cacheItemApassives == null || deadReq)
                        {                        
                            System.out.print("Requesting " + nPos + " A responses to passive currents from server... " + "(" + nDone + "/" + nTotal + " done)");
                            Mag3DService mag3d = ServiceManager.getInstance().getMag3D();    
                            passive_c = mag3d.afieldDBResponseFactors(passiveModelId.getString(), posVecs, currentUnit, transactionDate, factualDate);
                            System.out.println("Done");

                            AphiPassives = new double[nPos][passive_c.length];
                            for(int j=0; j<passive_c.length; j++)
                            {
                                double[] yvec = passive_c[j].getY();
                                for(int i=0; i<nPos; i++)
                                {
                                    AphiPassives[i][j] = yvec[i];
                                }
                            }
                            passiveResonpsesCache[0].put(reqKey, new CacheItemA(AphiPassives));   
                        }
                        else
                        {
                            AphiPassives = cacheItemApassives.cAphi;
                        }
                        int nPassives = passiveCurrentsFlag != null ? passiveCurrentsFlag.getIntegerArray().length : passiveCurrents1.getDoubleArray().length;
                        if(AphiPassives[0].length != nPassives)
                            throw new RuntimeException("Passive current A responses length (" + AphiPassives[0].length + ") does not match number of passive current flags (" + nPassives + ")");
                    }
                    else                        
                        AphiPassives = null;

                    CacheItemA cacheItemApfs = (CacheItemA)pfResonpsesCache[0].get(reqKey);
                    if(cacheItemApfs == null || deadReq)
                    {
                        System.out.print("Requesting " + nPos + " A responses to PF coil currents from server... " + "(" + nDone + "/" + nTotal + " done)");
                        Mag3DService mag3d = ServiceManager.getInstance().getMag3D();    
                        pf_c = mag3d.afieldDBResponseFactors(pfModelId.getString(), posVecs, currentUnit, transactionDate, factualDate);
                        System.out.println("Done");

                        AphiPFs = new double[nPos][pf_c.length];
                        for(int j=0; j<pf_c.length; j++)
                        {
                            double[] yvec = pf_c[j].getY();
                            for(int i=0; i<nPos; i++)
                            {
                                AphiPFs[i][j] = yvec[i];
                            }
                        }
                        pfResonpsesCache[0].put(reqKey, new CacheItemA(AphiPFs));
                    }
                    else
                    {
                        AphiPFs = cacheItemApfs.cAphi;
                    }
                    int nPFs = pfCurrents.getDoubleArray().length;
                    if(AphiPFs[0].length != nPFs)
                        throw new RuntimeException("PF coil current A responses length (" + AphiPFs[0].length + ") does not match number of PF currents (" + nPFs + ")");
            
        } catch(RemoteException ex) {
            ex.printStackTrace();
            throw new MinervaRuntimeException(ex.getMessage());
        }
        
        int nPlasma = AphiPlasma[0].length;  
        int nIrons = AphiIrons!=null?AphiIrons[0].length:0;
        int nPassives = AphiPassives!=null?AphiPassives[0].length:0;
        int nPFs = AphiPFs[0].length;
        


        // Only row 1 (A phi) is computed from the responses. Rows 0 and 2 are set to NaN unless
        // the toroidal field term below fills them.
        double[][] ret = new double[3][pos[0].length];
        for(int i=0; i<nPos; i++)
        {
            int index = 0;
            for(int j=0; j<nPlasma; j++)
            {
                ret[1][i] += I[j] * AphiPlasma[i][j];
            }
            for(int j=0; j<nIrons; j++)
            {
                ret[1][i] += I[nPlasma+j] * AphiIrons[i][j];
            }

            for(int j=0; j<nPassives; j++)
            {
                ret[1][i] += I[nPlasma+nIrons+j] * AphiPassives[i][j];
            }
            for(int j=0; j<nPFs; j++)
            {
                ret[1][i] += I[nPlasma+nIrons+nPassives+j] * AphiPFs[i][j];
            }
            ret[0][i] = Double.NaN;
            ret[2][i] = Double.NaN;
        }
        
        if(totalTFCurrent != null)
        {
            double Itf = totalTFCurrent.getDouble();
            for(int i=0; i<pos[0].length; i++)
            {   
                ret[0][i] = 0.0;
                // With a total toroidal current, A_R is set to 0 and A_Z to
                // -2e-7*Itf*currentUnit*ln(R). Its curl gives the same 2e-7*Itf/R toroidal field
                // used in magneticField. R must be positive for the logarithm.
                ret[2][i] = -2e-7 * Itf * currentUnit * Math.log(pos[0][i]);
            }
            return ret;
        }
        else
            return ret;
    }

    
    /**
     * Builds a uniform R-Z grid covering every beam and records, for each cell, the indices of the
     * beams that overlap it. Runs from updateState whenever the beam geometry changes.
     */
    private void createBeamLookupGrid()
    {
        double[] w = plasmaBeamWidth.getDoubleArray();
        double[] h = plasmaBeamHeight.getDoubleArray();
        double[] r = plasmaBeamR.getDoubleArray();
        double[] z = plasmaBeamZ.getDoubleArray();
        
        double maxW = garlenex.Algorithms.max(w, null);
        double maxH = garlenex.Algorithms.max(h, null);
        
        // The box spans the beam centres, widened by half the largest width and height, so the
        // edges of every beam lie inside it.
        beamLookupR0 = garlenex.Algorithms.min(r, null) - 0.5*maxW;
        beamLookupR1 = garlenex.Algorithms.max(r, null) + 0.5*maxW;
        beamLookupZ0 = garlenex.Algorithms.min(z, null) - 0.5*maxH;
        beamLookupZ1 = garlenex.Algorithms.max(z, null) + 0.5*maxH;
        
        // Cells are 98% of the smallest beam width and height, so no cell is wider or taller than
        // any beam. With non-overlapping beams, a cell can then touch at most two beams in each
        // direction, which matches the four slots per cell.
        beamLookupDR = garlenex.Algorithms.min(w, null)*0.98;
        beamLookupDZ = garlenex.Algorithms.min(h, null)*0.98;
        
        // For example, centres from R = 1.0 to 3.0 with all widths 0.1 give R0 = 0.95, R1 = 3.05,
        // DR = 0.098 and NR = 1 + (int)(2.1/0.098) = 1 + 21 = 22 cells. The added one covers the
        // truncated remainder.
        beamLookupNR = 1 + (int)((beamLookupR1-beamLookupR0) / beamLookupDR);
        beamLookupNZ = 1 + (int)((beamLookupZ1-beamLookupZ0) / beamLookupDZ);
        
        // There can be up to four beams per grid cell
        beamLookupIdxs = new int[beamLookupNR * beamLookupNZ * 4];
        // All slots start at -1, meaning empty.
        for(int i=0; i<(beamLookupNR * beamLookupNZ * 4); i++)
            beamLookupIdxs[i] = -1;

        // Every beam is tested against every cell, so the cost grows as beams times cells.
        for(int i=0; i<r.length; i++)
        {
            for(int xi=0; xi<beamLookupNR; xi++)
            {
                for(int yi=0; yi<beamLookupNZ; yi++)
                {
                    // Find beams that intersect with each grid cell:
                    double bR0 = r[i]-0.5*w[i];
                    double bR1 = r[i]+0.5*w[i];
                    double bZ0 = z[i]-0.5*h[i];
                    double bZ1 = z[i]+0.5*h[i];

                    double gcR0 = beamLookupR0 + xi*beamLookupDR;
                    double gcR1 = gcR0 + beamLookupDR;
                    double gcZ0 = beamLookupZ0 + yi*beamLookupDZ;
                    double gcZ1 = gcZ0 + beamLookupDZ;
                    
                    // A beam is registered for a cell when any of the cell's four corners lies
                    // inside the beam rectangle or on its edge. Slot j of cell (xi, yi) sits at
                    // (xi*NZ + yi)*4 + j.
                    if((gcR0>=bR0 && gcR0<=bR1 && gcZ0>=bZ0 && gcZ0<=bZ1) ||   // Check all corners
                       (gcR0>=bR0 && gcR0<=bR1 && gcZ1>=bZ0 && gcZ1<=bZ1) ||
                       (gcR1>=bR0 && gcR1<=bR1 && gcZ0>=bZ0 && gcZ0<=bZ1) ||
                       (gcR1>=bR0 && gcR1<=bR1 && gcZ1>=bZ0 && gcZ1<=bZ1))
                    {
                        // The first free slot takes the beam; j reaching 4 means all four slots
                        // were already used.
                        int j;
                        for(j=0; j<4; j++)
                        {
                            if(beamLookupIdxs[(xi*beamLookupNZ + yi)*4 + j] == -1)
                            {
                                // No beam in this spot yet
                                beamLookupIdxs[(xi*beamLookupNZ + yi)*4 + j] = i;
                                break;
                            }
                        }
                        if(j>=4)
                        {
                            for(j=0; j<4; j++)
                            {
                                int idx = beamLookupIdxs[(xi*beamLookupNZ + yi)*4 + j];
                                // Before throwing, prints the four stored beams, the new beam and
                                // the cell, each as a closed rectangle: five R corner values
                                // followed by five Z corner values.
                                System.out.println((r[idx]-0.5*w[idx]) + ", " + (r[idx]+0.5*w[idx]) + ", " + (r[idx]+0.5*w[idx]) + ", " + (r[idx]-0.5*w[idx]) + ", " + (r[idx]-0.5*w[idx]) + ", " + (z[idx]-0.5*h[idx]) + ", " + (z[idx]-0.5*h[idx]) + ", " + (z[idx]+0.5*h[idx]) + ", " + (z[idx]+0.5*h[idx]) + ", " + (z[idx]-0.5*h[idx]));
                            }
                            System.out.println(bR0 + ", " + bR1 + ", " + bR1 + ", " + bR0 + ", " + bR0 + ", " + bZ0 + ", " + bZ0 + ", " + bZ1 + ", " + bZ1 + ", " + bZ0);
                            System.out.println(gcR0 + ", " + gcR1 + ", " + gcR1 + ", " + gcR0 + ", " + gcR0 + ", " + gcZ0 + ", " + gcZ0 + ", " + gcZ1 + ", " + gcZ1 + ", " + gcZ0);
                            throw new RuntimeException("Trying to put more than 4 beams in a beam lookup grid cell. This shouldn't happen.");
                        }
                    }
                }
            }
        }
    }
    
    
    /**
     * Returns, for each point (R[i], Z[i]), the index of the first beam whose rectangle contains
     * it, or -1 if none does. Bounds are half-open, [centre - size/2, centre + size/2), so a point
     * on a shared edge belongs to only one of two adjacent beams. Z needs at least R.length
     * entries.
     */
    public int[] findBeams(double[] R, double[] Z)
    {
        update();
        
        double[] w = plasmaBeamWidth.getDoubleArray();
        double[] h = plasmaBeamHeight.getDoubleArray();
        double[] r = plasmaBeamR.getDoubleArray();
        double[] z = plasmaBeamZ.getDoubleArray();
        
        int[] idxs = new int[R.length];

        for(int i=0; i<R.length; i++)
        {
            // Linear search over all beams; -1 if the point lies in none
            idxs[i] = -1;
            for(int j=0; j<r.length; j++)
            {
                if(R[i] < (r[j] + w[j]/2.0) && R[i] >= (r[j] - w[j]/2.0) &&
                   Z[i] < (z[j] + h[j]/2.0) && Z[i] >= (z[j] - h[j]/2.0))
                {                       
                    idxs[i] = j;
                    break;
                }
            }
        }
        return idxs;        
    }
    
    
    /**
     * Uniform current density inside each beam: the beam current over width times height. For
     * example, 2000 in a 0.1 by 0.2 beam gives 100000; points outside every beam get 0.
     */
    @Override
    public double[] toroidalCurrentDensity(double[][] pos)
    {
        update();
        
        double[] ret = new double[pos[0].length];
        
        int[] beamIdxsNew = findBeams(pos[0], pos[2]);
        
        double[] beamI = plasmaBeamCurrents.getDoubleArray();
        double[] w = plasmaBeamWidth.getDoubleArray();
        double[] h = plasmaBeamHeight.getDoubleArray();        
        for(int i=0; i<ret.length; i++)
        {
            // A negative index from findBeams means the point lies in no beam.
            ret[i] = beamIdxsNew[i]>=0 ? beamI[beamIdxsNew[i]]/(w[beamIdxsNew[i]]*h[beamIdxsNew[i]]) : 0.0;
        }
        return ret;
        
    }
    

    /**
     * Assembles I. The passive block length is the flag count when flags are present, otherwise
     * the length of passiveCurrents1. Missing iron or passives take no space.
     */
    private double[] getCurrents()
    {
        double[] iron = null;
        double[] passives = null;
        int ironLength = 0;
        int passivesLength = 0;
        double[] plasma = plasmaBeamCurrents.getDoubleArray();
        if(ironPresent())
        {
            iron = ironCurrents.getDoubleArray();
            ironLength = iron.length;
        }
        if(passivesPresent())
        {
            // For example, flags [1, 2, 0, 1] with passiveCurrents1 = [a, b] and passiveCurrents2
            // = [c] give passives [a, c, 0, b]. Each current array must hold at least as many
            // entries as there are flags with its value.
            if(this.passiveCurrentsFlag != null)
            {
                //If passive flags present find passive currents, else use passiveCurrents1
                passivesLength = passiveCurrentsFlag.getIntegerArray().length;
                passives = new double[passivesLength];

                int passiveCurrents1Index = 0;
                int passiveCurrents2Index = 0;

                for (int i = 0; i < passiveCurrentsFlag.getIntegerArray().length; i++)
                {
                    //If flag = 1 then use passiveCurrents1, elseif flag = 2 use passiveCurrents2 else 0
                    if (passiveCurrentsFlag.getIntegerArray()[i] == 1)
                    {
                        passives[i] = passiveCurrents1.getDoubleArray()[passiveCurrents1Index];
                        passiveCurrents1Index++;
                    }
                    else if (passiveCurrentsFlag.getIntegerArray()[i] == 2)
                    {
                        passives[i] = passiveCurrents2.getDoubleArray()[passiveCurrents2Index];
                        passiveCurrents2Index++;
                    }
                    else
                        passives[i] = 0.0;
                }
            }
            else
            {
                passives = passiveCurrents1.getDoubleArray();
                passivesLength = passives.length;
            }
        }
        double[] pf = pfCurrents.getDoubleArray();
            
        // The offsets used in the copies below match those in the summing loops of magneticField
        // and vectorPotential.
        double[] ret = new double[plasma.length + (iron!=null?iron.length:0) + (passives!=null?passives.length:0) + pf.length];
        if(plasmaBeamEnable != null)
        {
            // Apply plasma beam enables if present:
            boolean[] enable = plasmaBeamEnable.getBooleanArray();
            if(enable.length != plasma.length)
                throw new seed.minerva.MinervaRuntimeException("Number of plasma beams and plasma beam enable have different lengths: " + plasma.length + " != " + enable.length);
            for(int i=0; i<plasma.length; i++)
            {
                if(!enable[i])
                    plasma[i] = 0.0;
            }
        }
        System.arraycopy(plasma, 0, ret, 0, plasma.length);
        if(ironLength > 0)
            System.arraycopy(iron, 0, ret, plasma.length, ironLength);
        if(passivesLength > 0)
            System.arraycopy(passives, 0, ret, plasma.length + ironLength, passivesLength);
        System.arraycopy(pf, 0, ret, plasma.length + ironLength + passivesLength, pf.length);
        return ret;
        
    }

    
    /**
     * The last argument is a zero-filled array with one entry per beam.
     */
    private SerialCircuitSet createPlasmaModel()
    {
        return PlasmaModelGenerator.generateSerialCircuitSet(plasmaBeamR.getDoubleArray(), plasmaBeamZ.getDoubleArray(), plasmaBeamWidth.getDoubleArray(), plasmaBeamHeight.getDoubleArray(), new double[plasmaBeamR.getDoubleArray().length]);
    }


    /**
     * Serializable cache entry holding the vector potential response factors for one point set,
     * indexed [position][source].
     */
    public static class CacheItemA implements Serializable{
    
        private static final long serialVersionUID = 1L;
        public double[][] cAphi;    // [pos][param]
        public CacheItemA(double[][] cAphi)
        {
            this.cAphi = cAphi;
        }
    }
    
    
    /**
     * Serializable cache entry holding the R and Z magnetic field response factors for one point
     * set, both indexed [position][source].
     */
    public static class CacheItemB implements Serializable{
    
        private static final long serialVersionUID = 1L;
        public double[][] cBr;    // [pos][param]
        public double[][] cBz;    // [pos][param]
        public CacheItemB(double[][] cBr, double[][] cBz)
        {
            this.cBr = cBr;
            this.cBz = cBz;
        }
    }

    
    @Override
    public void updateState()
    {
        // This class handles its own response caching:
        
        if(plasmaResponsesCache == null)
            plasmaResponsesCache = new CacheFile[2];
        if(pfResonpsesCache == null)
            pfResonpsesCache = new CacheFile[2];
        if(ironReponsesCache == null)
            ironReponsesCache = new CacheFile[2];
        if(passiveResonpsesCache == null)
            passiveResonpsesCache = new CacheFile[2];
        
        // beamLookupIdxs or plasmaModel being null, as after tidyUpState, forces the plasma part
        // to rebuild even without a geometry change.
        if((isAncestorChanged("plasmaBeamR") || isAncestorChanged("plasmaBeamZ") || isAncestorChanged("plasmaBeamWidth") || isAncestorChanged("plasmaBeamHeight") || beamLookupIdxs == null || plasmaModel == null))
        {

            // The cache identity is the beam geometry arrays plus currentUnit under the label
            // "PlasmaBeams"; plasmaResponsesCache is passed in to receive the two slots.
            MagneticsCacheService.getInstance().getResponsesCache(plasmaResponsesCache, new Object[] {plasmaBeamR.getDoubleArray(), plasmaBeamZ.getDoubleArray(), plasmaBeamWidth.getDoubleArray(), plasmaBeamHeight.getDoubleArray(), currentUnit}, "PlasmaBeams");
            plasmaModel = createPlasmaModel();
            createBeamLookupGrid();
            
        }
        // PF, iron and passive caches are identified by model id and currentUnit; a null slot 0
        // marks a cache not yet obtained.
        if((isAncestorChanged("pfModelId") || pfResonpsesCache[0]==null))
        {
            MagneticsCacheService.getInstance().getResponsesCache(pfResonpsesCache, new Object[] {pfModelId.getString(), currentUnit}, "PFCoils");
        }
        // Iron and passive caches are fetched only when that source is present, matching the reads
        // in magneticField and vectorPotential, which also check presence first.
        if(ironPresent() && (isAncestorChanged("ironModelId") || ironReponsesCache[0]==null))
        {
            MagneticsCacheService.getInstance().getResponsesCache(ironReponsesCache, new Object[] {ironModelId.getString(), currentUnit}, "IronCore");                        
        }
        if(passivesPresent() && (isAncestorChanged("passiveModelId") || passiveResonpsesCache[0]==null))
        {
            MagneticsCacheService.getInstance().getResponsesCache(passiveResonpsesCache, new Object[] {passiveModelId.getString(), currentUnit}, "PassiveCurrents");
        }

        I = getCurrents();
    }
    

    /**
     * Drops the caches, the lookup grid and the plasma model; the next updateState sees the nulls
     * and rebuilds all of them.
     */
    @Override
    public void tidyUpState()
    {
        super.tidyUpState();
        // With the arrays set to null, updateState allocates fresh two-slot arrays and refetches
        // every cache.
        plasmaResponsesCache = null;
        ironReponsesCache = null;
        pfResonpsesCache = null;
        passiveResonpsesCache = null;
        beamLookupIdxs = null;
        plasmaModel = null;
    }
    
}
