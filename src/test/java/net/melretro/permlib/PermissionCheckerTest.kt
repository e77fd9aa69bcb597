/*
 * Drives PermissionChecker.request under Robolectric with a coarse-location Request and a handler
 * that stores its verdict in result. A permission already held must reach the handler at once,
 * with no activity started. A denied one must start PermissionsActivity, which asks for exactly
 * that permission, and only the denial it then receives reaches the handler, as false. A Request
 * without a rationale must be rejected.
 */
package net.melretro.permlib

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import com.nabinbhandari.android.permissions.PermissionsActivity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionCheckerTest {

    private val permission = Manifest.permission.ACCESS_COARSE_LOCATION
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Stays null until the handler runs, so null after a call means no answer has been given yet.
     */
    private var result: Boolean? = null
    private val handler = object : PermissionChecker.OnResultHandler {
        override fun onResult(request: Request, granted: Boolean) {
            result = granted
        }
    }

    private fun request() = Request(activity, permission).setRationale("Needed to see networks.")

    // A held permission is reported at once.
    @Test
    fun grantedPermissionIsReportedWithoutAsking() {
        shadowOf(activity.application).grantPermissions(permission)
        PermissionChecker.request(request(), handler)
        assertEquals(true, result)
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun missingPermissionIsAskedAndADenialReported() {
        shadowOf(activity.application).denyPermissions(permission)
        PermissionChecker.request(request(), handler)
        // The intent the checker started is used to build PermissionsActivity, so the permission
        // request it makes can be read from its shadow.
        val asking = Robolectric.buildActivity(PermissionsActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val asked = shadowOf(asking).lastRequestedPermission
        assertArrayEquals(arrayOf(permission), asked.requestedPermissions)
        assertEquals(null, result)

        // The rationale flag is set on the asking activity's package manager before the denial is
        // delivered; this is the state in which the test expects false.
        shadowOf(asking.packageManager).setShouldShowRequestPermissionRationale(permission, true)
        asking.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(false, result)
    }

    @Test(expected = IllegalArgumentException::class)
    fun requestWithoutRationaleIsRejected() {
        PermissionChecker.request(Request(activity, permission), handler)
    }
}
