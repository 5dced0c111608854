/*
 * Pairs a validity flag with an error message describing a validation outcome.
 */
package com.ralledor.kws

/**
 * errorMessage is non-nullable, so even a valid result must supply a string.
 */
data class ModelValidationResult(
        val isValid: Boolean,
        val errorMessage: String
)
