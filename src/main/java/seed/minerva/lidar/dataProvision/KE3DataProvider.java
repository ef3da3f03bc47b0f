package seed.minerva.lidar.dataProvision;

import java.text.DecimalFormat;
import java.util.Arrays;

import mds.JetMDSFetcher;

import oneLiners.OneLiners;

/**
 * Interface to Pulse file data
 * This class provides the actual Lidar data used in the Thomson
 * scattering calculations, access to other data, and some
 * processing of raw data (normalisation, etc).
 * 
 * NOTE: This class will ALWAYS report 6 channels.
 */
public final class KE3DataProvider implements LidarDataProvider
{


    private int frameSize;
    /**
     * Fixed digitiser sample step in seconds, not read from the pulse.
     */
    private double dt = 2.00e-10;
    private final int nChans = 6;

    private final double adcuMax = 1024.0;
    private double mvMax;

    private int warningLevel = 0;

    private JetMDSFetcher jmds;

    // Opened pulse number
    private int pulse;
    // The number of frames in the data
    private int nFrames; 

    // The actual signal data. Dimensioned to be [frame][channel][pt]
    private double[][][] rawSig;
    // The baseline offset
    private double[][] baseline;

    // Channels which are enabled
    private boolean[] chanEnabled;

    // If true, we're looking at MDSplus's jet-offline database instead of the
    // real 'jet' database.
    private boolean offline = false;
    private String baseStr = ""; // Quick string for 'jet/' or 'jet-offline/'
    

    // Energies of the laser in this pulse for each frame
    private double[] laserEnergy;

    // The time to which each frame corresponds
    private double[] frameTimes;

    // The wavelength/amplitude spectrums of each channel, with and without
    // the relative sensitivity correction.
    private double[][][] normSpect;
    private double[][][] detSpect;

    // The vignetting data 
    private double[][] vignetting;
 
    // Gain of each channel, and some other info relevent to Temps.
    private double[] gain, timing, relSens;

    private double[][] ppfne;
    private double[][] ppfTe;
    private double[] ppfR;
    private double[] ppfZ;
    private double[] ppfTimes;


    /**
     * Constructs a new Data Provider.
     * Does not actually read anything in! Call setPulse to read in a pulse
     * from the database using the default structure.
     *
     * @param jd The JetMDSFetcher to be used to MDSplus data.
     */
    public KE3DataProvider(JetMDSFetcher jd){
        // pulse -1 marks that nothing is loaded. Every data getter returns null until setPulse
        // runs.
        this.jmds = jd;
        this.pulse = -1;
    }




    /**
     * Constructs a new Data Provider, providing you with the default stuff
     * (all the data, all frames). You still need to provide a JetMDSFetcher
     * for the data to be retrieved from MDSplus. 
     * See the other constructor if you want to tell me not to read some things.
     * 
     *
     * @param jd The JetMDSFetcher to be used to MDSplus data.
     * @param pls The pulse number to read data from.
     */
    public KE3DataProvider(JetMDSFetcher jd, int pls){
        // 0xFFFF sets all eight load bits, start frame 0, nfrms -1 reads to the end, and onechan
        // -1 reads all channels.
        this(jd, pls, 0xFFFF, 0, -1, -1);
    }


    /**
     * Construct a data provider with more options. 
     * See init for more info on what effects you can use.
     *
     * @param jd The JetMDSFetcher to be used to MDSplus data.
     * @param pls The pulse number to read data from.
     * @param loadMask A bit pattern where bits 0-7 correspond to whether
     * to read in certain types of data. The 000th type is the signal, 001st is 
     * the spectral weighting, 010th is the vignetting table, 011th is the 
     * processed profiles, 100th is the baseline, 101th is the gain,
     * 110th is the timing corrections and 111th is the laser energy monitor.
     * @param fstart Start offset in frames, 0-based. Set to 0 for start from 
     * beginning.
     * @param nfrms Number of frames to read. Set to -1 to read to the end.
     * @param onechan If non-negative, only read signals and baselines for this 
     * channel number. Set to negative to load all channels if present.
     */
    public KE3DataProvider(JetMDSFetcher jd, int pls, int loadMask, int fstart, int nfrms, int onechan){
        this(jd, pls, loadMask, fstart, nfrms, onechan, false);
    }


    /**
     * Constructs a data provider reading all data, optionally from the offline database.
     *
     * @param jd The JetMDSFetcher to be used to MDSplus data.
     * @param pls The pulse number to read data from.
     * @param offline If true, read from the offline database.
     */
    public KE3DataProvider(JetMDSFetcher jd, int pls, boolean offline){
        this(jd, pls, 0xFFFF, 0, -1, -1, offline);
    }


    /**
     * Constructs a data provider with all options.
     */
    public KE3DataProvider(JetMDSFetcher jd, int pls, int loadMask, int fstart, int nfrms, int onechan, boolean offline){
        init(jd, pls, loadMask, fstart, nfrms, onechan, offline);
    }




