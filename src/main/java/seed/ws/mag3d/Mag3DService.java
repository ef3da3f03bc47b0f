package seed.ws.mag3d;

import java.rmi.RemoteException;
import java.util.Calendar;

import seed.ws.mag3d.server.Mag3D_PortType;
import seed.ws.mag3d.server.ParticleTraceRes;
import seed.ws.mag3d.server.Vectors;
import seed.ws.magnetics.types.CurrentCarrier;
import seed.ws.magnetics.types.SerialCircuitSet;

/**
 * Delegating wrapper around the generated Mag3D port. Every method passes its arguments unchanged
 * to impl and returns or rethrows exactly what impl does.
 */
public class Mag3DService implements Mag3D_PortType {

    private Mag3D_PortType impl = null;

    /**
     * Protected, so instances come from Mag3D. A null impl (the locator returns null when the stub
     * cannot be built) makes every call throw NullPointerException.
     */
    protected Mag3DService(Mag3D_PortType impl) {
        this.impl = impl;
    }

    public Vectors bfieldDB(Object dbID, String[] circuitNames, double[] currents, Vectors pos, Calendar begTime, Calendar endTime) throws RemoteException {
        return impl.bfieldDB(dbID, circuitNames, currents, pos, begTime, endTime);
    }

    public String[] getCircuitNamesDB(Object dbID, Calendar begTime, Calendar endTime) throws RemoteException {
        return impl.getCircuitNamesDB(dbID, begTime, endTime);
    }

    public Vectors bfield(CurrentCarrier currentCarrier, Vectors pos) throws RemoteException {
        return impl.bfield(currentCarrier, pos);
    }

    public Vectors afieldDB(Object dbID, String[] circuitNames, double[] currents, Vectors pos, Calendar begTime, Calendar endTime) throws RemoteException {
        return impl.afieldDB(dbID, circuitNames, currents, pos, begTime, endTime);
    }

    public Vectors afield(CurrentCarrier currentCarrier, Vectors pos) throws RemoteException {
        return impl.afield(currentCarrier, pos);
    }

    public ParticleTraceRes[] particleTrace(CurrentCarrier currentCarrier, Vectors initPos, Vectors initVel, double mass, double charge, double step, int numPoints, int saveInterval) throws RemoteException {
        return impl.particleTrace(currentCarrier, initPos, initVel, mass, charge, step, numPoints, saveInterval);
    }

    /**
     * Returns one Vectors per serial circuit of the set, in order: the field of currentUnit amperes
     * in that circuit at every position.
     */
    public Vectors[] bfieldResponseFactors(SerialCircuitSet serialCircuitSet, Vectors pos, double currentUnit) throws RemoteException {
        return impl.bfieldResponseFactors(serialCircuitSet, pos, currentUnit);
    }

    public Vectors[] afieldResponseFactors(SerialCircuitSet serialCircuitSet, Vectors pos, double currentUnit) throws RemoteException {
        return impl.afieldResponseFactors(serialCircuitSet, pos, currentUnit);
    }

    public Vectors[] afieldDBResponseFactors(Object dbID, Vectors pos, double currentUnit, Calendar begTime, Calendar endTime) throws RemoteException {
        return impl.afieldDBResponseFactors(dbID, pos, currentUnit, begTime, endTime);
    }

    /**
     * As bfieldResponseFactors, for the circuit set stored on the server under dbID.
     */
    public Vectors[] bfieldDBResponseFactors(Object dbID, Vectors pos, double currentUnit, Calendar begTime, Calendar endTime) throws RemoteException {
        return impl.bfieldDBResponseFactors(dbID, pos, currentUnit, begTime, endTime);
    }
}
