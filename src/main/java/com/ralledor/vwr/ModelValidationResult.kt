package com.ralledor.vwr

/**
 * Result of model file validation
 * Contains validation status and error message if invalid
 */
data class ModelValidationResult(
    val isValid: Boolean,
    val errorMessage: String
)
