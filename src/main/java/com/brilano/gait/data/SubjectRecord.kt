/*
 * Defines the Room entity for the "subjects" table, one row per subject, with a derived one-line
 * summary of its filled-in fields.
 */
package com.brilano.gait.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert. Summary skips blank text and non-positive
 * numbers, e.g. age 70 and height 165 with the rest blank gives "70岁 · 165cm".
 */
@Entity(tableName = "subjects")
data class SubjectRecord(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val userName: String = "",
    val gender: String = "",
    val age: Int = 0,
    val heightCm: Int = 0,
    val healthStatus: String = "",
    val conditionNote: String = "",
    val phonePosition: String = "",
    val updatedAtMs: Long = 0L,
) {
    /** One-line human description of the filled-in subject fields. */
    val summary: String
        get() = listOfNotNull(
            gender.takeIf { it.isNotBlank() },
            age.takeIf { it > 0 }?.let { "${it}岁" },
            heightCm.takeIf { it > 0 }?.let { "${it}cm" },
            healthStatus.takeIf { it.isNotBlank() },
            phonePosition.takeIf { it.isNotBlank() },
        ).joinToString(" · ").ifBlank { "未填写详细信息" }
}
