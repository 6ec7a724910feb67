package fr.bmartel.bboxapi.stb.model

/**
 * A service (REST API or websocket) that an STB offers on the network.
 */
data class StbService(val ip: String, val port: Int)
