/*
 * Stores the role ids linked to one owner, with the owner id as decimal text for the row key.
 * write saves ownerId and the ids as a JSON array of {"roleId": n} objects. writeAll also adds
 * "rolesDetail", mapping each id string to that role's own serialized record, fetched through the
 * shared global MetaClient. read and readAll reverse these, appending ids to the current list;
 * readAll also rebuilds RoleMeta objects from the embedded details.
 */
package cn.synoza.oos.metadata;

import cn.synoza.oos.hbase.MetaClient;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.util.Bytes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 客户角色表的provider记录信息
 */
public class UserToRoleMeta {
    /**
     * Used only by writeAll, to look up each role's details.
     */
    private static MetaClient hClient = MetaClient.getGlobalClient();

    private long ownerId;

    /**
     * Starts empty; the two-argument constructor replaces it with the caller's list. read and
     * readAll then append into that same list, and getRoleID hands out the live list.
     */
    private List<Long> roleID = new ArrayList<Long>();

    public UserToRoleMeta(long ownerID, List<Long> roleID) {
        this.ownerId = ownerID;
        this.roleID = roleID;
    }

    public UserToRoleMeta(long ownerId) {
        this.ownerId = ownerId;
    }

    public UserToRoleMeta() {
    }

    public long getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(long ownerId) {
        this.ownerId = ownerId;
    }

    public List<Long> getRoleID() {
        return roleID;
    }


    /**
     * Row key is ownerId as decimal text, e.g. 42 becomes "42".
     */
    public byte[] getRow() {
        return Bytes.toBytes(String.valueOf(ownerId));
    }

    public byte[] write() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ownerId", ownerId);
            // Each id becomes a one-key object, so ids 5 and 9 are written as
            // [{"roleId":5},{"roleId":9}].
            List<JSONObject> roles = new ArrayList<JSONObject>();
            for (long roleId : roleID) {
                JSONObject jsonRoleId = new JSONObject();
                jsonRoleId.put("roleId", roleId);
                roles.add(jsonRoleId);
            }
            jo.put("roles", roles);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    public byte[] writeAll() throws IOException {
        JSONObject jo = new JSONObject();
        try {
            jo.put("ownerId", ownerId);
            List<JSONObject> roles = new ArrayList<JSONObject>();
            for (long roleId : roleID) {
                JSONObject jsonRoleId = new JSONObject();
                jsonRoleId.put("roleId", roleId);
                roles.add(jsonRoleId);
            }
            jo.put("roles", roles);

            //获取角色详情
            JSONObject rolesDetail = new JSONObject();
            for (long roleId : roleID) {
                RoleMeta roleDetail = new RoleMeta(roleId);
                // A role that roleSelect does not find is left out of rolesDetail, but its id
                // stays in roles.
                if (hClient.roleSelect(roleDetail)) {
                    // The role record bytes are decoded with the platform default charset and
                    // stored as a string, so the details nest as escaped JSON text rather than as
                    // objects.
                    rolesDetail.put(roleId + "", new String(roleDetail.write()));
                }
            }
            jo.put("rolesDetail", rolesDetail);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        return Bytes.toBytes(jo.toString());
    }

    /**
     * Ids are appended without clearing, so reading twice, or reading into an object built with a
     * list, repeats entries. Null bytes return with nothing changed.
     */
    public void read(byte[] bytes) throws IOException {
        try {
            if (bytes == null)
                return;
            JSONObject jo = new JSONObject(Bytes.toString(bytes));
            if (jo.has("ownerId")) {
                ownerId = jo.getLong("ownerId");
            }
            if (jo.has("roles")) {
                JSONArray jsonRoleIds = jo.getJSONArray("roles");
                for (int i = 0; i < jsonRoleIds.length(); i++) {
                    // Each element must be an object holding roleId. Any other element fails here
                    // with ClassCastException, or with JSONException wrapped in IOException.
                    JSONObject jsonRole = (JSONObject) jsonRoleIds.get(i);
                    long roleId = jsonRole.getLong("roleId");
                    roleID.add(roleId);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Returns null for null bytes. Returns an empty map when either roles or rolesDetail is
     * missing, and roleID is then not filled either.
     */
    public Map<Long, RoleMeta> readAll(byte[] bytes) throws IOException {
        try {
            if (bytes == null)
                return null;
            Map<Long, RoleMeta> result = new HashMap<Long, RoleMeta>();
            JSONObject jo = new JSONObject(Bytes.toString(bytes));
            if (jo.has("ownerId")) {
                ownerId = jo.getLong("ownerId");
            }
            if (jo.has("roles") && jo.has("rolesDetail")) {
                JSONArray jsonRoleIds = jo.getJSONArray("roles");
                JSONObject jsonDetails = jo.getJSONObject("rolesDetail");
                for (int i = 0; i < jsonRoleIds.length(); i++) {
                    JSONObject jsonRole = (JSONObject) jsonRoleIds.get(i);
                    Long roleId = jsonRole.getLong("roleId");
                    roleID.add(roleId);
                    // An id with no details is still added to roleID, but not to the returned map.
                    if (!jsonDetails.has(roleId + "")) {
                        continue;
                    }
                    // The detail string is turned back into bytes with the default charset and
                    // parsed by RoleMeta.read.
                    RoleMeta role = new RoleMeta(roleId);
                    //角色详细信息
                    role.read(jsonDetails.getString(roleId + "").getBytes());
                    result.put(roleId, role);
                }
            }
            return result;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}
