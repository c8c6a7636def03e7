package com.melderia.voice

/**
 * A stable [MicPermissions] handle whose real implementation can be plugged in after
 * construction by replacing [delegate].
 *
 *  - Without a delegate the bridge defaults to [AlwaysGrantedMicPermissions].
 *  - [delegate] is `@Volatile` so a replacement made on one thread is seen by readers on another.
 */
class MicPermissionBridge(
    @Volatile
    var delegate: MicPermissions = AlwaysGrantedMicPermissions,
) : MicPermissions {

    override fun granted(): Boolean = delegate.granted()
    /**
     * Each call reads delegate afresh, but a pending onResult stays with whichever delegate was
     * current when request was called.
     */
    override fun request(onResult: (Boolean) -> Unit) = delegate.request(onResult)
    override fun permanentlyDenied(): Boolean = delegate.permanentlyDenied()
    override fun openAppSettings() = delegate.openAppSettings()
}
