/*
 * Declares the remote operations of the mag3d service, each throwing RemoteException, which
 * callers reach through the SOAP stub from the service locator. Operations take either a
 * CurrentCarrier or circuit set, or an Object dbID with a begTime–endTime window, and return
 * Vectors or arrays of them.
 */
package seed.ws.mag3d.server;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Calendar;

import seed.ws.magnetics.types.CurrentCarrier;
import seed.ws.magnetics.types.SerialCircuitSet;

public interface Mag3D_PortType extends Remote {
    Vectors bfieldDB(Object dbID, String[] circuitNames, double[] currents, Vectors pos, Calendar begTime, Calendar endTime) throws RemoteException;
    String[] getCircuitNamesDB(Object dbID, Calendar begTime, Calendar endTime) throws RemoteException;
    Vectors bfield(CurrentCarrier currentCarrier, Vectors pos) throws RemoteException;
    Vectors afieldDB(Object dbID, String[] circuitNames, double[] currents, Vectors pos, Calendar begTime, Calendar endTime) throws RemoteException;
    Vectors afield(CurrentCarrier currentCarrier, Vectors pos) throws RemoteException;
    /**
     * Parameters match the ParticleTrace bean's fields, with initPos and initVel standing for
     * initPosition and initVelocity.
     */
    ParticleTraceRes[] particleTrace(CurrentCarrier currentCarrier, Vectors initPos, Vectors initVel, double mass, double charge, double step, int numPoints, int saveInterval) throws RemoteException;
    /**
     * Takes the same three values the BfieldResponseFactors bean carries.
     */
    Vectors[] bfieldResponseFactors(SerialCircuitSet serialCircuitSet, Vectors pos, double currentUnit) throws RemoteException;
    Vectors[] afieldResponseFactors(SerialCircuitSet serialCircuitSet, Vectors pos, double currentUnit) throws RemoteException;
    Vectors[] afieldDBResponseFactors(Object dbID, Vectors pos, double currentUnit, Calendar begTime, Calendar endTime) throws RemoteException;
    Vectors[] bfieldDBResponseFactors(Object dbID, Vectors pos, double currentUnit, Calendar begTime, Calendar endTime) throws RemoteException;
}