    /**
     * Sets the pulse number to use.
     * Calls init with defaults for the rest. 
     * It is, however, inefficient as anything else to reload signal data for
     * a pulse that might be the same. 
     *
     * @param pls New pls to read.
     */
    @Override
    public void setPulse(int pls){
        // loadMask -1 has every bit set, so this reloads everything, including signal and energy
        // monitor, for all frames and channels.
        init(jmds, pls, -1, 0, -1, -1, offline);
    }




    protected void init(JetMDSFetcher jd, int pls, int loadMask, int fstart, int nfrms, int onechan, boolean offline){
        knownIssues(pls);

        this.jmds = jd;
        this.pulse = pls;
        this.offline = offline;
        this.baseStr = offline ? "jet-offline/" : "jet/";

        // Bit layout of loadMask: 0x01 signal, 0x02 spectra, 0x04 vignetting, 0x08 PPF profiles,
        // 0x10 baseline, 0x20 gains, 0x40 timing, 0x80 energy monitor. Both 0xFFFF and -1 set all
        // eight.
        boolean doSig    = (loadMask & 0x01) != 0;
        boolean doDetSpc = (loadMask & 0x02) != 0;
        boolean doVign   = (loadMask & 0x04) != 0;
        boolean doDPPF   = (loadMask & 0x08) != 0;
        boolean doBase   = (loadMask & 0x10) != 0;
        boolean doEng    = (loadMask & 0x80) != 0;
        boolean doGain   = (loadMask & 0x20) != 0;
        boolean doTime   = (loadMask & 0x40) != 0;

        // readEnergyMonitor uses nFrames and frameTimes, which only readSignal sets, so bit 0x80
        // needs bit 0x01.
        if((loadMask & 0x80) != 0 && !doSig)
            throw new IllegalArgumentException("LidrDataProv ERROR: Can't load energy monitor without loading signal.");

        // readSignal must run before readEnergyMonitor below because of that dependency. The other
        // reads are independent of each other.
        if(doSig || doBase)
            readSignal(doSig, doBase, fstart, nfrms, onechan);

        if(doDetSpc)
            readDetSpectrums();

        if(doVign)
            readVignetting();

        if(doGain)
            readGains();

        if(doTime)
            readTiming();

        if(doDPPF)
            readProcessedProfiles();

        if(doEng)
            readEnergyMonitor();

        System.gc();
    }




