/*
 * Loads one pulse of four-channel lidar spectrometer data through a JetMDSFetcher and exposes raw
 * signals, baseline, calibration and processed profiles through the LidarDataProvider accessors.
 * init uses a read mask to decide whether to load PPF profiles and whether to run readSignal.
 * readSignal byte-swaps the raw JPF blob and splits it at an 'EndOfHeader' marker. It then parses
 * the text header into a CalibData, lets an external calibration file override it, reads the HV
 * settings, derives the calibration arrays, frame times and laser energies, and finally unpacks
 * the 16-bit samples. The steps share state through fields, for example processCalib needs the
 * vignetting and normSpect arrays that parseHeader fills, and problems go through warning, which
 * records the worst level seen for callers to check.
 */
package seed.minerva.lidar.dataProvision;

import descriptors.JET.JPFDesc;
import descriptors.JET.PPFDesc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import mds.JetMDSFetcher;

import oneLiners.OneLiners;

import signals.JET.JPF;
import signals.JET.PPF;

public class KE9DDataProvider implements LidarDataProvider {
	/**
	 * Pulses at or above this number are checked against post-upgrade expectations in processCalib
	 * (2048 points, 50 ps timebase); lower pulses are checked against pre-upgrade ones.
	 */
	public static final int UPGRADE_FIRST_PULSE = 70750; 
	/**
	 * frameSize stays -1 until processCalib copies the header's acquire points value into it.
	 */
	private int frameSize = -1, nChans = 4; 
	/**
	 * Default frame count; readSignal reduces it by startFrame and caps it at maxFrames, and
	 * setPulse restores it before rereading.
	 */
	private int nFrames = 6;
	private double dt = Double.NaN, mVPerADCU = Double.NaN;
	/**
	 * Full span of the 16-bit samples, reported by signalMax.
	 */
	private final int ADCUMaxRange = 65536;
	/**
	 * Highest level passed to warning so far; it only rises for this object, and setPulse does not
	 * reset it.
	 */
	private int warningLevel = 0;
	
	private JetMDSFetcher jmds;
	private int pulse;
	/**
	 * rawSig is [frame][channel][sample] after trimming to the requested frames; baseline is
	 * [channel][sample] from the block stored before frame 1.
	 */
	private double rawSig[][][], baseline[][];
	private boolean offline = false;
	/**
	 * MDS path prefix chosen in init from the offline flag; the raw JPF path in readSignal and the
	 * HV paths in readHV start with it.
	 */
	private String baseStr = "";
	private double[] frameTimes;
	/**
	 * normSpect is [channel][wavelength or amplitude][entry] from the header slit functions;
	 * detSpect shares its wavelength rows but scales the amplitudes by relSens.
	 */
	private double[][][] normSpect, detSpect;
	/**
	 * Row 0 holds radii filled in by processCalib, row 1 the values listed after the NVig header
	 * line.
	 */
	private double[][] vignetting;
	/**
	 * relSens, gain and timing hold one value per channel; laserEnergy holds one per frame.
	 */
	private double[] gain, timing, relSens, laserEnergy;
	
	// PPF Read data
	private double[][] ppfne, ppfTe;
	private double[] ppfR, ppfZ, ppfTimes;
	
	/** R and Z of the two points given by the R1, R2, Z1 and Z2 header lines **/
	private double R0, R1, Z0, Z1;	
    
    /**
     * Per-read holder for values from the text header and the alternate calibration file, consumed
     * by processCalib; NaN, -1 or null mark values that were never set.
     */
    class CalibData{
    	// Values from Header
    	double RVig0 = Double.NaN, dRVig = Double.NaN,
    		vRanges[] = null, tRange = Double.NaN, tShift=Double.NaN;
    	int nPoints = -1;

    	double[] peVal = null;
    	int[] hvBias = null; int pehv = -1;
    	double hvCubicCoeffs[][];
    	
       	double[] triggerTimes = null;
    	int hvSetting[] = null;   // read from MDS
    	double dt = Double.NaN;
    	double[] VPerADCU = null;
    }
	
	/**
	 * Creates a provider with no pulse loaded; setPulse must be called before any accessor returns
	 * data.
	 */
	public KE9DDataProvider(JetMDSFetcher jmds){ 
		this.jmds = jmds; 
		this.pulse = -1; 
	}
	
	public KE9DDataProvider(JetMDSFetcher jmds, int pulse){ 
		// Integer.MAX_VALUE sets every mask bit, so signal, baseline, PPF profiles and calibration
		// are all read from frame 0 with no frame limit.
		this(jmds, pulse, Integer.MAX_VALUE, 0, -1, -1);
	}
	
	public KE9DDataProvider(JetMDSFetcher jmds, int pulse, 
							int readMask, int startFrame, int endFrame, int sigChan)
	{
		this(jmds, pulse, readMask, startFrame, endFrame, sigChan, false);
	}
	
	public KE9DDataProvider(JetMDSFetcher jmds, int pulse, boolean offline){ 
		this(jmds, pulse, Integer.MAX_VALUE, 0, -1, -1, offline);
	}
	
