package sum.configureinstall;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Set;

/**
 * Identify & set available ports in Sum.cfg file during installation of the
 * product
 * 
 */
public class Main {
	
	private static final String PRODUCT_DIR = "RaceCatcher";
	
	private static String rcPort; // port of sum server
	private static String nmShutdownPort;
	private static String dbTcpPort;
	private static String configFilePath;
	private static String srvLog4jPath;
	private static String log4jPath;
	
	private static final String COMMON_SE_CLASSPATH_KEY = "COMMON/SE_CLASSPATH";
	private static final String SRV_PORT_KEY = "SRV/PORT";
	private static final String SRV_DB_TCP_PORT_KEY = "SRV/DB_TCP_PORT";
	private static final String MSG_CONFIG_NOT_UPDATED = "Configuration is NOT updated: installation is not complete.";
	private static final String MSG_BASHRC_NOT_UPDATED = "bashRC is NOT updated: failed to add write SUM4JAVA env variable installation is not complete.";
	private static final String MSG_PROFILE_NOT_UPDATED = " file is NOT updated: failed to add write SUM4JAVA env variable installation is not complete.";
    private static final String MSG_DNS_UPDATE_FAILED = "Failed to update Dns filters from provided file.";
    private static final String MSG_DNS_UPDATED       = "Updated Dns filters from provided file.";
	
	private static final String SRV_LOG4J_KEY     = "SRV/LOG4J";
	private static final String COMMON_LOG4J_KEY  = "COMMON/LOG4J";
	private static final String COMMON_LIB_KEY    = "COMMON/LIB";
	private static final String SRV_USRHOME_KEY   = "SRV/usrhome";
    private static final String COMMON_NEXT_RUN_KEY = "COMMON/NEXT_RUN";

	/**
	 * output stream for results logging of this process
	 */
	private static PrintStream logStream = null; 
	
	private static final String VENDOR_DIR = "ExampleVendor";
	
	// recognized linux flavors (distributions), used to choose daemon script
	final static String UBUNTU  = "Ubuntu";
	final static String SUSE    = "SUSE";
	final static String RED_HAT = "Red Hat";
	final static String DEBIAN  = "Debian";
   
    /**
     * Prepare a list of ports that will be used by server components of Race Catcher. 
     * check for available ports and store them in static fields
     * 
     * @return <b>true</b> if all ports are found, <b>false</b> otherwise
     */
    private static boolean findAvailablePorts() {
    	boolean ok = false;
        try {
            // Each port found is added here so the next search excludes it, which gives three
            // distinct ports. The last port needs no entry because nothing is searched after it.
            List<Integer> portsList = new ArrayList<Integer>(); 
                      
            // find available port for db server
            int val = PortFinder.findFreePort();
            // -1 means no port was found. The install cannot go on without all three ports.
            if(val == -1) {
            	final String message = "Failed to find available port. Install can not continue.";
            	System.out.println(message);
            	logMessage(message);
            	return ok;
            }
            dbTcpPort = String.valueOf(val);
            portsList.add(Integer.valueOf(val));
            
            logMessage("Found available port " + dbTcpPort + " to be used by Database TCP Server.");
            
            // Find available port for RC communication. Pass ports list to the function
            val = PortFinder.findFreePortExcluding(portsList);
            if(val == -1) {
            	final String message = "Failed to find available port. Install can not continue.";
            	System.out.println(message);
            	logMessage(message);
            	return ok;
            }
            portsList.add(Integer.valueOf(val));
            
            rcPort = String.valueOf(val);	
            logMessage("Found available port " + rcPort + " to be used for RaceCatcher components communication.");
            
            System.out.println(); // make delimiter between messages
            
            // Find available port for node manager. Pass ports list to the function
            val = PortFinder.findFreePortExcluding(portsList);
            if(val == -1) {
            	final String message = "Failed to find available NodeManager shutdown port. Install can not continue.";
            	System.out.println(message);
            	logMessage(message);
            	return ok;
            }
            
            nmShutdownPort = String.valueOf(val);	
            logMessage("Found available port " + nmShutdownPort + " to be used for NM shutdown.");
            
            ok = true;
        } catch (Exception ex) {
            // Any exception leaves ok false, so main treats it the same as a missing port.
            logMessage(ex.toString());
        }
        return ok;
    }
    
