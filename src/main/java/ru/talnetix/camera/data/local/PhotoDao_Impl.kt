/*
 * Maps rows of the photos table to PhotoEntity objects and back, implementing PhotoDao on a
 * RoomDatabase. Writes go through one reusable insert adapter that binds all 22 columns, plus
 * parameterised DELETE and UPDATE statements. Reads share one column-by-column mapping, which is
 * written out separately in observeAll, observeById and getById. The two observe methods return
 * flows that rerun their query each time the photos table is reported changed; the suspend methods
 * run once, either read-only or inside a write transaction. The location source passes through one
 * shared converter instance in both directions, so the readers can decode what insert stores.
 */
package ru.talnetix.camera.data.local

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement

import kotlin.reflect.KClass

import kotlinx.coroutines.flow.Flow

import ru.talnetix.camera.domain.model.LocationSource

/**
 * The suppressed naming warnings cover the underscore-prefixed class, field and local names used
 * throughout, such as PhotoDao_Impl and _tmpId.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "NAME_SHADOWING",
    "REDUNDANT_NULLABLE",
    "PLATFORM_CLASS_MAPPED_TO_KOTLIN",
    "FunctionName",
    "LocalVariableName",
)
/**
 * Takes the database that every statement runs against; its three fields are assigned once and
 * never reassigned.
 */
