package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen
import com.melderia.ui.shared.MAL_PRIVACY_NOTE
import com.melderia.ui.shared.PRIVACY_POLICY_URL
import com.melderia.ui.shared.rememberMalLoginModel
import com.melderia.ui.theme.AppColors

/**
 * MyAnimeList sign-in: what is kept and sent, then "Sign in" on MyAnimeList's page in the browser,
 * its progress with Cancel, and on to the MyAnimeList hub once signed in.
 */
@Composable
fun MobileMalLoginScreen(container: AppContainer, nav: Navigator) {
    val model = rememberMalLoginModel(container)
    val waiting = model.busy || model.status != null
    Column(Modifier.fillMaxSize().testTag("mal_login")) {
        MobileTopBar("MyAnimeList", nav)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp).widthIn(max = 720.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("Sign in to MyAnimeList", style = MaterialTheme.typography.titleMedium)
            Text(MAL_PRIVACY_NOTE, color = AppColors.textDim, style = MaterialTheme.typography.bodySmall)
            TextButton({ container.openUrl(PRIVACY_POLICY_URL) }, Modifier.testTag("mal_login_privacy")) { Text("Privacy policy") }
            if (!model.configured) Text("MyAnimeList isn't set up in this build", color = AppColors.error, modifier = Modifier.testTag("mal_login_not_configured"))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = { model.signInWithBrowser(container::openUrl) { nav.back(); nav.push(Screen.Mal) } },
                    enabled = model.configured && !model.busy,
                    modifier = Modifier.testTag("mal_login_sign_in"),
                ) { Text(if (waiting) "Open the page again" else "Sign in") }
                if (waiting) TextButton(onClick = MalLoginCancelReference(model), modifier = Modifier.testTag("mal_login_cancel")) { Text("Cancel") }
            }
            model.status?.let {
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("mal_login_status")) {
                    CircularProgressIndicator(Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    Text(it)
                }
            }
            model.error?.let { Text(it, color = AppColors.error, modifier = Modifier.testTag("mal_login_error")) }
        }
    }
}
