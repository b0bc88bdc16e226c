package com.example.quadebex.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Modèle de données pour les réglages utilisateur
@Serializable
data class RemoteSettings(
    @SerialName("user_id") val userId: String,
    @SerialName("is_enabled") val isEnabled: Boolean,
    val time: String,
    val days: String
)
