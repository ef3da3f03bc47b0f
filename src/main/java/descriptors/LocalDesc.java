/*
 * Describes a pulse signal stored under a local path. setFromPath parses /pulse/local/path into
 * the pulse and a relative path, and toString rebuilds the path in lowercase.
 */
package descriptors;

public class LocalDesc extends PulseSignalDesc {

	@SuppressWarnings("hiding")
	public final String pathFormat = "/pulse/local/path";
	
	public final String getPathFormat() {
		return pathFormat;
	}
	
	public LocalDesc(int pulse, String path) {
		this.pulse = pulse;
		lpath = path;
	}

	private String lpath;
	
	@Override
	public final String toString() {
		String path = "/"+pulse+"/local/"+lpath;
		return path.toLowerCase();
	}
	
	public final void setFromPath(String path) {
		try{
			path = path.toLowerCase();
			String[] parts = path.split("\\/");
			int j=0;
			while (parts[j].length()<=0) j++;
			try {
				pulse = Integer.parseInt(parts[j]);
			} catch (NumberFormatException err) {
				pulse = 0;
			}
			if (pulse <= 0) throw (new IllegalArgumentException("Invalid pulse number '"+parts[j]+"'. "));
			do {
				j++;
			} while (parts[j].length() <= 0);
			if (!parts[j].equalsIgnoreCase("local")) throw(new IllegalArgumentException("setting LocalDesc object on non local signal '" + path + "'"));
			do {
				j++;
			} while (parts[j].length() <= 0);
			// The remaining non-empty segments are joined with slashes and the leading slash is
			// removed, so /123//local/a//b gives a/b. At least one segment must follow local;
			// otherwise the loop above runs past the array and an IllegalArgumentException
			// results.
			for (lpath="";j<parts.length; j++) {
				if (parts[j].length()>0) {
					lpath+="/"+parts[j];
				}
			}
			lpath = lpath.substring(1);
		} catch (NullPointerException | ArrayIndexOutOfBoundsException err) {throw (new IllegalArgumentException("Invalid path for LocalDesc, expecting " + pathFormat));}
	}

}
