/*
 * Describes a pulse signal by a path of the form
 * /mast/<pulse>/idam[-uid]/<signalname>[#seq][#err], and converts in both directions between that
 * path and its fields. Constructors either parse a path through setFromPath or chain to the
 * five-argument constructor, with an empty uid, sequence 0 and no error flag as defaults. toString
 * rebuilds a lowercase path from the fields and leaves out the uid, sequence and error parts when
 * they hold those defaults. The pulse field comes from PulseSignalDesc and is set by both routes.
 */
package descriptors.mast;

import descriptors.PulseSignalDesc;

public class IDAMDesc extends PulseSignalDesc {
    private String uid;
    private String signalName;
    private int seq;
    private boolean error;

    public final String pathFormat = "mast/pulse/idam[-uid]/signalname[#seq][#err]";

    @Override
    public final String getPathFormat() {
        return pathFormat;
    }

    /**
     * A malformed path makes this constructor throw IllegalArgumentException from setFromPath.
     */
    public IDAMDesc(final String path) {
        setFromPath(path);
    }

    public IDAMDesc(final int pulse, final String signalName){
        this(pulse,signalName,"",0);
    }

    public IDAMDesc(final int pulse, final String signalName, boolean errorSignal){
        this(pulse,signalName,"",0,errorSignal);
    }

    public IDAMDesc(final int pulse, final String signalName, final int seq){
        this(pulse,signalName,"",seq);
    }

    public IDAMDesc(final int pulse, final String signalName, final String uid){
        this(pulse,signalName,uid,0);
    }

    public IDAMDesc(final int pulse, final String signalName, final String uid, final int seq){
        this(pulse,signalName,uid,seq,false);
    }

    public IDAMDesc(final int pulse, final String signalName, final String uid, final int seq, boolean error){
        super();

        this.pulse = pulse;
        this.signalName = signalName;
        this.uid = uid;
        this.seq = seq;
        this.error = error;
    }

    @Override
    public final String toString() {
        // For example, pulse 123, uid "abc", signal "Utbr", seq 2 and error true give
        // "/mast/123/idam-abc/utbr#2#err".
        final String path =
                "/mast"+
                "/"+Integer.toString(pulse)+
                "/idam"+ (!uid.equalsIgnoreCase("") ? "-"+uid : "" )+
                "/"+signalName+
                (seq!=0 ? "#"+seq : "")+             // No sequence if 0
                (error ? "#err" : "");

        return path.toLowerCase();
    }

    @Override
    public final void setFromPath(final String p) {
        try {
            final String path = p.toLowerCase();
            // Leading or doubled slashes leave empty strings in parts, and each while loop skips
            // them. Running past the end throws ArrayIndexOutOfBoundsException, which the outer
            // catch turns into IllegalArgumentException.
            final String[] parts = path.split("\\/");
            int j = 0;

            // mast
            while (parts[j].length() <= 0) j++;
            if (!parts[j].startsWith("mast")) throw new IllegalArgumentException("setting MASTDesc object on non mast signal '"+path+"'");
            j++;

            // PULSE
            while (parts[j].length() <= 0) j++;
            try {
                pulse = Integer.parseInt(parts[j]);
            } catch(NumberFormatException nfe) {
                pulse = 0;
            }
            if (pulse <= 0) throw new IllegalArgumentException("Invalid pulse number '"+parts[j]+"'. "+
                    pathFormat);
            j++;

            // idam
            while (parts[j].length() <= 0) j++;
            if (!parts[j].startsWith("idam")) throw new IllegalArgumentException("setting MASTDesc object on non idam signal '"+path+"'");

            // A segment longer than five characters must have a dash right after "idam". For
            // example, "idam-abc" gives the uid "abc".
            if(parts[j].length()>5) {
                if(parts[j].charAt(4)!='-') throw new IllegalArgumentException("Invalid path. "+pathFormat);
                uid = parts[j].substring(5);
            } else uid = "";
            j++;

            // signalname
            while (parts[j].length() <= 0) j++;
            signalName = parts[j];
            // now, we could have things like utbr#err and we need to parse this to be able
            // to set the example SignalName = utbr, and error part = true

            // If signal contains # then we have error or sequence
            final String[] bits = signalName.split("#");
            signalName = bits[0];

            // Each suffix after a # is either "err", which sets error, or a sequence number. A
            // suffix that cannot be parsed resets seq to 0, and a later number overwrites an
            // earlier one. For example, "utbr#3#err" gives the signal "utbr", seq 3 and error
            // true.
            for(int i=1;i<bits.length;i++) {
                if(bits[i].equalsIgnoreCase("err")) {
                    error = true;
                } else {
                    try {
                        seq = Integer.parseInt(bits[i]);
                    } catch(NumberFormatException nfe) {
                        seq = 0;
                    }
                }
            }

        } catch(final NullPointerException | ArrayIndexOutOfBoundsException e) {
            throw new IllegalArgumentException("Invalid path '"+p+"', expecting: "+
                    pathFormat);
        }
    }

    public final String getSignalName() {
        return signalName;
    }

    public final void setSignalName(final String signalName) {
        this.signalName = signalName;
    }

    public final int getSeq() {
        return seq;
    }

    public final void setSeq(final int seq) {
        this.seq = seq;
    }

    public final String getUid() {
        return uid;
    }

    public final void setUid(final String uid) {
        this.uid = uid;
    }

    public final boolean isErrorSignal() {
        return error;
    }
}
