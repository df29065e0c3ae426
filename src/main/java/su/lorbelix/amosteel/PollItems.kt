/*
 * Returns the push items from MobileApi.poll, with this activity as context.
 */
package su.lorbelix.amosteel

fun MainActivity.pollItems(): List<MobileApi.PushItem> {
    return MobileApi.poll(this)
}
