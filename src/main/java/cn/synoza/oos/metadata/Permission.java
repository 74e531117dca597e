/*
 * Holds put, get and delete flags, each on by default, and converts them to and from the
 * "Enabled"/"Disabled" text stored in owner JSON.
 */
package cn.synoza.oos.metadata;

public class Permission {
    boolean put =true;
    boolean get = true;
    boolean delete = true;
    public boolean hasPut(){
        return put;
    }

    public boolean hasGet(){
        return get;
    }

    public boolean hasDelete(){
        return delete;
    }

    public static String getPermission(boolean permission){
        return permission?"Enabled":"Disabled";
    }

    /**
     * Only "disabled", in any case, clears the flag; any other text, "" included, sets it, and a
     * null value throws NullPointerException.
     */
    public static void setPermission(Permission p ,PermissionType key,String value){
        switch(key){
            case GET:
                p.get = value.equalsIgnoreCase("disabled")?false:true;
                break;
            case PUT:
                p.put = value.equalsIgnoreCase("disabled")?false:true;
                break;
            case DELETE:
                p.delete = value.equalsIgnoreCase("disabled")?false:true;
                break;
            default:
                break;
        }
    }

}
