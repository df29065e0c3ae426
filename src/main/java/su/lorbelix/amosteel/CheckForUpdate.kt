/*
 * Asks AppUpdater for release info, keeps it in pendingRelease and sets the update badge. It then
 * takes one of three outcomes: offer the update, report that the APK is missing, or report the
 * current version.
 */
package su.lorbelix.amosteel

import android.widget.Toast

/**
 * Проверка обновлений. silent=true — тихая попытка: меняем только бейдж
 * обновления, без диалога и тостов. silent=false — явная проверка.
 */
suspend fun MainActivity.runUpdateCheck(silent: Boolean) {
    val info = AppUpdater.check()
    // A null result counts as a failed check, so the badge and pendingRelease are left as they
    // were.
    if (info == null) {
        if (!silent) Toast.makeText(this, R.string.update_check_failed, Toast.LENGTH_SHORT).show()
        return
    }
    pendingRelease = info
    setUpdateBadge(info.updateAvailable && info.available)

    when {
        info.updateAvailable && info.available -> {
            if (!silent) confirmUpdate(info)
        }
        info.updateAvailable && !info.available -> {
            if (!silent) Toast.makeText(this, R.string.update_apk_missing, Toast.LENGTH_LONG).show()
        }
        else -> {
            if (!silent) Toast.makeText(
                this,
                getString(R.string.update_latest, BuildConfig.VERSION_NAME),
                Toast.LENGTH_SHORT,
            ).show()
        }
    }
}