    /**
     * Reads and parses the primary Lidar signal from the JPF.
     */
    private void readSignal(boolean doSig, boolean doBase, int fstart, int nfrms, int onechan){
        // Header fields are little-endian 16-bit words, read as word n at bytes 2n and 2n+1.
        // yScale is word 11 (bytes 22-23).
        byte data[] = jmds.getRawJPF(baseStr + pulse + "/jpf/dc/ke3-cma1/000#raw");
        int JPFHeaderSize  = UW(data[1],data[0]);
        int chanCount      = UW(data[3],data[2]);
        int TekEnb         = UW(data[5],data[4]);
        int frameArraySize = UW(data[7],data[6]);
        nFrames            = UW(data[9],data[8]);
        int yScale         = UW(data[23],data[22]);
        @SuppressWarnings("unused")
        int DT_irrelevant  = UW(data[37],data[36]);

        // ADCUnit() divides this by adcuMax. A yScale of 512 gives 0.5 mV per ADC unit.
        mvMax = yScale;

        if(JPFHeaderSize != 19){
            warning(5, "The JPF header isn't 19 words long, this data provision will probably break horribly. Is this an invalid or very old pulse?");
        }
        if(chanCount < 6){
            throw new RuntimeException("LidrDataProv ERROR: Pulse doesn't have all 6 digitisers, can't cope with this yet");
        }
        if(chanCount != 7){
            warning(5, "The JPF Header doesn't say max of 7 digitisers, the data provision code may fail!");
        }
        if(TekEnb < 0x40){
            throw new RuntimeException("LidrDataProv ERROR: This is apparently \"a non-TVS JPF\", I'm not sure what this means - see chain1's RDJPF.F!!");
        }
        if(nFrames > frameArraySize){
            warning(4,"Apparently we have more frames ("+nFrames+") than can fit in the frame times "+
                    "data area ("+frameArraySize+"). I'll continue, but using the data size.");
            nFrames = frameArraySize;
        }
        if(frameArraySize != 0xc8){
            warning(3, "The JPF header doesn't report 200-long time arrays, this is unusual.");
        }

        // The start time comes from the MDS stopwatch.

        boolean haveBaseline = false;

        double start;


        double[] startData = jmds.get1DData(baseStr+pulse+"/jpf/dc/e3-stw>sta");
        double[] startTime = jmds.getTimeVector(baseStr+pulse+"/jpf/dc/e3-stw>sta");


        // Stopwatch start may be in the vector or as the 0D data. From the limited number
        // of samples I have, it seems that it's sometimes in one and sometimes in the
        // other and the other is about 0.
        if(startData[0] < 20.0 && startTime[0] >= 20.0){
            start = startTime[0];
        }
        else if(startData[0] >= 20.0 && startTime[0] < 20.0){
            start = startData[0];
        }
        else if(startData[0] > startTime[0]){
            start = startData[0];
            warning(3, "Both or niether of the data and time vector of e3-stw>sta (KE3 stopwatch start time) are > 20s. Will just use the biggest ("+start+")");
        }
        else{
            start = startTime[0];
            warning(3, "Both or niether of the data and time vector of e3-stw>sta (KE3 stopwatch start time) are > 20s. Will just use the biggest ("+start+")");
        }


        // Get frame times and baseline
        int timlasIdx = (JPFHeaderSize)*2;
        int shiftIdx  = (JPFHeaderSize+frameArraySize)*2;
        // Starts at a -1 if we have a baseline frame 

        if(W(data[timlasIdx+1],data[timlasIdx]) == -1){
            haveBaseline = true;
            nFrames--;
            timlasIdx += 2;
            shiftIdx  += 2;
        }

        frameTimes = new double[nFrames];
        for(int i=0; i<nFrames; i++){
            int timlas = UW(data[timlasIdx+1],data[timlasIdx]);
            timlasIdx += 2;
            int shift = W(data[shiftIdx+1],data[shiftIdx]);
            shiftIdx  += 2;

            // Example: timlas 1500, shift -20, start 40.0 gives 40 + 1.5 - 0.00002 = 41.49998 s.
            frameTimes[i] = timlas*0.001 + shift*1.0e-6 + start;
        }

        // Pointers to the first data value of each channel
        int ptrIdx = (JPFHeaderSize+2*frameArraySize)*2;
        int ptrs[] = new int[chanCount];

        for(int i=0;i<chanCount;i++){                        
            // Pointers are two little-endian words, the high word first, counting words from the
            // start of the record. The doubling below turns them into byte offsets.
            ptrs[i] = I(data[ptrIdx+1],data[ptrIdx+0],
                    data[ptrIdx+3],data[ptrIdx+2]);
            ptrIdx+=4;
            // Byte rather than word
            ptrs[i] *= 2;
        }

        // Important bits of data come after this several channels worth 
        // of waveform data. 
        // Only going to use the one from channel 7.
        int nFramesTVS   = UW(data[ptrs[6]+1],data[ptrs[6]+0]);
        int TVSHeaderSize= UW(data[ptrs[6]+3],data[ptrs[6]+2]);
        int chanMask     = UW(data[ptrs[6]+5],data[ptrs[6]+4]);

        int dataStart = ptrs[6] + TVSHeaderSize*2;
        if(TVSHeaderSize != 402){
            warning(4, "TVS Structure isn't 402 words long. This is unusual, things may break.");
        }

        int[] xScaleTVS = new int[6];
        int[] yScaleTVS = new int[6];
        for(int ch=0; ch<6; ch++){
            xScaleTVS[ch] = UW(data[ptrs[6]+7 +ch*2], data[ptrs[6]+6 +ch*2]);
            yScaleTVS[ch] = UW(data[ptrs[6]+19+ch*2], data[ptrs[6]+18+ch*2]);
        }

        // The TVS frame count includes the baseline frame too, so it is reduced the same way as
        // nFrames before the two are compared.
        if(haveBaseline)
            nFramesTVS--;

        // Just in case we disagree for some reason...
        if(nFramesTVS < nFrames){
            warning(2, "TVS Structure's frame count ("+nFramesTVS+") is less than the JPF header's copy ("+nFrames+"). I'll use the smallest.");
            nFrames = nFramesTVS;
        }

        chanEnabled = new boolean[6];

        // Each bit of chanMask indicates whether that channel is enabled
        int[] chanIdx = new int[6];

        int bitVal = 1;
        int curIdx = 0;
        // One idx for the actual channels, in case some disabled
        int nEnabledChans = 0;
        // Bit n of chanMask enables channel n. Enabled channels get consecutive chanIdx values, so
        // mask 0b111011 (channel 2 off) gives channels 3, 4 and 5 the indices 2, 3 and 4. Disabled
        // channels keep index 0.
        for(int chan=0; chan<6; chan++){
            chanEnabled[chan] = (chanMask & bitVal) != 0;
            bitVal *= 2;

            if(chanEnabled[chan]){
                chanIdx[chan] = curIdx++;
                nEnabledChans++;
            }
            else{
                warning(2, "Channel "+chan+" is disabled.");
            }
        }

        // Estimate the frame size from the data length
        double x = data.length;
        x -= dataStart;
        // Bytes to words
        x /= 2;
        // Words to points from each channel
        x /= nEnabledChans;
        // Now its the (theoretical length of each) frame from each channel
        x /= nFrames + (haveBaseline ? 1 : 0);

        // A fractional result means the remaining bytes do not split evenly into frames. The floor
        // is used anyway.
        frameSize = (int)Math.floor(x);
        if(x != frameSize)
            warning(5, "Calculated frame size is non-integer ("+x+")! Something is wrong.");

        // Test if power of 2
        x = Math.log(frameSize) / Math.log(2);
        if(x != Math.floor(x))
            warning(4, "Calculated frame size is not a power of 2 ("+x+")!, Something is wrong.");


        // A negative start is treated as 0. A start at or past the frame count throws.
        if(fstart < 0) fstart = 0;

        if(fstart >= nFrames){
            throw new IllegalArgumentException("Requested start at frame "+fstart+" but only have "+nFrames+" frames.");
        }
        // nfrms counts only when it is positive and fstart+nfrms ends before the last frame;
        // otherwise reading runs to the end. With 20 frames and fstart 5, nfrms 10 keeps 10 and
        // nfrms 20 keeps 15.
        if(nfrms > 0 && fstart+nfrms < nFrames)
            nFrames = nfrms;
        else
            nFrames -= fstart;

        frameTimes = Arrays.copyOfRange(frameTimes, fstart, fstart + nFrames);


        int ch, frame;
        int j0;

        // Picks the lidar channel used for the interpolation test.
        // If one specified, use that
        if(onechan >= 0){
            ch = onechan;
        }
        else{
            // Else use the middle one
            ch = 2;
        }

        // Put us half way in then scan up [for testing for interpolation]
        frame = nFrames/2;
        // The interpolation test looks at the middle of the frames kept after trimming, counted
        // from the first stored frame past any baseline. Offsets are in bytes, two per 16-bit
        // word.
        j0 = dataStart + ((frame+(haveBaseline ? 1 : 0))*nEnabledChans*frameSize  + ch*frameSize)*2;

        // Test the frame for interpolated data.
        double evenMatch = 0;
        double oddMatch  = 0;

        // -3 to avoid running off the end of the frame.
        for(int j=0; j<frameSize-3; j+=2){
            int d0 = UW(data[j0+(j+0)*2+1],data[j0+(j+0)*2]);
            int d1 = UW(data[j0+(j+1)*2+1],data[j0+(j+1)*2]);
            int d2 = UW(data[j0+(j+2)*2+1],data[j0+(j+2)*2]);
            int d3 = UW(data[j0+(j+3)*2+1],data[j0+(j+3)*2]);
            
            // d1 sits at odd index j+1 and d2 at even index j+2. A point equal to the exact mean
            // of its two neighbours counts towards its parity.
            if((d0+d2)/2.0 == d1)
                oddMatch++;
            if((d1+d3)/2.0 == d2)
                evenMatch++;
        }


        // If more than 40% of the odd or even points are the mean of their
        // neighbours, treat them as interpolated and discard them.
        boolean interpolated = false;
        int offset = 0;
        // The threshold is 40% of frameSize, but the loop makes only about frameSize/2 tests. For
        // frameSize 1024 it needs more than 409 of 511 matches, roughly 80% of the points tested.
        if(oddMatch > 4*frameSize/10){
            System.out.println("LidrDataProv Notice: Odd data appears to be interpolated, removing it. This is normal.");
            interpolated = true;
            // offset 0 keeps the even indices (k = 2j) and drops the odd ones; offset 1 keeps the
            // odd ones.
            offset = 0;
        }
        if(evenMatch > 4*frameSize/10){
            warning(2, "Even data appears to be interpolated, removing. Normally it's the odd ones but I'll continue anyway.");
            // Both parities passing means nearly every point is the mean of its neighbours, as
            // with flat or linear data. This throws rather than picking one.
            if(interpolated)
                throw new RuntimeException("LidrDataProv ERROR: I seem to think both even and odd data are interpolated from each other. This is very wrong! Are they all 0?");
            interpolated = true;
            offset = 1;
        }
        if(!interpolated){
            warning(3, "LidrDataProv WARNING: Niether odd or even points seem to be interpolated, this is unusual");
        }


        if(doSig){

            // Extract the actual Lidar signals.
            // Start is at requested frame + 1 if have baseline
            rawSig = new double[nFrames][6][];

            for(frame=0; frame<nFrames; frame++){
                for(ch=0; ch<6; ch++){

                    // If they want all chans, or just this one...
                    if(onechan < 0 || onechan == ch){

                        // The start offset skips the baseline frame when present, then fstart
                        // frames, so frame 0 of rawSig is stored frame fstart+1 with a baseline.
                        // Within a frame, channels sit back to back in chanIdx order, each
                        // frameSize words long.
                        j0 = dataStart + ((fstart+frame+(haveBaseline ? 1 : 0))*nEnabledChans*frameSize  + chanIdx[ch]*frameSize)*2;

                        if(interpolated){
                            rawSig[frame][ch] = new double[frameSize/2];
                            for(int j=0; j<frameSize/2; j++){
                                int k = 2*j + offset;
                                try{
                                    // Raw words are inverted against adcuMax, so a raw 1000
                                    // becomes 24. Larger stored values mean larger signal.
                                    rawSig[frame][ch][j] = adcuMax - UW(data[j0+k*2+1],data[j0+k*2]);
                                }
                                catch(ArrayIndexOutOfBoundsException err){
                                    System.err.println("frame="+frame+", ch="+ch+", j0="+j0+", k="+k);
                                    throw err;
                                }
                            }
                        }
                        else{
                            rawSig[frame][ch] = new double[frameSize];
                            for(int j=0; j<frameSize; j++){
                                rawSig[frame][ch][j] = adcuMax - UW(data[j0+j*2+1],data[j0+j*2]);
                            }
                        }
                    }
                }
            }
        }

        if(doBase){

            if(!haveBaseline) throw new RuntimeException("No baseline frame in JPF but it was requested, don't know what todo!");


            baseline = new double[6][];

            // Do channels of interest
            for(ch=0; ch<6; ch++){

                // If they want all chans, or just this one
                if(onechan < 0 || onechan == ch){

                    // The baseline is the first frame
                    j0 = dataStart + (chanIdx[ch]*frameSize)*2;


                    if(interpolated){
                        baseline[ch] = new double[frameSize/2];
                        for(int j=0; j<frameSize/2; j++){
                            int k = 2*j + offset;
                            baseline[ch][j] = adcuMax - UW(data[j0+k*2+1],data[j0+k*2]);
                        }   
                    }
                    else{
                        baseline[ch] = new double[frameSize];
                        for(int j=0; j<frameSize; j++){
                            baseline[ch][j] = adcuMax - UW(data[j0+j*2+1],data[j0+j*2]);
                        }
                    }

                }
            }
        }

        if(interpolated){
            // This halving must come after the extraction loops, which still step through the
            // stored data with the full frame length. Afterwards signalLength() matches the length
            // of the arrays that were built.
            frameSize /= 2;
        }
        
        
        jmds.freeFromMemory(baseStr+pulse+"/jpf/dc/ke3-cma1/000#raw");
        
        
        // These pulses have swapped digitisers
        if(pulse >=  69233 && pulse <= 69234 && rawSig != null){
            for(frame = 0; frame < nFrames; frame++){
                double[] tmp = rawSig[frame][3];
                rawSig[frame][3] = rawSig[frame][5];
                rawSig[frame][5] = tmp;
            }
        }

    }