    /**
     * Write /bin/bash script to the temporary folder that will print /proc/version 
     * 
     * @return path to created /bin/bash script or null if failed to write file.
     */
    private static String createFlavorScript() {
    	String script = "#!/bin/bash\n\ncat  /proc/version \n";
    	
    	File scriptFile;
    	try {
    		scriptFile = File.createTempFile("get_linux_flavor", ".bash");
    	} catch (IOException e) {
    		System.err.println(e);
    		return null;
    	}
    	// Clear write access for everyone, then grant it back to the owner only.
    	scriptFile.setWritable(false, false);
    	scriptFile.setWritable(true, true);
    	boolean success = appendLine(scriptFile, script, false);
    	
    	if(success) {
    		// Only the owner gets execute permission. runFlavorScript passes the file to /bin/bash
    		// in any case.
    		scriptFile.setExecutable(true, true);
    		return scriptFile.getPath();
    	} else {
    		// If the file cannot be deleted now, it is removed when the JVM exits.
    		if (!scriptFile.delete()) {
    			scriptFile.deleteOnExit();
    		}
    		return null;
    	}
    }
    
    /**
     * Run /bin/bash script that calls "cat /proc/version"
     * The output is checked to see which Linux flavor this machine runs
     * The script file is deleted afterwards.
     * 
     * @param script - path to /bin/bash script that will be started with ProcessBuilder
     * @return recognized Linux distribution, the unrecognized version line,
     *         or null if nothing could be read
     */
    private static String runFlavorScript(String script) {
    	String flavor = null;
    	String [] command = new String [2];
    	command [0] = "/bin/bash";
    	command [1] = script;
    	ProcessBuilder pb = new ProcessBuilder(command);
    	// createFlavorScript creates the file in this same default temp directory.
    	pb.directory(new File(System.getProperty("java.io.tmpdir")));
    	InputStream is = null;
    	
    	try {
    		Process process = pb.start();
    		if(process != null) {
    			 is = process.getInputStream();
    			 InputStreamReader reader = new InputStreamReader(is);
    			 BufferedReader breader = new BufferedReader(reader);
    			 String str;
    			 while((str=breader.readLine())!=null){
    				 // Ubuntu is tested first, so a line that names Ubuntu and another flavor
    				 // counts as Ubuntu.
    				 if(str.contains(UBUNTU)) {
    					 flavor = UBUNTU;
    					 break;
    				 } else if(str.contains(SUSE)) {
    					 // SUSE is remembered, but reading goes on with the next line
    					 flavor = SUSE;
    				 } else if(str.contains(DEBIAN)) {
    					 flavor = DEBIAN;
    					 break;
    				 } else if(str.contains(RED_HAT)) {
    					flavor = RED_HAT;
    					break;
    				 } else {
    					 final String message = "Not supported linux version. " + str;
    					 logMessage(message);
    					 // Any other line ends the scan and is returned as it is, so main can log
    					 // the full version string. After a SUSE line, such a line also replaces
    					 // SUSE.
    					 flavor = str;
    					 break;
    				 } 
    			}
    		} else {
    			logMessage("failed to start helper child process");
    		}
    	}
    	catch(IOException ie)
    	{
    		logMessage(ie.toString());
    	} finally {    		
    		if(is != null) {
    			try {
					is.close();
				} catch (Exception e) {
				}
    		}
    		// The script is removed whatever the outcome, so each detection writes a fresh one.
    		if (script != null) {
    			File sfile = new File(script);
    			if (!sfile.delete()) {
    				sfile.deleteOnExit();
    			}
    		}
    	}
    	return flavor;
    }
    
    /**
     * Query system command line to get linux version
     * 
     * @return name of linux distribution (null on error)  
     */
    private static String detectLinuxFlavor() {
    	String flavor = null;
		String script = createFlavorScript();
		if(script != null) {
			flavor = runFlavorScript(script);
		}
    	return flavor;
    }
    
