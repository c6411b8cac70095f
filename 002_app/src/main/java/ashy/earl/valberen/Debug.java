/*
 * Defines a bit mask of three logging switches, for host requests, responses and callbacks, with
 * helpers that test those bits and render a mask as text. Callers pass the mask in, and nothing
 * here keeps state.
 */
package ashy.earl.valberen;

import app.device.DeviceCommands;

@DeviceCommands
public class Debug {

    /** Logging disabled. */
    public static final int FLAG_DISABLE = 0;
    
    /** Log host requests. */
    public static final int FLAG_LOG_HOST_REQUEST = 0x1 << 0;
    
    /** Log host responses. */
    public static final int FLAG_LOG_HOST_RESPONSE = 0x1 << 1;
    
    /** Log host callbacks. */
    public static final int FLAG_LOG_CALLBACK = 0x1 << 2;
    
    /** All log flags. */
    public static final int FLAG_ALL = FLAG_LOG_HOST_REQUEST | FLAG_LOG_HOST_RESPONSE | FLAG_LOG_CALLBACK;
    
    @DeviceCommands
    public static String flagToString(int flag) {
        // Zero and every negative mask print as "disabled", even though a negative value such as
        // -1 has all three bits set.
        if (flag == FLAG_DISABLE || flag < 0) {
            return "disabled";
        }
        
        StringBuilder builder = new StringBuilder();
        if ((flag & FLAG_LOG_HOST_REQUEST) != 0) {
            builder.append("host-request, ");
        }
        
        if ((flag & FLAG_LOG_HOST_RESPONSE) != 0) {
            builder.append("host-response, ");
        }
        
        if ((flag & FLAG_LOG_CALLBACK) != 0) {
            builder.append("callback, ");
        }
        
        // Drops the trailing ", " left by the last match, so a mask of 5 (request 1 plus callback
        // 4) gives "host-request, callback". A mask with only other bits, such as 8, gives an
        // empty string.
        if (builder.length() > 0) {
            builder.delete(builder.length() - 2, builder.length());
        }
        
        return builder.toString();
    }
    
    @DeviceCommands
    public static boolean logHostRequest(int logFlag) {
        return (logFlag & Debug.FLAG_LOG_HOST_REQUEST) != 0;
    }
    
    @DeviceCommands
    public static boolean logHostResponse(int logFlag) {
        return (logFlag & Debug.FLAG_LOG_HOST_RESPONSE) != 0;
    }
    
    @DeviceCommands
    public static boolean logHostCallback(int logFlag) {
        return (logFlag & Debug.FLAG_LOG_CALLBACK) != 0;
    }
    
    @DeviceCommands
    public static boolean logHostAll(int logFlag) {
        // True only when all three bits are set: a mask of 3 gives false, and 7 (FLAG_ALL) gives
        // true.
        return (logFlag & Debug.FLAG_LOG_HOST_RESPONSE) != 0 &&
                (logFlag & Debug.FLAG_LOG_HOST_REQUEST) != 0 &&
                (logFlag & Debug.FLAG_LOG_CALLBACK) != 0;
    }
}
