package com.melderia.sync

/** Refuses every untrusted certificate. */
internal val confirmUntrustedCertificate: suspend (String) -> Boolean = { false }
