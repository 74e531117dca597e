/*
 * Holds request parameter names for picture resource usage and owner number.
 */
package cn.synoza.oos.common;

public class OOSPicAPIServerConsts {
	
	public static String PARAM_PICRESOURCEUSAGE = "picResourceUsage";
    public static String PARAM_PICOWNERNUMBER = "picOwnerNumber";

}
