/*
 * Supplies equilibrium quantities (psi, B, J) by driving an external process over its stdin and
 * stdout. On first need, runFlush fetches the EFIT PPF signals and launches the configured command
 * with the cache root, pulse, EFIT index, dda, uid and seq. It then waits for a READY line and
 * reads the boundary and axis psi and vacuum field that set two sign flags. Each point query
 * writes "R Z" and parses one comma-separated reply into a 10-element array, which the single and
 * multi getters slice. A background thread running run() echoes the process's stderr; init
 * restarts the setup and destroy ends the process.
 */
package seed.minerva.efitFlush;

import descriptors.JET.PPFDesc;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import mds.JetMDSFetcher;

import oneLiners.OneLiners;

import seed.minerva.MinervaSettings;

import signals.JET.PPF;

/**
 * Equilibrium that obtains psi, B and J by running the external flushReq program
 * as an interactive process and passing each (R, Z) request to it over stdin.
 * The EFIT PPF signals are fetched (and so cached locally) before the process is started.
 */
public class JavaFlushExternal extends Equilibrium implements Runnable
{
    /**
     * Each wait for a line from the process busy-polls ready() for at most this long; the timer
     * restarts for every line read.
     */
    private final int readTimeOut = 5000; // milliseconds

    /**
     * Passed as both R and Z by magAxis; the reply to that request carries the axis data.
     */
    public static final double REQUEST_PSIN_INFO = -99.0;

    private String flushRunCmd; // The full path to the C program
    /**
     * The value -1 marks pulse, efitIndex and time as unset; runFlush refuses a negative pulse or
     * index, and a negative time makes getTime look it up.
     */
    private int pulse=-1;
    private int efitIndex=-1;
    private double time=-1;
    /**
     * If empty or null at start-up, runFlush replaces it with "JETPPF", and the new value stays in
     * the field for later signal fetches.
     */
    private String uid="";
    private String dda="efit";
    private int seq=0;

    private double psiLCFS;
    private double psiMagAxis;
    private double bvacAt2m96;
    /**
     * Set by runFlush from the boundary and axis psi and from the sign of bvac; makeReq uses them
     * to flip B components.
     */
    boolean currentIsInverted = false;
    boolean bTorIsInverted = false;

    /**
     * A non-null value means the process is running; makeReq, getPsiLCFS and getPsiMagAxis start
     * it when this is null.
     */
    private Process p = null;
    private BufferedReader stdFromProcess;
    private BufferedReader errFromProcess;
    private BufferedWriter stdToProcess;
    private Thread errReaderThread;
    /**
     * The stderr reader stops once this thread is no longer alive.
     */
    private Thread mainThread=null;

    JetMDSFetcher jmds = null;


    public JavaFlushExternal(JetMDSFetcher jmds)
    {
        this.jmds = jmds;
    }
    public JavaFlushExternal(JetMDSFetcher jmds,int pulse,int efitIndex)
    {
        this.jmds = jmds;
        init(pulse,efitIndex);
    }

    public JavaFlushExternal(JetMDSFetcher jmds,int pulse,double time)
    {
        this.jmds = jmds;
        init(jmds,pulse,time);
    }
    
    public JavaFlushExternal(JetMDSFetcher jmds,int pulse,int efitIndex,String dda,int seq)
    {
        this.jmds = jmds;
        this.dda = dda;
        this.seq = seq;
        init(pulse,efitIndex);
    }

    public JavaFlushExternal(JetMDSFetcher jmds,int pulse,double time,String dda,int seq)
    {
        this.jmds = jmds;
        this.dda = dda;
        this.seq = seq;
        init(jmds,pulse,time);
    }

    public JavaFlushExternal(JetMDSFetcher jmds,int pulse,int efitIndex,String dda,String uid,int seq)
    {
        this.jmds = jmds;
        this.dda = dda;
        this.seq = seq;
        this.uid = uid;
        init(pulse,efitIndex);
    }

    public JavaFlushExternal(JetMDSFetcher jmds,int pulse,double time,String dda,String uid,int seq)
    {
        this.jmds = jmds;
        this.dda = dda;
        this.seq = seq;
        this.uid = uid;
        init(jmds,pulse,time);
    }

