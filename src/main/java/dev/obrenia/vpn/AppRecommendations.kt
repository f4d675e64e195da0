/*
 * Suggests which installed apps to preselect for a routing mode by matching installed package
 * names against two fixed lists. In INCLUDE mode it keeps installed packages found in throughVpn.
 * In EXCLUDE mode it keeps installed packages that start with "ru." or appear in directly. Nothing
 * is mutated, and any result is a subset of installed.
 */
package dev.obrenia.vpn

fun recommendedPackages(mode: RoutingMode, installed: Set<String>): Set<String> =
    when (mode) {
        // For example, installed {"com.whatsapp", "com.example"} gives {"com.whatsapp"}.
        RoutingMode.INCLUDE -> throughVpn.intersect(installed)
        // The prefix test also catches unlisted packages such as "ru.example.app", while
        // "com.wildberries.ru" matches only through the list; linkedSetOf keeps installed order.
        RoutingMode.EXCLUDE -> installed.filterTo(linkedSetOf()) { packageName ->
            packageName.startsWith("ru.") || packageName in directly
        }
    }

/**
 * Candidates for VPN routing, returned only when also installed.
 */
private val throughVpn = setOf(
    "ai.perplexity.app.android",
    "ai.x.grok",
    "com.anthropic.claude",
    "com.google.android.apps.bard",
    "com.google.android.apps.labs.language.tailwind",
    "com.google.android.youtube",
    "com.instagram.android",
    "com.instagram.barcelona",
    "com.openai.chatgpt",
    "com.spotify.music",
    "com.whatsapp",
    "com.zhiliaoapp.musically",
    "notion.id",
    "org.telegram.messenger",
)

/**
 * Candidates for direct routing; entries starting with "ru." are already covered by the prefix
 * rule.
 */
private val directly = setOf(
    "com.icemobile.lenta.prod",
    "com.octopod.russianpost.client.android",
    "com.apegroup.mcdonaldsrussia",
    "ru.mariinsky",
    "com.tion.btremotecontrol",
    "com.mzmobile",
    "ru.perekrestok.app",
    "ru.pyaterochka.app.browser",
    "ru.sbcs.store",
    "ru.tander.magnit",
    "com.idamob.tinkoff.android",
    "ru.sberbankmobile",
    "ru.alfabank.mobile.android",
    "ru.dublgis.dgismobile",
    "com.yandex.mobile.drive",
    "ru.yandex.mail",
    "uk.com.yumapos.rashlavash.customer",
    "ru.dodopizza.app",
    "ru.ozon.app.android",
    "ru.ozon.select",
    "ru.dns.shop.android",
    "com.wildberries.ru",
    "ru.aliexpress.buyer",
    "com.avito.android",
    "com.evilduck.musiciankit",
    "ru.reksoft.okey",
    "ru.gismeteo.gismeteo",
    "ru.oneme.app",
    "com.setka",
    "ru.fns.lkfl",
    "ru.crptech.mark",
    "com.twinby",
    "com.coub.android",
    "ru.spb.parking",
    "com.appteka.lapy",
    "ru.touchin.petshop",
    "ru.profi.client",
    "com.logistic.sdek",
    "ru.yandex.taxi",
    "ru.pesc.ikus",
    "com.vkontakte.android",
    "ru.spb.medi.prod",
    "com.citymobil",
    "youdrive.today",
    "com.ertelecom.agent",
    "ru.rostel",
    "ru.yandex.yandexnavi",
)