	/**
	 * Identify & set available ports, optionally generate daemon script
	 * 
	 * @param args
	 *            args[0] - path to the install log file
	 *            args[1] - string with "generate" will generate daemon script.
	 *            args[2] - path to file with key=value entries to be put into Sum.cfg.
	 *            args[3] - path to file with dns filters (optional)
	 *           
	 */ 
	public static void main(String[] args) {
		
		// args[0] is always the log path. The other arguments are only echoed to the log here.
		if(args.length > 0) {
			openLogFile(args[0]);
			if(args.length > 1) logMessage("args[1] = [" + args[1] + "]");
			if(args.length > 2) logMessage("args[2] = [" + args[2] + "]");
			if(args.length > 3) logMessage("args[3] = [" + args[3] + "]");
		} else {
			System.out.println("Warning: an argument - path to log file is not provided, a result logging is disabled!");
		}
		
		final String USR_HOME = System.getenv("HOME");
		
		final String PRODUCT_PATH = USR_HOME + File.separator + VENDOR_DIR + File.separator + PRODUCT_DIR;
		final String CONFIG_DIR_PATH = PRODUCT_PATH + File.separator + "config" + File.separator;
		final String LIB_PATH = PRODUCT_PATH + File.separator + "lib" + File.separator;
		final String BIN_PATH = PRODUCT_PATH + File.separator + "bin" + File.separator;
		final String SUMKB_PATH = PRODUCT_PATH + File.separator + "sum4jta" + File.separator + "sum_kb" + File.separator; 	
		final String SRV_USRHOME = PRODUCT_PATH;
		
		configFilePath = CONFIG_DIR_PATH + "Sum.cfg";
		srvLog4jPath = CONFIG_DIR_PATH + "srvlog4j.properties";
		log4jPath = CONFIG_DIR_PATH + "log4j.properties";
		
		final File confile = new File(configFilePath);
		// check the input file exists or not
		if (!confile.exists() || !confile.isFile()) {
			final String message = "Installation is missing config file " + configFilePath + ". Cannot continue";
			System.out.println(message);
	        logMessage(message);
	        closeLogFile();
			// A Unix shell sees exit status -1 as 255.
			System.exit(-1);
		}
		// generate daemon script if requested
		if((args.length > 1) && (args[1].equals("generate"))) {
			int r_code = 1;
			if(SystemOs.isLinux()) {
				logMessage("Will generate daemon script");
				// RedHat style init functions exist: use chkconfig script
				if( (new File("/etc/rc.d/init.d/functions")).exists()) {
					if(true == InstallScriptGenerator.writeChkconfigScript(PRODUCT_PATH)) {
						r_code = 0;
					}
				} else {
					final String flavor = detectLinuxFlavor();
					// A null flavor means the script could not be written or produced no output.
					if (flavor == null) {
						logMessage("Error. Could not get linux flavor");
						closeLogFile();
						System.exit(1);
					}
					// A RED_HAT result from detection has no branch of its own here, so it reaches
					// the unsupported branch and exits with 1.
					if(flavor.equals(UBUNTU) || flavor.equals(DEBIAN)) {
						if(true == InstallScriptGenerator.writeSysVScript(PRODUCT_PATH)) {
							r_code = 0;
						}
					}  else if( flavor.contains(SUSE) ) {
						if(true == InstallScriptGenerator.writeLsbScript(PRODUCT_PATH)) {
							r_code = 0;
						}
					}
					else {
						logMessage("Not supported linux flavor, see version string:\n" + flavor);
						closeLogFile();
						System.exit(1);
					}
				}
				if(r_code != 0) {
					closeLogFile();
					System.exit(r_code);
				}
			} else if (SystemOs.isWindows()) {
				// On Windows the install stops with status 1 before updating anything. Other
				// systems, such as Mac, skip generation and continue.
				logMessage("current installation is not for Windows ");
				closeLogFile();
				System.exit(r_code);
			}
		}

		System.out.println("Updating installation");
		
        boolean success = false;
        
		if(findAvailablePorts()) {
			logMessage("ports have been found. ");

			Scanner in = null;
			
			try {
				in = new Scanner(confile);
				HashMap<String, String> confMap = new HashMap<String, String>();
				
				while (in.hasNext()) {
					String data = in.nextLine();
					
					// if string starts with "#" then its a comment
					if( data.startsWith("#") ) {
						continue;
					}
					// The limit of 2 keeps any further '=' inside the value, so "A=b=c" gives key
					// "A" and value "b=c". A blank line is stored under the empty key and written
					// back as "=".
					String sarr[] = data.split("=", 2);
										
					// only the first occurrence of a key is kept
					if((confMap.containsKey(sarr[0])) == true) {
						continue;
					}
					
					// lines that do not split into exactly key and value
					// are stored with an empty value
					if( sarr.length == 2) {
						confMap.put(sarr[0], sarr[1]);
					}else {
						confMap.put(sarr[0], "");
					}
				}
							
				
				// These keys are set after Sum.cfg has been read, so they replace any value
				// already in the file. Entries from args[2] are applied later still and can
				// replace these.
				confMap.put(COMMON_SE_CLASSPATH_KEY, SUMKB_PATH);
				// Both ports share one key. For example, rcPort 50001 and nmShutdownPort 50002
				// give SRV/PORT=50001,50002.
				confMap.put(SRV_PORT_KEY, rcPort + "," + nmShutdownPort); 
				confMap.put(SRV_DB_TCP_PORT_KEY, dbTcpPort);
				confMap.put(SRV_LOG4J_KEY, srvLog4jPath);
				confMap.put(COMMON_LOG4J_KEY, log4jPath);
				confMap.put(COMMON_LIB_KEY, LIB_PATH);
				confMap.put(SRV_USRHOME_KEY, SRV_USRHOME);
                confMap.put(COMMON_NEXT_RUN_KEY, PRODUCT_PATH + File.separator + "sv_filters" + File.separator);

				// add entries from the input file
				if(args.length > 2) {
					logMessage("third parameter processed");
					// parse input file 
					String sum4JpropStr = null;
					// confirm it is a file and it exists
					File infile = new File(args[2]);
					if(infile.exists() && infile.isFile()) {
						logMessage("Input file " + infile.getPath() + " - exists");
						sum4JpropStr = TextFiles.readText(infile);
						// Values are trimmed, which also removes a trailing carriage return. Keys
						// are used exactly as written.
						String[] sarr = sum4JpropStr.trim().split("\n");
						for(String key : sarr) {
							String seg[] = key.split("=", 2);
							// A line with no '=' or with an empty value is logged and skipped
							// rather than stored.
							if(seg.length == 2 && seg[1].length() > 0) {
								confMap.put(seg[0], seg[1].trim());
							} else {
								logMessage("No value for key " + seg[0] + " in the "  + infile.getPath());
							}
						}
					}
				}			
				// write key ,values to the config file 
				if(writeConfig(confMap)) {
					String message = null;
					
					// if ports were not found this is no success case.
					if(!(dbTcpPort == null || rcPort == null || nmShutdownPort == null )) {
						message = "Configuration is updated";
                        success = true;
					}
					System.out.println(message);
					logMessage(message);			
				} else {
					System.out.println(MSG_CONFIG_NOT_UPDATED);
					logMessage(MSG_CONFIG_NOT_UPDATED);
				}
			} catch (Exception e) {
				System.err.println(e.toString());
				logMessage(e.toString());
				System.out.println(MSG_CONFIG_NOT_UPDATED);
				logMessage(MSG_CONFIG_NOT_UPDATED);
			} finally{
				if(in != null){
                        in.close();
				}
			}
		}else{
			System.out.println("!!!");
			System.out.println(MSG_CONFIG_NOT_UPDATED);
			logMessage(MSG_CONFIG_NOT_UPDATED);
		}	

		// set SUM4JAVA environment variable in .bashrc for Linux systems and 
		// .bash_profile for Mac
		String result = "";
		if (SystemOs.isLinux()) {
			result = updateBashrc();	
			if(result != null) {
		   		System.out.println(MSG_BASHRC_NOT_UPDATED);
		   		logMessage(MSG_BASHRC_NOT_UPDATED);
			}
		}else if(SystemOs.isMac()){
			final String profileName = ".bash_profile";
			result = updateUserProfile(profileName);
			if(result != null) {
        		final String message = "User's " + profileName + MSG_PROFILE_NOT_UPDATED;
	    		System.out.println(message);
	    		logMessage(message);
			}	
		}
	
        // copy dns filters to sv_filters if property was provided on install stage
        if (args.length > 3) {
            // This runs whether or not the configuration was written.
            logMessage("Path to dns filter file: " + args[3]);
            if (copyDnsFilters(args[3])) {
                logMessage(MSG_DNS_UPDATED);
            } else {
                logMessage(MSG_DNS_UPDATE_FAILED);
            }
        }

        // set file permissions
	    logMessage("set file permissions in lib/");
	    setExecPermissions(LIB_PATH);

	    logMessage("set file permissions in bin/");
	    setExecPermissions(BIN_PATH);

        closeLogFile();	
		// result starts as a non-null empty string, so on a system that is neither Linux nor Mac
		// the exit status is 1 even when the configuration was written. Status 0 needs both a
		// written config and a null result from the profile update.
		if(success && result == null) {
			System.exit(0);
		} else {
			System.exit(1);
		}
	}