	/** As the standard constructor, but allows loading of only specific data.
	 * @param jmds - The MDS API
	 * @param pulse - pulse number
	 * @param readMask - A mask of what is to be read, which can include (bitwise OR'd)
	 *                   1    - Actual profile signal data
	 *                   0x10 - The baseline data
	 *                   8    - Processed data such as Te/ne from P.P.F.s
	 *                   0xe6 - Calibration data only
	 * @param startFrame - index of the first frame to read
	 * @param maxFrames  - The maximum number of frames to read
	 * @param chan       - channel (not used, all channels are read)
	 * @param offline    - true means the pulse is run offline
	 */
	public KE9DDataProvider(JetMDSFetcher jmds, int pulse, int readMask, 
							int startFrame, int maxFrames, int chan, boolean offline)
	{
		init(jmds, pulse, readMask, startFrame, maxFrames, chan, offline);
	}
	
	@Override
	public void setPulse(int pulse) {
		// Clears arrays that parseHeader and processCalib only allocate when null, so channels
		// missing from the new header don't keep the previous pulse's values; the mask of -1 then
		// reads everything.
		nFrames = 6; relSens = null; gain = null; normSpect = null; detSpect = null;
		init(jmds, pulse, -1, 0, -1, -1, offline);
	}
	
	protected void init(JetMDSFetcher jmds, int pulse, int readMask, 
						int startFrame, int maxFrames, int chan, boolean offline){
		try{
			knownIssues(pulse);
			this.pulse = pulse;
			this.jmds = jmds;
			this.offline = offline;	
			baseStr = offline? "jet-offline/" : "jet/";
			
			// PPF profiles are read before the signal, so TriggersAndTiming finds ppfTimes already
			// set and does not fetch them again.
			boolean doReadProcessed = (readMask & 8) != 0;
			if (doReadProcessed)
				readProcessedProfiles();
			boolean doSigData = (readMask & 1) != 0;
            boolean doBaseline = (readMask & 0x10) != 0;
			// Any calibration bit in 0xe6 also runs readSignal, which then parses the header and
			// calibration but leaves rawSig and baseline null.
			if (doSigData || doBaseline || (readMask & 0xe6) != 0)
				readSignal(doSigData, doBaseline, startFrame, maxFrames, chan);
            
			System.gc();
		}catch(RuntimeException err){ 
			System.err.println("RuntimeException in KE9DDataProvider while processing pulse " + pulse);
			// The pulse number is printed first because the wrapping exception carries only the
			// original as its cause.
			throw new RuntimeException(err); 
		}
	}
		
	/**
	 * Order matters here: the header must be parsed before processCalib, frame times must exist
	 * before LaserEnergy averages the monitor around them, and frameSize must be set before the
	 * sample blocks are unpacked.
	 */
	private void readSignal(boolean doSignal, boolean doBaseline, int startFrame, int maxFrames, int chan) {
		// raw data has the wrong byte order, so swap each pair of bytes below
		byte[] jpfData = jmds.getRawJPF(baseStr + pulse + "/jpf/dd/e9-spec:001#raw");
		// The byte swap works on a copy, so the fetcher's array is left as it was when the path is
		// freed from its memory.
		byte data[]  = new byte[jpfData.length]; System.arraycopy(jpfData,0, data,0, jpfData.length);
		jmds.freeFromMemory(baseStr + pulse + "/jpf/dd/e9-spec:001#raw");
		
		// An odd trailing byte is left unswapped; for example, 5 bytes swap pairs 0-1 and 2-3
		// only.
		for (int i = 0; i < Math.floor(data.length / 2.0); i++) {
			byte tmp = data[2*i];
			data[2*i] = data[2*i + 1];
			data[2*i + 1] = tmp;
		}
		
		// ptr is the first byte after the header marker and the two bytes that follow it.
		int ptr = findData(data);
		if (ptr < 0) throw new RuntimeException("Didn't find 'EndOfHeader' in /jpf/dd/e9-spec:001#raw");
		String headerText = new String(data, 0, ptr);
		
		CalibData cal = parseHeader(headerText);
		parseAlternateCalib(cal);
		
		readHV(cal);
		processCalib(cal);
		TriggersAndTiming(cal.triggerTimes);
		LaserEnergy();
		
		// if we are returning only some frames then remove other frametimes
		int avail = Math.min(frameTimes.length, laserEnergy.length) - startFrame;
		if (maxFrames > 0 & maxFrames < avail | startFrame > 0){
			int n = (maxFrames > 0 && maxFrames < avail) ? maxFrames : avail;
			double[] newTimes  = new double[n];
			double[] newLasEng = new double[n];
			System.arraycopy( frameTimes, startFrame, newTimes, 0, n);
			System.arraycopy(laserEnergy, startFrame, newLasEng, 0, n);
			frameTimes = newTimes; laserEnergy = newLasEng;
		}

		// sanity check
		if (data.length - ptr != (nFrames + 1) * 4 * frameSize * 2)
			warning(5, "Expecting " + ((nFrames+1)*4*frameSize*2) + " bytes of data for " + nFrames + " frames x " + 
					4 + " channels x " + frameSize + " integers but got "+(data.length-ptr));

		// startFrame must index one of the nFrames blocks stored after the baseline block.
		if (startFrame < 0 || startFrame >= nFrames) throw new IllegalArgumentException(
				"startFrame is below 0 or out of range (0 < "+startFrame+" < "+nFrames+").");
		
		// 0th (non-existent) frame is baseline
		if (doBaseline){
			baseline = new double[4][frameSize];
			for (int ch=0; ch<4; ch++)
				for (int i=0; i<frameSize; i++){
					int j = ptr + (ch*frameSize + i)*2;
					// After the swap each sample is a high/low byte pair: the signed high byte
					// times 256 is subtracted from 32768 and the unsigned low byte is added.
					// Example: bytes 0x01, 0x02 give 32768 - 256 + 2 = 32514.
					baseline[ch][i] = 32768 - (data[j]*256) + (data[j+1] & 0xff);
				}
		}else
			baseline = null;
			
		// get the profiles
		if (doSignal){
			// nFrames becomes the count actually stored, so nFrames() and the signalFrame indices
			// refer to the trimmed set.
			nFrames -= startFrame;
			if (maxFrames > 0 && maxFrames < nFrames) nFrames = maxFrames;
			rawSig = new double[nFrames][4][frameSize];

			for (int f=0;f<nFrames; f++){
				for (int ch=0; ch<4; ch++){
					for (int i=0; i<frameSize; i++){
						// The +1 skips the baseline block. For example, frameSize 2048, startFrame
						// 0, f 0, ch 1 and i 0 land (5*2048)*2 = 20480 bytes after ptr. The whole
						// data area holds (nFrames+1)*4*frameSize*2 bytes, which is 114688 for 6
						// frames of 2048 points.
						int j = ptr + (((f+1+startFrame)*4+ch)*frameSize + i)*2;
						rawSig[f][ch][i] = 32768 - (data[j]*256) + (data[j+1] & 0xff);
					}
				}
			}
		}else 
			rawSig = null;
	}
	