    /**
     * Get timing errors
     */
    private void readTiming(){
        timing = new double[6];
        byte[] tishiftData = jmds.getRawJPF(baseStr+pulse+"/jpf/dc/ti-shift#raw");
        for(int ch = 0; ch < 6; ch++){
            // Six signed words in picoseconds, converted to seconds, so 150 becomes 1.5e-10 s.
            timing[ch] = W(tishiftData[ch*2+1],tishiftData[ch*2])*1.e-12;
        }
    }




    /**
     * Gets the gains of each channel
     */
    private void readGains(){

        gain = new double[6];
        double[][] table = new double[6][50];
        int s0;

        for(int ch = 0; ch < 6; ch++){
            byte[] gainData = jmds.getRawJPF(baseStr+pulse+"/jpf/dc/ke3-spho"+(ch+1)+"#raw");
            for(int i=0; i<gainData.length; i+=2){
                table[ch][i/2] = W(gainData[i+1],gainData[i]);
            }

            double[] hvRed = jmds.get1DData(baseStr+pulse+"/jpf/dc/ke3-hv"+(ch+1));

            // Interpolate the gain table at the high voltage (50V steps down from 3200V)
            double f = (3200.0-Math.abs(hvRed[0]))/50.0;
            s0 = (int)f;
            f -= s0;

            double v0 = UW(gainData[(s0+2)*2+1],gainData[(s0+2)*2]);
            double v1 = UW(gainData[(s0+3)*2+1],gainData[(s0+3)*2]);

            gain[ch] = v0+(v1-v0)*f;
            gain[ch] /= 30000.0;

            // Word 0 is an unsigned mantissa and word 1 a signed power of ten. Mantissa 25 with
            // exponent -1 scales the gain by 2.5.
            double spho = UW(gainData[1],gainData[0]) * Math.pow(10, W(gainData[3],gainData[2]));
            gain[ch] *= spho;
        }   
    }




