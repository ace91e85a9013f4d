package sum.configureinstall;

public final class SystemOs {

	/**
	 * os.name is read once, when the class loads.
	 */
	private static String osName;

	static {
		// Work out what operating system we are running on.
		// Some of the system information is specific to particular
		// operating systems, so it helps to know what we running on.
		osName = System.getProperty("os.name");
	}
	
    /** 
     * Get the operating system name.
     **/
    public static String getOsName() {
        return osName;
    }
    
	/**
	 * @return true if running on Windows.
	 */
	public static boolean isWindows() {
	        // Tests are case-sensitive prefixes, so "Windows 10" and "Mac OS X" match.
	        return getOsName().startsWith("Windows");
	    
	}
	/**
	 * @return true if running on Linux.
	 */
	public static boolean isLinux() {
	        return getOsName().startsWith("Linux");
	    
	}
	/**
	 * @return true if running on Mac.
	 */
	public static boolean isMac() {
	        return getOsName().startsWith("Mac");
	    
	}

}
