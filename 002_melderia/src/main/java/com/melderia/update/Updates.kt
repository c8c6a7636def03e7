package com.melderia.update

import com.melderia.Logger
import com.melderia.data.SettingsStore
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Polls for updates on a timer, surfaces what's available, and downloads and installs it on request.
 * Where a [store] is set, checking and updating are left to that store instead.
 */
class Updates(
    private val scope: CoroutineScope,
    internal val settingsStore: SettingsStore,
    private val currentVersion: String,
    private val checker: UpdateChecker = UpdateChecker(),
    /** How often to poll for updates. */
    internal val recheckMillis: Long = 6 * 60 * 60 * 1000L,
) {
    /** Platform passed to the update checker; null skips checking the update page. */
    var platform: String? = null

    /** Downloads and installs updates; null where the app can't install its own. */
    var installer: UpdateInstaller? = null

    /**
     * Store-managed installs use their store's update path instead of this app's downloader.
     */
    var store: StoreUpdates? = null

    /** Exits the app once an install has been handed off. */
    var exitApp: () -> Unit = {}

    /** Called once a reported failure has been dealt with. */
    var onFailureNoted: () -> Unit = {}

    /**
     * Null means no banner is shown.
     */
    private val _state = MutableStateFlow<UpdateState?>(null)
    val state: StateFlow<UpdateState?> = _state.asStateFlow()

    /**
     * A problem to show when there is no update to put it on.
     */
    private val _problem = MutableStateFlow<String?>(null)
    val problem: StateFlow<String?> = _problem.asStateFlow()
    private var download: Job? = null
    private val _storeUpdate = MutableStateFlow<StoreUpdates?>(null)
    val storeUpdate: StateFlow<StoreUpdates?> = _storeUpdate.asStateFlow()
    private var storeDismissed = false
    private var checking: Job? = null

    /**
     * Starts the update poller if an update mechanism is available. Safe to call again if that
     * mechanism is attached after launch; one outstanding poller remains.
     */
    fun checkOnLaunch(failedInstall: String? = null) {
        if (platform == null && store == null) return
        // A live poller is kept, so repeated calls never start a second loop.
        if (checking?.isActive == true) return
        checking = scope.launch {
            // An outcome delivered at launch is handled once; polling continues afterward.
            var reportedFailure = failedInstall
            while (true) {
                if (settingsStore.current().checkForUpdates) {
                    if (store != null) checkStore() else checkPage(reportedFailure)
                }
                // Cleared even when checking is switched off, so a failure passed in at launch is
                // only considered on the first pass.
                reportedFailure = null
                // The first check runs at once; later ones follow every recheckMillis, 21,600,000
                // ms (6 h) by default.
                delay(recheckMillis)
            }
        }
    }

    internal suspend fun checkPage(failedInstall: String?) {
        val platform = platform ?: return
        // Anything already on the banner, including a download or install under way, stops the
        // page check so it isn't replaced by a fresh offer.
        if (_state.value != null) return
        val failure = parseUpdateFailure(failedInstall)
        val available = checker.fetch(platform, currentVersion).getOrNull()
        if (failure != null) {
            val message = installFailedMessage(failedInstall)
            // Without a version on either side, the failure is taken to be about what's on offer.
            val matches = failure.version == null || available == null || available.version == failure.version
            // A failure naming no version, or the same version the page offers, is shown as a
            // retryable Failed banner on that update.
            if (available != null && (failure.version == null || available.version == failure.version)) {
                showFailed(available, message)
                return
            }
            // Nothing on offer to retry, so report the failure on its own.
            if (available == null && matches) {
                showProblem(message)
                return
            }
            // The failure named a different version from the one on offer, so it is only noted and
            // the newer version is offered normally.
            onFailureNoted()
        }
        val update = available ?: return
        // A version the user dismissed with remember is never offered again by the poller.
        if (update.version == settingsStore.current().dismissedUpdate) return
        Logger.i(TAG, "Version ${update.version} is available")
        show(update)
    }

    internal suspend fun checkStore() {
        val store = store ?: return
        // Skip once dismissed, or while an offer is already showing.
        if (storeDismissed || _storeUpdate.value != null) return
        // A store check that throws is treated like "unknown"; only a definite true raises the
        // offer.
        val available = runCatching { store.check() }.getOrNull()
        if (available == true) {
            Logger.i(TAG, "A newer version is out in ${store.name}")
            _storeUpdate.value = store
        }
    }

    /** Defers a store-managed update to the store owned by this installation. */
    fun updateFromStore(open: (String) -> Unit) {
        val store = _storeUpdate.value ?: return
        // Opens the store's page only when the store couldn't start the update itself; with no
        // pageUrl nothing happens.
        if (!store.update()) store.pageUrl?.let(open)
    }

    fun dismissStoreUpdate() {
        // Held in memory only, so the store offer is suppressed for the rest of this instance's
        // life, not across restarts.
        storeDismissed = true
        _storeUpdate.value = null
    }

    /**
     * Checks for an update right away, independent of where the background poller left things.
     */
    suspend fun checkNow(): UpdateCheck {
        // A configured store always takes precedence over the update page, even if platform is
        // also set.
        store?.let { store ->
            return UpdateCheck.InStore(store, runCatching { store.check() }.getOrNull())
        }
        val platform = platform ?: return UpdateCheck.Failed("This version is updated by the store it came from.")
        val update = checker.fetch(platform, currentVersion).getOrElse { error ->
            val reason = error.message?.takeIf { it.isNotBlank() } ?: explainUpdateFailure("check", null, null)
            return UpdateCheck.Failed(reason)
        } ?: return UpdateCheck.UpToDate
        val existing = _state.value
        // A download or install of this same version in progress is left alone.
        if (existing == null || existing.update.version != update.version || existing is UpdateState.Available ||
            existing is UpdateState.Failed
        ) {
            download?.cancel()
            _state.value = UpdateState.Available(update)
        }
        return UpdateCheck.Found(update)
    }

    /** Offers [update] and clears any problem notice. */
    fun show(update: Update) {
        _problem.value = null
        _state.value = UpdateState.Available(update)
    }

    /** Offers a retry for an install that did not finish. */
    fun showFailed(update: Update, message: String) {
        _problem.value = null
        _state.value =
            UpdateState.Failed(update, redactUpdateText(message).ifBlank { Updates.INSTALL_FAILED })
        onFailureNoted()
    }

    /**
     * Shows [message] as the current problem.
     */
    fun showProblem(message: String) {
        val detail = redactUpdateText(message).ifBlank { explainUpdateFailure("check", null, null) }
        _problem.value = detail
        onFailureNoted()
    }

    fun dismissProblem() {
        _problem.value = null
    }

    /**
     * Downloads the offered update with [installer] and marks it ready to install. With [thenRestart],
     * the install starts as soon as the download is ready.
     */
    fun download(thenRestart: Boolean) {
        val installer = installer ?: return
        val update = _state.value?.update ?: return
        if (download?.isActive == true) return // a second tap must not start a second download

        download = scope.launch {
            _state.value = UpdateState.Downloading(update, 0f)
            runCatching {
                installer.download(update) { progress -> _state.value = UpdateState.Downloading(update, progress) }
            }.onSuccess {
                _state.value = UpdateState.Ready(update)
                // Ready is set first because restartToInstall does nothing unless the state is
                // Ready.
                if (thenRestart) restartToInstall()
            }.onFailure { error ->
                if (error is CancellationException) throw error
                val message = downloadFailed(error)
                Logger.w(TAG, "Couldn't download version ${update.version}: $message")
                _state.value = UpdateState.Failed(update, message)
            }
        }
    }

    /** Installs the ready update, or opens the installer's pending step if it has one. */
    fun restartToInstall() {
        // Does nothing unless a download has finished and an installer is attached.
        val ready = _state.value as? UpdateState.Ready ?: return
        val installer = installer ?: return
        // A pending step from the installer takes priority; the state stays Ready and no install
        // starts.
        if (installer.pendingStep() != null) {
            installer.openPendingStep()
            return
        }
        val update = ready.update
        scope.launch {
            _state.value = UpdateState.Installing(update, null)
            runCatching {
                installer.install { progress -> _state.value = UpdateState.Installing(update, progress) }
            }.onSuccess {
                // An installer that doesn't install right away finishes once the app has exited.
                if (!installer.installsNow) {
                    _state.value = null
                    exitApp()
                }
            }.onFailure { error ->
                if (error is CancellationException) throw error
                // The exception's own message wins; the stage, exit code and detail are only used
                // to build one when it has none.
                val message = if (error is UpdateFailedException) {
                    error.message ?: explainUpdateFailure(error.stage, error.exitCode, error.detail)
                } else {
                    error.message?.takeIf { it.isNotBlank() }?.let { explainUpdateFailure("install", null, it) }
                        ?: Updates.INSTALL_FAILED
                }
                Logger.w(TAG, "Couldn't install version ${update.version}: $message")
                _state.value = UpdateState.Failed(update, message)
            }
        }
    }

    /**
     * An install of [update] didn't go ahead; it goes back to Ready so it can be retried.
     */
    fun installCancelled(update: Update) {
        val state = _state.value
        if (state is UpdateState.Installing && state.update.version == update.version) {
            _state.value = UpdateState.Ready(update)
        }
    }

    /**
     * The process is ending, so a ready update is handed to an installer that doesn't install right away.
     */
    fun onExit() {
        // Only a finished download with a deferred installer is handed off; a download still
        // running is dropped.
        if (_state.value is UpdateState.Ready && installer?.installsNow == false) {
            installer?.installAfterExit(false)
        }
    }

    /**
     * Drops the banner. [remember] records the version so the same release isn't offered again.
     */
    fun dismiss(remember: Boolean = true) {
        val update = _state.value?.update ?: return
        // Cancelling first means a download in progress ends without later writing Ready or Failed
        // over the cleared banner.
        download?.cancel()
        _state.value = null
        if (remember) {
            // Saved in the background; the banner is already gone whether or not the save
            // succeeds.
            scope.launch { settingsStore.saveDismissedUpdate(update.version) }
        }
    }

    companion object {
        private const val TAG = "Updates"

        /** Shown whenever the installer left an attempt behind, however it words what happened. */
        const val INSTALL_FAILED =
            "The installer didn't finish. Try again, or get it from the download page."

        /**
         * Turns a failed [download] into something a person can act on.
         */
        fun downloadFailed(error: Throwable): String = when (error) {
            is UpdateFailedException ->
                error.message ?: explainUpdateFailure(error.stage, error.exitCode, error.detail)
            else -> explainUpdateFailure(
                "download",
                null,
                error.message?.takeIf { it.isNotBlank() },
            )
        }

        /**
         * The version named in a reported install failure, or null when there is none.
         */
        fun failedInstallVersion(raw: String?): String? = parseUpdateFailure(raw)?.version

        /**
         * Explains a reported install failure. A bare version with no detail or exit code gets the
         * generic message.
         */
        fun installFailedMessage(raw: String?): String {
            val failure = parseUpdateFailure(raw) ?: return INSTALL_FAILED
            // A '|', a newline or a "version=" prefix marks a structured report, which always gets
            // its own explanation.
            val carriesMetadata = raw?.trim().orEmpty().run {
                contains('|') || contains('\n') || startsWith("version=")
            }
            // A plain string with none of those markers and no parsed detail or exit code gets the
            // generic INSTALL_FAILED text.
            if (!carriesMetadata && failure.detail == null && failure.exitCode == null) {
                return INSTALL_FAILED
            }
            return explainUpdateFailure(failure.stage, failure.exitCode, failure.detail)
        }
    }
}