    /**
     * Gets spectral data for use in temperature calculations.
     * Sets detSpect, normSpect, and relSens arrays.
     */
    private void readDetSpectrums(){

        DecimalFormat fmt = new DecimalFormat("000");

        detSpect = new double[6][2][];
        normSpect = new double[6][2][];
        relSens = new double[6];

        for(int ch=0; ch<6; ch++){
            byte[] waveData = jmds.getRawJPF(baseStr+pulse+"/jpf/dc/ke3-wave<ch:"+fmt.format(ch+1)+"#raw");
            byte[] ampData = jmds.getRawJPF(baseStr+pulse+"/jpf/dc/ke3-amp<ch:"+fmt.format(ch+1)+"#raw");

            // ampData words 0 and 1 are a signed mantissa and power of ten, so 12 and -1 give 1.2.
            // Amplitudes proper start at word 2.
            relSens[ch] = W(ampData[1],ampData[0]) * Math.pow(10.0, W(ampData[3],ampData[2]));

            int n;
            // The wavelength list ends at the first zero word, and n counts the entries before it.
            // The first word must be non-zero, since n = 0 would leave no waveVals[0].
            for(n=0; n<waveData.length/2; n++){
                if(W(waveData[n*2+1],waveData[n*2]) == 0)
                    break;
            }

            double[] waveVals = new double[n];
            double[] ampVals  = new double[n];

            waveVals[0] = UW(waveData[1],waveData[0]);
            ampVals[0] = 0.0;

            for(int i=1; i<n; i++){
                waveVals[i] = UW(waveData[i*2+1],waveData[i*2]);
                if(i*2+3 < ampData.length){
                    // Wavelength point i pairs with amplitude word i+1. Point 0 is forced to zero
                    // because word 1 is the exponent, and points past the end of ampData read as
                    // zero.
                    ampVals[i] = UW(ampData[i*2+3],ampData[i*2+2]);
                }
                else{
                    ampVals[i] = 0.0;
                }
            }

            if(ampVals[n-1] > 0.0){
                warning(3, "Last amplitude value in spectum data is nonzero. This is unusual and may cause problems building the temperature table.");
            }

            normSpect[ch][0] = waveVals;
            normSpect[ch][1] = ampVals;

            // detSpect shares the wavelength array with normSpect. Only the amplitudes are copied,
            // scaled by relSens.
            detSpect[ch][0] = normSpect[ch][0];
            detSpect[ch][1] = new double[n];
            for(int i=0; i<n; i++){
                detSpect[ch][1][i] = normSpect[ch][1][i] * relSens[ch];
            }
        }
    }




