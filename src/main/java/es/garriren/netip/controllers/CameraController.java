/*
 * Lists the device cameras through the camera2 CameraManager and turns each camera id into a
 * CameraInfo snapshot of lens facing, sensor orientation and JPEG output sizes. getListInfo can
 * keep only the cameras a CameraFilter accepts, and logs each one it keeps. It takes its
 * CameraManager from the argument, or else from the given Context, or else from
 * AndroidController's context, in that order. One lazily created CameraController is shared
 * through getInstance. clearMediaService runs shell commands as root to kill the processes that a
 * ps listing shows for media or camera.
 */
package es.garriren.netip.controllers;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;

import es.garriren.netip.utils.Logger;
import es.garriren.netip.utils.SystemCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Camera Manager Controller
 * House utilities on camera manager
 */
public class CameraController {

    /**
     * Shared instance, created on the first call to getInstance and never reset by this class.
     */
    private static CameraController instance = null;
    /** Get Instance */
    public static CameraController getInstance()
    {
        if(CameraController.instance == null)
            CameraController.instance = new CameraController();
        return CameraController.instance;
    }

    /** Basic information about single camera */
    public static class CameraInfo
    {
        /**
         * Smallest and largest JPEG output sizes by pixel area; both stay null when no sizes could
         * be read.
         */
        private final Size sizeMin;
        private final Size sizeMax;
        private final String lens;
        private final String cameraId;
        /**
         * JPEG output sizes in reported order; set to an empty array, not null, when none could be
         * read.
         */
        private final Size[] sizes;
        /**
         * Raw LENS_FACING value, or null when unavailable; lens holds its text form.
         */
        private final Integer lensId;
        private final Integer sensorOrientation;

        /**
         * Constructor
         * @param manager manager that own the information.
         * @param cameraId id of camera to ask.
         */
        protected CameraInfo(CameraManager manager, String cameraId)
        {
            this.cameraId = cameraId;
            CameraCharacteristics characteristics = null;
            // Each characteristic is read in its own try, so one logged failure still lets the
            // others be filled. If this call fails, characteristics stays null, lens becomes
            // '[NULL]', sizes becomes empty and the remaining fields stay null.
            try {
                characteristics = manager.getCameraCharacteristics(cameraId);
            } catch (Exception ex) {
               Logger.e(this,"CONSTRUCTOR", "Error getting info from camera.", ex);
            }

            // get Lens
            Integer _lensid = null;
            try{
                _lensid = (characteristics == null) ? null : characteristics.get(CameraCharacteristics.LENS_FACING);
            }catch (Exception ex){
                Logger.e(this,"CONSTRUCTOR", "Error getting lens information.", ex);
            }
            this.lensId = _lensid;
            if(this.lensId == null)
                this.lens = "[NULL]";
            else
            {
                // Maps the facing constant to the text that CameraFilter compares against; an
                // unrecognized value keeps its number, e.g. 7 gives 'UNKNOWN[7]'.
                switch (this.lensId)
                {
                    case CameraCharacteristics.LENS_FACING_FRONT:
                        this.lens = "FRONT";
                        break;
                    case CameraCharacteristics.LENS_FACING_BACK:
                        this.lens = "BACK";
                        break;
                    case CameraCharacteristics.LENS_FACING_EXTERNAL:
                        this.lens = "EXTERNAL";
                        break;
                    default:
                        this.lens = "UNKNOWN[" + this.lensId + "]";
                        break;
                }
            }

            // get posibles resolutions to camera
            Size[] _sizes = null;
            Size _sizeMin = null;
            Size _sizeMax = null;
            try{
                StreamConfigurationMap map = (characteristics == null)
                        ? null
                        : characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                _sizes =  (map != null) ? map.getOutputSizes(ImageFormat.JPEG) : null;
                if(_sizes != null && _sizes.length > 0)
                {
                    // Single pass that tracks the largest and smallest pixel count; the strict
                    // comparisons keep the first size seen when two sizes tie.
                    long _max = 0;
                    long _min = Long.MAX_VALUE;
                    for(Size s : _sizes)
                    {
                        // Widened to long before multiplying, so large dimensions cannot overflow
                        // int; e.g. 4000x3000 gives 12000000.
                        long _v = (long)s.getWidth() * (long)s.getHeight();
                        if(_max < _v){
                            _max = _v;
                            _sizeMax = s;
                        }
                        if(_min > _v)
                        {
                            _min = _v;
                            _sizeMin = s;
                        }
                    }
                }
            }catch(Exception ex){
                Logger.e(this,"CONSTRUCTOR", "Error getting sizes information.", ex);
            }
            this.sizeMin = _sizeMin;
            this.sizeMax = _sizeMax;
            // An empty array lets toString iterate without a null check.
            this.sizes = (_sizes == null) ? new Size[0] : _sizes;

            // get sensor orientation
            Integer _rotates = null;
            try{
                _rotates = (characteristics == null)
                        ? null
                        : characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            } catch (Exception ex) {
               Logger.e(this,"CONSTRUCTOR", "Error getting orientation camera sensor.", ex);
            }
            this.sensorOrientation = _rotates;
        }

