/*
 * Names which flag Permission.setPermission changes.
 */
package cn.synoza.oos.metadata;

enum PermissionType {
    GET,PUT,DELETE
}
