/*
 * Stand-in for the XXPermissions library (old OnPermission API), which cannot be had here:
 * the answer to a runtime permission request.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermission {

    /**
     * @param granted the permissions granted
     * @param all whether all of them were granted
     */
    void hasPermission(List<String> granted, boolean all);

    /**
     * @param denied the permissions denied
     * @param never whether the user chose not to be asked again
     */
    void noPermission(List<String> denied, boolean never);
}
