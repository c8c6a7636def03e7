package com.melderia.ui.mobile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.melderia.AppContainer
import com.melderia.ui.nav.Navigator
import com.melderia.ui.nav.Screen

/** The room screen: the room panel under the top bar, with a way to join another room. */
@Composable
fun DesktopRoomScreen(container: AppContainer, nav: Navigator) {
    Column(Modifier.fillMaxSize().testTag("room_screen")) {
        MobileTopBar("Room", nav) {
            TextButton(onClick = { nav.push(Screen.Player) }) { Text("Player") }
            TextButton(onClick = { nav.push(Screen.SyncplayConnect) }, modifier = Modifier.padding(end = 8.dp)) { Text("Join another room") }
        }
        DesktopRoomPanel(container, Modifier.fillMaxSize().padding(bottom = 8.dp))
    }
}