    private void readVignetting(){
        byte[] refData = jmds.getRawJPF(baseStr+pulse+"/jpf/dc/ke3-ref#raw");
        byte[] vigData = jmds.getRawJPF(baseStr+pulse+"/jpf/dc/ke3-fstop#raw");

        // Reference words are in mm, so 1500 gives z0 = 1.5 m. Vignetting values start at word 2,
        // hence length minus two.
        double z0 = W(refData[1],refData[0]) / 1000.0;
        double zStep = W(refData[3],refData[2]) / 1000.0;

        vignetting = new double[2][vigData.length/2 - 2];
        for(int i=0; i<vigData.length/2 - 2; i++){
            vignetting[0][i] = z0 + i*zStep;
            vignetting[1][i] = W(vigData[i*2+5],vigData[i*2+4]);
        }
    }


    // Reads the laser energy monitor, expected to be sampled at 10ms intervals.
    private void readEnergyMonitor(){

        double energySearchLength = 0.1; // Look at this many secs after laser fires
        int baseFindLength = 10; // Use this many points to find base level

        try{

            double[] monitorData = jmds.get1DData(baseStr+pulse+"/jpf/dc/e3-la-eng<mon:004");
            double[] monitorTime = jmds.getTimeVector(baseStr+pulse+"/jpf/dc/e3-la-eng<mon:004");


            if(monitorTime.length < 100)
                throw new RuntimeException("Laser energy monitor has less than 50 points, abandoning.");

            if(monitorTime[0] <= 10){
                warning(2, "First laser energy monitor time point is "+monitorTime[0]+". I expect it to be at least > 10s.");
            }



            // This local dt is the monitor's sample spacing. It hides the field dt, which stays
            // the digitiser step reported by signalDt().
            double dt = 0.0;
            double base = 0.0;
            int i;
            // The first ten samples give both the base level and the mean spacing. The length
            // check above guarantees the eleventh time point exists.
            for(i=0; i<baseFindLength; i++){
                base += monitorData[i];
                dt += monitorTime[i+1] - monitorTime[i];
            }
            dt /= i;
            base /= i;


            if(dt < 0.0099 || dt > 0.0101){
                warning(2, "The laser energy monitor does not appear to be at 10ms intervals, this is unusual.");
            }


            laserEnergy = new double[nFrames];

            for(int frame=0; frame<nFrames; frame++){
                // The sample index of the frame time assumes uniform spacing from the first
                // monitor point.
                int j0 = (int)((frameTimes[frame] - monitorTime[0])/dt);

                if(j0 <= baseFindLength){
                    warning(2, "Frame "+frame+"'s laser time falls at data point "+j0+" in the laser energy data. This is before/during the window I'm using to find the base level. "+ 
                            "The laser energy might be wrong and hence the density calibration incorrect but I'll continue anyway.");
                }


                // Find the maximum within the first energySearchLength seconds
                laserEnergy[frame] = 0;
                // At 10 ms spacing the 0.1 s window covers about 10 samples. The peak starts from
                // 0, so a window with no positive samples yields -base.
                for(int j=0; j<energySearchLength/dt; j++){
                    if(monitorData[j0+j] > laserEnergy[frame]) laserEnergy[frame] = monitorData[j0+j];
                }

                laserEnergy[frame] -= base;

            }
        }
        catch(RuntimeException err){
            warning(1, "LidrDataProv WARNING: Aborted reading laser energy monitor because: "+err.getMessage());
            laserEnergy = null;
        }
    }


