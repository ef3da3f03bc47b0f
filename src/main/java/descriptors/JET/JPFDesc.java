/*
 * Describes a JPF signal by machine, pulse, subsystem, signal name, raw and sca flags and an
 * optional start/end range, and converts between these fields and a slash path. setFromPath parses
 * a path into the fields, and toString rebuilds a lowercase path from them, which path() in the
 * base class returns. Setters change fields afterwards without re-parsing.
 */
package descriptors.JET;

import descriptors.PulseSignalDesc;

public class JPFDesc extends PulseSignalDesc {
	
	@SuppressWarnings("hiding")
	public final String pathFormat = "/{jet/jet-offline}/pulse/jpf/subsys/signal[#raw]l[#sca][(?/&)start=xxxx][(?/&)end=xxxx]";
	
	public final String getPathFormat() {
		return pathFormat;
	}
	
	public JPFDesc(String path) {
		setFromPath(path);
	}
	
	public JPFDesc(int pulse, String subSystem, String signal, boolean offline, boolean raw, int start, int end) {
		this.pulse = pulse;
		this.subSystem = subSystem;
		this.signal = signal;
		this.offline = offline;
		this.raw = raw;
		this.start = start;
		this.end = end;
	}
	
	public JPFDesc(int pulse, String subSystem, String signal, boolean offline, boolean raw) {
		this.pulse = pulse;
		this.subSystem = subSystem;
		this.signal = signal;
		this.offline = offline;
		this.raw = raw;
		this.start = -1;
		this.end = -1;
	}

	private boolean offline, raw, useGETSCA;
	private String signal, subSystem;
	private int start=-1, end=-1;
	
	@Override
	public final String toString() {
		// Example: offline false, pulse 12345, subsystem da, signal c2-ipla and raw true give
		// /jet/12345/jpf/da/c2-ipla#raw.
		String path = (offline ? "/jet-offline/" : "/jet/")+pulse+"/jpf/"+subSystem+"/"+signal+(raw ? "#raw" : "") + (useGETSCA ? "#sca" : "") + getStartEndAppendString(0);
		return path.toLowerCase();
	}

	/**
	 * A negative start or end is left out, and end takes ? when start is absent, otherwise &. With
	 * start 100, end 200 and offset 5 this yields ?start=105&end=205; with only end 200 it yields
	 * ?end=200.
	 */
	public String getStartEndAppendString(int offset) {
		return (start >=0 ?"?start="+(start+offset) : "")+(end >=0 ?((start <0) ? "?" : "&")+"end="+(end+offset) : "");
	}
	
	@Override
	public final void setFromPath(String path) {
		try{
			path = path.toLowerCase();
			String[] parts = path.split("\\/");
			// Splitting on a leading slash gives an empty first element, so empty segments are
			// skipped here and at each later step.
			int j=0;
			while (parts[j].length()<=0) j++;
			// A numeric first segment means no machine was given, so offline keeps its current
			// value.
			if (parts[j].matches("^[0-9]*$")) {
				System.out.println("No machine specified, assuming JET");
			} else { // check machine
				if (parts[j].equalsIgnoreCase("jet-offline")) {
					offline = true;
				} else if (parts[j].equalsIgnoreCase("jet")) {
					offline = false;
				} else throw (new IllegalArgumentException("Not a jet path, expecting: " + pathFormat));
				do {
					j++;
				} while (parts[j].length()<=0);
			}
			try {
				pulse = Integer.parseInt(parts[j]);
			} catch (NumberFormatException err) {
				pulse = 0;
			}
			// A non-numeric pulse is turned into 0 above so that it reaches this same rejection.
			if (pulse <= 0) throw (new IllegalArgumentException("Invalid pulse number '"+parts[j]+"'. Expecting: " + pathFormat));
			do {
				j++;
			} while (parts[j].length()<=0);
			if (!parts[j].equalsIgnoreCase("jpf")) throw(new IllegalArgumentException("setting JPFDesc object on non jpf signal '" + path + "'"));
			do {
				j++;
			} while (parts[j].length()<=0);
			subSystem = parts[j];
			do {
				j++;
			} while (parts[j].length()<=0);
			signal = parts[j];
			j++;
			for (;j<parts.length; j++) {
				if (parts[j].length()>0) signal+="/"+parts[j];
			}
			raw = false;
			// Flags and range follow the name after #, ? or &, so c2-ipla#raw?start=10&end=20
			// gives signal c2-ipla, raw true, start 10 and end 20. Only raw is reset; useGETSCA,
			// start and end keep their earlier values when the path omits them.
			String[] bits = signal.split("[#\\?\\&]");
			if(bits.length>1) {
				signal = bits[0];
				for (int i=1;i<bits.length;i++) {
					if (bits[i].equalsIgnoreCase("raw")) {
						raw = true;
					} else if (bits[i].equalsIgnoreCase("sca")) {
						useGETSCA = true;
					} else if (bits[i].startsWith("start")) {
						// A start or end part without = falls into the invalid-path handler below,
						// while a non-numeric value throws a NumberFormatException that is not
						// caught here.
						String[] bits2 = bits[i].split("=");
						start = Integer.parseInt(bits2[1]);
					} else if (bits[i].startsWith("end")) {
						String[] bits2 = bits[i].split("=");
						end = Integer.parseInt(bits2[1]);
					}
				}
			}
		} catch (NullPointerException | ArrayIndexOutOfBoundsException err) {throw (new IllegalArgumentException("Invalid path '" + path +"', expecting: " + pathFormat));}
	}

	public final boolean isOffline() {
		return offline;
	}

	public final void setOffline(boolean offline) {
		this.offline = offline;
	}

	public final boolean isRaw() {
		return raw;
	}
	
	public final void setRaw(boolean raw) {
		this.raw = raw;
	}

	public final String getSignal() {
		return signal;
	}
	
	public final void setSignal(String signal) {
		this.signal = signal;
	}

	public final String getSubSystem() {
		return subSystem;
	}
	
	public final void setSubSystem(String subSystem) {
		this.subSystem = subSystem;
	}

	public final int getStart() {
		return start;
	}

	public final int getEnd() {
		return end;
	}

	public boolean getUseGETSCA() {
		return useGETSCA;
	}

	public void setUseGETSCA(boolean useGETSCA) {
		this.useGETSCA = useGETSCA;
	}

}
