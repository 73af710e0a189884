// Stand-in for GeckoView (Mozilla's browser engine, package org.mozilla.geckoview), which no
// registry here serves. A WebExtension is only its id and location: its code never runs, so no
// port connects and no action or tab request ever comes; the delegates set on it are kept.
package org.mozilla.geckoview

import org.json.JSONObject

class WebExtension(val id: String, val location: String, val metaData: MetaData = MetaData()) {
    private var pesan: MessageDelegate? = null
    private var tab: TabDelegate? = null

    fun setMessageDelegate(d: MessageDelegate?, nativeApp: String) { pesan = d }
    fun setTabDelegate(d: TabDelegate?) { tab = d }

    class MetaData(val optionsPageUrl: String? = null)
    class Action(val badgeText: String?)
    class CreateTabDetails

    interface Port {
        fun postMessage(message: JSONObject)
        fun setDelegate(d: PortDelegate?)
    }

    interface MessageDelegate {
        fun onConnect(port: Port) {}
    }

    interface PortDelegate {
        fun onPortMessage(message: Any, port: Port) {}
        fun onDisconnect(port: Port) {}
    }

    interface ActionDelegate {
        fun onBrowserAction(source: WebExtension, session: GeckoSession?, action: Action) {}
    }

    interface TabDelegate {
        fun onNewTab(source: WebExtension, details: CreateTabDetails): GeckoResult<GeckoSession>? = null
        fun onOpenOptionsPage(source: WebExtension) {}
    }
}
