/*
 * Returns raw digest bytes rather than text. A fresh MessageDigest per call keeps calls
 * independent, an unknown algorithm throws NoSuchAlgorithmException, and SHA-256 yields 32 bytes.
 */
package com.talbetro.metadata.entities

import java.security.MessageDigest

/**
 * Hashes for the integrity of captured images.
 */
class IntegrityCalculation {

    companion object {
        /**
         * Returns the digest of the data with the given MessageDigest algorithm, e.g. "SHA-256".
         */
        fun hashString(data: ByteArray, algorithm: String): ByteArray {
            return MessageDigest.getInstance(algorithm).digest(data)
        }
    }
}
