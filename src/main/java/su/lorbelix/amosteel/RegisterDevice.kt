package su.lorbelix.amosteel

/** Регистрация устройства на backend. */
fun MainActivity.registerDevice(): Boolean {
    // Returns the MobileApi result unchanged, so the caller decides on failure.
    return MobileApi.registerDevice(this)
}
