/*
 * A thin wrapper that returns MobileApi.me() directly, with no context.
 */
package su.lorbelix.amosteel

fun fetchMe(): MobileApi.MeResponse {
    return MobileApi.me()
}
