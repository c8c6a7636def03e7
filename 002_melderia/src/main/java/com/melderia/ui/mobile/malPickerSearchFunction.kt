package com.melderia.ui.mobile

import androidx.compose.runtime.MutableState

import com.melderia.AppContainer
import com.melderia.media.mal.MalAnime

import kotlinx.coroutines.CoroutineScope

// Runs the picker's search with the current query and result holders.
internal fun malPickerSearchFunction(scope: CoroutineScope, container: AppContainer, query: MutableState<String>, results: MutableState<List<MalAnime>>) = malPickerSearch(scope, container, query, results)
