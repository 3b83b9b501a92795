/*
 * A login is in one of four states; only Success carries user info and only Error carries a
 * message.
 */
package com.example.iptv.state

import com.example.iptv.domain.UserInfo

sealed interface LoginState {
    data object Idle : LoginState
    data object Loading : LoginState
    data class Success(val userInfo: UserInfo) : LoginState
    data class Error(val message: String) : LoginState
}
