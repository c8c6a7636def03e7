package com.melderia.ui.mobile

import com.melderia.tracking.MalService

// Dismissing clears the pending notice.
internal fun malNoticeCardDismiss(mal: MalService) = mal.dismissNotice()
