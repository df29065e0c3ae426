/*
 * Passes the ids of shown notifications to MobileApi.ack, with this activity.
 */
package su.lorbelix.amosteel

fun MainActivity.ackShown(shown: ArrayList<Int>) {
    MobileApi.ack(this, shown)
}
