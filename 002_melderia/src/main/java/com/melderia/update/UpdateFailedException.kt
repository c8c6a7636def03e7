package com.melderia.update

/**
 * An update step that failed at [stage] ("check", "download", "validate", "launch", …); the message
 * is the sentence [explainUpdateFailure] makes of the stage, [exitCode] and [detail].
 */
class UpdateFailedException(
    val stage: String,
    val detail: String?,
    val exitCode: Int? = null,
) : Exception(explainUpdateFailure(stage, exitCode, detail))
