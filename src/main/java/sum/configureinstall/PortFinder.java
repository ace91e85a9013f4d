/*
 * Scans ports 50000 to 65535 upward and returns the first one that can be bound for both TCP and
 * UDP, or -1 if none can. Both probe sockets are closed right away, so another process may still
 * take the port after it is returned.
 */
package sum.configureinstall;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.List;

public final class PortFinder {
	private static final int START_PORT = 50000;
	private static final int END_PORT = 65535;

	static public int findFreePortExcluding(List<Integer> excludedPorts) {

	   int port=-1;
	    for(int i=START_PORT;i<=END_PORT;i++){
        	// excludedPorts must not be null; contains boxes i, so listed ports are skipped
        	// without probing.
        	if(excludedPorts.contains(i)) {continue;}
        	if(isPortAvailable(i)) { port=i; break; } 
        }
        return port;
	 }
	
	
	
	static public int findFreePort() {

	   int port=-1;
	    for(int i=START_PORT;i<=END_PORT;i++){
	    	if(isPortAvailable(i)) { port=i; break; } 
        }
        return port;
	 }
	
	/**
	 * Checks to see if a specific port is available.
	 * 
	 * @param port the port to check for availability
	 */
	private static boolean isPortAvailable(int port) {
	    ServerSocket ss = null;
	    DatagramSocket ds = null;
	    try {
	        ss = new ServerSocket(port);
	        ss.setReuseAddress(true);
	        // Counts as available only if the UDP bind on the same port also succeeds; any failure
	        // falls through to false.
	        ds = new DatagramSocket(port);
	        ds.setReuseAddress(true);
	        return true;
	    } catch (IOException e) {
	    } finally {
	        if (ds != null) {
	            ds.close();
	        }

	        if (ss != null) {
	            try {
	                ss.close();
	            } catch (IOException e) {
	                /* should not be thrown */
	            }
	        }
	    }

	    return false;
	}

}
