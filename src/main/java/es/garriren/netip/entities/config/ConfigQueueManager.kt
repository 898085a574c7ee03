package es.garriren.netip.entities.config

import es.garriren.netip.utils.Settings

/**
 * Represents a configuration for a queue manager.
 *
 * Values that are not provided (null, empty or a port not above zero) are taken from the queue manager settings.
 */
data class ConfigQueueManager(
    private val protocol: String? = null,
    private val useSecure: Boolean? = null,
    private val user: String? = null,
    private val pass: String? = null,
    private val host: String? = null,
    private val port: Int? = null,
    private val virt: String? = null
) {
    /**
     * Falls back only when null; an explicit false is kept and not replaced by the settings value.
     */
    fun isUseSecure(): Boolean = useSecure ?: Settings.getInstance().queueManager.useSecure
    fun getProtocol(): String = if (protocol.isNullOrEmpty()) Settings.getInstance().queueManager.protocol else protocol
    fun getUser(): String = if (user.isNullOrEmpty()) Settings.getInstance().queueManager.user else user
    fun getPass(): String = if (pass.isNullOrEmpty()) Settings.getInstance().queueManager.pass else pass
    fun getHost(): String = if (host.isNullOrEmpty()) Settings.getInstance().queueManager.host else host
    /**
     * A port that is null, zero or negative falls back to settings, so the `!!` is only reached
     * with a positive, non-null value.
     */
    fun getPort(): Int = if ((port ?: 0) <= 0) Settings.getInstance().queueManager.port else port!!
    fun getVirtual(): String = if (virt.isNullOrEmpty()) Settings.getInstance().queueManager.virtual else virt
}
