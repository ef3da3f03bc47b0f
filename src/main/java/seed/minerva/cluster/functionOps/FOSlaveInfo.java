/*
 * Per-slave state: pending dimension requests, and which cycle's init was sent and acknowledged.
 */
package seed.minerva.cluster.functionOps;

import java.util.ArrayList;

public class FOSlaveInfo
{
	public ArrayList<Integer> reqsSent = new ArrayList<>();
	public int lastInitCycleIDSent = -1;
	public int lastInitCycleID = -1;
	public boolean initFailed = false;
}
