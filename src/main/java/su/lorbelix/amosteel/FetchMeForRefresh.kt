/*
 * Makes the same call as fetchMe and returns MobileApi.me() unchanged.
 */
package su.lorbelix.amosteel

fun fetchMeForRefresh(): MobileApi.MeResponse {
    return MobileApi.me()
}