	/**
	 * Scans byte by byte, comparing each marker char with the byte at the same offset; returns the
	 * index two bytes past the marker's end, or -1 if the marker never occurs.
	 */
	private int findData(byte[] data) {
		String cmp = "EndOfHeader";
		int j;
		for (int ptr = 0; ptr < data.length - cmp.length(); ptr++) {
			for (j = 0; (j < cmp.length()) && (cmp.charAt(j) == data[ptr+j]); j++);
			if (j >= cmp.length()) { ptr += cmp.length() + 2; return ptr; }
		}
		return -1;
	}
	
	/**
	 * Each line is cleaned, split on single spaces and dispatched on its first word. Values that
	 * have fields on the provider (R1/R2/Z1/Z2, relSens, normSpect, vignetting) are written there
	 * directly, and the rest go into the returned CalibData. A later line with the same keyword
	 * overwrites an earlier one.
	 */
	private CalibData parseHeader(String txt) {
		String[] lines = txt.split("\n");
		CalibData cal = new CalibData();
		for (int l=0; l<lines.length; l++) {
			String line = cleanLine(lines[l]);
			if (line.length() <= 0) continue;
			
			String[] parts = line.split("\\s");
			if (parts[0].equalsIgnoreCase("Analysis")) continue;
			else if (parts[0].equalsIgnoreCase("R1")) R0 = Double.parseDouble(parts[1]);
			else if (parts[0].equalsIgnoreCase("R2")) R1 = Double.parseDouble(parts[1]);
			else if (parts[0].equalsIgnoreCase("Z1")) Z0 = Double.parseDouble(parts[1]);
			else if (parts[0].equalsIgnoreCase("Z2")) Z1 = Double.parseDouble(parts[1]);
			else if (parts[0].matches("Ch[0-9]Eta")){
				// getCh reads the digit at the given offset, so 'Ch2Eta' at offset 2 gives channel
				// index 1.
				int ch = getCh(parts[0], 2);
				if (relSens == null) relSens = new double[4];
				relSens[ch] = Double.parseDouble(parts[1]);
			}
			else if (parts[0].matches("Ch[0-9]PE")){
				int ch = getCh(parts[0], 2);
				if (cal.peVal == null) cal.peVal = new double[4];
				cal.peVal[ch] = Double.parseDouble(parts[1]);
			}
			else if (parts[0].matches("HVBiasCh[0-9]")){
				int ch = getCh(parts[0], 8);
				if (cal.hvBias == null) cal.hvBias = new int[4];
				cal.hvBias[ch] = Integer.parseInt(parts[1]);
			}
			else if (parts[0].matches("PEHV"))
				cal.pehv = Integer.parseInt(parts[1]);
			else if (parts[0].matches("Ch[0-9]F")){
				int ch = getCh(parts[0], 2);
				if (cal.hvCubicCoeffs == null) cal.hvCubicCoeffs = new double[4][3];
				cal.hvCubicCoeffs[ch][0] = Double.parseDouble(parts[1]);
				cal.hvCubicCoeffs[ch][1] = Double.parseDouble(parts[2]);
				cal.hvCubicCoeffs[ch][2] = Double.parseDouble(parts[3]);
			}
			else if (parts[0].matches("channel[0-9]") && parts[1].equalsIgnoreCase("range")){
				int ch = getCh(parts[0], 7);
				if (cal.vRanges == null) cal.vRanges = new double[4];
				cal.vRanges[ch] = Double.parseDouble(parts[2]);
			}
			else if (parts[0].equalsIgnoreCase("timebase") && parts[1].equalsIgnoreCase("range"))
				cal.tRange = Double.parseDouble(parts[2]);
			else if (parts[0].equalsIgnoreCase("acquire") && parts[1].equalsIgnoreCase("points"))
				cal.nPoints = Integer.parseInt(parts[2]);
			else if (parts[0].equalsIgnoreCase("dOmega"))
				continue; // not used
			else if (parts[0].equalsIgnoreCase("TShift"))
				cal.tShift = Double.parseDouble(parts[1]);
			else if (parts[0].equalsIgnoreCase("INVALID"))
				warning(4, "Calibration is apparently invalid");
			
			else if (parts[0].matches("NCh[0-9]SlitFn")){	
				int ch = getCh(parts[0], 3);
				int nEntries = Integer.parseInt(parts[1]);
				if (nEntries <= 0)
					throw new IllegalArgumentException("Invalid number of"
							+" entries '"+parts[1]+"' for '"+parts[0]+"'");
					
				// The keyword line is followed by nEntries lines, each holding a wavelength and an
				// amplitude.
				if (l + nEntries > lines.length)
					throw new IllegalArgumentException("Not enough lines left for "
							+ nEntries + " of '"+parts[0]+"'");
				if (normSpect == null) normSpect = new double[4][][];
				normSpect[ch] = new double[2][nEntries];
				
				for (int i=0; i<nEntries; i++){
					String line2 = cleanLine(lines[l+1+i]);
					String parts2[] = line2.split("\\s+");
					normSpect[ch][0][i] =  Double.parseDouble(parts2[0]) * 10.0; // to nm
					normSpect[ch][1][i] =  Double.parseDouble(parts2[1]);
				}
				// Skips the lines consumed by the block so the loop resumes at the next keyword.
				l+=nEntries;

			}else if(parts[0].equalsIgnoreCase("Xinc"))
				cal.dt = Double.parseDouble(parts[1]);
			else if (parts[0].matches("Yinc[0-9]")){
				int ch = getCh(parts[0], 4);
				if (cal.VPerADCU == null) cal.VPerADCU = new double[4];
				cal.VPerADCU[ch] = Double.parseDouble(parts[1]);
			}else if (parts[0].equalsIgnoreCase("RVig1"))
				cal.RVig0 = Double.parseDouble(parts[1]);
			else if(parts[0].equalsIgnoreCase("dRVig"))
				cal.dRVig = Double.parseDouble(parts[1]);
			else if(parts[0].equalsIgnoreCase("NVig")){
				int nEntries = Integer.parseInt(parts[1]);
				if (nEntries <= 0)
					throw new IllegalArgumentException("Invalid number of"
							+" entries '"+parts[1]+"' for '"+parts[0]+"'");
					
				if (l + nEntries > lines.length)
					throw new IllegalArgumentException("Not enough lines left for "
							+ nEntries + " of '"+parts[0]+"'");
				
				// Only row 1 is filled here; row 0 needs RVig1 and dRVig, which may appear later
				// in the header, so processCalib fills it.
				vignetting = new double[2][nEntries];
				for (int i=0; i<nEntries; i++)
					vignetting[1][i] =  Double.parseDouble(cleanLine(lines[l+1+i]));
				l+=nEntries;
			}else if(parts[0].equalsIgnoreCase("LaserTriggers")){
				// Allocates the array that t_Trigger lines fill, so this line must come before
				// them.
				int n = Integer.parseInt(parts[1]);
				if (n <= 0){ 
					warning(3, "No laser triggers in header (NTriggers <=0 )!");
					cal.triggerTimes = null;
				}else
					cal.triggerTimes = new double[n];
			}else if (parts[0].equalsIgnoreCase("t_Trigger")){
				// Two forms are accepted: 't_Trigger i time' with a 1-based index, and a list of
				// times after the keyword. A non-integer in parts[1] makes parseInt fail, and the
				// catch then takes every following field as a time, in order.
				try{
					int i = Integer.parseInt(parts[1])-1;
					if (cal.triggerTimes == null || i < 0 || i >= cal.triggerTimes.length){
						warning(3, "No 'LaserTriggers' command found in header"
								+ " or 't_Trigger' command issued with index ("
								+ (i+1)+") which is outside 0 <= i < LaserTriggers");
						continue;
					}
					cal.triggerTimes[i] = Double.parseDouble(parts[2]);
				}catch (NumberFormatException err){ 
					if (parts.length - 1 != cal.triggerTimes.length)
						warning(2, "Post 2007/8 upgrade style t_Trigger command" +
								" has different number of triggers to 'LaserTriggers'"+" command.");
					// Copies only as many times as both the list and the allocated array hold.
					for (int ch = 0; ch < Math.min(cal.triggerTimes.length, parts.length-1); ch++)
						cal.triggerTimes[ch] = Double.parseDouble(parts[ch + 1]);
				}
			}
		}
		return cal;
	}
	
