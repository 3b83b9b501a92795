package com.example.iptv.data

/** Why a user's account was refused. */
enum class AccountRefusal { Disabled, Banned, Expired, NotAccepted }
