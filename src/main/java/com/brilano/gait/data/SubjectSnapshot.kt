/*
 * Holds subject form values as a plain value object, with no id or Room annotations.
 */
package com.brilano.gait.data

/** Lightweight form-values snapshot used to remember last-entered subject info. */
data class SubjectSnapshot(
    val userName: String = "",
    val gender: String = "",
    val age: Int = 0,
    val heightCm: Int = 0,
    val healthStatus: String = "",
    val conditionNote: String = "",
    val phonePosition: String = "",
) {
    /**
     * True when every field except conditionNote is blank or non-positive, so a note alone still
     * counts as empty.
     */
    val isEmpty: Boolean
        get() = userName.isBlank() && gender.isBlank() && age <= 0 && heightCm <= 0 &&
            healthStatus.isBlank() && phonePosition.isBlank()
}