	/**
	 * Strips a // comment, turns tabs, commas, colons and = into spaces, trims, drops one final ;
	 * and collapses runs of spaces. Example: 'channel1:range = 0.5;' becomes 'channel1 range 0.5'.
	 */
	private String cleanLine(String line) {
		line = line.split("//")[0];
		line = line.replaceAll("\r", ""); // carriage returns
		line = line.replaceAll("\t", " "); // tabs with spaces
		line = line.replaceAll(",", " "); // commas with spaces
		line = line.replaceAll(":", " "); // colons with spaces
		line = line.replaceAll("=", " "); // equals with spaces
		line = line.replaceAll("^\\s+", ""); // clip leading whitespace
		line = line.replaceAll("\\s+$", ""); // clip trailing whitespace
		line = line.replaceAll(";$", ""); // clip final ;
		line = line.replaceAll("\\s+", " "); // collapse multiple whitespace to single whitespace
		return line;
	}
	
	/**
	 * Maps a digit 1 to 4 at position idx to index 0 to 3; any other character throws.
	 */
	private final int getCh(String cmd, int idx){
		int ch = cmd.charAt(idx) - '1';
		if (ch < 0 || ch >= 4)
			throw new IllegalArgumentException("Invalid channel number " +
					"in '"+cmd+"'");
		return ch;
	}
	
