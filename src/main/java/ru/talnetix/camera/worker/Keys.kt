/*
 * Holds the Data key names shared by the draft conversion and the worker. The name written by
 * toWorkData must match the one read back, or that field is lost. ID is also reused for the
 * worker's success output, and ERROR carries its failure message.
 */
package ru.talnetix.camera.worker

object Keys {
    const val ID = "photo_id"
    const val SHORT_ID = "short_id"
    const val TEMP_PATH = "temp_path"
    const val CAPTURED_AT = "captured_at"
    const val TIMEZONE = "timezone"
    const val LATITUDE = "latitude"
    const val LONGITUDE = "longitude"
    const val HAS_ACCURACY = "has_accuracy"
    const val ACCURACY = "accuracy"
    const val FORESTRY = "forestry"
    const val DISTRICT_FORESTRY = "district_forestry"
    const val QUARTER = "quarter"
    const val ALLOTMENT = "allotment"
    const val LOCATION_SOURCE = "location_source"
    const val USER_NAME = "user_name"
    const val ORGANIZATION = "organization"
    const val DEVICE_MODEL = "device_model"
    const val LOGO_URI = "logo_uri"
    const val PANEL_FORMAT = "panel_format"
    const val SAVE_ORIGINAL = "save_original"
    const val ADD_TO_GALLERY = "add_to_gallery"
    const val ERROR = "error"
}