public class PhotoDao_Impl(
    __db: RoomDatabase,
) : PhotoDao {
  /**
   * Source of connections for every method; performSuspending and createFlow receive it and choose
   * the connection and transaction mode.
   */
  private val __db: RoomDatabase

  /**
   * One converter instance serves insert and all three row readers. Writing with
   * locationSourceToString and reading with stringToLocationSource on the same instance keeps
   * stored values decodable.
   */
  private val __roomConverters = RoomConverters()

  /**
   * Built once in init and reused for every insert call, so the SQL text and binding logic are not
   * rebuilt for each row.
   */
  private val __insertAdapterOfPhotoEntity: EntityInsertAdapter<PhotoEntity>
  init {
    this.__db = __db
    // The column list in createQuery and the indices in bind must stay in the same order, because
    // placeholders are bound by position, not by name.
    this.__insertAdapterOfPhotoEntity = object : EntityInsertAdapter<PhotoEntity>() {
      // INSERT OR ABORT means a constraint violation, such as a repeated unique key, aborts this
      // statement and makes insert throw, rather than replacing or skipping the existing row. The
      // 22 placeholders match the 22 listed columns.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `photos` (`id`,`short_id`,`captured_at_utc`,`timezone`,`latitude`,`longitude`,`accuracy_meters`,`forestry`,`district_forestry`,`quarter`,`allotment`,`location_source`,`user_name`,`organization`,`device_model`,`original_uri`,`stamped_uri`,`thumbnail_uri`,`original_sha256`,`stamped_sha256`,`created_at`,`updated_at`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // SQLite parameter indices start at 1, so index N binds the Nth column named in createQuery;
      // for example, index 12 is location_source.
      protected override fun bind(statement: SQLiteStatement, entity: PhotoEntity) {
        statement.bindText(1, entity.id)
        statement.bindText(2, entity.shortId)
        statement.bindLong(3, entity.capturedAtUtc)
        statement.bindText(4, entity.timezone)
        statement.bindDouble(5, entity.latitude)
        statement.bindDouble(6, entity.longitude)
        // Nullable properties bind an explicit SQL NULL when absent. Accuracy is widened from
        // Float to Double exactly: 0.1f is stored as 0.10000000149011612 and narrows back to 0.1f
        // on read.
        val _tmpAccuracyMeters: Float? = entity.accuracyMeters
        if (_tmpAccuracyMeters == null) {
          statement.bindNull(7)
        } else {
          statement.bindDouble(7, _tmpAccuracyMeters.toDouble())
        }
        val _tmpForestry: String? = entity.forestry
        if (_tmpForestry == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpForestry)
        }
        val _tmpDistrictForestry: String? = entity.districtForestry
        if (_tmpDistrictForestry == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpDistrictForestry)
        }
        val _tmpQuarter: String? = entity.quarter
        if (_tmpQuarter == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpQuarter)
        }
        val _tmpAllotment: String? = entity.allotment
        if (_tmpAllotment == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpAllotment)
        }
        // The location source is non-null and always passes through the converter, so this adapter
        // never writes NULL to location_source.
        val _tmp: String = __roomConverters.locationSourceToString(entity.locationSource)
        statement.bindText(12, _tmp)
        val _tmpUserName: String? = entity.userName
        if (_tmpUserName == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpUserName)
        }
        val _tmpOrganization: String? = entity.organization
        if (_tmpOrganization == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpOrganization)
        }
        // device_model, stamped_uri and stamped_sha256 are non-null properties, so they are bound
        // directly with no null branch.
        statement.bindText(15, entity.deviceModel)
        val _tmpOriginalUri: String? = entity.originalUri
        if (_tmpOriginalUri == null) {
          statement.bindNull(16)
        } else {
          statement.bindText(16, _tmpOriginalUri)
        }
        statement.bindText(17, entity.stampedUri)
        val _tmpThumbnailUri: String? = entity.thumbnailUri
        if (_tmpThumbnailUri == null) {
          statement.bindNull(18)
        } else {
          statement.bindText(18, _tmpThumbnailUri)
        }
        val _tmpOriginalSha256: String? = entity.originalSha256
        if (_tmpOriginalSha256 == null) {
          statement.bindNull(19)
        } else {
          statement.bindText(19, _tmpOriginalSha256)
        }
        statement.bindText(20, entity.stampedSha256)
        // Both timestamps are stored exactly as the caller set them on the entity; the adapter
        // fills in no time of its own.
        statement.bindLong(21, entity.createdAt)
        statement.bindLong(22, entity.updatedAt)
      }
    }
  }

  /**
   * Runs as a write inside a transaction and returns nothing; a constraint failure from OR ABORT
   * reaches the caller as an exception from this suspend call.
   */
  public override suspend fun insert(photo: PhotoEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPhotoEntity.insert(_connection, photo)
  }

  /**
   * Emits the whole table newest first by captured_at_utc, then emits again on each change to
   * photos. An empty table yields an empty list, not a missing emission, and rows with equal
   * captured_at_utc have no defined relative order.
   */
  public override fun observeAll(): Flow<List<PhotoEntity>> {
    val _sql: String = "SELECT * FROM photos ORDER BY captured_at_utc DESC"
    // False keeps the query out of a transaction. The table array is what change tracking watches,
    // so writes to other tables do not retrigger this flow.
    return createFlow(__db, false, arrayOf("photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Column positions are looked up by name on each run instead of being assumed from SELECT
        // *, so a different physical column order still maps correctly. A missing column throws
        // here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShortId: Int = getColumnIndexOrThrow(_stmt, "short_id")
        val _columnIndexOfCapturedAtUtc: Int = getColumnIndexOrThrow(_stmt, "captured_at_utc")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracy_meters")
        val _columnIndexOfForestry: Int = getColumnIndexOrThrow(_stmt, "forestry")
        val _columnIndexOfDistrictForestry: Int = getColumnIndexOrThrow(_stmt, "district_forestry")
        val _columnIndexOfQuarter: Int = getColumnIndexOrThrow(_stmt, "quarter")
        val _columnIndexOfAllotment: Int = getColumnIndexOrThrow(_stmt, "allotment")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "location_source")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "user_name")
        val _columnIndexOfOrganization: Int = getColumnIndexOrThrow(_stmt, "organization")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "device_model")
        val _columnIndexOfOriginalUri: Int = getColumnIndexOrThrow(_stmt, "original_uri")
        val _columnIndexOfStampedUri: Int = getColumnIndexOrThrow(_stmt, "stamped_uri")
        val _columnIndexOfThumbnailUri: Int = getColumnIndexOrThrow(_stmt, "thumbnail_uri")
        val _columnIndexOfOriginalSha256: Int = getColumnIndexOrThrow(_stmt, "original_sha256")
        val _columnIndexOfStampedSha256: Int = getColumnIndexOrThrow(_stmt, "stamped_sha256")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: MutableList<PhotoEntity> = mutableListOf()
        // Each step moves to the next row and returns false after the last one, which ends the
        // loop.
        while (_stmt.step()) {
          val _item: PhotoEntity
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShortId: String
          _tmpShortId = _stmt.getText(_columnIndexOfShortId)
          val _tmpCapturedAtUtc: Long
          _tmpCapturedAtUtc = _stmt.getLong(_columnIndexOfCapturedAtUtc)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          // Each nullable column is checked with isNull before it is read, so SQL NULL becomes
          // Kotlin null instead of whatever the typed getter returns for NULL.
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            // The stored double is narrowed back to Float. For a value written by insert, this
            // restores the original float exactly.
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpForestry: String?
          if (_stmt.isNull(_columnIndexOfForestry)) {
            _tmpForestry = null
          } else {
            _tmpForestry = _stmt.getText(_columnIndexOfForestry)
          }
          val _tmpDistrictForestry: String?
          if (_stmt.isNull(_columnIndexOfDistrictForestry)) {
            _tmpDistrictForestry = null
          } else {
            _tmpDistrictForestry = _stmt.getText(_columnIndexOfDistrictForestry)
          }
          val _tmpQuarter: String?
          if (_stmt.isNull(_columnIndexOfQuarter)) {
            _tmpQuarter = null
          } else {
            _tmpQuarter = _stmt.getText(_columnIndexOfQuarter)
          }
          val _tmpAllotment: String?
          if (_stmt.isNull(_columnIndexOfAllotment)) {
            _tmpAllotment = null
          } else {
            _tmpAllotment = _stmt.getText(_columnIndexOfAllotment)
          }
          val _tmp: String
          // Read as text, then decoded by the same converter instance that encoded it on insert.
          _tmp = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationSource: LocationSource
          _tmpLocationSource = __roomConverters.stringToLocationSource(_tmp)
          val _tmpUserName: String?
          if (_stmt.isNull(_columnIndexOfUserName)) {
            _tmpUserName = null
          } else {
            _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          }
          val _tmpOrganization: String?
          if (_stmt.isNull(_columnIndexOfOrganization)) {
            _tmpOrganization = null
          } else {
            _tmpOrganization = _stmt.getText(_columnIndexOfOrganization)
          }
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpOriginalUri: String?
          if (_stmt.isNull(_columnIndexOfOriginalUri)) {
            _tmpOriginalUri = null
          } else {
            _tmpOriginalUri = _stmt.getText(_columnIndexOfOriginalUri)
          }
          val _tmpStampedUri: String
          _tmpStampedUri = _stmt.getText(_columnIndexOfStampedUri)
          val _tmpThumbnailUri: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUri)) {
            _tmpThumbnailUri = null
          } else {
            _tmpThumbnailUri = _stmt.getText(_columnIndexOfThumbnailUri)
          }
          val _tmpOriginalSha256: String?
          if (_stmt.isNull(_columnIndexOfOriginalSha256)) {
            _tmpOriginalSha256 = null
          } else {
            _tmpOriginalSha256 = _stmt.getText(_columnIndexOfOriginalSha256)
          }
          val _tmpStampedSha256: String
          _tmpStampedSha256 = _stmt.getText(_columnIndexOfStampedSha256)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          // The arguments are positional and must follow PhotoEntity's constructor order. Many
          // neighbours share a type, such as the run of String? fields, so a swapped order would
          // still compile but silently put values in the wrong fields.
          _item =
              PhotoEntity(_tmpId,_tmpShortId,_tmpCapturedAtUtc,_tmpTimezone,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpForestry,_tmpDistrictForestry,_tmpQuarter,_tmpAllotment,_tmpLocationSource,_tmpUserName,_tmpOrganization,_tmpDeviceModel,_tmpOriginalUri,_tmpStampedUri,_tmpThumbnailUri,_tmpOriginalSha256,_tmpStampedSha256,_tmpCreatedAt,_tmpUpdatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement even when a column lookup, read or conversion
        // throws.
        _stmt.close()
      }
    }
  }

  /**
   * Uses the same mapping as observeAll, but for one id. It emits null while no row has that id
   * and re-emits after each change to photos, so a later insert or delete of that id is seen.
   */
  public override fun observeById(id: String): Flow<PhotoEntity?> {
    val _sql: String = "SELECT * FROM photos WHERE id = ? LIMIT 1"
    return createFlow(__db, false, arrayOf("photos")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The id fills the only placeholder, at index 1.
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShortId: Int = getColumnIndexOrThrow(_stmt, "short_id")
        val _columnIndexOfCapturedAtUtc: Int = getColumnIndexOrThrow(_stmt, "captured_at_utc")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracy_meters")
        val _columnIndexOfForestry: Int = getColumnIndexOrThrow(_stmt, "forestry")
        val _columnIndexOfDistrictForestry: Int = getColumnIndexOrThrow(_stmt, "district_forestry")
        val _columnIndexOfQuarter: Int = getColumnIndexOrThrow(_stmt, "quarter")
        val _columnIndexOfAllotment: Int = getColumnIndexOrThrow(_stmt, "allotment")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "location_source")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "user_name")
        val _columnIndexOfOrganization: Int = getColumnIndexOrThrow(_stmt, "organization")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "device_model")
        val _columnIndexOfOriginalUri: Int = getColumnIndexOrThrow(_stmt, "original_uri")
        val _columnIndexOfStampedUri: Int = getColumnIndexOrThrow(_stmt, "stamped_uri")
        val _columnIndexOfThumbnailUri: Int = getColumnIndexOrThrow(_stmt, "thumbnail_uri")
        val _columnIndexOfOriginalSha256: Int = getColumnIndexOrThrow(_stmt, "original_sha256")
        val _columnIndexOfStampedSha256: Int = getColumnIndexOrThrow(_stmt, "stamped_sha256")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PhotoEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShortId: String
          _tmpShortId = _stmt.getText(_columnIndexOfShortId)
          val _tmpCapturedAtUtc: Long
          _tmpCapturedAtUtc = _stmt.getLong(_columnIndexOfCapturedAtUtc)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpForestry: String?
          if (_stmt.isNull(_columnIndexOfForestry)) {
            _tmpForestry = null
          } else {
            _tmpForestry = _stmt.getText(_columnIndexOfForestry)
          }
          val _tmpDistrictForestry: String?
          if (_stmt.isNull(_columnIndexOfDistrictForestry)) {
            _tmpDistrictForestry = null
          } else {
            _tmpDistrictForestry = _stmt.getText(_columnIndexOfDistrictForestry)
          }
          val _tmpQuarter: String?
          if (_stmt.isNull(_columnIndexOfQuarter)) {
            _tmpQuarter = null
          } else {
            _tmpQuarter = _stmt.getText(_columnIndexOfQuarter)
          }
          val _tmpAllotment: String?
          if (_stmt.isNull(_columnIndexOfAllotment)) {
            _tmpAllotment = null
          } else {
            _tmpAllotment = _stmt.getText(_columnIndexOfAllotment)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationSource: LocationSource
          _tmpLocationSource = __roomConverters.stringToLocationSource(_tmp)
          val _tmpUserName: String?
          if (_stmt.isNull(_columnIndexOfUserName)) {
            _tmpUserName = null
          } else {
            _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          }
          val _tmpOrganization: String?
          if (_stmt.isNull(_columnIndexOfOrganization)) {
            _tmpOrganization = null
          } else {
            _tmpOrganization = _stmt.getText(_columnIndexOfOrganization)
          }
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpOriginalUri: String?
          if (_stmt.isNull(_columnIndexOfOriginalUri)) {
            _tmpOriginalUri = null
          } else {
            _tmpOriginalUri = _stmt.getText(_columnIndexOfOriginalUri)
          }
          val _tmpStampedUri: String
          _tmpStampedUri = _stmt.getText(_columnIndexOfStampedUri)
          val _tmpThumbnailUri: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUri)) {
            _tmpThumbnailUri = null
          } else {
            _tmpThumbnailUri = _stmt.getText(_columnIndexOfThumbnailUri)
          }
          val _tmpOriginalSha256: String?
          if (_stmt.isNull(_columnIndexOfOriginalSha256)) {
            _tmpOriginalSha256 = null
          } else {
            _tmpOriginalSha256 = _stmt.getText(_columnIndexOfOriginalSha256)
          }
          val _tmpStampedSha256: String
          _tmpStampedSha256 = _stmt.getText(_columnIndexOfStampedSha256)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              PhotoEntity(_tmpId,_tmpShortId,_tmpCapturedAtUtc,_tmpTimezone,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpForestry,_tmpDistrictForestry,_tmpQuarter,_tmpAllotment,_tmpLocationSource,_tmpUserName,_tmpOrganization,_tmpDeviceModel,_tmpOriginalUri,_tmpStampedUri,_tmpThumbnailUri,_tmpOriginalSha256,_tmpStampedSha256,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot read of the row that observeById watches. True and false mark the work as read-only
   * and outside a transaction; the result is null when no row has the id.
   */
  public override suspend fun getById(id: String): PhotoEntity? {
    val _sql: String = "SELECT * FROM photos WHERE id = ? LIMIT 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfShortId: Int = getColumnIndexOrThrow(_stmt, "short_id")
        val _columnIndexOfCapturedAtUtc: Int = getColumnIndexOrThrow(_stmt, "captured_at_utc")
        val _columnIndexOfTimezone: Int = getColumnIndexOrThrow(_stmt, "timezone")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "accuracy_meters")
        val _columnIndexOfForestry: Int = getColumnIndexOrThrow(_stmt, "forestry")
        val _columnIndexOfDistrictForestry: Int = getColumnIndexOrThrow(_stmt, "district_forestry")
        val _columnIndexOfQuarter: Int = getColumnIndexOrThrow(_stmt, "quarter")
        val _columnIndexOfAllotment: Int = getColumnIndexOrThrow(_stmt, "allotment")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "location_source")
        val _columnIndexOfUserName: Int = getColumnIndexOrThrow(_stmt, "user_name")
        val _columnIndexOfOrganization: Int = getColumnIndexOrThrow(_stmt, "organization")
        val _columnIndexOfDeviceModel: Int = getColumnIndexOrThrow(_stmt, "device_model")
        val _columnIndexOfOriginalUri: Int = getColumnIndexOrThrow(_stmt, "original_uri")
        val _columnIndexOfStampedUri: Int = getColumnIndexOrThrow(_stmt, "stamped_uri")
        val _columnIndexOfThumbnailUri: Int = getColumnIndexOrThrow(_stmt, "thumbnail_uri")
        val _columnIndexOfOriginalSha256: Int = getColumnIndexOrThrow(_stmt, "original_sha256")
        val _columnIndexOfStampedSha256: Int = getColumnIndexOrThrow(_stmt, "stamped_sha256")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "created_at")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updated_at")
        val _result: PhotoEntity?
        if (_stmt.step()) {
          val _tmpId: String
          _tmpId = _stmt.getText(_columnIndexOfId)
          val _tmpShortId: String
          _tmpShortId = _stmt.getText(_columnIndexOfShortId)
          val _tmpCapturedAtUtc: Long
          _tmpCapturedAtUtc = _stmt.getLong(_columnIndexOfCapturedAtUtc)
          val _tmpTimezone: String
          _tmpTimezone = _stmt.getText(_columnIndexOfTimezone)
          val _tmpLatitude: Double
          _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          val _tmpLongitude: Double
          _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          val _tmpAccuracyMeters: Float?
          if (_stmt.isNull(_columnIndexOfAccuracyMeters)) {
            _tmpAccuracyMeters = null
          } else {
            _tmpAccuracyMeters = _stmt.getDouble(_columnIndexOfAccuracyMeters).toFloat()
          }
          val _tmpForestry: String?
          if (_stmt.isNull(_columnIndexOfForestry)) {
            _tmpForestry = null
          } else {
            _tmpForestry = _stmt.getText(_columnIndexOfForestry)
          }
          val _tmpDistrictForestry: String?
          if (_stmt.isNull(_columnIndexOfDistrictForestry)) {
            _tmpDistrictForestry = null
          } else {
            _tmpDistrictForestry = _stmt.getText(_columnIndexOfDistrictForestry)
          }
          val _tmpQuarter: String?
          if (_stmt.isNull(_columnIndexOfQuarter)) {
            _tmpQuarter = null
          } else {
            _tmpQuarter = _stmt.getText(_columnIndexOfQuarter)
          }
          val _tmpAllotment: String?
          if (_stmt.isNull(_columnIndexOfAllotment)) {
            _tmpAllotment = null
          } else {
            _tmpAllotment = _stmt.getText(_columnIndexOfAllotment)
          }
          val _tmp: String
          _tmp = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationSource: LocationSource
          _tmpLocationSource = __roomConverters.stringToLocationSource(_tmp)
          val _tmpUserName: String?
          if (_stmt.isNull(_columnIndexOfUserName)) {
            _tmpUserName = null
          } else {
            _tmpUserName = _stmt.getText(_columnIndexOfUserName)
          }
          val _tmpOrganization: String?
          if (_stmt.isNull(_columnIndexOfOrganization)) {
            _tmpOrganization = null
          } else {
            _tmpOrganization = _stmt.getText(_columnIndexOfOrganization)
          }
          val _tmpDeviceModel: String
          _tmpDeviceModel = _stmt.getText(_columnIndexOfDeviceModel)
          val _tmpOriginalUri: String?
          if (_stmt.isNull(_columnIndexOfOriginalUri)) {
            _tmpOriginalUri = null
          } else {
            _tmpOriginalUri = _stmt.getText(_columnIndexOfOriginalUri)
          }
          val _tmpStampedUri: String
          _tmpStampedUri = _stmt.getText(_columnIndexOfStampedUri)
          val _tmpThumbnailUri: String?
          if (_stmt.isNull(_columnIndexOfThumbnailUri)) {
            _tmpThumbnailUri = null
          } else {
            _tmpThumbnailUri = _stmt.getText(_columnIndexOfThumbnailUri)
          }
          val _tmpOriginalSha256: String?
          if (_stmt.isNull(_columnIndexOfOriginalSha256)) {
            _tmpOriginalSha256 = null
          } else {
            _tmpOriginalSha256 = _stmt.getText(_columnIndexOfOriginalSha256)
          }
          val _tmpStampedSha256: String
          _tmpStampedSha256 = _stmt.getText(_columnIndexOfStampedSha256)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          _result =
              PhotoEntity(_tmpId,_tmpShortId,_tmpCapturedAtUtc,_tmpTimezone,_tmpLatitude,_tmpLongitude,_tmpAccuracyMeters,_tmpForestry,_tmpDistrictForestry,_tmpQuarter,_tmpAllotment,_tmpLocationSource,_tmpUserName,_tmpOrganization,_tmpDeviceModel,_tmpOriginalUri,_tmpStampedUri,_tmpThumbnailUri,_tmpOriginalSha256,_tmpStampedSha256,_tmpCreatedAt,_tmpUpdatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Collects every non-null thumbnail_uri in whatever order SQLite returns them. The WHERE clause
   * excludes rows without a thumbnail, so the list may be empty but never holds null.
   */
  public override suspend fun thumbnailUris(): List<String> {
    val _sql: String = "SELECT thumbnail_uri FROM photos WHERE thumbnail_uri IS NOT NULL"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Only one column is selected, so it sits at result index 0; result columns count from
          // 0, while bind parameters count from 1.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the matching rows inside a write transaction and returns how many the statement
   * removed. For example, it returns 1 when a row with that id existed and 0 when none did.
   */
  public override suspend fun deleteById(id: String): Int {
    val _sql: String = "DELETE FROM photos WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, id)
        // A single step runs the DELETE to completion; the statement produces no result rows.
        _stmt.step()
        // Reads the changed-row count of the last statement on this same connection, so it must
        // run after step and within this block.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The UPDATE has no WHERE clause, so every row in photos loses its thumbnail_uri and gets the
   * same updated_at; on an empty table it changes nothing. After it completes, thumbnailUris finds
   * no rows until an insert stores a thumbnail again.
   */
  public override suspend fun clearThumbnailReferences(updatedAt: Long) {
    val _sql: String = "UPDATE photos SET thumbnail_uri = NULL, updated_at = ?"
    performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // updatedAt fills the only placeholder; thumbnail_uri is cleared by the literal NULL in
        // the SQL, not by a parameter.
        _stmt.bindLong(_argIndex, updatedAt)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists converter classes the database must supply to this class. The list is empty, and the
   * converter used here is created by this class itself.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