    /**
     * Uses the fbnd time vector to choose the index that OneLiners.getNearestIndex returns for the
     * requested time.
     */
    public void init(JetMDSFetcher jmds,int pulse,double time)
    {
        // Pick the EFIT time slice nearest to the requested time
        double[] t = (double[]) ((PPF) (jmds.getSig(new PPFDesc(pulse,dda,"fbnd",uid,seq)))).getTVectorAsType(double.class);
        int i = OneLiners.getNearestIndex(t,time);
        init(pulse,i);
        // Must come after init(pulse,i), which resets time to -1; the stored time is the slice's
        // own time, not the requested one.
        this.time = t[i];
    }

    public void init(int pulse,int efitIndex)
    {
        // Uses the minerva.flush.command setting, falling back to a path under the working
        // directory.
        flushRunCmd = MinervaSettings.instance().getProperty("minerva.flush.command",System.getProperty("user.dir")+"/csrc/flushReq/bin/linux-i386-32bit/flushReq");
        this.pulse     = pulse;
        this.efitIndex = efitIndex;
        this.time = -1;
        // Destroying a running process makes the next request restart it with the new pulse and
        // index; dda, uid and seq keep their values.
        if(p!=null) destroy();
    }
    private void runFlush()
    {
        // Read in more signals, so these PPFS all get locally cached too
        jmds.getSig(new PPFDesc(pulse,dda,"sspi",uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"sspr",uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"f" ,uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"q" ,uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"p" ,uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"bvac" ,uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"faxs" ,uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"fbnd" ,uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"rmag" ,uid,seq));
        jmds.getSig(new PPFDesc(pulse,dda,"zmag" ,uid,seq));

        // The signals above are fetched before this check, so an unset pulse fetches with -1
        // before failing.
        if (pulse < 0 || efitIndex < 0)
            throw new RuntimeException("I need a pulse and efitIndex. Call init() first, or use a non-standard constructor!");
        try
        {
            System.out.print("Starting flushReq... ");
            mainThread = Thread.currentThread();
            Runtime rt   = Runtime.getRuntime();

            if((uid==null)||(uid.length()<=0)) uid = "JETPPF";
            // The process gets the flushInput path under the cache root, the cache root, then
            // pulse, EFIT index, dda, uid and seq as arguments.
            String runStr = flushRunCmd + " " 
                            + jmds.getCacheRoot() + "/flushInput"+" "
                            + jmds.getCacheRoot()+" " + pulse + " " + efitIndex +" "+dda +" "+uid+" "+seq;
            System.out.println(runStr);
            p = rt.exec(runStr);

            stdFromProcess = new BufferedReader(new InputStreamReader(p.getInputStream()));
            errFromProcess = new BufferedReader(new InputStreamReader(p.getErrorStream()));
            stdToProcess   = new BufferedWriter(new OutputStreamWriter(p.getOutputStream()));
            // The stderr reader starts before the READY wait, so stderr output is drained and
            // echoed while start-up is in progress.
            errReaderThread = new Thread(this);
            errReaderThread.start();

            System.out.print("waiting for 'READY'... ");
            // Wait for the process to load the file and say READY
            String line="";String flushStdout="";
            // Collects stdout lines until one equals READY; end of stream or an ERROR line aborts
            // and reports the lines seen so far.
            do
            {
                double t0 = System.currentTimeMillis();
                // Busy-waits without sleeping; because the timer restarts per line, the whole
                // start-up can take longer than readTimeOut.
                do {
                    if(System.currentTimeMillis() - t0 > readTimeOut)
                        throw new RuntimeException("Timed out waiting for 'READY' from FlushReq ("+readTimeOut+"ms)");
                } while(!stdFromProcess.ready());
                line = stdFromProcess.readLine();
                if(line==null)
                    throw new RuntimeException("Found end of flushReq output without 'READY' line. Stdout follows:\n"+flushStdout);
                if(line.equals("ERROR"))
                    throw new RuntimeException("Received 'ERROR' from FlushReq. Stdout follows:\n"+flushStdout);
                flushStdout = flushStdout+line+"\n";
            } while (!line.equals("READY"));
            System.out.println("OK");
        } catch (RuntimeException e)
        {
            // Any failure kills the process and leaves p null, so the next request tries a fresh
            // start.
            killFlush();
            throw e;
        } catch (IOException e)
        {
            killFlush();
            System.out.println("IO ERROR in efit-Flush external - check 'minerva.flush.command' in '"+MinervaSettings.instance().getSettingsFile()+"'");
            throw new RuntimeException(e);
        }

        // Read after start-up so these values are taken at the same efitIndex the process was
        // given.
        PPF faxs =  (PPF) jmds.getSig(new PPFDesc(pulse,dda,"faxs" ,uid,seq));
        PPF fbnd =  (PPF) jmds.getSig(new PPFDesc(pulse,dda,"fbnd" ,uid,seq));
        PPF bvac =  (PPF) jmds.getSig(new PPFDesc(pulse,dda,"bvac" ,uid,seq));
        psiMagAxis = ((double[])faxs.getDataAsType(double.class))[efitIndex];
        psiLCFS    = ((double[])fbnd.getDataAsType(double.class))[efitIndex];
        bvacAt2m96 = ((double[])bvac.getDataAsType(double.class))[efitIndex];
        bTorIsInverted = bvacAt2m96 < 0;
        // Example: faxs = -2.0 and fbnd = -1.5 give fbnd > faxs, so currentIsInverted is true and
        // B components 4 and 6 are negated.
        currentIsInverted = psiLCFS > psiMagAxis;
    }