	/**
	 * Reads a per-pulse-range override file under the fetcher's cache root. A 'PULSENO: start end'
	 * line opens a section, and the lines after it apply only while the current pulse lies in that
	 * inclusive range. A missing or unreadable file raises only a level-2 warning and leaves the
	 * header values in place.
	 */
	private void parseAlternateCalib(CalibData cal) {
		String fileName = jmds.getCacheRoot()+"/common/ke9/e9calib";
		try(FileInputStream fileInput = new FileInputStream(fileName)){
			BufferedReader reader = new BufferedReader(new InputStreamReader(fileInput));
			
			int pulse0 = 1, pulse1 = -1;
			boolean inRange = false;
			while (true){
				String line = reader.readLine();
				if (line == null) return; // EOF 
				// Splits on whitespace and commas, so keywords keep their trailing colon.
				String[] parts = line.split("[\\s,]+");
				
				if (parts[0].equalsIgnoreCase("PULSENO:")){
					pulse0 = Integer.parseInt(parts[1]);
					pulse1 = Integer.parseInt(parts[2]);
					inRange = pulse >= pulse0 && pulse <= pulse1;
					continue;
				}
				if (!inRange) continue;
				
				// The ETA, PE and HVBIAS overrides write into arrays allocated by parseHeader, so
				// they expect the header to have supplied those channels.
				if (parts[0].equalsIgnoreCase("INVALID:"))
					warning(4, "Alternative calibration file says this pulse is invalid");
				else if (parts[0].equalsIgnoreCase("DATE:"))
					System.out.println("Processing alternate calibration of " + 
						parts[1] + " ("+pulse0+"-"+pulse1+")");
				else if (parts[0].equalsIgnoreCase("ETA:"))
					for (int ch=0; ch<4; ch++)
						relSens[ch] = Double.parseDouble(parts[ch+1]);
				else if (parts[0].equalsIgnoreCase("PE:"))
					for (int ch=0; ch<4; ch++)
						cal.peVal[ch] = Double.parseDouble(parts[ch+1]);
				else if (parts[0].equalsIgnoreCase("HVBIAS:"))
					for (int ch=0; ch<4; ch++)
						cal.hvBias[ch] = Integer.parseInt(parts[ch+1]);
				else if (parts[0].equalsIgnoreCase("TSHIFT:"))
					for (int ch=0; ch<4; ch++)
						cal.tShift = Double.parseDouble(parts[ch+1]);
				else if (parts[0].equalsIgnoreCase("DOM:")) {/* not used */}
				else if (parts[0].equalsIgnoreCase("VIG0:"))
					cal.RVig0 = Double.parseDouble(parts[1]);
				else if (parts[0].equalsIgnoreCase("VIGNET01:"))
					warning(3, "Alternate instruction 'VIGNET01' not yet handled.");
				else if (parts[0].equalsIgnoreCase("VIGNET11:"))
					warning(3, "Alternate instruction 'VIGNET11' not yet handled.");
				else if (parts[0].equalsIgnoreCase("VIGNET21:"))
					warning(3, "Alternate instruction 'VIGNET21' not yet handled.");
				else if (parts[0].equalsIgnoreCase("RIW:") ||
						 parts[0].equalsIgnoreCase("ZIW:")){ /*ignore*/}
				else if (parts[0].equalsIgnoreCase("ABSCALIB:")){ /*ignore*/}
				
			}
		}catch(IOException err){
			warning(2, "Error processing alternate KE9 calibration file '"+fileName+"':\n" + err.getMessage());
		}
		
	}
	