    // Reads in the Lidar PPF profiles
    private void readProcessedProfiles(){

        // PPF profiles are always read from the 'jet/' tree, not from baseStr, so offline mode has
        // none and all PPF fields are null.
        if(offline){
            warning(1, "This is an offline pulse, cannot read PPF profiles.");
            ppfne =null;
            ppfTe =null;
            ppfZ  =null;
            ppfR  =null;
            ppfTimes =null;
            return;
        }


        try{
            ppfne = jmds.get2DData("jet/"+pulse+"/ppf/lidr/ne");
            ppfTe = jmds.get2DData("jet/"+pulse+"/ppf/lidr/te");
            double[][] Ztmp  = jmds.get2DData("jet/"+pulse+"/ppf/lidr/z");
            // Only the first row of the z data is kept as the z axis.
            ppfZ = Ztmp[0];

            ppfR     = jmds.getXVector("jet/"+pulse+"/ppf/lidr/ne");
            ppfTimes = jmds.getTimeVector("jet/"+pulse+"/ppf/lidr/ne");

        }
        catch(RuntimeException err){
            warning(1, "Aborted reading PPF profiles. Continuing, but they will not be avaliable. Reason was: "+err.getMessage());

            ppfne  = null;
            ppfTe = null;
            ppfZ    = null;
            ppfR     = null;
            ppfTimes = null;
        }

    }


    /**
     * Gets the pulse being used by the data class.
     *
     * @return pulse 
     */
    @Override
    public final long getPulse(){
        return pulse;
    }


    /**
     * Gets the raw Lidar data for the requested frame
     *    
     * @param frame Frame (beginning at 0)
     * @return Array of signal for the specified frame. 2D array indexed as [channel][cellNumber].
     */

    @Override
    public final double[][] signalFrame(int frame){
        // Returns the stored array itself, so changes made by the caller alter this provider's
        // data.
        return rawSig[frame];
    }



    /**
     * Gets the energies of the laser for each frame.
     * @return array of laser energies, indexed by frame
     */
    @Override
    public final double[] laserEnergies(){
        return laserEnergy;
    }



    @Override
    public final double laserEnergy(int frame){
        // With no energy monitor data, 1.0 is returned so that scaling by the energy leaves values
        // unchanged.
        return laserEnergy == null ? 1.0 : laserEnergy[frame];
    }



    /**
     * Gets a pointer to pointer to the whole lidar signal for every frame.
     * Access into array is [frame][channel][point]
     *
     * @return signal
     */
    @Override
    public final double[][][] signalFull(){
        return rawSig;
    }



    /**
     * Reteurns the baseline for each channel.
     *
     * @return baseLine array
     */
    @Override
    public final double[][] baseLine(){
        return baseline;
    }

    @Override
    public final int nChannels(){
        return 6; // Always!
    }




    /**
     * Returns the number of 'set's
     *
     * @return Set count
     */
    @Override
    public final int nFrames(){
        return nFrames;
    }


    /**
     * Gets the times at which frames occurred.
     *
     * @return double array of time samples
     */
    @Override
    public final double[] frameTimes(){
        return frameTimes;
    }



    /**
     * Gets the vignetting data [for Thomson calc].
     * Vign data is in the 2D array as
     * <pre>
     *  [0][...] = z axis (m)
     *  [1][...] = vignetting data
     * </pre>
     *
     * @return vignetting
     */
    @Override
    public final double[][] vignetting(){
        return vignetting;
    }



    /**
     * Gets the spectrual sensitivity for each fibre [for Thomson calc].
     * This array corresponds to the product of the 'normalised' wavelegth response
     * and the relative sensitivity of the channel.
     *
     * Array indeces are [chan][0 = wavelength, 1 = response][point]
     */
    @Override
    public final double[][][] spectrums(){
        return detSpect;
    }



    /**
     * Gets the simple 'normalised' spectral sensitivity for each fibre. 
     *
     * Array indeces are [chan][0 = wavelength, 1 = response][point]
     * @return normalised spectrums
     */
    @Override
    public final double[][][] normSpectrums(){
        return normSpect;
    }



    /**
     * Returns an array of sensitivity for each channel, contained in the
     * JPF.
     *
     * @return relative sensitivities
     */
    @Override
    public final double[] relativeSensitivities(){
        return relSens;
    }




    /**
     * Gets the gain for each channel.
     * Obtained from the gain tables in the pulse file.
     *
     * @return gains
     */
    @Override
    public final double[] gains(){
        return gain;
    }




    /**
     * Gets timing For each channel.
     *
     * @return timing
     */
    @Override
    public final double[] timing(){
        return timing;
    }




