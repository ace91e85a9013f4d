/*
 * Writes a shell service script to installDir/bin/sum4jta in one of three init-system styles:
 * SysV, chkconfig or LSB. Each writer builds four assignment lines (MAIN, SUMDIR, DAEMON, ARGS)
 * from the install directory. It writes them between a fixed header and a fixed body, so the
 * body's uses of $DAEMON and $ARGS resolve when the script runs. The chkconfig and LSB bodies are
 * assembled from shared shell function blocks, while the SysV body delegates to start-stop-daemon.
 * Each writer prints and logs a success message and returns true, or logs the exception text and
 * returns false.
 */
package sum.configureinstall;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class InstallScriptGenerator {


    /**
     * Shell function that starts the node manager unless it is already running.
     */	
    static private final String startFunctionText =
	"start() {\n"+
	"    findNM\n"+
    "    if [ -n  \"$NMPID\" ]; then\n"+
    "         echo \"$DESC already running\"\n"+
    "         return 1\n"+
    "    fi\n"+

    "\n"+
    "    # Start daemon\n"+
    "    echo  \"Starting  $DESC: $NAME\"\n"+
    "    touch /var/lock/subsys/sum4jta\n"+
    "    local rc=$?\n"+
    "    if [ $rc -ne 0 ]; then\n"+
    "        return $rc\n"+
    "    fi\n"+

    "\n"+
    "    \"$DAEMON\" $ARGS  <&-  1>/dev/null 2>&1  &\n"+
    "    #save pid\n"+
    "    echo $! >  $PIDFILE\n"+
    "   sleep 2 \n"+
    "   # check again if running\n"+
    "    findNM\n"+
    "    if [ -n \"$NMPID\" ]; then\n"+
    "        echo '[  OK  ]'\n"+
    "        return 0\n"+
    "    else\n"+
    "        echo '[FAILED]'\n"+
    "        return 2\n"+
    "    fi\n"+
    "}\n";
    
    
    /**
     * Shell stop function: returns 1 if no matching process is found, otherwise kills the found
     * PID and passes kill's exit code to eval_cmd, which prints OK or FAILED. Only when that code
     * is 0 are the lock file and the pid file removed.
     */
    static private final String stopFunctionText=
	"stop() {\n"+
	"    findNM\n"+
    "    if [ -z \"$NMPID\" ]; then\n"+
    "        echo \"$DESC not running\"\n"+
    "        return 1\n"+
    "    fi\n"+
    "    echo \"Shutting down  $DESC: $NAME\"\n"+
    "    kill $NMPID\n"+
    "    eval_cmd $?\n"+
    "    if [ $? -eq 0 ]; then\n"+
    "        rm -f /var/lock/subsys/sum4jta\n"+
    "        rm -f $PIDFILE  \n"+
    "        return 0\n"+
    "    else\n"+
    "        return $?\n"+
    "    fi\n"+
    "}\n";
    
    /**
     * Shell status function: prints the found PID or "stopped". It has no explicit return, so its
     * exit status is that of the last echo.
     */
    static private final String statusFunctionText=
	"status() {\n"+
	"    findNM\n"+
    "    if [ -n \"$NMPID\" ]; then\n"+
    "        echo \"$DESC $NMPID is running\"\n"+
    "    else\n"+
    "        echo \"$DESC is stopped\"\n"+
    "    fi\n"+
    "}\n";
    
    /**
     * Shell helpers placed first in the chkconfig and LSB bodies. eval_cmd prints a status word
     * and returns the code it was given. findNM always resets the global NMPID, then fills it from
     * the second ps -ef column of lines containing both search words. Because $NM is echoed
     * unquoted, several matching lines collapse into one, so awk returns only the first match's
     * PID.
     */
    static private final String commonFunctionsText=
    "eval_cmd() {\n"+
    "    local rc=$1\n"+
    "    if [ $rc  -eq 0 ]; then\n"+
    "        echo '[  OK  ]'\n"+
    "    else\n"+
    "        echo '[FAILED]'\n"+
    "    fi\n"+
    "    return $rc\n"+
    "}\n"+
    "\n"+
    "findNM() {\n"+ 
    "    # see if running. since we have java proces check for NodeManager\n"+
    "    local NM=`ps -ef | grep NodeManager | grep RaceCatcher`\n"+
    "    NMPID=\"\"\n"+
    "    if [ -n \"$NM\" ]; then\n"+
    "        # alredy running\n"+
    "        NMPID=`echo $NM | awk '{print $2}'`\n"+
    "    fi\n"+
    "    return 0\n"+
    "}\n";


    /**
     * SysV header: set -e makes the generated script stop at the first failing command. DESC,
     * NAME, USER and HOME are defined here for the body; the writer inserts the MAIN to ARGS lines
     * after it.
     */
    static private final String sysvHeaderText="#!/bin/sh \n"+
    		"#\n"+
    		"#\n"+
    		"# Author:\tJordan Miles .\n"+
    		"#\n"+
    		"# Version:\t@(#)daemon  1.0\n"+
    		"# \n"+
    		"set -e \n"+
    		"PATH=/usr/local/sbin:/usr/local/bin:/sbin:/bin:/usr/sbin:/usr/bin \n"+
    		"DESC=\"RaceCatcher NodeManager daemon\" \n"+
    		"NAME=\"sum4jta\" \n"+
    		"USER=\"root\" \n"+
    		"HOME=\"/home/root\" \n";

    /**
     * SysV body: exits 0 quietly when $DAEMON is not executable. d_start has start-stop-daemon
     * fork into the background and record the PID itself (-m). restart stops, waits one second and
     * starts. Unknown actions print usage and exit 1; there is no status action.
     */
    static private final String sysvBodyText="PIDFILE=/var/run/$NAME.pid \n"+
    		"SCRIPTNAME=/etc/init.d/$NAME \n"+
    		 "# Gracefully exit if the package has been removed. \n"+
    		 "test -x \"$DAEMON\" || exit 0 \n" +
    		 "# --------------------------------------- \n"+
    		 "# Function that starts the daemon/service \n"+
    		 "# --------------------------------------- \n"+
    		 "d_start() \n"+
    		 "{ \n"+
    		 "start-stop-daemon --start --pidfile \"$PIDFILE\" -m --chuid \"$USER\" --background --startas \"$DAEMON\" -- $ARGS \n"+
    		 "} \n\n"+
    		 "# -------------------------------------- \n"+
    		 "# Function that stops the daemon/service \n"+
    		 "# -------------------------------------- \n"+
    		 "d_stop() \n"+
    		 "{ \n"+
    		 "start-stop-daemon --stop --quiet --pidfile $PIDFILE \n"+
    		 "} \n"+

    		"case \"$1\" in \n"+
    		"start) \n"+
    		" echo \"Starting $DESC: $NAME\" \n"+
    		" d_start \n"+
    		" echo \".\" \n"+
    		" ;; \n"+
    		"stop) \n"+
    		"echo \"Stopping $DESC: $NAME\" \n"+
    		"d_stop \n"+
    		"echo \".\" \n"+
    		" ;; \n"+
    		"restart|force-reload) \n"+
    		"echo \"Restarting $DESC: $NAME\" \n"+
    		"d_stop \n"+
    		"sleep 1 \n"+
    		"d_start \n"+
    		"echo \".\" \n"+
    		" ;; \n"+
    		"*) \n"+
    		"echo \"Usage: $SCRIPTNAME {start|stop|restart|force-reload}\" >&2 \n"+
    		"exit 1 \n"+
    		";;\n"+
    		"esac\n"+
    		"\n"+
    		"exit 0\n";



    /**
     * LSB header: the INIT INFO block declares the runlevels and the $network dependency. NMPID
     * starts empty so findNM's result is the only source of a PID.
     */
    static final String lsbHeaderText="#!/bin/bash\n"+
    		"\n"+
    		"#  Author: Jordan Miles\n"+
    		"# \n"+
    		"#    /etc/init.d/sum4jta \n"+
    		"# \n"+
    		"### BEGIN INIT INFO \n"+
    		"# Provides:          sum4jta \n"+
    		"# Required-Start:    $network \n"+
    		"# Required-Stop: \n"+
    		"# Default-Start:     2 3  5 \n"+
    		"# Default-Stop:     0 1 6 \n"+
    		"# Short-Description: sum4jta is RaceCatcher NodeManager daemon \n"+
    		"# Description:   daemon for  NodeManager - component of Race Catcher \n"+
    		"### END INIT INFO\n"+
    		 "\n"+
    		 "DESC=\"RaceCatcher NodeManager daemon\"\n"+
    		 "NAME=\"sum4jta\" \n"+
    		 "PIDFILE=/var/run/$NAME.pid \n"+
    		 "NMPID=\"\"\n";
    /**
     * LSB body: exits with 5, the LSB code for a program that is not installed, when $DAEMON is
     * not executable. The case statement dispatches start, stop, restart (stop, one-second pause,
     * start) and status.
     */
    static final String lsbBodyText="# Gracefully exit if the package has been removed \n"+
    		 "test -x \"$DAEMON\"  ||  exit 5 \n" +
    		 "\n"+
    		 commonFunctionsText+
    		 "\n"+
    		 startFunctionText +
    		 "\n"+
    		 stopFunctionText +
    		 "\n"+
    		 statusFunctionText+
    		 "\n"+
    		 "case \"$1\" in\n"+
    		 "    start)\n"+
    		 "        start\n"+
    		 "        ;;\n"+
    		 "\n"+
    		 "    stop)\n"+
    		 "        stop\n"+
    		 "        ;;\n"+
    		 "\n"+
    		 "    restart)\n"+
    		 "    stop\n"+
    		 "    sleep 1\n"+
    		 "    start\n"+
    		 "    ;;\n"+
    		 "\n"+
    		 "    status)\n"+
    		 "        status\n"+
    		 "        ;;\n"+
    		 "    *)\n"+
    		 "        echo \"Usage: sum4jta {start|stop|restart|status}\"\n"+
    		 "        exit 1\n"+
    		 "    esac\n"+
    		 "\n"+
    		 "exit 0\n";
    
    /**
     * chkconfig header: the "chkconfig:" line gives runlevels 2 to 5, start priority 99 and stop
     * priority 1.
     */
    static final String chkconfigHeaderText="#!/bin/bash\n"+
    		 "# chkconfig:  2345  99  1\n"+
    		 "#\n"+
    		 "#          This script takes care of starting and stopping\n"+
    		 "#          RaceCatcher NodeManager server\n"+
    		 "#\n"+
    		 "# processname: sum4jta\n"+
    		 "\n"+
    		 "\n"+
    		 "DESC=\"RaceCatcher NodeManager daemon\"\n"+
    		 "NAME=\"sum4jta\" \n"+
    		 "PIDFILE=/var/run/$NAME.pid \n"+
    		 "NMPID=\"\"\n";
    /**
     * Same functions and dispatch as the LSB body, but a missing daemon makes it exit 0 instead of
     * 5.
     */
    static final String chkconfigBodyText="# Gracefully exit if the package has been removed. \n"+
    		 "test -x \"$DAEMON\" || exit 0 \n" +
    		 "\n"+
    		 commonFunctionsText+
    		 "\n"+
    		 startFunctionText +
    		 "\n"+
    		 stopFunctionText +
    		 "\n"+
    		 statusFunctionText+
    		 "\n"+
    		 "case \"$1\" in\n"+
    		 "    start)\n"+
    		 "        start\n"+
    		 "        ;;\n"+
    		 "\n"+
    		 "    stop)\n"+
    		 "        stop\n"+
    		 "        ;;\n"+
    		 "\n"+
    		 "    restart)\n"+
    		 "    stop\n"+
    		 "    sleep 1\n"+
    		 "    start\n"+
    		 "    ;;\n"+
    		 "\n"+
    		 "    status)\n"+
    		 "        status\n"+
    		 "        ;;\n"+
    		 "    *)\n"+
    		 "        echo \"Usage: sum4jta {start|stop|restart|status}\"\n"+
    		 "        exit 1\n"+
    		 "    esac\n"+
    		 "\n"+
    		 "exit 0\n";
      
    /**
     * Writes a SysV style start script to installDir/bin/sum4jta.
     * @param installDir the installation directory
     * @return true if the script was written
     */
    protected static boolean writeSysVScript(String installDir) {

        boolean rc = false;
    	// The script is written inside the install tree, not into /etc/init.d.
    	String scriptName=installDir+File.separator+"bin"+File.separator+"sum4jta";
    	// Example: installDir /opt/sum gives MAIN="/opt/sum/lib/NodeManager.jar".
    	String mainStr="MAIN=\""+installDir+File.separator+"lib"+File.separator+"NodeManager.jar"+"\"";
    	String homeStr="SUMDIR=\""+installDir+"\"";
    	// Built with File.separator, so on a Unix system the line reads DAEMON="/usr/bin/java".
    	String daemonStr="DAEMON=\""+File.separator+"usr"+File.separator+"bin"+File.separator+"java"+"\"";
    	// $SUMDIR and $MAIN sit inside double quotes, so the shell expands them when ARGS is
    	// assigned. Their lines must therefore be written before this one. With /opt/sum the
    	// result is "... -DSUMDIR=/opt/sum -jar /opt/sum/lib/NodeManager.jar".
    	String argsStr="ARGS=\"-Djava.awt.headless=true -Dlog4j.home="+"/var/log"+ " -DSUMDIR=$SUMDIR -jar $MAIN\"";
    	
        FileOutputStream fos=null;
        
        try {
            // Truncates any existing script. If the bin directory is missing or not writable, this
            // throws FileNotFoundException, which is logged.
            fos = new FileOutputStream(scriptName);
            // getBytes encodes with the platform default charset. The order header, MAIN, SUMDIR,
            // DAEMON, ARGS, body is what lets the body see those variables.
            fos.write(sysvHeaderText.getBytes());
            fos.write(mainStr.getBytes());
            fos.write("\n".getBytes());
            fos.write(homeStr.getBytes());
            fos.write("\n".getBytes());
            fos.write(daemonStr.getBytes());
            fos.write("\n".getBytes());
            fos.write(argsStr.getBytes());
            fos.write("\n".getBytes());
            fos.write(sysvBodyText.getBytes());
            fos.close();
            
            final String m ="Script sum4jta generated";
            System.out.println(m);
    		Main.logMessage(m);
            // Reached only when every write and the close succeeded.
            rc=true;
            
        } catch (FileNotFoundException ex) {
       		Main.logMessage("Failed to generate sum4jta script. "+ex.toString()
       					);
        } catch (IOException ex) {
       		Main.logMessage("Failed to generate sum4jta script. "+ex.toString()
       					);
        } finally {
            // Closes the stream when an exception interrupted the writes; a failure on this close
            // is ignored and does not change rc.
            if(fos != null) try {
                fos.close();
            } catch (IOException ex) {
            }
        }

        return rc;
    }
    
    /**
     * Writes a chkconfig style start script to installDir/bin/sum4jta.
     */
    protected static boolean writeChkconfigScript(String installDir) {

        boolean rc = false;
    	// Same target path as the SysV writer, so calling a second writer replaces the first one's
    	// script.
    	String scriptName=installDir+File.separator+"bin"+File.separator+"sum4jta";
    	String mainStr="MAIN=\""+installDir+File.separator+"lib"+File.separator+"NodeManager.jar"+"\"";
    	String homeStr="SUMDIR=\""+installDir+"\"";
    	String daemonStr="DAEMON=\""+File.separator+"usr"+File.separator+"bin"+File.separator+"java"+"\"";
    	// Same values and ordering rule as in the SysV writer.
    	String argsStr="ARGS=\"-Djava.awt.headless=true -Dlog4j.home="+"/var/log"+ " -DSUMDIR=$SUMDIR -jar $MAIN\"";
    	
        FileOutputStream fos=null;
        
        try {
            fos = new FileOutputStream(scriptName);
            fos.write(chkconfigHeaderText.getBytes());           
            fos.write(mainStr.getBytes());
            fos.write("\n".getBytes());
            fos.write(homeStr.getBytes());
            fos.write("\n".getBytes());
            fos.write(daemonStr.getBytes());
            fos.write("\n".getBytes());
            fos.write(argsStr.getBytes());
            fos.write("\n".getBytes());
                      
            // The chkconfig body, unlike the SysV one, carries its own findNM-based start, stop
            // and status functions.
            fos.write(chkconfigBodyText.getBytes());
            fos.close();
            
            final String m ="Script sum4jta generated";
            System.out.println(m);
    		Main.logMessage(m);
            // Only set after a complete write; any IOException leaves it false.
            rc=true;
            
        } catch (FileNotFoundException ex) {
       		Main.logMessage("Failed to generate sum4jta script. "+ex.toString()
       					);
        } catch (IOException ex) {
       		Main.logMessage("Failed to generate sum4jta script. "+ex.toString()
       					);
        } finally {
            // Second close for the failure path; its own exceptions are swallowed.
            if(fos != null) try {
                fos.close();
            } catch (IOException ex) {
            }
        }

        return rc;
    }
    
/**
 * Writes an LSB style init script to installDir/bin/sum4jta.
 */
static protected boolean writeLsbScript(String installDir) {

    boolean rc = false;
	// Same target path as the other two writers.
	String scriptName=installDir+File.separator+"bin"+File.separator+"sum4jta";
	String mainStr="MAIN=\""+installDir+File.separator+"lib"+File.separator+"NodeManager.jar"+"\"";
	String homeStr="SUMDIR=\""+installDir+"\"";
	String daemonStr="DAEMON=\""+File.separator+"usr"+File.separator+"bin"+File.separator+"java"+"\"";
	// The space now ends the log4j fragment, but the concatenated ARGS text is identical to the
	// other writers'.
	String argsStr="ARGS=\"-Djava.awt.headless=true -Dlog4j.home="+"/var/log "+ "-DSUMDIR=$SUMDIR -jar $MAIN\"";
	
    FileOutputStream fos=null;
    
    try {
        fos = new FileOutputStream(scriptName);
        fos.write(lsbHeaderText.getBytes());
        fos.write(mainStr.getBytes());
        fos.write("\n".getBytes());
        fos.write(homeStr.getBytes());
        fos.write("\n".getBytes());
        fos.write(daemonStr.getBytes());
        fos.write("\n".getBytes());
        fos.write(argsStr.getBytes());
        fos.write("\n".getBytes());
        // The LSB body depends on DAEMON and ARGS already being assigned above it.
        fos.write(lsbBodyText.getBytes());
        fos.close();
        
        final String m ="Script sum4jta generated";
        System.out.println(m);
		Main.logMessage(m);
        // Success is reported only after the stream closed without error.
        rc=true;
        
    } catch (FileNotFoundException ex) {
   		Main.logMessage("Failed to generate sum4jta script. "+ex.toString()
   					);
    } catch (IOException ex) {
   		Main.logMessage("Failed to generate sum4jta script. "+ex.toString()
   					);
    } finally {
        // Closes again on the failure path; errors here are ignored.
        if(fos != null) try {
            fos.close();
        } catch (IOException ex) {
        }
    }

    return rc;
}


}
