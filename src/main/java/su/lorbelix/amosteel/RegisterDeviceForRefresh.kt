package su.lorbelix.amosteel

/** Регистрация устройства после refresh. */
fun MainActivity.registerDeviceForRefresh() {
    // Unlike registerDevice, the result is discarded, so a failed registration goes unnoticed
    // here.
    MobileApi.registerDevice(this)
}
