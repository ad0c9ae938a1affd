/*
 * Returns an int result for a permission checked against a uid and package.
 */
package com.tm.system.api;

public interface PermissionChecker {

    int checkPermission(final String permission, final int uid, final String packagename);
}
