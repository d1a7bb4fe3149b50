/*
 * Maps each Android runtime permission the app asks for to its permission string and a display
 * label resource, so callers can request and describe a permission from one enum value.
 */
package com.ralvevik.client.enums

import android.Manifest
import com.ralvevik.client.R

enum class PermissionType {
    CAMERA {
        override val permission: String
            get() = Manifest.permission.CAMERA
    },
    POST_NOTIFICATIONS {
        override val permission: String
            get() = Manifest.permission.POST_NOTIFICATIONS
    },
    /**
     * The permission string is written as a literal here instead of a Manifest constant.
     */
    ACCESS_LOCAL_NETWORK {
        override val permission: String
            get() = "android.permission.ACCESS_LOCAL_NETWORK"
    };

    abstract val permission: String

    /**
     * The `when` has no else branch, so adding a new constant will not compile until it gets a
     * label here.
     */
    val labelRes: Int
        get() =
            when (this) {
                CAMERA -> R.string.permission_camera
                POST_NOTIFICATIONS -> R.string.permission_notification
                ACCESS_LOCAL_NETWORK -> R.string.permission_local_network
            }
}