    /**
     * Get the minimum voltage change corresponding to one unit
     * of the ADC that the signal appears in.
     * 
     * @return unit voltage in mV per ADC unit
     */
    @Override
    public final double ADCUnit(){
        return mvMax/adcuMax;
    }




    /**
     * Gets the maximum value of the unsigned values of the data.
     *
     * @return signalMax
     */
    @Override
    public final double signalMax(){
        return adcuMax;
    }



    /**
     * Gets the length of the lidar spectrum frames.
     *
     * @return fsize
     */
    @Override
    public final int signalLength(){
        return frameSize;
    }



    /**
     * Gets the length of the sample step in seconds.
     *
     * @return dt
     */
    @Override
    public final double signalDt(){
        return dt;
    }



    /**
     * Gets a level indicating how seriously we think we've
     * failed to correctly parse the input.
     * 0 = its fine, < 5 = unusual/check results carefully, 5 = its all
     * gone splendidly wrong!
     * @return warning level, 0- 5.
     */
    @Override
    public final int warningLevel(){
        return warningLevel;
    }



    /**
     * Returns an array of electron density profile data for the
     * requested frame number.
     *
     * @param ppfFrame to get data for
     * @return ne data in m^-3
     */
    @Override
    public final double[] ppfFramene(int ppfFrame){
        return ppfne[ppfFrame];
    }



    /**
     * Returns an array of electron temperature profile data for the
     * requested frame number.
     *
     * @param ppfFrame to get data for
     * @return Te data in eV
     */
    @Override
    public final double[] ppfFrameTe(int ppfFrame){
        return ppfTe[ppfFrame];
    }



    /**
     * Returns an radius axis for the PPF data
     *
     * @return radius
     */
    @Override
    public final double[] ppfR(){
        return ppfR;
    }



    /**
     * Returns an z axis for the PPF data
     *
     * @return z
     */
    @Override
    public final double[] ppfZ(){
        return ppfZ;
    }




    /**
     * Gets the nearest available PPF frame corresponding to
     * the raw LIDAR frame.
     *
     * @param frame of interest
     * @return PPF frame to use, or -1 if no PPF times are available
     */
    @Override
    public final int pffNearestFrame(int frame){
        // Needs frameTimes, so the signal or baseline must have been loaded, even when no PPF
        // times exist.
        double t = frameTimes[frame];
        if(ppfTimes == null){
            return -1;
        }
        else{
            return OneLiners.getNearestIndex(ppfTimes, t);
        }
    }



    /**
     * Signed 16-bit word, b1 being the high byte, so (0xFF, 0xFE) gives -2. Callers pass
     * data[i+1], data[i] because the stored words are little-endian.
     */
    private final short W(byte b1, byte b2){
        return (short)((short)(b1)*256 + ((short)(b2) & 0x00FF));
    }


    /**
     * Unsigned form of W, so (0xFF, 0xFE) gives 65534.
     */
    private final int UW(byte b1, byte b2){
        return (b1 & 0x00FF) * 256 + (int)((b2 & 0x00FF));
    }   


    private final short UB(byte b){
        return (short)((short)b & 0x00FF);
    }

    private final long UI(byte b1, byte b2, byte b3, byte b4){
        return (long)(b1 & 0x00FF)*256*256*256 + 
        (long)(b2 & 0x00FF)*256*256*256 + 
        (long)(b3 & 0x00FF)*256*256 +
        (long)(b4 & 0x00FF)*256;
    }

    /**
     * Only b1 keeps its sign, so the result is a signed 32-bit value with b1 as the top byte.
     */
    private final int I(byte b1, byte b2, byte b3, byte b4){
        return (b1)*256*256*256 + 
        ((int)b2 & 0x00FF)*256*256 + 
        (b3 & 0x00FF)*256 + 
        (b4 & 0x00FF); 
    }


    /**
     * warningLevel only ever rises, keeping the highest level seen since construction.
     */
    private final void warning(int level, String str){
        System.err.println("KE3DataProvider WARNING (pulse "+pulse+"): "+str+" (Level "+level+")");
        if(warningLevel < level)
            warningLevel = level;
    }




    /**
     * Takes the pulse as a parameter because init calls this before setting the field. It only
     * prints, and the two timing ranges overlap.
     */
    private void knownIssues(int pulse){

        if(pulse >= 63700 && pulse <= 66000){
            System.err.println("WARNING: 63700 <= pulse <= 66000 have some known timing issues!");
        }

        if(pulse >= 65112 && pulse <= 65975){
            System.err.println("WARNING: 65112 <= pulse <= 65975 have some known timing issues!");
        }
        
        if(pulse >=  69233 && pulse <= 69234){
            System.err.println("WARNING: Pulses 69233/4 have some known issues! (swapped digitisers). I've swapped the data accordingly.");
        }

        if(pulse < 27500){
            System.err.println("WARNING: Should be using E3-MON rather than E3-STW for time start! "+
            "This particular issue is a bit beside the point at the moment, since "+
            "the data format is completely off the map for < ~yr 2000 anyway.");
        }
    }



}
