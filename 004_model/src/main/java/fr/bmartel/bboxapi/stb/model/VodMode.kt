package fr.bmartel.bboxapi.stb.model

/**
 * How much of each VOD the catalogue gives.
 */
enum class VodMode {
    /**
     * These are sent by name as the mode parameter, so renaming one changes the request.
     */
    SIMPLE,
    FULL
}
