package com.example.iptv.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.example.iptv.i18n.tr
import com.example.iptv.theme.NasaColors

/** Title of the sign-out confirmation dialog. */
internal val SignOutTitle: @Composable () -> Unit = {
    Text(
        tr("s3_appshell_sign_out_title"),
        color = NasaColors.text0,
        fontSize = 18.sp,
        fontWeight = FontWeight.Bold,
    )
}

/** Body of the sign-out confirmation dialog. */
internal val SignOutBody: @Composable () -> Unit = {
    Text(
        tr("s3_appshell_sign_out_body"),
        color = NasaColors.text1,
        fontSize = 13.sp,
    )
}
