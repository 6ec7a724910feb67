package fr.bmartel.bboxapi.stb.model

/**
 * Parental guidance levels of the VOD catalogue.
 */
enum class ParentalGuidance {
    /**
     * These are sent by name as parentalGuidance, so renaming one changes the request.
     */
    ALL,
    MINUS_10,
    MINUS_12,
    MINUS_16,
    MINUS_18
}
