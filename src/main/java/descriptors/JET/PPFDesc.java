/*
 * Describes a PPF signal by pulse, uid, dda, dtype and sequence number, and converts between these
 * fields and a slash path. setFromPath parses a path into the fields, and toString writes them
 * back as a lowercase path. An empty uid and the uid JETPPF both count as the default and are
 * omitted.
 */
package descriptors.JET;

import descriptors.PulseSignalDesc;

public class PPFDesc extends PulseSignalDesc {

	@SuppressWarnings("hiding")
	public final String pathFormat = "/pulse/ppf[-uid]/dda/dtype[#seq]";
	
	public final String getPathFormat() {
		return pathFormat;
	}
	
	public PPFDesc(String path) {
		setFromPath(path);
	}
	
	public PPFDesc(int pulse, String dda, String dtype) {
		// The shorter constructors delegate with an empty uid and sequence 0, both meaning the
		// default.
		this(pulse, dda, dtype, "", 0);
	}
	
	public PPFDesc(int pulse, String dda, String dtype, int seq) {
		this(pulse, dda, dtype, "", seq);
	}
	
	public PPFDesc(int pulse, String dda, String dtype, String uid) {
		this(pulse, dda, dtype, uid, 0);
	}
	
	public PPFDesc(int pulse, String dda, String dtype, String uid, int seq) {
		this.pulse = pulse;
		this.dda = dda;
		this.uid = uid;
		this.dtype = dtype;
		this.seq = seq;
	}

	private String dda, dtype, uid;
	private int seq;
	
	@Override
	public final String toString() {
		// Example: pulse 12345, uid abc, dda efit, dtype rgeo and seq 2 give
		// /jet/12345/ppf-abc/efit/rgeo#2; with uid JETPPF and seq 0 the result is
		// /jet/12345/ppf/efit/rgeo.
		String path = "/jet/"+pulse+"/ppf"+(!(uid.equalsIgnoreCase("") || uid.equalsIgnoreCase("JETPPF")) ? "-"+uid : "")+"/"+dda+"/"+dtype+(seq !=0 ? "#"+seq : "");
		return path.toLowerCase();
	}
	
	@Override
	public final void setFromPath(String path) {
		try{
			path = path.toLowerCase();
			String[] parts = path.split("\\/");
			int j=0;
			while (parts[j].length()<=0) j++;
			// Only jet is accepted as a machine name; a purely numeric first segment is taken as
			// the pulse.
			if (parts[j].matches("^[0-9]*$")) {
				System.out.println("No machine specified, assuming JET");
			} else if (parts[j].equalsIgnoreCase("jet")) {
				do {
					j++;
				} while (parts[j].length()<=0);
			} else throw (new IllegalArgumentException("Not a jet path, expecting: " + pathFormat));
			try {
				pulse = Integer.parseInt(parts[j]);
			} catch (NumberFormatException err) {
				pulse = 0;
			}
			if (pulse <= 0) throw (new IllegalArgumentException("Invalid pulse number '"+parts[j]+"'. " + pathFormat));
			do {
				j++;
			} while (parts[j].length()<=0);
			if (!parts[j].startsWith("ppf")) throw(new IllegalArgumentException("setting PPFDesc object on non ppf signal '" + path + "'"));
			// A segment longer than ppf must have - as its fourth character, and the remainder
			// becomes the uid, so ppf-abc gives abc. A segment of four characters or fewer gives
			// an empty uid.
			if (parts[j].length() > 4) {
				if (parts[j].charAt(3) != '-') {
					throw (new IllegalArgumentException("Invalid path. " + pathFormat));
				}
				uid = parts[j].substring(4);
				if (uid.equalsIgnoreCase("JETPPF")) uid = "";
			} else uid = "";
			do {
				j++;
			} while (parts[j].length()<=0);
			dda = parts[j];
			do {
				j++;
			} while (parts[j].length()<=0);
			dtype = parts[j];
			// A #n suffix sets seq, and a non-numeric suffix gives 0. Without #, seq keeps its
			// earlier value. Any segments after dtype are ignored.
			String[] bits = dtype.split("#");
			if(bits.length>1) {
				dtype = bits[0];
				try {
					seq = Integer.parseInt(bits[1]);
				} catch (NumberFormatException err) {
					seq = 0;
				}
			}
		} catch (NullPointerException | ArrayIndexOutOfBoundsException err) {throw (new IllegalArgumentException("Invalid path '" + path +"', expecting: " + pathFormat));}
	}

	/**
	 * Pads with spaces or truncates to exactly four upper-case characters: rgeo gives RGEO, te
	 * gives TE followed by two spaces, and abcdef gives ABCD.
	 */
	public final String getDtypeFourCharUCase() {
		char[] chars = new char[4];
		for (int i=0;i<4; i++) {
			chars[i] = dtype.length()>i ? Character.toUpperCase(dtype.charAt(i)) :' ';
		}
		return new String(chars);
	}
		
	/**
	 * Applies the same four-character padding and truncation as getDtypeFourCharUCase, here to
	 * dda.
	 */
	public final String getDdaFourCharUCase() {
		char[] chars = new char[4];
		for (int i=0;i<4; i++) {
			chars[i] = dda.length()>i ? Character.toUpperCase(dda.charAt(i)) :' ';
		}
		return new String(chars);
	}

	public final String getDda() {
		return dda;
	}

	public final void setDda(String dda) {
		this.dda = dda;
	}

	public final String getDtype() {
		return dtype;
	}

	public final void setDtype(String dtype) {
		this.dtype = dtype;
	}	

	public final int getSeq() {
		return seq;
	}
	
	public final void setSeq(int seq) {
		this.seq = seq;
	}

	public final String getUid() {
		return uid;
	}
	
	public final void setUid(String uid) {
		this.uid = uid;
	}
	
}
