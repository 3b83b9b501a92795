package com.example.iptv.state

import com.example.iptv.data.XtreamApi
import com.example.iptv.domain.UserInfo

/** Validates the credentials, retrying once after an HTTP status or network error. Invalid
 *  credentials are rethrown immediately. */
internal suspend fun authenticateWithRetry(api: XtreamApi): UserInfo = try {
    api.authenticate()
} catch (first: ProviderError.InvalidCredentials) {
    // Rethrown without a retry, because a second attempt with the same credentials would be
    // rejected the same way.
    throw first
} catch (first: ProviderError.HttpStatus) {
    // A failure on this second attempt propagates to the caller unchanged.
    api.authenticate()
} catch (first: ProviderError.Network) {
    api.authenticate()
}
