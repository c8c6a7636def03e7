/*
 * Stops the voice component's microphone test whenever the composition disposes this effect
 * result.
 */
package com.melderia.ui.mobile

import androidx.compose.runtime.DisposableEffectResult

import com.melderia.AppContainer

internal class MicTestRowDisposable(
    private val container: AppContainer,
) : DisposableEffectResult {
    override fun dispose() {
        // 行离开组合时停止麦克风测试
        container.voice.stopMicTest()
    }
}
