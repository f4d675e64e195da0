/*
 * Lists each VPN service phase with its Russian title and description. A phase marked active is
 * one in which the service keeps the VPN up. When failure is set, refresh records it as
 * lastFailure on entering that phase. notificationText shows only the title for CONNECTED and the
 * title plus description otherwise.
 */
package dev.obrenia.vpn

enum class VpnPhase(
    val title: String,
    val description: String,
    val active: Boolean = false,
    val failure: String? = null,
) {
    OFF("VPN выключен", "Трафик идёт через обычную сеть"),
    CONNECTING("Соединяем", "Устанавливаем связь с VPN", active = true),
    CONNECTED("VPN подключён", "Правила для приложений активны", active = true),
    DORMANT("Ожидание трафика", "Туннель откроется при новом запросе", active = true),
    SWITCHING("Смена режима", "Применяем настройки VPN", active = true),
    RECONNECTING("Восстанавливаем связь", "Трафик через VPN приостановлен", active = true, failure = "Соединение с VPN прервалось"),
    UNREACHABLE("Не удалось подключиться", "Проверь подключение к интернету", active = true, failure = "Не удалось подключиться"),
    INVALID_SUBSCRIPTION("Подписка недействительна", "Проверь сохранённый ключ", active = true, failure = "Подписка недействительна"),
    DEVICE_LIMIT("Места заняты", "Открой «Мои ключи» и отвяжи неиспользуемое устройство", active = true, failure = "Лимит устройств исчерпан"),
    DEVICE_REVOKED("Устройство отвязано", "Обратись к владельцу ключа", active = true, failure = "Устройство отвязано"),
    DEVICE_REQUIRED("Нужна привязка", "Проверь версию acmevpn и настройки устройства", active = true, failure = "Сервер требует привязку устройства"),
    BLOCKED("Ошибка VPN", "Трафик через VPN приостановлен", active = true),
    /**
     * OFF and FAILED are the only inactive phases, so onDestroy leaves FAILED in place.
     */
    FAILED("Ошибка VPN", "Не удалось запустить VPN"),
    DISCONNECTING("Отключаем", "Завершаем VPN-подключение", active = true);

    val notificationText: String
        get() = if (this == CONNECTED) title else "$title. $description"
}
