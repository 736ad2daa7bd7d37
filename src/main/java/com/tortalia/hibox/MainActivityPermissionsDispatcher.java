/*
 * Carries MainActivity's request for nine runtime permissions. If all are held it calls
 * gotpermissions. Otherwise it shows the rationale dialog or asks the system directly under
 * request code 0. The system's answer is then routed back to gotpermissions, onNeverAskAgain or
 * onPermissionDenied.
 */
package com.tortalia.hibox;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissionsDispatcher {

    private static final int REQUEST_GOTPERMISSIONS = 0;

    private static final String[] PERMISSION_GOTPERMISSIONS = new String[]{"android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR", "android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS", "android.permission.GET_ACCOUNTS", "android.permission.READ_PHONE_STATE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.CALL_PHONE"};

    private MainActivityPermissionsDispatcher() {
    }

    static void gotpermissionsWithPermissionCheck(MainActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_GOTPERMISSIONS)) {
            target.gotpermissions();
        } else {
            // The rationale is shown when the platform says the user denied some of these
            // permissions before without blocking further prompts.
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOTPERMISSIONS)) {
                target.onShowRationale(new MainActivityGotpermissionsPermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_GOTPERMISSIONS, REQUEST_GOTPERMISSIONS);
            }
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_GOTPERMISSIONS:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.gotpermissions();
                } else {
                    // After a denial, a false rationale answer means the user chose not to be
                    // asked again, so that case gets its own callback.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_GOTPERMISSIONS)) {
                        target.onNeverAskAgain();
                    } else {
                        target.onPermissionDenied();
                    }
                }
                break;
            // Other request codes belong to other requests and are ignored.
            default:
                break;
        }
    }

    private static final class MainActivityGotpermissionsPermissionRequest implements PermissionRequest {

        /**
         * Held weakly so a pending rationale dialog does not keep a destroyed activity in memory;
         * each call returns quietly if it is gone.
         */
        private final WeakReference<MainActivity> weakTarget;

        private MainActivityGotpermissionsPermissionRequest(MainActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            // Re-requests with the same code, so the answer comes back through
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(target, PERMISSION_GOTPERMISSIONS, REQUEST_GOTPERMISSIONS);
        }

        @Override
        public void cancel() {
            MainActivity target = weakTarget.get();
            if (target == null) return;
            // Declining the rationale counts as a denial.
            target.onPermissionDenied();
        }
    }
}
