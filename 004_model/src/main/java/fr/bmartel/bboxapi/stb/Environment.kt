package fr.bmartel.bboxapi.stb

/**
 * Platform specific environment of the STB client.
 */
interface Environment
