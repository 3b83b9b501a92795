package com.example.iptv.data
