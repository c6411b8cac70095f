/*
 * Exposes a fixed three-element array of domain names, filled once when the class loads.
 */
package app.logging;

public abstract class AliyunDomains {
   public static final String[] DOMAINS;
   static {
      String[] domains = new String[3];
      domains[0] = "aliyuncs.com";
      domains[1] = "aliyun-inc.com";
      domains[2] = "aliyun.com";
      DOMAINS = domains;
   }
}