	/**
	 * Checks header values against pre- or post-upgrade expectations, then derives the per-channel
	 * arrays the accessors return; mismatches only warn, while a missing RVig1 or dRVig throws.
	 */
	private final void processCalib(CalibData cal){
		if (cal.tRange != 5.0e-08)
			warning(3, "Expecting timebase range of 5x10^-8 but have been told its "+
						cal.tRange + ", probably by ':timebase:range' line in header");
		frameSize = cal.nPoints;
		if (pulse >= UPGRADE_FIRST_PULSE){
			if (cal.nPoints != 2048)
				warning(3, "Expecting framesize of 2048 (post-upgrade) "+
						"but have been told its "+cal.nPoints + ", probably "+
						"by ':aquire:points' line in header");
		}else{
			if (cal.nPoints != 256 && cal.nPoints != 2048)
				warning(3, "Expecting framesize of 256 (pre-upgrade) but "
						+"have been told its "+cal.nPoints + ", probably "+
						"by ':aquire:points' line in header");	
		}
		dt = cal.dt;
		if (pulse >= UPGRADE_FIRST_PULSE && dt != 5.0e-11 || pulse < UPGRADE_FIRST_PULSE && dt != 2.5e-10)
			warning(3, "Timebase is "+dt+", which isn't expected (50ps for"
					+" post-upgrade, 250ps for pre-upgrade");
		
		// Only channel 0's scale is used below, so the other channels are compared against it.
		for (int ch=1; ch<4; ch++)
			if (cal.VPerADCU[ch] != cal.VPerADCU[0])
				warning(4, "Channel voltages ranges are not the same.");
		
		// Converts volts per ADC unit to millivolts; for example, 2.0e-5 V gives 0.02 mV.
		mVPerADCU = cal.VPerADCU[0]*1000.0;
		
		if (Double.isNaN(cal.RVig0))
			throw new IllegalArgumentException("Never found RVig1 in header");
		if (Double.isNaN(cal.dRVig))
			throw new IllegalArgumentException("Never found dRVig in header");
		// Builds the radius grid from RVig1 and dRVig: RVig0 2.0 and dRVig 0.1 give 2.0, 2.1, 2.2
		// and so on. It needs vignetting to have been allocated by an NVig header block.
		for (int i=0; i<vignetting[0].length; i++)
			vignetting[0][i] = cal.RVig0 + i* cal.dRVig;
		
		if (relSens != null){
			detSpect = null;
			for (int ch=0; ch<4; ch++){
				if (normSpect[ch] == null) {
					warning(5, "No normalised detector spectrum for channel "+
							ch + "in header");
					continue;
				}
				if (relSens[ch] != 0.0){
					int n = normSpect[ch][0].length;
					
					// make wavelength increasing
					if (normSpect[ch][0][0] > normSpect[ch][0][n-1]){
						double[] newWave = new double[n]; double[] newAmp = new double[n];
						for (int i=0; i<n; i++){
							newWave[i] = normSpect[ch][0][n-i-1];
							newAmp[i]  = normSpect[ch][1][n-i-1];
						}
						normSpect[ch][0] = newWave; normSpect[ch][1] = newAmp;
					}
					
					if (detSpect == null) detSpect = new double[4][2][];
					// The wavelength row is shared with normSpect rather than copied.
					detSpect[ch][0] = normSpect[ch][0];
					detSpect[ch][1] = new double[n];
					for (int i=0; i<n; i++) 
						detSpect[ch][1][i] = normSpect[ch][1][i] * relSens[ch];
				}else
					warning(5, "Relative sensitivity for channel "+ch+" is 0");
			}	
		}else
			warning(5, "No relative sensitivies in header.");
		
		if(cal.peVal == null)
			warning(5, "No PE Values in header, there will be no gains.");
		else if(cal.hvCubicCoeffs != null){ // got coefficents for cubic fit of data, use that
			gain = new double[4];
		    // log10G = a*hv1*hv1 + b*hv1 + c; posthv = a*phv*phv + b*phv + c  
			// g = pe_val*(10**log10G)/(10**posthv)  
			for (int ch=0; ch<4; ch++){
				// The quadratic in HV is evaluated as a power of ten, once for the set voltage (x)
				// and once for the PEHV reference (y). Example: coefficients 0, 0.001 and 0 with
				// HV 1500 and PEHV 1000 give 10^1.5 / 10^1.0 ≈ 3.16, which is then scaled by
				// peVal.
				double x = Math.pow(10, 
										cal.hvCubicCoeffs[ch][0]*cal.hvSetting[ch]*cal.hvSetting[ch]
								  	  + cal.hvCubicCoeffs[ch][1]*cal.hvSetting[ch]
								  	  + cal.hvCubicCoeffs[ch][2]); 
				double y = Math.pow(10,
										cal.hvCubicCoeffs[ch][0]*cal.pehv*cal.pehv
									  + cal.hvCubicCoeffs[ch][1]*cal.pehv
									  + cal.hvCubicCoeffs[ch][2]); 
				// peVal is applied after printing the relative gain
				gain[ch] = x / y;
				System.out.println("gain/peval "+ch+" = "+ gain[ch]);
				gain[ch] *= (double)cal.peVal[ch];
			}
		}else if (cal.hvBias != null){	// if no coefficients found then fall back to the HV bias power law
			gain = new double[4];
			for (int ch=0; ch<4; ch++){
				// Absolute values are written back into cal. Example: HV 2300 and bias 300 give
				// (2000/3000)^6 ≈ 0.0878 before the peVal factor.
				cal.hvSetting[ch] = Math.abs(cal.hvSetting[ch]);
				cal.hvBias[ch] = Math.abs(cal.hvBias[ch]);
				gain[ch] = cal.hvSetting[ch] - cal.hvBias[ch];
				gain[ch] = Math.pow(gain[ch] / (3300 - cal.hvBias[ch]), 6.0);
				gain[ch] *= (double) cal.peVal[ch];
			}
		}else
			warning(5, "No HV biases in header (no 'HVBiasCh#' or 'Ch#F' lines)."
					+" There will be no gains.");
		
		// same time shift for every channel, ns to s
		timing = new double[4];
		// A missing TShift leaves tShift NaN, so every timing entry is NaN.
		for (int ch=0; ch<4; ch++)
			timing[ch] = cal.tShift * 1.0e-9; 
	}
	
	/**
	 * Takes the first sample of each ke9-hv1..4 JPF as that channel's HV setting, truncated to
	 * int.
	 */
	private void readHV(CalibData cal) {
		cal.hvSetting = new int[4];
		for (int ch=0; ch<4; ch++){
			double[] hv = jmds.get1DData(baseStr + pulse + "/jpf/dc/ke9-hv"+(ch+1));
			cal.hvSetting[ch] = (int) hv[0];
		}
	}
	