    /**
     * copy dns filters from provided file into project dns filter
     *
     * @param pathToDnsFilter path to file with dns filters
     * @return true: operation succeeded / false: failed
     */
    private static boolean copyDnsFilters(String pathToDnsFilter) {
        final String PRODUCT_PATH = System.getenv("HOME") + File.separator
                                            + VENDOR_DIR + File.separator + PRODUCT_DIR;
        final String dnsFilePath = PRODUCT_PATH + File.separator + "sv_filters" + File.separator + ".proj_dns";
        final File dnsFile = new File(dnsFilePath);

        File inFile = new File(pathToDnsFilter);
        // Only existence is checked here, so a directory passes this test and fails later when it
        // is opened for reading.
        if (!inFile.exists()) {
            logMessage("Source file for dns filters does not exist");
            return false;
        }

        boolean returnValue = false;
        // copy file in bytes
        InputStream inStream = null;
        OutputStream outStream = null;

        try  {
           inStream = new FileInputStream(inFile);
           // This overwrites .proj_dns. The sv_filters folder must already exist, or the open
           // fails and false is returned.
           outStream = new FileOutputStream(dnsFile);

           byte[] buffer = new byte[1024];

           int length;
           // copy the file content in bytes
           while ((length = inStream.read(buffer)) > 0){
               outStream.write(buffer, 0, length);
           }
           returnValue = true;
        } catch (IOException ex) {
            logMessage(ex.toString());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {}
            }
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (Exception e) {}
            }
        }
        return returnValue;
    }
    
	/**
	 * write config into a Sum.cfg file in ./config folder of RC product
	 * 
	 * @param confMap
	 *            - list of values to write
	 *           
	 * @return status of operation
	 */ 
	private static boolean writeConfig(HashMap<String, String> confMap) {
		boolean success = false;
		BufferedWriter bwr = null;
    	try
    	{

    		Set<String> keys =  confMap.keySet();
    		// FileWriter truncates Sum.cfg, so the map must already hold every entry that should
    		// remain.
    		FileWriter writer = new FileWriter(configFilePath);
    		bwr = new BufferedWriter(writer);
   			for(String key : keys) {				
    			// Keys are written in HashMap order, not in the order of the original file.
    			bwr.write(key + "=" + confMap.get(key));
    			bwr.newLine();
    		}					

    		success = true;
    	} catch (IOException ie)
    	{
        		System.err.println(ie.toString());
        		logMessage(ie.toString());
    	} catch (Exception ex)
    	{
    		// Non-IO exceptions are printed to stderr only, not logged.
    		System.err.println(ex.toString());
    	} finally
    	{
    		if (bwr != null)
    		{
    			try
    			{
    				bwr.close();
    			} catch (Exception e1)
    			{
    			}
    		}
    	}
		return success;
	}

	/**
	 * Check for valid integer port number provided in String value
	 * 
	 * @param value - String value to parse
	 *           
	 * @return true - when valid value is returned
	 */ 	
	private static boolean checkPortInput(String value) {	    
	    boolean success = false;
	    value = value.trim();
	    
	    if(value.length() > 0){
	    	try{
	    		success = isPortFree(Integer.parseInt(value));
	    		final String message;
	    		if(success) {
	    			message = "Port is available";
	    			success = true;
	    		} else {
	    			message = "Port is unavailable";
	    		}
	    		System.out.println(message);
	    	} catch (NumberFormatException ne) {
	    		System.out.println("Please Enter numeric value");
	    		return false;
	    	} catch (IllegalArgumentException ie) {
	    		System.out.println(ie.getMessage());
	    		return false;
	    	}
	    }else{
	    	System.out.println("Please Enter numeric value");
	    }
	    return success;
	}
	
	/**
	 * Check for valid available unoccupied port number 
	 * 
	 * @param port - port number to check
	 *           
	 * @return true - when port is free
	 */ 	
	private static boolean isPortFree(int port) {
		// Assume no connection is possible.
		boolean result = false;
		// Only 49152-65535 is accepted, and any other number throws. checkPortInput prints the
		// message of that exception.
		if(port < 49152 || port > 65535) {
			throw new IllegalArgumentException("Invalid port: " + port 
				+ ", (expected: 49152-65535)");
		}
	
		ServerSocket ss = null;
		DatagramSocket ds = null;
		try {
			// A port counts as free only if both a TCP and a UDP socket can bind to it. Both
			// sockets are closed again before returning.
			ss = new ServerSocket(port);
			ss.setReuseAddress(true);
			ds = new DatagramSocket(port);
			ds.setReuseAddress(true);
			result = true;
			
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
		return result;
	}
    
    /**
     * Set execution permissions on files in bin/ & lib/ folders
     * 
     */ 	
	static void setExecPermissions(String PathToDir) {
		
		// without UNIX permissions support don't process this function
		if(SystemOs.isWindows()) {
			return;
		}
		
		final File dir = new File(PathToDir);
		
		// by default all files are without execution permissions
		// we shall find and set permissions of exec file
	    final File[] files = dir.listFiles();
	    
	    // Matching relies on the trailing separator that main appends to LIB_PATH and BIN_PATH. A
	    // path without it is left unchanged.
	    if(PathToDir.endsWith("lib/")) {
	    	for(File file : files) {
	    		// in Linux *.jar does not need permissions
                final String filename = file.getName();
                if (filename.endsWith(".jar")) {
                    // setExecutable(false) clears only the owner's execute bit.
                    file.setExecutable(false);
                } else if (                 filename.endsWith(".sig")
                            || filename.endsWith(".sig1") || filename.endsWith(".sig2")
                            || filename.endsWith(".sig3") || filename.endsWith(".sig4") ) {
                    file.setExecutable(false);
                }
            }
		} else if(PathToDir.endsWith("bin/")) {
			for(File file : files) {
				//for each not a folder except *.png & *.ico set exe
				if(!file.isDirectory()) {
					final String filename = file.getName();
					if( !(filename.endsWith(".png") || filename.endsWith(".ico")) ) {
						// Sets the owner's execute bit on every plain file except images.
						file.setExecutable(true);
					}
				}
			}
		}
	}
	
    /** 
     * update user's .bashrc file by adding&reseting SUM4JAVA env variable & adding 
     *     bin/ folder to PATH variable 
     *
     * @return null on success, error message otherwise
     */
    private static String updateBashrc() {
    	String err_result = null;
    	
        File bashrc = null; 
        
        String home = null;        
        try {
        	home = System.getenv("HOME");
        } catch(Exception e) {
        	err_result = "Failed to get value of HOME environment variable " + e.toString();
        	System.err.println(err_result);
            logMessage(err_result);
        	return err_result; 
        }

        final String bashRCPath = home + File.separator + ".bashrc";
        bashrc = new File(bashRCPath);
        
        // check we can write to file
        if(bashrc.exists() && bashrc.canWrite() == false) {
        	err_result = "Cannot modify user's .bashrc file to export SUM4JAVA environment variable and append to PATH bin/ folder";
        	System.err.println(err_result);
            logMessage(err_result);
        	return err_result;
        }
		
        final String exportSUM4JAVA = new StringBuilder()
        							.append("export SUM4JAVA=").append(home)
        							.append(File.separator).append(VENDOR_DIR)
        							.append(File.separator).append(PRODUCT_DIR)
        							.append("\n").toString();
        // The PATH line uses $SUM4JAVA, so it must be written after the SUM4JAVA export. With HOME
        // /home/u the lines read "export SUM4JAVA=/home/u/ExampleVendor/RaceCatcher" and "export
        // PATH=$PATH:$SUM4JAVA/bin".
        final String exportPath = new StringBuilder()
                                    .append("export PATH=$PATH:$SUM4JAVA")
                                    .append(File.separator).append("bin").append("\n").toString();
		
		// Any earlier .bashrc-backup is overwritten.
		File bashrcBackup = new File(bashRCPath+"-backup");
		// make back up of .bashrc file, if it exists
		try {
			// copyFile throws on failure, which stops the update before .bashrc is changed.
			if(bashrc.exists() && copyFile(bashrc, bashrcBackup)) {
				final String message = 	"old ~/.bashrc file saved as .bashrc-backup"; 
				System.out.println(message);
                logMessage(message);
			}
		} catch (Exception ie) {
			err_result = "Terminating installation due to failure to create backup of old .bashrc " + ie.toString();
			System.out.println(err_result);
			logMessage(err_result);
			return err_result;
		}
		String message = "";
		
		// Every line containing SUM4JAVA is dropped, and this includes the PATH line because it
		// refers to $SUM4JAVA. A rerun therefore leaves one pair of export lines instead of adding
		// more. A missing .bashrc counts as 1, and the lines are then appended to a new file.
		int ret_val = bashrc.exists() ? removeLinesContaining(bashrc, "SUM4JAVA") : 1;
		
		switch(ret_val) {
		case -1:
			message = "Failed to remove old SUM4JAVA setting from .bashrc file";
			break;
		case 0:
			message = "Success removing old SUM4JAVA setting from user's bashrc file";
			break;
		case 1:
			message = "No SUM4JAVA setting was found in .bashrc file";
			break;
		}
		
		System.out.println(message);
        logMessage(message);
		
		BufferedWriter bwr = null; 
		try{
			// Append mode keeps the rest of .bashrc, and the file is created if it does not exist.
			// A failed removal above does not prevent this append.
			bwr = new BufferedWriter(new FileWriter(bashRCPath, true));
			bwr.write(exportSUM4JAVA);
			bwr.write(exportPath);
			bwr.close();			
			message = "Success updating user's bashrc file";
			System.out.println(message);
		} catch (IOException e){
			err_result = "Failed to append .bashrc file " + e.toString();
			System.err.println(err_result);
            logMessage(err_result);
		} finally {
			if(bwr != null) try {
				bwr.close();
			} catch (IOException e) {
			}
		}
		return err_result;
    }
	
    /** 
     * 
     * append string lines to file line with flushing
     * 
     * @param file path to target file
     * @param data string buffer containing all lines to write
     * @param append equal true to append  one line at the end of file, 
     * 	or write from the first line. 
     * 
     * @return true when  writing is successful
     */ 

	private static boolean appendLine(File file, String data, boolean append) {
		boolean success = false;
		 
		BufferedWriter bwr = null;
		try {
			bwr = new BufferedWriter(new FileWriter(file, append));
			bwr.write(data);
            bwr.newLine();
            success = true;
		} catch (FileNotFoundException e) {
			System.err.println(e);
		} catch (IOException e) {
			System.err.println(e);
		} finally {
			try {
			if(bwr != null)
				bwr.close();
			} catch (IOException e) {
				System.err.println(e);
			}
		}
		
		return success;
	}
	
    /** 
     * copy file itself
     * 
     * @param source - file to be copied
     * @param dest - file the copy is written to 
     * @throws FileNotFoundException, IOException
     * @return true when copying is successful
     */ 
	private static boolean copyFile(File source, File dest) throws FileNotFoundException, IOException {
	    boolean rv = false;

	    FileInputStream is = null;
	    FileOutputStream os = null;
	    try {
	        is = new FileInputStream(source);
	        os = new FileOutputStream(dest);
	        byte[] buffer = new byte[4096];
	        int read = 0;
	        while ((read = is.read(buffer)) != -1) {
	            os.write(buffer, 0, read);
	        }	
	        rv = true;
	    } finally {
	       
	        if (is != null) try { 
	        	is.close(); 
	        } catch (IOException e) { 
	        	System.out.println(e.toString());
	        }
	        
	        if(os != null) try {
	        	os.close();
	        } catch (IOException e) { 
	        	System.out.println(e.toString());
	        }
	    }

	    return rv;
	}
	

    /** 
     * remove line that contains given string
     * 
     * @param file path to the file 
     * @param query string to search 
     * 			if there is a line containing that string, the line will be deleted
     * 	
     * @return int code of result, as follows:
     *  -1 - failure
     *   0 - success
     *   1 - not found query
     */ 
	private static int removeLinesContaining(File file, String query) {
		int ret_val = -1;
		StringBuilder sb = new StringBuilder();
		Scanner scan = null;
		
		boolean found = false;
		try {
			scan = new Scanner(file);
			// hasNext stops once only whitespace remains, so trailing blank lines are not kept in
			// the rewrite.
			while(scan.hasNext()) {
				String line = scan.nextLine();
				// if line without found phrase:
				if((line.contains(query)) == false) {
					sb.append(line);
					sb.append("\n");
				} else {
					found = true;
				}
			}
			
			if(found)  {
				// re-write file
				if(true == appendLine(file, sb.toString(), false)) {
					ret_val = 0;
				}
			} else {
				// Nothing matched, so the file is left as it was.
				ret_val = 1;
			}
		} catch(Exception ex) {
			
			System.err.println(ex.toString() + " could not remove old text in " + file.getName() + " file related to " + query);
			return ret_val;
		} finally {
			if(scan != null) 
				scan.close();
		}
		
		return ret_val;
	}
	
        
    /*
        # Creates user 's .bash_profile file if not exists
        # append SUM4JAVA variable
    */
	private static String updateUserProfile(String profileName) {
		
		final String PROFILE_SECTION = "# .bash_profile \n\n"
										   + "# Get the aliases and functions \n"
  										   + "if [ -f ~/.bashrc ]; then \n"
										   + ". ~/.bashrc \n"
										   + "fi \n\n";
		
		String errResult = null;
		
		File uProfile = null; 
		
		String home = null;        
		try {
			home = System.getenv("HOME");
		} catch(Exception e) {
			errResult = "Failed to get value of HOME environment variable " + e.toString();
			System.err.println(errResult);
            logMessage(errResult);
			return errResult; 
		}
		
		final String profilePath = home + File.separator + profileName;
		uProfile = new File(profilePath);
        
        // create the profile file if it does not exist
        boolean is_new = false;
		if(uProfile.exists() == false) {
			logMessage("Not found user's  " + profileName + " file. Will create new file...");
			try {
				boolean created = uProfile.createNewFile();
				
				if(created == false) {
					errResult = 	"Failed to create new "  + profileName
							+ " in user 's home directory. Can't export SUM4JAVA environment variable and append to PATH bin/ folder";
					System.err.println(errResult);
					logMessage(errResult);
					return errResult;
				}
				
				is_new = true;
				logMessage("New " + profileName + " is created in user home directory");
			} catch(IOException ioe) {
				errResult = 	"Not found user's  " + profileName
								+ " file. Attempt to create new file has failed. "
								+ "Can't export SUM4JAVA environment variable and append to PATH bin/ folder";
				System.err.println(errResult);
				logMessage(errResult);
				return errResult;
			}
		} 
        
        // check we can write to file
		
        if(uProfile.canWrite() == false) {
        	logMessage("Changing file permissins on user's  " + profileName + " file to writable");
			// These calls change the owner's permissions only.
			uProfile.setWritable(true);
			uProfile.setReadable(true);
			
			if(uProfile.canWrite() == false) {
				errResult = 	"Cannot modify user's  " + profileName 
						+ ":  failed to set file perissions to writable. In order to export SUM4JAVA environment variable and append to PATH bin/ folder";
				System.err.println(errResult);
                logMessage(errResult);
				return errResult;
			}
        }
		
        // A newly created profile has nothing to back up or clean.
        if(is_new == false) {
        	final String uProfBackPath = profilePath+"-backup";
			File uProfBack = new File(uProfBackPath);
			// make back up of .bash_profile file, if it is not a new file
			try {
				if(copyFile(uProfile, uProfBack) == true) {
					final String message = 	"old ~/" + profileName + " file saved as " + profileName + "-backup"; 
					System.out.println(message);
	                logMessage(message);
				}
			} catch (Exception e) {
				final String message = "Terminating installtion due to failure to create backup of old " 
											+ profileName + e.toString();
				System.out.println(message);
	            logMessage(message);
				return message;
			}
    		String message = "";
	    	
    		switch(removeLinesContaining(uProfile, "SUM4JAVA")) {
	    	case -1:
	    		message = "Failed to remove old SUM4JAVA setting from " + profileName;
	    		break;
	    	case 0:
	    		message = "Success removing old SUM4JAVA setting from user's " + profileName;
	    		break;
	    	case 1:
	    		message = "No SUM4JAVA setting was found in user's " + profileName;
	    		break;
	    	default:
	    	}
    		System.out.println(message);
            logMessage(message);
        }
		
		final String exportSUM4JAVA = new StringBuilder()
											.append("export SUM4JAVA=").append(home)
											.append(File.separator).append(VENDOR_DIR)
											.append(File.separator).append(PRODUCT_DIR)
											.append("\n").toString();
		final String exportPath = new StringBuilder()
                            	.append("export PATH=$PATH:$SUM4JAVA")
                            	.append(File.separator).append("bin").append("\n").toString();
		
		BufferedWriter bwr = null;
		try {
			bwr = new BufferedWriter(new FileWriter(profilePath, true));
			
			if(is_new == true) {
				// A new profile first gets a section that sources ~/.bashrc, so the settings there
				// also apply in login shells.
				bwr.write(PROFILE_SECTION);
			}
			
			// append to profile
			bwr.write(exportSUM4JAVA);
			bwr.write(exportPath);
	        // close file to force & flush data
	        bwr.close();
	        String message = is_new==true ? "Success creating " : "Success updating ";
	        message += " " + profileName;
	        System.out.println(message);
	        logMessage(message);
		} catch (IOException e){
			errResult = "Failed to append to " + profileName + " " + e.toString();
			System.err.println(errResult);
			logMessage(errResult);
		} finally {
			if(bwr != null) try {
				bwr.close();
			} catch (IOException e) {
			}
		}
		return errResult;
	}
	

	/**
     * save message to a log
     */
	protected static void logMessage(String msg) {
		// Without an open log, messages are dropped without notice.
		if(logStream != null) {
			logStream.println(msg);
		}
	}
	
	/**
	 * open stream for results logging of this java process
     * @param pathToLog path to the log file for getting the installation log
     */
    protected static void openLogFile (String pathToLog) {
		// Only the first successful call opens the log. The file is appended to, not replaced.
		if(logStream == null) {
			if(pathToLog == null || pathToLog.length() == 0) {
				System.out.println("Install Log file path unknown.");
				return;
			}
			try {
				logStream = new PrintStream(new FileOutputStream(pathToLog, true));
			} catch (IOException ioException) {
				System.out.println(ioException.toString());
			}
		}
	}
    
	/**
	 * stop logging the results
	 */
	protected static void closeLogFile() {
		if(logStream != null) {
			// logStream is not reset to null, so later logMessage calls write to the closed
			// stream. PrintStream drops them without throwing.
			logStream.close();
		}
	}	
}
