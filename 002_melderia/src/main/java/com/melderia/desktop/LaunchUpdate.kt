package com.melderia.desktop

import com.melderia.update.Update
import com.melderia.update.UpdateChecker

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * Проверяет обновление для платформы страницы загрузки;
 * ошибка проверки выбрасывается.
 *
 * Короткий таймаут вызова — 5 секунд.
 */
suspend fun fetchUpdate(updateSource: UpdateSource): Update? {
    // Any UpdateSource other than DownloadPage throws ClassCastException here.
    val platform = (updateSource as UpdateSource.DownloadPage).platform
    val client = OkHttpClient.Builder()
        .callTimeout(5, TimeUnit.SECONDS)
        .build()
    // A failed check is rethrown by getOrThrow rather than returned as null.
    return UpdateChecker(client = client).fetch(platform = platform, currentVersion = APP_VERSION).getOrThrow()
}