        /** get camera id */
        public String getCameraId(){
            return this.cameraId;
        }

        public Size getSizeMin(){
            return this.sizeMin;
        }

        @Override
        public String toString()
        {
            // Joins the sizes as e.g. '1920x1080,640x480'; only the maximum is printed separately,
            // giving '0: lens=BACK(1), orientation=90, sizes=1920x1080,640x480(MAX:1920x1080)'.
            StringBuilder sb = new StringBuilder();
            for(Size _size : this.sizes)
            {
                if(sb.length() > 0)
                    sb.append(",");
                sb.append(_size.getWidth()).append("x").append(_size.getHeight());
            }
            String max = (this.sizeMax == null)
                    ? "NULL"
                    : this.sizeMax.getWidth()+"x"+this.sizeMax.getHeight();


            return this.cameraId + ": lens=" + this.lens + "(" + this.lensId + ")"
                    + ", orientation=" + this.sensorOrientation
                    + ", sizes=" + sb
                    + "(MAX:" + max + ")";
        }
    }

    /** Filter to search camera info */
    public static class CameraFilter
    {
        /**
         * Both criteria are optional; a null field matches every camera.
         */
        private String lens;
        private String cameraId;

        public CameraFilter setCameraId(String id)
        {
            this.cameraId = id;
            return this;
        }
        public CameraFilter setLens(String lens){
            this.lens = lens;
            return this;
        }
        private boolean allow(CameraInfo cameraInfo)
        {
            // The id matches by substring, so filter '1' accepts ids '1' and '10'. Lens matches
            // the text form ('FRONT', 'BACK', 'EXTERNAL', '[NULL]' or 'UNKNOWN[n]') ignoring case.
            return ((this.cameraId == null || cameraInfo.cameraId.contains(this.cameraId))
                    && (this.lens == null || cameraInfo.lens.equalsIgnoreCase(this.lens)));
        }
    }

    /**
     * Constructor
     */
    private CameraController(){}

    /**
     * Returns the cameras that pass the filter, or all cameras when the filter is null, in
     * getCameraIdList order. It never returns null: it gives an empty array when no context or
     * manager can be found.
     */
    public CameraInfo[] getListInfo(Context context, CameraManager cameraManager, CameraFilter filter)
    {
        if (cameraManager == null)
        {
            if (context == null)
            {
                // The application-wide context is used only when neither a manager nor a context
                // was passed.
                context = AndroidController.getContext();
                if (context == null)
                {
                    Logger.w(this, "getListInfo", "No Context Available");
                    return new CameraInfo[0];
                }
            }
            cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);

            if (cameraManager == null)
            {
                Logger.w(this, "getListInfo", "No Camera Manager Available");
                return new CameraInfo[0];
            }
        }

        List<CameraInfo> camara = new ArrayList<>();
        // An exception while listing ends the loop, and the cameras collected so far are still
        // returned.
        try
        {
            for (String id: cameraManager.getCameraIdList())
            {
                CameraInfo info = new CameraInfo(cameraManager, id);
                if((filter == null || filter.allow(info)))
                {
                    camara.add(info);
                    Logger.d(this, "getListInfo", "Camera added >> " + info);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.e(this,"getListInfo", "Getting camera info list.", ex);
        }

        return camara.toArray(new CameraInfo[0]);
    }

    /**
     * Takes a PID from each output line: the first digit run with non-word characters on both
     * sides. For example, 'u0_a12   1234   1 ...' skips '12', which follows a letter, and yields
     * 'kill 1234;'. All the kills are then sent in one second root command.
     */
    public void clearMediaService()
    {
        try
         {
             SystemCommand _command = new SystemCommand();
             // The pipeline keeps lines containing media or camera and drops lines that begin with
             // media.
             _command.execute(new String[]{"su", "ps|grep -E \"media|camera\"|grep -v ^media"});
             Pattern p = Pattern.compile("\\W+(\\d+)\\W+");
             StringBuilder sb = new StringBuilder();
             for(String ps : _command.getExitStandard().split("\n"))
             {
                 Matcher matcher = p.matcher(ps);
                 if(matcher.find()){
                     sb.append("kill ").append(matcher.group(1)).append(";");
                 }
             }
             // The second command runs only when at least one PID was found.
             if(sb.length() > 0)
                 _command.execute(new String[]{"su", sb.toString()});
         }
         catch (Exception ex)
         {
             Logger.e(this, "clearMediaService", "Restarting media process", ex);
         }
    }
}
