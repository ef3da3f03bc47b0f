/*
 * Holds a set of genomes with their scores and moves them over CommsLine2 as the score array
 * first, then one genome array per score, read back in that same order.
 */
package seed.minerva.cluster.genetic;

import java.nio.ByteBuffer;

import seed.minerva.cluster.comms.CommsLine2;

public class GAPopulationCrossSection {
	public double[][] pos;
	public double[] score;   
	
	public void get(CommsLine2 comms, ByteBuffer buff){
		score = (double[]) comms.getArray1D();
		pos = new double[score.length][];
		for( int i = 0; i < score.length; i++)
			pos[i] = (double[]) comms.getArray1D();
	}
	
	public void put(CommsLine2 comms, ByteBuffer buff){
		comms.putArray1D(score);
		for( int i = 0; i < score.length; i++ )
			comms.putArray1D(pos[i]);
	}
	
    /**
     * Every genome is sized by the length of the first one. For example, 2 scores and a dimension
     * of 3 give 5 + 16 + 2·(5 + 24) = 79; an empty set gives 5.
     */
    public int sizeInPacket(){
    	return 5 + ( score.length > 0 ? score.length*8 + score.length*( 5 + pos[0].length*8 ) : 0 );
    }
}
