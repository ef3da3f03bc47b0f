/*
 * Base for signal descriptors: path() returns toString(), and setFromPath is the parsing
 * counterpart.
 */
package descriptors;

public abstract class SignalDesc {

	public SignalDesc() {
	}
	
	public SignalDesc(String path) {
		setFromPath(path);	
	}
	
    public abstract String getPathFormat();

    public final String path() {
    	return toString();
    }
    
	abstract public void setFromPath(String path);
		
}
