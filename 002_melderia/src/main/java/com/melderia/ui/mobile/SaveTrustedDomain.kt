/*
 * Persists the current trusted domains plus one new domain, passing the only-switch-to-trusted
 * flag through unchanged.
 */
package com.melderia.ui.mobile

import com.melderia.AppContainer
import com.melderia.data.AppSettings

private suspend fun saveTrustedDomain(container: AppContainer, s: AppSettings, domain: String) {
    container.settingsStore.saveTrustedDomains(s.trustedDomains + domain, s.onlySwitchToTrustedDomains)
}
