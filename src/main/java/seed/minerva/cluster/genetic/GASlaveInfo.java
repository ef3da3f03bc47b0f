package seed.minerva.cluster.genetic;

public class GASlaveInfo{
	boolean gaStartSent = false;         
	boolean gaRunning = false; //GA has been started
}
