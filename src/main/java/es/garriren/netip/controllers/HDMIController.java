/*
 * Reads HDMI state from Linux sysfs files. The constructor chooses a path for the display mode
 * file and one for the switch state file. In each case it uses the first candidate if it exists,
 * and otherwise the second candidate without checking it. getVideoMode returns the first line of
 * the mode file. getMonitorStatus adds up three '1' flags as bits, reading the connect and enable
 * files that sit beside the mode file.
 */
package es.garriren.netip.controllers;

import es.garriren.netip.utils.FileUtils;
import es.garriren.netip.utils.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Monitor controller.
 */
public class HDMIController {

    private File fileMode = null;
    private File fileState = null;
    public HDMIController()
    {

        this.fileMode = new File(File.separator
                    + "sys" + File.separator
                    + "class" + File.separator
                    + "display" + File.separator
                    + "display0.HDMI" + File.separator
                    + "mode");
        // The fallback is taken without checking it, which is why the later methods call exists()
        // again.
        if(!this.fileMode.exists())
            this.fileMode = new File(File.separator
                                + "sys" + File.separator
                                + "class" + File.separator
                                + "display" + File.separator
                                + "HDMI" + File.separator
                                + "mode");

        this.fileState = new File(File.separator
                + "sys" + File.separator
                + "class" + File.separator
                + "switch" + File.separator
                + "hdmi" + File.separator
                + "state");
        if(!this.fileState.exists())
            this.fileState = new File(File.separator
                    + "sys" + File.separator
                    + "devices" + File.separator
                    + "virtual" + File.separator
                    + "switch" + File.separator
                    + "hdmi" + File.separator
                    + "state");
    }

    public String getVideoMode()
    {
        String _mode = "UNKNOWN";
        // Stays 'UNKNOWN' when the file is missing or unreadable; an empty file yields null from
        // readLine.
        if(this.fileMode != null && this.fileMode.exists())
        {
            try{
                BufferedReader _buffer = new BufferedReader(new FileReader(this.fileMode));
                _mode = _buffer.readLine();
                _buffer.close();

                Logger.d(this,"getVideoMode", "[" + _mode + "] from [" + this.fileMode.getAbsolutePath()+"]");
            }catch (Exception ex){
                Logger.e(this, "getVideoMode", "Reading video mode.", ex);
            }
        }
        return _mode;
    }

    /**
     * Returns -1 when there is no mode file and -2 when its directory cannot be resolved.
     * Otherwise it returns a sum of bits: 1 connected, 2 enabled, 4 switch on. For example,
     * connected with the switch on but not enabled gives 5. A flag counts only when its value
     * trims to exactly '1'. An error partway through returns the bits gathered so far.
     */
    public int getMonitorStatus()
    {
        int _status = 0;
        try {
            if(this.fileMode == null || !this.fileMode.exists())
                return -1;


            File parent = fileMode.getParentFile();
            if(parent == null)
            {
                Logger.w(this.getClass().getSimpleName(), "getMonitorStatus", "Error getting directory parent for " + this.fileMode.getAbsolutePath());
                return -2;
            }

            // Both flag files are looked up beside the mode file, in whichever candidate directory
            // was chosen.
            File fileLine = new File(parent.getAbsoluteFile() + File.separator + "connect");
            if(fileLine.exists())
            {
                String value = new FileUtils().getFileData(fileLine);
                if(value != null && value.trim().equals("1"))
                    _status = _status + 1; // has connected
            }

            fileLine = new File(parent.getAbsolutePath() + File.separator + "enable");
            if(fileLine.exists())
            {
                String value = new FileUtils().getFileData(fileLine);
                if(value != null && value.trim().equals("1"))
                    _status = _status + 2; // enabled
            }

            // The switch state comes from a separate sysfs tree and counts even when the connect
            // and enable files are missing.
            if(this.fileState != null && this.fileState.exists())
            {
                String value = new FileUtils().getFileData(this.fileState);
                if(value != null && value.trim().equals("1"))
                    _status = _status + 4; // hdmi switch state on
            }
        }catch (Exception ex){
            Logger.e(this, "getMonitorStatus", "Error getting monitor status.", ex);
        }
        return _status;
    }
}