	/**
	 * Picks frame times in order of preference: header trigger times in microseconds, then PPF
	 * times, then header times offset by a timing JPF's start, then the fixed list of 1 to 6 s.
	 */
	private void TriggersAndTiming(double[] triggerTimes){
			// header trigger times of at least 1e6 are in microseconds
			if (triggerTimes != null && triggerTimes.length > 0 && triggerTimes[0] >= 1.0e6){
				frameTimes = new double[triggerTimes.length];
				for (int i=0; i<triggerTimes.length; i++)
					frameTimes[i] = triggerTimes[i] / 1.0e6;
				return;
			}
			
			// no usable frame times from header, try PPFs
			if (ppfTimes == null)
				readProcessedProfiles();
			
			warning(1, "Trigger times are not avaliable or are < 1s, will attempt to"
					+" use PPFs for accurate frame times...");
				
			// A PPF read made here also sets ppfne, ppfTe, ppfR and ppfZ, even when the read mask
			// left out bit 8.
			if (ppfTimes == null){ // no PPF times either!
				
				if (triggerTimes != null){ // header times are present but < 1s (pre-upgrade)
					warning(4, "Trigger times from header are present but < 1s,"+
						" which means this is probably a pre 2007/8 upgrade pulse"+
						" which can't be processed here.  Normally the PPF frameTimes"+
						" would be used but they are unavaliable. This will now use"+
						" the trigger times added to the main  start time for an"+
						" approx estimate. THE FRAME TIMES ARE ALMOST CERTAINLY WRONG.");
					// Adds the first time of the e3-la-tim signal to each header time; the header
					// array is changed in place and becomes frameTimes.
					double trigStart[] = jmds.getTimeVector(baseStr + pulse + "/jpf/dc/e3-la-tim>");
					
					for (int i=0; i<triggerTimes.length; i++)
						triggerTimes[i] += trigStart[0];
					
					frameTimes = triggerTimes;
					return;
				}else{ // no PPF times either! Last resort
					warning(4, "No trigger times and no PPFs either. Setting"+
							" frames times to 1,2,3,4,5,6 and assuming 6 frames"+
							" (Last ditch attempt)");
					frameTimes = new double[]{1,2,3,4,5,6};
				}
			}else if (ppfTimes.length < nFrames){
				warning(4, "PPF times arn't long enough for every frame, Setting"+
						" frames times to 1,2,3,4,5,6 and assuming 6 frames"+
						" (Last ditch attempt)");
				frameTimes = new double[]{1,2,3,4,5,6}; 
			}else{
				// PPFs have at least as many times as we have frames
				warning(1, "Using PPFs for frame times which means this is probably"+
						" a pre 2007/8 upgrade pulse."+
		                  "They do have the same number as we have frames but this is"+
		                  " now trusting QRT's Chain1 code which he comments himself is probably wrong.");
				// frameTimes then refers to the same array as ppfTimes, which may hold more
				// entries than nFrames.
				frameTimes = ppfTimes;
			}
	}
	
	/**
	 * Uses the elas PPF when its length equals nFrames, which is still the untrimmed count here;
	 * otherwise it averages the e3-ulaeng monitor around each frame time.
	 */
	private void LaserEnergy() {
		try{
			PPF ppf = (PPF)jmds.getSig(new PPFDesc(pulse, "ke9d", "elas"));
			laserEnergy = (double[]) ppf.getDataAsType(double.class);
			
			if (laserEnergy.length == nFrames) return;
			warning(2, "Laser energy from PPF doesn't have same length as" +
					" frame times so will use a crude measurement of JPF" +
					" monitor instead. Laser energy (Absolute density) might be wrong");
		}catch(RuntimeException err){
			warning(2, "Error reading PPF laser energy so will use crude"+
					" measurement of JPF instead. Laser energy (Absolute density)"+
					" might be wrong: " + err.getMessage());
		}

		// no PPF laser energy, or its not the right length
		// read laserEnergyMonitor from e3-ulaeng JPF
		JPF laserMon = (JPF)jmds.getSig(new JPFDesc(pulse, "dc", "e3-ulaeng<mon:006", 
				offline, false));
	
		double laEng[] = (double[]) laserMon.getDataAsType(double.class);
		double laTime[]= (double[]) laserMon.getTVectorAsType(double.class);
		laserEnergy = new double[nFrames];
		
		// now let's find the average pulse energy for each frame
		if (frameTimes[0] < laTime[100] || frameTimes[nFrames-1] > laTime[laTime.length-100])
			warning(2, "First or last frame times overlap with averaging "+
			"window for laser energy monitor. Laser energy (Absolute density) might be wrong.");
		
		// get baseline from first and last 100 elements
		double baseline = 0;
		// The baseline is the mean of the first and last 100 monitor samples, so the monitor must
		// hold at least 200 samples.
		for (int i=0; i<100; i++) {
			baseline += laEng[i];
			baseline += laEng[laTime.length-100+i];
		}
		baseline /= 200;
		
		for (int i=0; i<nFrames; i++) {
			// check the values of the pulse
			int idx0 = OneLiners.getNearestLowerIndex(laTime, frameTimes[i]-50e-3);
			int idx1 = OneLiners.getNearestLowerIndex(laTime, frameTimes[i]+300e-3);
			
			double max = Double.NEGATIVE_INFINITY;
			for (int idx = idx0; idx <= idx1; idx++)
				if (laEng[idx] - baseline > max) max = laEng[idx] - baseline;
			
			// Averages only the samples above 80% of the window peak. Example: 10, 9 and 5 above
			// baseline give a peak of 10, a threshold of 8, and an energy of (10+9)/2 = 9.5.
			int nPointsInAvg = 0;
			for (int idx = idx0; idx <= idx1; idx++) {
				double l = laEng[idx]-baseline;
				if (l > 0.8*max) { nPointsInAvg++; laserEnergy[i] += l; }
			}		
			laserEnergy[i] /= (double) nPointsInAvg;
		}
	}
	