    /**
     * Ends the process at once without sending EXIT or waiting, and leaves the stderr reader
     * thread to finish on its own.
     */
    private void killFlush()
    {
        if(p!=null) p.destroy();
        p = null;
        stdToProcess = null;
        stdFromProcess = null;
    }

    @Override
    protected void finalize() throws Throwable
    {
        destroy();
        super.finalize();
    }
    /**
     * Asks the process to exit by writing EXIT, then blocks in waitFor until it does, then
     * interrupts the stderr reader and polls once a second until that thread has ended.
     */
    public void destroy()
    {
        try {
            // Try a clean shutdown of flushReq by sending EXIT to stdin of flush
            if(p!=null)
            {
                stdToProcess.write("EXIT");
                stdToProcess.flush();
                System.out.print("Waiting for flushReq to die... ");
                p.waitFor();
                System.out.println("Done");
                p = null;
                stdToProcess = null;
                stdFromProcess = null;
            }
            if(errReaderThread != null)
            {
                errReaderThread.interrupt();
                if(errReaderThread.isAlive())
                {
                    System.out.print("Waiting for flushReq's errReaderThread to die... ");
                    while(errReaderThread.isAlive())
                        Thread.sleep(1000);
                    System.out.println("Done");
                }
            }
            errReaderThread = null;
            errFromProcess = null;
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Do a single request to the external flushReq process. The request is
     * a line containing "R Z" with space separator; the response is a
     * comma separated line of 7 or 10 values.
     * @return  double array with 10 elements: status, R, Z, psi, B (3), J (3).
     * If the status is nonzero, only status, R and Z are set and the rest is NaN.
     */
    private double[] makeReq(double R,double Z)
    {
        // Starts the process on first use, so any request may block for start-up.
        if(p==null){
            runFlush();
        }
        double[] ret = {Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN};
        // A NaN coordinate returns all NaN without contacting the process.
        if(Double.isNaN(R) || Double.isNaN(Z)) return ret;
        try
        {
            // Coordinates are written in Double.toString form, one request per line, and exactly
            // one reply line is read per request.
            stdToProcess.write(R+" "+Z+"\n");
            stdToProcess.flush();
            // Check if there is a response on stdFromProcess.
            double t0 = System.currentTimeMillis();
            do {
                if(System.currentTimeMillis() - t0 > readTimeOut)
                    throw new RuntimeException("Timed out waiting from line from FlushReq ("+readTimeOut+"ms)");
            } while(!stdFromProcess.ready());
            String line = stdFromProcess.readLine();
            if(line==null) throw new RuntimeException("Got null line from FlushReq");
            String[] parts = line.split(",");
            // A 7-part reply leaves ret[7] to ret[9] as NaN, so J is NaN for that point.
            if(parts.length!=7 && parts.length!=10)  throw new RuntimeException("Data from flushReq didn't have 7 or 10 parts.");
            for(int i=0;i<parts.length;i++)
            {
                // Any part containing "nan" in any case becomes NaN rather than going to
                // parseDouble, which would throw.
                if(parts[i].toUpperCase().matches(".*NAN.*"))
                    ret[i] = Double.NaN;
                else
                    ret[i] = Double.parseDouble(parts[i]);
            }
            // Now check inverted flags for our current and bTor and change sign of B where necessary
            if(bTorIsInverted)    ret[5] *= -1;
            // Flips are applied before the status check, which only matters for the success path.
            if(currentIsInverted) { ret[4] *= -1; ret[6] *= -1; }
            // A nonzero status discards the parsed values and returns the status with the
            // requested R and Z, the rest NaN.
            if(ret[0]!=0) return new double[] {ret[0],R,Z,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN,Double.NaN};
        } catch (IOException e)
        {
            throw new RuntimeException(e);
        }
        return ret;
    }
    @Override
    public double singlePsi(double R, double Z)
    {
        double[] ret = makeReq(R,Z);
        return ret[3];
    }
    @Override
    public double[] singleB(double R,double Z)
    {
        double[] ret = makeReq(R,Z);
        return new double[] { ret[4],ret[5],ret[6] };
    }
    @Override
    public double[] singleJ(double R,double Z)
    {
        double[] ret = makeReq(R,Z);
        return new double[] { ret[7],ret[8],ret[9] };
    }

    /**
     * Builds a 10-row array with one column per point, each point being its own round trip; Z must
     * be at least as long as R.
     */
    private double[][] makeMultiReq(double[] R,double[] Z)
    {
        double[][] multi = new double[10][R.length];
        for(int i=0;i<R.length;i++)
        {
            double[] single = makeReq(R[i],Z[i]);
            for(int j=0;j<10;j++)
            	multi[j][i] = single[j];
        }
        return multi;
    }
    @Override
    public double[] multiPsi(double[] R,double[] Z)
    {
        double[][] ret = makeMultiReq(R,Z);
        return ret[3];
    }
    @Override
    public double[][] multiB(double[] R,double[] Z)
    {
        double[][] ret = makeMultiReq(R,Z);
        return new double[][] { ret[4],ret[5],ret[6]};
    }

    @Override
    public double[][] multiJ(double[] R,double[] Z)
    {
        double[][] ret = makeMultiReq(R,Z);
        return new double[][] { ret[7],ret[8],ret[9] };
    }
    
    /**
     * Echoes each stderr line with a prefix; it stops at end of stream, or after a line once p is
     * null or the starting thread has died, checks that happen only when a line arrives.
     */
    @Override
    public void run() {
        try {
            while(true)
            {
                String line = errFromProcess.readLine();
                if(line == null) break;
                System.err.println("flushReq: "+line);
                if((p == null) || !mainThread.isAlive()) break; // b/c the thread could become defunct
            }
        } catch (IOException e) {
            System.err.println("Caught IOException on flushReq stderr reader: "+e.getMessage());
        }
        System.err.println("flushReq stderr reader terminating.");
    }

    @Override
    public double[] magAxis() {
        // Returns reply fields 1, 2 and 6 after the sign flips in makeReq; if the process reports
        // a nonzero status, fields 1 and 2 are the sentinel values themselves.
        double[] d = makeReq(REQUEST_PSIN_INFO,REQUEST_PSIN_INFO);
        return new double[] {d[1],d[2],d[6]};
    }

    @Override
    public double getTime() {
        // Reached when init(pulse, efitIndex) was used, which leaves time at -1; the time is then
        // read from the fbnd time vector.
        if(time<0){
            double[] t = (double[]) ((PPF) (jmds.getSig(new PPFDesc(pulse,dda,"fbnd",uid,seq)))).getTVectorAsType(double.class);
            time = t[efitIndex];
        }
        return time;
    }

    @Override
    public double getPsiLCFS()
    {
        // psiLCFS and psiMagAxis are only set by runFlush, so the process is started here if it is
        // not running.
        if(p==null)
        {
            runFlush();
        }
        return psiLCFS;
    }

    @Override
    public double getPsiMagAxis()
    {
        if(p==null)
        {
            runFlush();
        }
        return psiMagAxis;
    }
}
