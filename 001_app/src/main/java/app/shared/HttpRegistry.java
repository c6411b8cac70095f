package app.shared;

import monitor.SystemApiImpl;

public abstract class HttpRegistry {
   /**
    * One limiter instance, built with the argument 6, shared by every caller.
    */
   public static final SystemApiImpl defaultLimiter = new SystemApiImpl(6);

}