	/**
	 * Reads the PPF ne, Te, z vector, radius and times, always from the 'jet/' tree; an offline
	 * pulse or any RuntimeException leaves all five fields null, so later code takes its fallback
	 * paths.
	 */
	private void readProcessedProfiles(){
		if (offline){
			warning(1, "This is an offline pulse, cannot read PPF profiles.");
			ppfne = null; ppfTe = null; ppfZ = null; ppfR = null; ppfTimes = null;
			return;
		}
		try{ 
			ppfne = jmds.get2DData("jet/"+pulse+"/ppf/ke9d/ne");
			ppfTe = jmds.get2DData("jet/"+pulse+"/ppf/ke9d/te");
			double Ztmp[][] = jmds.get2DData("jet/"+pulse+"/ppf/ke9d/zvec");
			// Only the first row of zvec is kept.
			ppfZ = Ztmp[0];
			ppfR = jmds.getXVector("jet/"+pulse+"/ppf/ke9d/ne");
			ppfTimes = jmds.getTimeVector("jet/"+pulse+"/ppf/ke9d/ne");
		} catch(RuntimeException err) { 
			warning(1, "Aborted reading PPF profiles. Continuing, but they will not "+
					"be avaliable. Reason was: " + err.getMessage());
			ppfne = null; ppfTe = null; ppfZ = null; ppfR = null; ppfTimes = null;
		}
	}
	
	public final double getR0(){ return R0; }
	public final double getR1(){ return R1; }
	public final double getZ0(){ return Z0; }
	public final double getZ1(){ return Z1; }

	public final long getPulse() { return pulse; }
	/**
	 * Frame indices count from startFrame, since rawSig holds only the trimmed frames.
	 */
	public final double[][] signalFrame(int frame) { return rawSig[frame]; }
	public final double[] laserEnergies() { return laserEnergy; }
	public final double laserEnergy(int frame) { return laserEnergy[frame]; }
	public final double[][][] signalFull(){ return rawSig; }
	public final double[][] baseLine(){ return baseline; }
	/** Number of channels. Of course this is only 4 for this diagnostic */
	public final int nChannels(){ return 4; }
	public final int nFrames(){ return nFrames; }
	public final double[] frameTimes(){ return frameTimes; }
	public final double[][] vignetting(){ return vignetting; }
	public final double[][][] spectrums() { return detSpect; }
	public final double[][][] normSpectrums(){ return normSpect; }
	public final double[] relativeSensitivities(){ return relSens; }
	public final double[] gains(){ return gain; }
	public final double[] timing(){ return timing; }
	
	public final double ADCUnit(){ return mVPerADCU; }
	public final double signalMax() { return ADCUMaxRange; }
	public final int signalLength() { return frameSize; }
	public final double signalDt() { return dt; }
	public final double[] ppfFramene(int ppfFrame){ return ppfne[ppfFrame]; }
	public final double[] ppfFrameTe(int ppfFrame){ return ppfTe[ppfFrame]; }
	public final double[] ppfR(){ return ppfR; }
	public final double[] ppfZ(){ return ppfZ; }
	
	/**
	 * Returns the PPF time index nearest to this frame's time, for use with ppfFramene and
	 * ppfFrameTe, or -1 when no PPF times were read.
	 */
	public final int pffNearestFrame(int frame){
		// PPF frameTimes closest to the frame's real frameTime
		double t = frameTimes[frame];
		if (ppfTimes == null) return -1;
		return OneLiners.getNearestIndex(ppfTimes, t);
	}

	public final int warningLevel(){ return warningLevel; }
	
	/**
	 * Prints every warning and raises warningLevel to the highest level seen; the extra notice
	 * prints only when a level above 3 arrives while the recorded level is still 3 or below, so at
	 * most once per object.
	 */
	private final void warning(int level, String text){
		System.err.println("lidrDataProvider WARNING (pulse "+pulse+"): " + text + " (Level " + level + ")");
		if (level > 3 && warningLevel <= 3)
			System.err.println("For warning levels > 3, if the data provider or"+
					" anything using the data crashes, this is most likely the reason why.");
		
		if (warningLevel < level) warningLevel = level;
	}
	
	// warn about pulse ranges with known data issues
	private void knownIssues(int pulseNo) {
		// Prints a notice for pulses in this inclusive range; it does not change the data or
		// warningLevel.
		if (pulseNo >= 63700 && pulseNo <= 66000)
			System.err.println("WARNING: 52250 has a known issue! "+
					"See chain1's ke9d/fortran/keywrds.f");
	}

}
