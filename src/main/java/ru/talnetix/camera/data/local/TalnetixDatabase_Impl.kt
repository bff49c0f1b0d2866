package ru.talnetix.camera.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

import kotlin.collections.List
import kotlin.collections.Map
import kotlin.collections.MutableList
import kotlin.collections.MutableMap
import kotlin.collections.MutableSet
import kotlin.collections.Set
import kotlin.reflect.KClass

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
 * Room implementation of TalnetixDatabase. Room.databaseBuilder finds it by name (the database
 * class name plus `_Impl`, same package) and creates it through its no-argument constructor.
 */
public class TalnetixDatabase_Impl : TalnetixDatabase() {
  /**
   * The DAO is created on first use and then shared, so every caller sees the same instance.
   */
  private val _photoDao: Lazy<PhotoDao> = lazy {
    PhotoDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 with the schema's identity hash. Room stores the hash in room_master_table and, on
    // every open of an existing file, compares it with this one; a mismatch at the same version
    // fails the open instead of reading a table of another shape.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1,
        "5c226eb38beaa7991682cd8c2913375d", "5200f604ce03ae339cdc8a86b7c64198") {
      // The column list must match what PhotoDao_Impl writes and reads, name for name. NOT NULL
      // follows PhotoEntity's non-null properties, and id is the primary key.
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `photos` (`id` TEXT NOT NULL, `short_id` TEXT NOT NULL, `captured_at_utc` INTEGER NOT NULL, `timezone` TEXT NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `accuracy_meters` REAL, `forestry` TEXT, `district_forestry` TEXT, `quarter` TEXT, `allotment` TEXT, `location_source` TEXT NOT NULL, `user_name` TEXT, `organization` TEXT, `device_model` TEXT NOT NULL, `original_uri` TEXT, `stamped_uri` TEXT NOT NULL, `thumbnail_uri` TEXT, `original_sha256` TEXT, `stamped_sha256` TEXT NOT NULL, `created_at` INTEGER NOT NULL, `updated_at` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '5c226eb38beaa7991682cd8c2913375d')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `photos`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // The invalidation tracker is set up on every open, so the flows in PhotoDao_Impl are told
      // about writes to `photos`.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      /**
       * Compares the photos table found in the file with the one this class creates: every column's
       * name, type affinity, NOT NULL and primary key position.
       */
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsPhotos: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPhotos.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("short_id", TableInfo.Column("short_id", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("captured_at_utc", TableInfo.Column("captured_at_utc", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("timezone", TableInfo.Column("timezone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("latitude", TableInfo.Column("latitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("longitude", TableInfo.Column("longitude", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("accuracy_meters", TableInfo.Column("accuracy_meters", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("forestry", TableInfo.Column("forestry", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("district_forestry", TableInfo.Column("district_forestry", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("quarter", TableInfo.Column("quarter", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("allotment", TableInfo.Column("allotment", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("location_source", TableInfo.Column("location_source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("user_name", TableInfo.Column("user_name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("organization", TableInfo.Column("organization", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("device_model", TableInfo.Column("device_model", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("original_uri", TableInfo.Column("original_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("stamped_uri", TableInfo.Column("stamped_uri", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("thumbnail_uri", TableInfo.Column("thumbnail_uri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("original_sha256", TableInfo.Column("original_sha256", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("stamped_sha256", TableInfo.Column("stamped_sha256", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("created_at", TableInfo.Column("created_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPhotos.put("updated_at", TableInfo.Column("updated_at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPhotos: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPhotos: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPhotos: TableInfo = TableInfo("photos", _columnsPhotos, _foreignKeysPhotos,
            _indicesPhotos)
        val _existingPhotos: TableInfo = read(connection, "photos")
        if (!_infoPhotos.equals(_existingPhotos)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |photos(ru.talnetix.camera.data.local.PhotoEntity).
              | Expected:
              |""".trimMargin() + _infoPhotos + """
              |
              | Found:
              |""".trimMargin() + _existingPhotos)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * `photos` is the only observed table; it has no shadow tables and there are no views.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "photos")
  }

  public override fun clearAllTables() {
    super.performClear(false, "photos")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PhotoDao::class, PhotoDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun photoDao(): PhotoDao = _photoDao.value
}
