/*
 * Describes a role: a name, an id from the name's MD5 that serves as row key, a description, and
 * two maps from RolePermission to lists of scope strings, one for bandwidth pools and one for data
 * regions. write turns these into JSON, with "pools" and "regions" as arrays of {type, scope}
 * objects, and read merges such JSON back into the existing maps. The id is not part of the JSON;
 * after read changes the name, setIdByName brings the id back in line.
 */
package cn.synoza.oos.metadata;

import org.apache.hadoop.io.MD5Hash;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoleMeta {
    private long id = 0; // 从roleName中获取,作为rowKey
    private String name   = "";  // 角色语义化名称
    private Map<RolePermission, List<String>> pools = new HashMap<RolePermission, List<String>>(); // 可用带宽
    private Map<RolePermission, List<String>> regions = new HashMap<RolePermission, List<String>>(); // 可见数据域
    private String description = null;
    
    /**
     * The constant's name, not its Chinese label, is what write stores as "type" and read passes
     * to valueOf, so renaming a constant makes stored rows unreadable.
     */
    public enum RolePermission{
        PERMISSION_AVAIL_BW("可用带宽权限"),PERMISSION_AVAIL_DATAREGION("可见数据域权限");
        String name;
        RolePermission(String cnName) {
            this.name = cnName;
        }
        
        public String getCNName() {
            return this.name;
        }
    }
    
    /**
     * Keeps the caller's maps themselves, so later changes made through either side are shared;
     * passing null makes write and read fail with NullPointerException.
     */
    public RoleMeta(String name, String description, Map<RolePermission, List<String>> pools, Map<RolePermission, List<String>> regions) {
    		this.name = name;
    		this.description = description;
    		this.pools = pools;
    		this.regions = regions;
    		this.id = this.getIdByName(name);
    }

    public RoleMeta(String name) {
        this.name = name;
        this.id = this.getIdByName(name);
    }

    /**
     * Unboxes roleID, so null throws NullPointerException; the name stays "" until read fills it.
     */
    public RoleMeta(Long roleID) {
        this.id = roleID;
    }

    public RoleMeta() {
    }

    public long getIdByName(String name) {
        return MD5Hash.digest(name).halfDigest();
    }
    
    /**
     * Recomputes id from the current name; needed after read, which sets name but never id.
     */
    public void setIdByName() {
    	this.id = MD5Hash.digest(name).halfDigest();
    }
    
    public void setId( long Id ){
    	this.id= Id;
    }

    public long getId() {
        return this.id;
    }
    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    public Map<RolePermission, List<String>> getPools() {
        return pools;
    }
    public Map<RolePermission, List<String>> getRegions() {
        return regions;
    }

    /**
     * Decimal text of the signed id, the same form OwnerMeta uses for its rows.
     */
    public byte[] getRow() {
        return Bytes.toBytes(String.valueOf(id));
    }

    /**
     * The description is left out when null, since org.json's put removes a key given a null
     * value, and read then keeps the current description. A JSONException becomes IOException.
     */
    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("name", this.name);
            List<JSONObject> joPermissions=new ArrayList<JSONObject>();
            // Each entry becomes one object: the permission's constant name under "type" and its
            // scope list under "scope".
            for (Map.Entry<RolePermission, List<String>> permission : this.pools.entrySet()) {
                JSONObject poolJson = new JSONObject();
                poolJson.put("type", permission.getKey().toString());
                poolJson.put("scope", permission.getValue());
                joPermissions.add(poolJson);
            }
            jo.put("pools", joPermissions);
            joPermissions.clear();
            for (Map.Entry<RolePermission, List<String>> permission : this.regions.entrySet()) {
                JSONObject regionJson = new JSONObject();
                regionJson.put("type", permission.getKey().toString());
                regionJson.put("scope", permission.getValue());
                joPermissions.add(regionJson);
            }
            jo.put("regions", joPermissions);
            jo.put("desc", this.description);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Adds entries to the existing maps and replaces only the permission types present, so types
     * absent from the data keep their earlier lists; null data changes nothing. Wrong JSON types
     * give IOException. An unknown type name throws IllegalArgumentException from valueOf, and an
     * array element that is not an object throws ClassCastException; neither is wrapped.
     */
    public void read(byte[] data) throws IOException {
        try {
            if(data == null) return;
            JSONObject jo = new JSONObject(Bytes.toString(data));
            if (jo.has("name")) {
                this.name = jo.getString("name");
            }
            JSONArray permsJo = null;
            if(jo.has("pools")){
            		permsJo= jo.getJSONArray("pools");
            		for (int i = 0; i < permsJo.length(); i++) {
	                JSONObject permissionJson = (JSONObject) permsJo.get(i);
	                String type = permissionJson.getString("type");
	                JSONArray ja = permissionJson.getJSONArray("scope");
	                List<String> scopes = new ArrayList<String>();
	                for(int j = 0; j < ja.length(); j++){
	                    scopes.add(ja.getString(j));
	                }
	                RolePermission permissionType = RolePermission.valueOf(type);
	                this.pools.put(permissionType, scopes);
	            }
            }
            if(jo.has("regions")){
        			permsJo= jo.getJSONArray("regions");
	            for (int i = 0; i < permsJo.length(); i++) {
	                JSONObject permissionJson = (JSONObject) permsJo.get(i);
	                String type = permissionJson.getString("type");
	                JSONArray ja = permissionJson.getJSONArray("scope");
	                List<String> scopes = new ArrayList<String>();
	                for(int j = 0; j < ja.length(); j++){
	                    scopes.add(ja.getString(j));
	                }
	                RolePermission permissionType = RolePermission.valueOf(type);
	                this.regions.put(permissionType, scopes);
	            }
            }
            if (jo.has("desc")) {
                this.description = jo.getString("desc");
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
    
    /**
     * An empty string gives an empty modifiable list; otherwise Arrays.asList returns a fixed-size
     * list backed by the split array. Example: "a,,b" gives [a, "", b], while "a,b," gives [a, b],
     * because split drops trailing empty parts.
     */
    private List<String> splitString(String objects) {
        List<String> sList = new ArrayList<String>();
        if (!objects.equals("")){
            String[] object = objects.split(",");
            sList = Arrays.asList(object);
        }
        return sList;
    }
}
