/*
 * Keeps a SQLite catalog of provider streams and categories plus an EPG guide, loaded through
 * per-run staging tables and promoted to the active tables inside one transaction. A caller opens
 * a run with beginRun and fills staging with StagingWriter or EpgStagingWriter. It may check the
 * staged rows with validateStaging, then ends the run with activate or activateEpg, with
 * markUnchanged, or with failRun. Each run's row in sync_runs collects its state, counts and
 * per-phase timings, and source_meta keeps ETag, Last-Modified and a content hash per provider and
 * source kind. startupCleanup fails runs left open by an earlier process and wipes their staging.
 */
package com.daltanor.ingest

import android.content.Context
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.database.sqlite.SQLiteStatement
import java.io.File

/**
 * Base SQLite do catálogo (`catalog.db`): snapshot ATIVO de `streams` + `categories`, staging por
 * run (`streams_staging`/`categories_staging`), faixa EPG (`epg_channels`/`epg_programmes`/
 * `epg_channel_map`) com staging próprio e registro de runs em `sync_runs`. WAL + NORMAL + busy_timeout.
 */
class CatalogDb(context: Context) : SQLiteOpenHelper(context, NAME, null, VERSION) {

    /**
     * Path of the main database file; both activations append "-wal" to it to measure the
     * write-ahead log before checkpointing.
     */
    val dbFile: File = context.getDatabasePath(NAME)

    override fun onConfigure(db: SQLiteDatabase) {
        db.enableWriteAheadLogging()
        // PRAGMAs executados via cursor.
        listOf(
            "PRAGMA busy_timeout = 8000",
            "PRAGMA synchronous = NORMAL",
            // temp_store=MEMORY: tabelas e índices temporários (ex.: act_diff) ficam em memória.
            "PRAGMA temp_store = MEMORY",
        ).forEach { sql -> db.rawQuery(sql, null).use { it.moveToFirst() } }
    }

    /**
     * Builds the full current schema for a fresh install, so it must produce the same layout that
     * onUpgrade reaches from any older version.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE schema_meta (key TEXT PRIMARY KEY, value TEXT)")
        // schema_version comes from the VERSION constant and is refreshed by onUpgrade;
        // key_version starts at 1 and nothing in this class changes it.
        db.execSQL("INSERT INTO schema_meta(key,value) VALUES ('schema_version','$VERSION'),('key_version','1')")
        db.execSQL("CREATE TABLE providers_meta (provider_id INTEGER PRIMARY KEY, name TEXT NOT NULL)")
        // One row per provider and source kind. source_url_hash is not part of the key, so a new
        // source URL overwrites the same row, and lookups that also filter on the hash then find
        // nothing until the next success.
        db.execSQL(
            """CREATE TABLE source_meta (
            provider_id INTEGER NOT NULL, source_kind TEXT NOT NULL, source_url_hash TEXT,
            etag TEXT, last_modified TEXT, last_success_at INTEGER, content_hash TEXT,
            PRIMARY KEY (provider_id, source_kind))""".trimIndent(),
        )
        // One row per sync run. state goes from running to activated or failed; this class treats
        // 'validated' as an open state but never sets it. The ms_* and byte columns are filled by
        // recordRunMetrics and the two activate methods.
        db.execSQL(
            """CREATE TABLE sync_runs (
            run_id INTEGER PRIMARY KEY AUTOINCREMENT, provider_id INTEGER NOT NULL, kind TEXT NOT NULL,
            state TEXT NOT NULL, started_at INTEGER NOT NULL, finished_at INTEGER, message TEXT,
            items INTEGER DEFAULT 0, inserted INTEGER DEFAULT 0, updated INTEGER DEFAULT 0,
            removed INTEGER DEFAULT 0, collisions INTEGER DEFAULT 0,
            ms_download INTEGER DEFAULT 0, ms_parse INTEGER DEFAULT 0, ms_activate INTEGER DEFAULT 0,
            ms_cleanup INTEGER DEFAULT 0, wal_bytes INTEGER DEFAULT 0, ms_checkpoint INTEGER DEFAULT 0,
            bytes_downloaded INTEGER DEFAULT 0, ms_parse_cpu INTEGER DEFAULT 0)""".trimIndent(),
        )
        // id is the surrogate key that streams.category_id points to; the logical key is provider,
        // category_key and stream_type, which activation uses to match staging rows.
        db.execSQL(
            """CREATE TABLE categories (
            id INTEGER PRIMARY KEY AUTOINCREMENT, provider_id INTEGER NOT NULL, category_key TEXT NOT NULL,
            name TEXT NOT NULL, stream_type TEXT NOT NULL,
            UNIQUE(provider_id, category_key, stream_type))""".trimIndent(),
        )
        // The UNIQUE on provider, stream_key and stream_type is what INSERT OR IGNORE relies on
        // during activation to skip existing keys, and it also serves the diff join's lookup by
        // key.
        db.execSQL(
            """CREATE TABLE streams (
            id INTEGER PRIMARY KEY AUTOINCREMENT, provider_id INTEGER NOT NULL, category_id INTEGER NOT NULL,
            stream_key TEXT NOT NULL, key_version INTEGER NOT NULL,
            name TEXT NOT NULL, stream_url TEXT NOT NULL, stream_icon TEXT,
            stream_type TEXT NOT NULL, tvg_id TEXT, series_group_key TEXT,
            UNIQUE(provider_id, stream_key, stream_type))""".trimIndent(),
        )
        // Índices secundários de streams; a unicidade vem do UNIQUE da tabela.
        createStreamsSecondaryIndexes(db)
        // createStaging drops any staging tables that already exist, which makes it reusable from
        // onUpgrade.
        createStaging(db)
        createEpgSchema(db)
    }

    // --- EPG: faixa ativa + mapa canal→stream + staging próprio ---

    private fun createEpgSchema(db: SQLiteDatabase) {
        // Active guide channels, one row per provider and channel id. name_key is the normalized
        // name used for name matching and is indexed together with provider_id.
        db.execSQL(
            """CREATE TABLE epg_channels (
            provider_id INTEGER NOT NULL, channel_id TEXT NOT NULL, display_name TEXT NOT NULL, name_key TEXT NOT NULL,
            PRIMARY KEY (provider_id, channel_id))""".trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_epg_channels_name ON epg_channels(provider_id, name_key)")
        // Programmes have no primary key, so every staged row is copied as is, repeats included;
        // the index orders rows by provider, channel, start and end.
        db.execSQL(
            """CREATE TABLE epg_programmes (
            provider_id INTEGER NOT NULL, channel_id TEXT NOT NULL, start_at INTEGER NOT NULL, end_at INTEGER NOT NULL,
            title TEXT NOT NULL, description TEXT)""".trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_epg_prog_lookup ON epg_programmes(provider_id, channel_id, start_at, end_at)")
        // The primary key allows at most one mapped XMLTV channel per stream. match_kind is
        // limited by CHECK to the two values activateEpg writes, and ambiguous is 1 when several
        // channels shared the matched name_key.
        db.execSQL(
            """CREATE TABLE epg_channel_map (
            provider_id INTEGER NOT NULL, stream_id INTEGER NOT NULL, xmltv_channel_id TEXT NOT NULL,
            match_kind TEXT NOT NULL CHECK (match_kind IN ('tvg-id','name')), ambiguous INTEGER NOT NULL DEFAULT 0,
            PRIMARY KEY (provider_id, stream_id))""".trimIndent(),
        )
        // Index for the reverse direction, from an XMLTV channel to its mapped streams.
        db.execSQL("CREATE INDEX idx_epg_map_channel ON epg_channel_map(provider_id, xmltv_channel_id)")
        // Staging EPG próprio, separado do staging de streams.
        db.execSQL(
            """CREATE TABLE epg_channels_staging (
            run_id INTEGER NOT NULL, provider_id INTEGER NOT NULL, channel_id TEXT NOT NULL, display_name TEXT NOT NULL,
            name_key TEXT NOT NULL, match_kind TEXT NOT NULL)""".trimIndent(),
        )
        // Programme staging mirrors epg_programmes plus run_id; channel staging also carries
        // match_kind, which is not copied into epg_channels.
        db.execSQL(
            """CREATE TABLE epg_programmes_staging (
            run_id INTEGER NOT NULL, provider_id INTEGER NOT NULL, channel_id TEXT NOT NULL, start_at INTEGER NOT NULL,
            end_at INTEGER NOT NULL, title TEXT NOT NULL, description TEXT)""".trimIndent(),
        )
    }

    /**
     * Called from onCreate and from two onUpgrade steps, so it must cope with tables that already
     * exist. Dropping them discards any rows staged by runs that are still open.
     */
    private fun createStaging(db: SQLiteDatabase) {
        // Staging é efêmero: se já existir, é recriado limpo.
        listOf("categories_staging", "streams_staging").forEach { t ->
            if (DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?", arrayOf(t)) > 0) {
                db.execSQL("DROP TABLE $t")
            }
        }
        db.execSQL(
            """CREATE TABLE categories_staging (
            run_id INTEGER NOT NULL, provider_id INTEGER NOT NULL, category_key TEXT NOT NULL,
            name TEXT NOT NULL, stream_type TEXT NOT NULL)""".trimIndent(),
        )
        // Streams in staging refer to their category by category_key, not id; activation resolves
        // the id by joining categories on provider, key and type.
        db.execSQL(
            """CREATE TABLE streams_staging (
            run_id INTEGER NOT NULL, provider_id INTEGER NOT NULL, stream_key TEXT NOT NULL,
            key_version INTEGER NOT NULL, category_key TEXT NOT NULL, name TEXT NOT NULL,
            stream_url TEXT NOT NULL, stream_icon TEXT, stream_type TEXT NOT NULL, tvg_id TEXT,
            series_group_key TEXT)""".trimIndent(),
        )
        // Sem índices aqui: os de staging são criados só antes da validação/ativação (buildStagingIndexes).
    }

    private fun columnExists(db: SQLiteDatabase, table: String, column: String): Boolean {
        db.rawQuery("PRAGMA table_info($table)", null).use { c ->
            val nameIdx = c.getColumnIndex("name")
            while (c.moveToNext()) if (c.getString(nameIdx) == column) return true
        }
        return false
    }

    /**
     * Exact-name lookup in sqlite_master; it makes the create and drop helpers idempotent across
     * repeated calls and upgrades.
     */
    private fun indexExists(db: SQLiteDatabase, name: String): Boolean =
        DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM sqlite_master WHERE type='index' AND name=?",
            arrayOf(name),
        ) > 0

    /**
     * beginTransactionNonExclusive starts in IMMEDIATE mode and takes the write lock up front. If
     * block throws, setTransactionSuccessful is skipped and endTransaction rolls back. Inside an
     * outer transaction, as in activate, a failed nested block makes the whole outer transaction
     * roll back.
     */
    private fun inWriteTx(db: SQLiteDatabase, block: () -> Unit) {
        db.beginTransactionNonExclusive()
        try {
            block()
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    // Envolve falhas de SQL com o nome da etapa da ativação.
    private inline fun <T> step(phase: String, block: () -> T): T =
        try {
            // Only SQLException is wrapped, under "activate/<phase>" with the original as cause;
            // any other exception passes through unchanged.
            block()
        } catch (error: SQLException) {
            throw IllegalStateException("activate/$phase: ${error.message}", error)
        }

    /**
     * name and def go into the DDL unescaped; def has the form table(columns), as in
     * STREAMS_SECONDARY_INDEXES.
     */
    private fun createIndexIfMissing(db: SQLiteDatabase, name: String, def: String) {
        if (!indexExists(db, name)) db.execSQL("CREATE INDEX $name ON $def")
    }

    private fun dropIndexIfPresent(db: SQLiteDatabase, name: String) {
        if (indexExists(db, name)) db.execSQL("DROP INDEX $name")
    }

    /**
     * Creates every entry of STREAMS_SECONDARY_INDEXES that is not yet present, so the same call
     * serves onCreate and the rebuild after a bulk load.
     */
    private fun createStreamsSecondaryIndexes(db: SQLiteDatabase) {
        inWriteTx(db) {
            for ((name, body) in STREAMS_SECONDARY_INDEXES) createIndexIfMissing(db, name, body)
        }
    }

    /** Remove os índices secundários de streams antes da carga em massa; o UNIQUE continua. */
    private fun dropStreamsSecondaryIndexes(db: SQLiteDatabase) {
        // When called from activate this runs inside the activation transaction, so a later
        // failure rolls the drop back and the indexes come back with it.
        inWriteTx(db) {
            for ((name, _) in STREAMS_SECONDARY_INDEXES) dropIndexIfPresent(db, name)
        }
    }

    /** Cria os índices de lookup do staging (idempotente). */
    fun buildStagingIndexes() {
        // Called by validateStaging and activate. Because beginRun drops these indexes, staging
        // writes skip index upkeep and the run pays for one index build. A failure surfaces as
        // activate/staging-índices.
        step("staging-índices") {
            val db = writableDatabase
            inWriteTx(db) {
                createIndexIfMissing(db, "idx_streams_staging_lookup", "streams_staging(run_id, provider_id, stream_key, stream_type)")
                createIndexIfMissing(db, "idx_categories_staging_lookup", "categories_staging(run_id, provider_id, category_key, stream_type)")
            }
        }
    }

    /** Remove os índices de lookup do staging, se existirem. */
    fun dropStagingIndexes() {
        // Reached from beginRun and after markUnchanged and activate, so each new run starts its
        // staging writes without lookup indexes.
        step("staging-drop-índices") {
            val db = writableDatabase
            inWriteTx(db) {
                dropIndexIfPresent(db, "idx_streams_staging_lookup")
                dropIndexIfPresent(db, "idx_categories_staging_lookup")
            }
        }
    }

    /**
     * Worked case from version 4: staging is recreated and its rows are lost, idx_streams_provider
     * is dropped, the EPG schema is created, and content_hash is added if missing. schema_version
     * is then set to 8.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Cada passo aplica-se a toda versão anterior, em ordem crescente.
        if (oldVersion < 2) createStaging(db)
        if (oldVersion < 3) db.execSQL("ALTER TABLE sync_runs ADD COLUMN ms_parse_cpu INTEGER DEFAULT 0")
        // The same index is listed in STREAMS_SECONDARY_INDEXES; createIndexIfMissing keeps the
        // two paths from clashing.
        if (oldVersion < 4) createIndexIfMissing(db, "idx_streams_provider_cat", "streams(provider_id, category_id)")
        // For versions below 2 staging is built twice; the second call drops what the first made
        // and ends on the current staging layout.
        if (oldVersion < 5) createStaging(db)
        if (oldVersion < 6) dropIndexIfPresent(db, "idx_streams_provider")
        // Uses plain CREATE TABLE, so it relies on the EPG tables being absent below version 7.
        if (oldVersion < 7) createEpgSchema(db)
        // The column check skips the ALTER when source_meta already has content_hash, where ALTER
        // would fail on a duplicate column.
        if (oldVersion < 8 && !columnExists(db, "source_meta", "content_hash")) {
            db.execSQL("ALTER TABLE source_meta ADD COLUMN content_hash TEXT")
        }
        // INSERT OR REPLACE keeps schema_version equal to VERSION after every upgrade; key_version
        // is left untouched.
        db.execSQL(
            "INSERT OR REPLACE INTO schema_meta(key,value) VALUES ('schema_version','$VERSION')",
        )
    }

    /**
     * Limpeza de inicialização: runs `running`/`validated` viram `failed` (abandonadas) e o
     * staging que não pertence a nenhuma run nesses estados é apagado.
     */
    fun startupCleanup() {
        // Both statements commit together. After the UPDATE no run is running or validated, so the
        // NOT IN subquery is empty and every staging row in all four tables is deleted. Calling
        // this while a run is in progress fails that run and wipes its staging.
        val db = writableDatabase
        db.beginTransactionNonExclusive()
        try {
            // now() is in seconds and goes straight into the SQL text, since it is a plain number.
            db.execSQL("UPDATE sync_runs SET state='failed', message='abandoned', finished_at=${now()} WHERE state IN ('running','validated')")
            for (t in listOf("streams_staging", "categories_staging", "epg_channels_staging", "epg_programmes_staging")) {
                db.execSQL("DELETE FROM $t WHERE run_id NOT IN (SELECT run_id FROM sync_runs WHERE state IN ('running','validated'))")
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Creates the sync_runs row in state running and returns its AUTOINCREMENT run_id. That id
     * tags every staging row and is the key for all later calls on this run.
     */
    fun beginRun(providerId: Long, kind: String): Long {
        val db = writableDatabase
        // Cada run começa sem os índices de staging.
        dropStagingIndexes()
        // The statement is closed by use after executeInsert returns the new rowid, which is the
        // run_id.
        val stmt = db.compileStatement("INSERT INTO sync_runs(provider_id, kind, state, started_at) VALUES (?,?,'running',?)")
        stmt.bindLong(1, providerId); stmt.bindString(2, kind); stmt.bindLong(3, now())
        return stmt.use { it.executeInsert() }
    }

    /**
     * state is stored as given. The run row update and the removal of its rows from all four
     * staging tables commit together; staging indexes are left as they are.
     */
    fun failRun(runId: Long, state: String, message: String) {
        val db = writableDatabase
        db.beginTransactionNonExclusive()
        try {
            db.execSQL("UPDATE sync_runs SET state=?, message=?, finished_at=? WHERE run_id=?", arrayOf(state, message, now(), runId))
            val staging = arrayOf("streams_staging", "categories_staging", "epg_channels_staging", "epg_programmes_staging")
            for (t in staging) {
                db.execSQL("DELETE FROM $t WHERE run_id=?", arrayOf(runId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns (etag, last_modified) only when the stored row has the same source_url_hash. A
     * changed URL and a missing row both give (null, null), the same as a row whose fields are
     * null.
     */
    fun sourceMeta(providerId: Long, kind: String, urlHash: String): Pair<String?, String?> =
        readableDatabase.rawQuery(
            "SELECT etag, last_modified FROM source_meta WHERE provider_id=? AND source_kind=? AND source_url_hash=?",
            arrayOf(providerId.toString(), kind, urlHash),
        ).use { if (it.moveToFirst()) it.getString(0) to it.getString(1) else null to null }

    /** Hash do conteúdo gravado na última ativação desta origem — `null` se não houver. */
    fun sourceContentHash(providerId: Long, kind: String, urlHash: String): String? =
        readableDatabase.rawQuery(
            "SELECT content_hash FROM source_meta WHERE provider_id=? AND source_kind=? AND source_url_hash=?",
            arrayOf(providerId.toString(), kind, urlHash),
        ).use { if (it.moveToFirst()) it.getString(0) else null }

    /** Encerra a run sem tocar no snapshot (conteúdo idêntico). */
    fun markUnchanged(runId: Long, providerId: Long, kind: String, urlHash: String, etag: String?, lastModified: String?) {
        // INSERT OR IGNORE followed by UPDATE acts as an upsert: the first creates the (provider,
        // kind) row if missing, and the second always overwrites the URL hash, validators and
        // last_success_at. content_hash is not written, so the value from the last activate stays.
        val db = writableDatabase
        db.beginTransactionNonExclusive()
        try {
            db.execSQL(
                "INSERT OR IGNORE INTO source_meta(provider_id,source_kind) VALUES (?,?)",
                arrayOf<Any>(providerId, kind),
            )
            db.execSQL(
                "UPDATE source_meta SET source_url_hash=?, etag=?, last_modified=?, last_success_at=? " +
                    "WHERE provider_id=? AND source_kind=?",
                arrayOf<Any?>(urlHash, etag, lastModified, now(), providerId, kind),
            )
            // The run is marked activated although no snapshot table changed; inserted, updated
            // and removed keep their default of 0.
            db.execSQL(
                "UPDATE sync_runs SET state='activated', finished_at=?, message='unchanged (same content)' WHERE run_id=?",
                arrayOf<Any>(now(), runId),
            )
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Runs after the commit in separate transactions, so if it fails the run is already
        // recorded as activated.
        clearStaging(runId)
        dropStagingIndexes()
    }

    /** Há snapshot ativo deste provedor? */
    fun hasActiveSnapshot(providerId: Long): Boolean =
        DatabaseUtils.longForQuery(readableDatabase, "SELECT COUNT(*) FROM streams WHERE provider_id=?", arrayOf(providerId.toString())) > 0

    /**
     * Valida o staging antes da promoção: conta streams e categorias da run e os streams
     * gravados com outro `provider_id`.
     */
    fun validateStaging(runId: Long, providerId: Long): Validation {
        // Builds the staging indexes first; activate then finds them present.
        buildStagingIndexes()
        val db = readableDatabase
        val streams = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM streams_staging WHERE run_id=?", arrayOf(runId.toString()))
        val cats = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM categories_staging WHERE run_id=?", arrayOf(runId.toString()))
        // foreign counts rows of this run whose provider_id differs from providerId. Nothing is
        // written here, and the run state stays as it was.
        val foreignProvider = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM streams_staging WHERE run_id=? AND provider_id<>?", arrayOf(runId.toString(), providerId.toString()))
        return Validation(streams = streams, categories = cats, foreign = foreignProvider)
    }

    /**
     * Ativação TRANSACIONAL do staging no snapshot. Com `streams` vazio faz carga em massa sem
     * os índices secundários; senão faz delta pela tabela temporária `act_diff`
     * (1=insert, 2=update, 0=inalterado) e remove os streams ausentes do staging.
     */
    fun activate(
        runId: Long,
        providerId: Long,
        providerName: String,
        kind: String,
        urlHash: String,
        etag: String?,
        lastModified: String?,
        chunkSize: Int = 10_000,
        contentHash: String? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): ActivationStats {
        // The index build commits on its own, before the activation transaction opens.
        buildStagingIndexes()
        val db = writableDatabase
        val rid = runId.toString()
        val pid = providerId.toString()
        val t0 = nowMs()
        var inserted = 0L; var updated = 0L; var removed = 0L; var catRemoved = 0L
        var tCats = 0L; var tUpdate = 0L; var tInsert = 0L; var tIndexes = 0L; var tDelete = 0L
        // Snapshot vazio (em qualquer provedor) decide o ramo de carga em massa.
        val coldAtStart = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM streams", null) == 0L
        // Everything from here to setTransactionSuccessful commits or rolls back as one. A failure
        // at any step leaves the previous streams, categories, source_meta and run state as they
        // were.
        db.beginTransactionNonExclusive()
        try {
            val tC0 = nowMs()
            step("providers_meta") {
                // Insert when new, then update, so a renamed provider gets its current name.
                db.execSQL("INSERT OR IGNORE INTO providers_meta(provider_id,name) VALUES (?,?)", arrayOf(providerId, providerName))
                db.execSQL("UPDATE providers_meta SET name=? WHERE provider_id=?", arrayOf(providerName, providerId))
            }

            // Categorias: atualiza nome das existentes pela chave lógica, insere as novas.
            step("categorias") {
                // Renames this provider's existing categories whose key and type appear in this
                // run's staging, using the staged name from the correlated subquery. Categories
                // not staged keep their old name until the orphan step.
                db.execSQL(
                    """UPDATE categories SET name = (SELECT s.name FROM categories_staging s
                            WHERE s.run_id=? AND s.provider_id=categories.provider_id AND s.category_key=categories.category_key AND s.stream_type=categories.stream_type)
                          WHERE provider_id=? AND EXISTS (SELECT 1 FROM categories_staging s
                            WHERE s.run_id=? AND s.provider_id=categories.provider_id AND s.category_key=categories.category_key AND s.stream_type=categories.stream_type)""".trimIndent(),
                    arrayOf(rid, pid, rid),
                )
                // Adds the categories that are new; a row whose (provider, key, type) already
                // exists is skipped by the UNIQUE constraint, having just been renamed above.
                db.execSQL(
                    """INSERT OR IGNORE INTO categories(provider_id,category_key,name,stream_type)
                          SELECT provider_id,category_key,name,stream_type FROM categories_staging WHERE run_id=?""".trimIndent(),
                    arrayOf(rid),
                )
            }
            tCats = nowMs() - tC0

            val tD0 = nowMs()
            val tOrphan0: Long
            if (coldAtStart) {
                // Carga em massa: insere sem índices secundários e os recria ao final.
                step("drop-índices") { dropStreamsSecondaryIndexes(db) }
                val total = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM streams_staging WHERE run_id=?", arrayOf(rid))
                val lo = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MIN(rowid),0) FROM streams_staging WHERE run_id=?", arrayOf(rid))
                // Chunks walk rowid ranges, not row counts. With lo=1, hi=25000 and chunkSize
                // 10000 the loop covers 1–10000, 10001–20000 and 20001–30000. A run with no rows
                // gives lo=0 and hi=-1, so the loop is skipped.
                val hi = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(rowid),-1) FROM streams_staging WHERE run_id=?", arrayOf(rid))
                var scanned = 0L; var start = lo
                step("insert") {
                    while (start <= hi) {
                        val end = start + chunkSize
                        // CROSS JOIN with ON behaves as an inner join but makes SQLite keep
                        // staging as the outer loop, so a staging row without a matching category
                        // yields nothing. INSERT OR IGNORE drops rows whose key and type are
                        // already present, repeats within staging included.
                        db.execSQL(
                            """INSERT OR IGNORE INTO streams(provider_id,category_id,stream_key,key_version,name,stream_url,stream_icon,stream_type,tvg_id,series_group_key)
                                  SELECT s.provider_id, c.id, s.stream_key, s.key_version, s.name, s.stream_url, s.stream_icon, s.stream_type, s.tvg_id, s.series_group_key
                                  FROM streams_staging s CROSS JOIN categories c
                                    ON c.provider_id=s.provider_id AND c.category_key=s.category_key AND c.stream_type=s.stream_type
                                  WHERE s.run_id=? AND s.rowid BETWEEN ? AND ?""".trimIndent(),
                            arrayOf(rid, start, end - 1),
                        )
                        // changes() counts rows actually inserted by the last statement, so
                        // ignored rows are not counted.
                        inserted += changes(db)
                        // scanned advances by staging rows in the range, not by inserts, so
                        // progress still reaches total when rows are ignored. Example: 10000 rows
                        // in a chunk with 3 ignored adds 9997 to inserted and 10000 to scanned.
                        val chunkRows = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM streams_staging WHERE run_id=? AND rowid BETWEEN ? AND ?", arrayOf(rid, start.toString(), (end - 1).toString()))
                        scanned = minOf(total, scanned + chunkRows)
                        onProgress?.invoke(scanned, total)
                        start = end
                    }
                }
                tInsert = nowMs() - tD0
                val tI0 = nowMs()
                // The rebuild is inside the activation transaction, so readers never see the new
                // streams without their indexes.
                step("índices") { createStreamsSecondaryIndexes(db) }
                tIndexes = nowMs() - tI0
                tOrphan0 = nowMs()
            } else {
                // Delta: classifica cada linha do staging em act_diff e aplica update, delete e insert.
                step("diff") {
                    // act_diff is a TEMP table private to this connection; IF NOT EXISTS plus
                    // DELETE lets it be reused across activations. srow is the staging rowid, sid
                    // the matching active stream id or NULL, and cid the resolved category id.
                    db.execSQL("CREATE TEMP TABLE IF NOT EXISTS act_diff (srow INTEGER PRIMARY KEY, sid INTEGER, cid INTEGER NOT NULL, kind INTEGER NOT NULL)")
                    db.execSQL("DELETE FROM act_diff")
                    // IS NOT treats two NULLs as equal, so NULL against NULL stays unchanged while
                    // NULL against a value counts as a change. Example: a staged key already
                    // active but with a new stream_url gets kind 2, and a key not in streams gets
                    // kind 1. Rows without a category are left out of act_diff entirely.
                    db.execSQL(
                        // kind: 1=insert (sem stream ativo), 2=mudou (algum campo ou category_id distinto), 0=inalterado.
                        """INSERT INTO act_diff(srow, sid, cid, kind)
                              SELECT s.rowid, st.id, c.id,
                                CASE WHEN st.id IS NULL THEN 1
                                     WHEN (s.name IS NOT st.name OR s.stream_url IS NOT st.stream_url OR s.stream_icon IS NOT st.stream_icon
                                           OR s.tvg_id IS NOT st.tvg_id OR s.series_group_key IS NOT st.series_group_key
                                           OR c.id IS NOT st.category_id OR s.key_version IS NOT st.key_version) THEN 2
                                     ELSE 0 END
                              FROM streams_staging s
                                CROSS JOIN categories c ON c.provider_id=s.provider_id AND c.category_key=s.category_key AND c.stream_type=s.stream_type
                                LEFT JOIN streams st ON st.provider_id=s.provider_id AND st.stream_key=s.stream_key AND st.stream_type=s.stream_type
                              WHERE s.run_id=?""".trimIndent(),
                        arrayOf(rid),
                    )
                    // The kind index serves the kind=2 subquery and the kind=1 range scans; the
                    // sid index serves the correlated lookups in the update and the NOT IN of the
                    // delete.
                    db.execSQL("CREATE INDEX IF NOT EXISTS act_diff_kind ON act_diff(kind, srow)")
                    db.execSQL("CREATE INDEX IF NOT EXISTS act_diff_sid ON act_diff(sid)")
                }
                // No delta o tempo de categorias inclui o diff.
                tCats += nowMs() - tD0
                val tU0 = nowMs()
                step("update") {
                    // Only kind-2 streams are rewritten. Each SET column is a correlated subquery
                    // keyed by d.sid, so if two staged rows matched one stream the subquery takes
                    // one of them. key_version comes from KeyPolicy.VERSION, not from staging.
                    db.execSQL(
                        """UPDATE streams SET
                      category_id = (SELECT d.cid FROM act_diff d WHERE d.sid=streams.id),
                      name        = (SELECT s.name FROM act_diff d JOIN streams_staging s ON s.rowid=d.srow WHERE d.sid=streams.id),
                      stream_url  = (SELECT s.stream_url FROM act_diff d JOIN streams_staging s ON s.rowid=d.srow WHERE d.sid=streams.id),
                      stream_icon = (SELECT s.stream_icon FROM act_diff d JOIN streams_staging s ON s.rowid=d.srow WHERE d.sid=streams.id),
                      tvg_id      = (SELECT s.tvg_id FROM act_diff d JOIN streams_staging s ON s.rowid=d.srow WHERE d.sid=streams.id),
                      series_group_key = (SELECT s.series_group_key FROM act_diff d JOIN streams_staging s ON s.rowid=d.srow WHERE d.sid=streams.id),
                      key_version = ?
                    WHERE id IN (SELECT sid FROM act_diff WHERE kind=2)""".trimIndent(),
                        arrayOf(KeyPolicy.VERSION),
                    )
                    updated = changes(db)
                }
                tUpdate = nowMs() - tU0
                val tX0 = nowMs()
                step("delete") {
                    // Deletes this provider's streams that no staged row matched. Kind-1 rows have
                    // a NULL sid, and a NULL in the NOT IN list would make the test match nothing,
                    // so the filter is required. This must run before the kind-1 insert: the new
                    // ids are absent from act_diff.sid and would be removed at once.
                    db.execSQL("DELETE FROM streams WHERE provider_id=? AND id NOT IN (SELECT sid FROM act_diff WHERE sid IS NOT NULL)", arrayOf(pid))
                    removed = changes(db)
                }
                tDelete = nowMs() - tX0
                val tI0 = nowMs()
                val totIns = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM act_diff WHERE kind=1", null)
                val lo = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MIN(srow),0) FROM act_diff WHERE kind=1", null)
                // Same range logic as the bulk branch, here over act_diff.srow restricted to kind
                // 1.
                val hi = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(srow),-1) FROM act_diff WHERE kind=1", null)
                var scanned = 0L; var start = lo
                step("insert") {
                    // With nothing to insert, a listener still gets one final (0, 0) callback.
                    if (totIns == 0L) onProgress?.invoke(0L, 0L)
                    while (start <= hi) {
                        val end = start + chunkSize
                        db.execSQL(
                            """INSERT OR IGNORE INTO streams(provider_id,category_id,stream_key,key_version,name,stream_url,stream_icon,stream_type,tvg_id,series_group_key)
                                  SELECT s.provider_id, d.cid, s.stream_key, s.key_version, s.name, s.stream_url, s.stream_icon, s.stream_type, s.tvg_id, s.series_group_key
                                  FROM act_diff d JOIN streams_staging s ON s.rowid=d.srow
                                  WHERE d.kind=1 AND d.srow BETWEEN ? AND ?""".trimIndent(),
                            arrayOf(start, end - 1),
                        )
                        val added = changes(db)
                        inserted += added
                        // Here scanned advances by rows actually inserted, capped at totIns.
                        scanned = minOf(totIns, scanned + added)
                        onProgress?.invoke(scanned, totIns)
                        start = end
                    }
                }
                tInsert = nowMs() - tI0
                tOrphan0 = nowMs()
                // Emptied before commit; the temp table and its indexes stay on the connection for
                // the next activation.
                db.execSQL("DELETE FROM act_diff")
                // The delta path leaves the stream indexes in place, so no rebuild time is
                // recorded.
                tIndexes = 0L
            }
            // Remove categorias órfãs após delete dos streams de que dependiam.
            step("categorias-órfãs") {
                // Runs after either branch. It removes this provider's categories that no active
                // stream references and that this run did not stage, including those emptied by
                // the delete above. A category staged in this run stays even when it has no
                // streams.
                db.execSQL(
                    """DELETE FROM categories WHERE provider_id=? AND NOT EXISTS (SELECT 1 FROM streams st WHERE st.provider_id=categories.provider_id AND st.category_id=categories.id)
                          AND NOT EXISTS (SELECT 1 FROM categories_staging s WHERE s.run_id=? AND s.provider_id=categories.provider_id AND s.category_key=categories.category_key AND s.stream_type=categories.stream_type)""".trimIndent(),
                    arrayOf(pid, rid),
                )
                catRemoved = changes(db)
            }
            tDelete += nowMs() - tOrphan0
            // Marca run ativa + metadados de origem (ETag/Last-Modified/content_hash).
            step("meta") {
                // Same upsert pattern as markUnchanged, but content_hash is written too; a null
                // contentHash clears the stored hash.
                db.execSQL("INSERT OR IGNORE INTO source_meta(provider_id,source_kind) VALUES (?,?)", arrayOf(providerId, kind))
                db.execSQL(
                    "UPDATE source_meta SET source_url_hash=?, etag=?, last_modified=?, last_success_at=?, content_hash=? WHERE provider_id=? AND source_kind=?",
                    arrayOf(urlHash, etag, lastModified, now(), contentHash, providerId, kind)
                )
                // Only the run's state and delta counters change here; items and collisions keep
                // what recordRunMetrics wrote.
                db.execSQL("UPDATE sync_runs SET state='activated', finished_at=?, inserted=?, updated=?, removed=? WHERE run_id=?", arrayOf(now(), inserted, updated, removed, runId))
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Tempos por fase anexados a sync_runs.message.
        val msActivate = nowMs() - t0
        val phases = "activate" + (if (coldAtStart) " (bulk)" else "") + ": categorias+diff " + tCats + "ms · update " + tUpdate + "ms · insert " + tInsert + "ms · delete " + tDelete + "ms · índices " + tIndexes + "ms"
        // These writes after the commit each run in autocommit. COALESCE keeps a NULL message from
        // turning the whole concatenation into NULL.
        db.execSQL("UPDATE sync_runs SET message = COALESCE(message,'') || ' | ' || ? WHERE run_id=?", arrayOf(phases, runId))
        // Limpeza de staging fora da transação de ativação.
        val tCleanup0 = nowMs()
        // Clearing staging after the commit keeps the activation transaction shorter; the returned
        // mode, truncate or by-run, is appended to the message.
        val cleanupMode = clearStaging(runId)
        dropStagingIndexes()
        val msCleanup = nowMs() - tCleanup0
        db.execSQL("UPDATE sync_runs SET message = COALESCE(message,'') || ' | cleanup: ' || ? WHERE run_id=?", arrayOf(cleanupMode, runId))
        // Tamanho do WAL antes do checkpoint; falha do checkpoint é ignorada.
        val walFile = File(dbFile.path + "-wal")
        // The WAL size is read before checkpointing, so it reflects how large the log grew during
        // the run.
        val walBytes = if (walFile.exists()) walFile.length() else 0L
        val tCp0 = nowMs()
        // A TRUNCATE checkpoint copies WAL frames into the database and resets the -wal file to
        // zero length. runCatching swallows any exception, so a checkpoint problem cannot fail an
        // activation that has already committed.
        runCatching { db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() } }
        val msCheckpoint = nowMs() - tCp0
        db.execSQL("UPDATE sync_runs SET ms_activate=?, ms_cleanup=?, wal_bytes=?, ms_checkpoint=? WHERE run_id=?", arrayOf(msActivate, msCleanup, walBytes, msCheckpoint, runId))
        return ActivationStats(inserted, updated, removed, catRemoved, msActivate, walBytes, msCheckpoint, msCleanup, coldAtStart, phases)
    }

    // --- EPG: mapa canal→stream, staging, ativação atômica ---

    /** Há guia ativo para este provedor? */
    fun hasActiveGuide(providerId: Long): Boolean =
        DatabaseUtils.longForQuery(readableDatabase, "SELECT COUNT(*) FROM epg_programmes WHERE provider_id=?", arrayOf(providerId.toString())) > 0

    /**
     * lastActivatedAt is last_success_at of the epg source row, in seconds, or 0 when the guide
     * was never activated.
     */
    data class EpgActive(val channels: Long, val programmes: Long, val mapped: Long, val lastActivatedAt: Long)

    /**
     * Four separate queries outside a transaction, so a write landing between them can make the
     * counts disagree.
     */
    fun epgActiveSummary(providerId: Long): EpgActive {
        val db = readableDatabase
        val pid = providerId.toString()
        return EpgActive(
            DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_channels WHERE provider_id=?", arrayOf(pid)),
            DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_programmes WHERE provider_id=?", arrayOf(pid)),
            DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_channel_map WHERE provider_id=?", arrayOf(pid)),
            DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(last_success_at),0) FROM source_meta WHERE provider_id=? AND source_kind='epg'", arrayOf(pid)),
        )
    }

    /**
     * Escritor do staging EPG: canais um a um, programas em INSERT multi-VALUES de até
     * `rowsPerInsert` linhas, com commit a cada `batchSize` linhas pendentes.
     */
    inner class EpgStagingWriter(
        private val runId: Long,
        private val providerId: Long,
        private val batchSize: Int = 5_000,
        private val rowsPerInsert: Int = MULTI_ROW_INSERT,
    ) {
        /**
         * channels counts inserted channel rows, synthetic ones included; turning a synthetic
         * channel into a real one does not change it.
         */
        var channels = 0L; private set
        /**
         * Counts programme() calls, including rows still sitting in the buffer.
         */
        var programmes = 0L; private set
        /**
         * Counts multi-row INSERT executions, one per flush.
         */
        var statements = 0L; private set
        /**
         * Time spent in flush, including a commit when one happens there.
         */
        var nsInsert = 0L; private set

        /**
         * The compiled statements belong to this connection and must be released through finish or
         * abort.
         */
        private val db = writableDatabase
        private val insChannel = db.compileStatement(
            "INSERT INTO epg_channels_staging(run_id,provider_id,channel_id,display_name,name_key,match_kind) VALUES (?,?,?,?,?,?)",
        )
        /**
         * Matches on run_id and channel_id only; it is used to replace a synthetic row with the
         * real declaration.
         */
        private val updChannel = db.compileStatement(
            "UPDATE epg_channels_staging SET display_name=?, name_key=?, match_kind=? WHERE run_id=? AND channel_id=?",
        )
        // Canais criados por syntheticChannel, ainda substituíveis por uma declaração real.
        private val synthetic = HashSet<String>()
        /**
         * Usually holds two statements: one for full buffers of rowsPerInsert rows and one for the
         * smaller last flush.
         */
        private val multi = HashMap<Int, SQLiteStatement>() // por número de linhas: o último lote pode ser menor
        /**
         * Holds every id passed to channel, real or synthetic, and drives both repeat detection
         * and hasChannel.
         */
        private val seenChannels = HashSet<String>()
        /**
         * Rows of (channel, start, end, title, description) waiting for the next flush.
         */
        private val buffer = ArrayList<Array<Any?>>(rowsPerInsert)
        /**
         * The writer keeps one transaction open across many calls. Android binds transactions to a
         * thread, so every call on a writer must come from the same thread.
         */
        private var inTx = false
        /**
         * Rows flushed since the last commit.
         */
        private var pendingInBatch = 0

        private fun ensureTx() { if (!inTx) { db.beginTransactionNonExclusive(); inTx = true } }
        /**
         * Commits land at batch boundaries, so a later abort only rolls back rows written after
         * the last commit.
         */
        private fun commit() { if (inTx) { db.setTransactionSuccessful(); db.endTransaction(); inTx = false; pendingInBatch = 0 } }
        /**
         * Example: rows=3 builds VALUES (?,?,?,?,?,?,?),(?,?,?,?,?,?,?),(?,?,?,?,?,?,?), which
         * takes 21 parameters.
         */
        private fun statementFor(rows: Int): SQLiteStatement = multi.getOrPut(rows) {
            val ph = (1..rows).joinToString(",") { "(?,?,?,?,?,?,?)" }
            db.compileStatement("INSERT INTO epg_programmes_staging(run_id,provider_id,channel_id,start_at,end_at,title,description) VALUES $ph")
        }

        /**
         * Grava o canal na primeira vez que aparece. Repetido, só é aceito se o anterior era
         * sintético, que então é atualizado com os dados reais.
         */
        fun channel(id: String, displayName: String, nameKey: String, matchKind: String): Boolean {
            // seenChannels.add returns false for a repeat. A repeated synthetic id is rewritten
            // with the real data and leaves synthetic, so a third declaration returns false.
            // Example: a programme for "x" creates synthetic "x", a later declaration of "x"
            // updates it and returns true, and another "x" returns false.
            if (!seenChannels.add(id)) {
                if (synthetic.remove(id)) {
                    ensureTx()
                    updChannel.clearBindings()
                    updChannel.bindString(1, displayName)
                    updChannel.bindString(2, nameKey)
                    updChannel.bindString(3, matchKind)
                    updChannel.bindLong(4, runId)
                    updChannel.bindString(5, id)
                    // The row is updated in place, so the channels counter stays the same.
                    updChannel.executeUpdateDelete()
                    return true
                }
                return false
            }
            ensureTx()
            insChannel.clearBindings()
            insChannel.bindLong(1, runId); insChannel.bindLong(2, providerId); insChannel.bindString(3, id)
            insChannel.bindString(4, displayName); insChannel.bindString(5, nameKey); insChannel.bindString(6, matchKind)
            insChannel.executeInsert(); channels++; return true
        }

        /**
         * Also true for synthetic channels.
         */
        fun hasChannel(id: String): Boolean = seenChannels.contains(id)

        /** Canal provisório (id como nome, sem name_key, casamento por tvg-id) para programas sem `<channel>`. */
        fun syntheticChannel(id: String): Boolean {
            // Returns false for any id already seen. Otherwise channel receives a fresh id and
            // always inserts, so added is true here.
            if (seenChannels.contains(id)) return false
            val added = channel(id, id, "", "tvg-id")
            if (added) synthetic.add(id)
            return added
        }

        /**
         * ensureTx opens the transaction so it spans the buffered batch; rows reach the database
         * only at flush.
         */
        fun programme(channelId: String, startEpoch: Long, endEpoch: Long, title: String, description: String?) {
            ensureTx(); buffer.add(arrayOf(channelId, startEpoch, endEpoch, title, description)); programmes++
            if (buffer.size >= rowsPerInsert) flush()
        }

        /**
         * Parameters are laid out seven per row: run, provider, channel, start, end, title,
         * description. The second row starts at index 8.
         */
        private fun flush() {
            if (buffer.isEmpty()) return
            val t0 = System.nanoTime(); ensureTx()
            val stmt = statementFor(buffer.size)
            stmt.clearBindings()
            var i = 1
            for (r in buffer) {
                stmt.bindLong(i, runId); stmt.bindLong(i + 1, providerId); stmt.bindString(i + 2, r[0] as String)
                stmt.bindLong(i + 3, r[1] as Long); stmt.bindLong(i + 4, r[2] as Long); stmt.bindString(i + 5, r[3] as String)
                val d = r[4] as String?
                if (d != null) stmt.bindString(i + 6, d) else stmt.bindNull(i + 6)
                i += 7
            }
            // executeInsert returns the last rowid, which is not needed here.
            stmt.executeInsert(); statements++
            pendingInBatch += buffer.size; buffer.clear()
            // Commits only happen after a flush. With batchSize 5000 and 80 rows per insert, a
            // commit comes every 63 flushes (5040 rows), not at exactly 5000.
            if (pendingInBatch >= batchSize) commit()
            nsInsert += System.nanoTime() - t0
        }

        private fun closeAll() {
            insChannel.close(); updChannel.close()
            multi.values.forEach { it.close() }; multi.clear()
        }

        /**
         * Flushes the buffer, commits the rest and closes the statements; the writer must not be
         * used afterwards.
         */
        fun finish() { flush(); commit(); closeAll() }
        /**
         * endTransaction without setTransactionSuccessful rolls back only the uncommitted rows.
         * Batches already committed remain in staging until failRun or clearEpgStaging removes
         * them.
         */
        fun abort() { buffer.clear(); if (inTx) { db.endTransaction(); inTx = false }; closeAll() }
    }

    /**
     * Escritor do staging de streams: categorias deduplicadas por chave+tipo, chaves de stream
     * deduplicadas (mesma URL = duplicata; URL diferente = colisão com sufixo) e streams em
     * INSERT multi-VALUES, com commit a cada `batchSize` linhas pendentes.
     */
    inner class StagingWriter(
        private val runId: Long,
        private val providerId: Long,
        private val batchSize: Int = 5_000,
        private val rowsPerInsert: Int = MULTI_ROW_INSERT,
    ) {
        /**
         * Counts buffered rows, including those stored under a collision suffix; dropped
         * duplicates are not counted.
         */
        var written = 0L; private set
        var statements = 0L; private set
        var collisions = 0L; private set
        var duplicates = 0L; private set
        /**
         * Time spent on the category and key work in write; duplicates return before it is added,
         * so their time is not counted.
         */
        var nsKey = 0L; private set
        var nsInsert = 0L; private set

        private val db = writableDatabase
        /**
         * Categories are written right away, not buffered, using the raw group as name and the
         * normalized key.
         */
        private val insCat = db.compileStatement(
            "INSERT INTO categories_staging(run_id,provider_id,category_key,name,stream_type) VALUES (?,?,?,?,?)",
        )
        private val multiInsert = HashMap<Int, SQLiteStatement>()
        /**
         * Entries are "catKey|type"; when two groups normalize to the same key, the first group's
         * name is the one staged.
         */
        private val seenCats = HashSet<String>()
        /**
         * Only the first URL seen for each key is remembered; suffixed collision keys are not
         * added.
         */
        private val seenKeys = HashMap<String, Long>() // chave|tipo → hash da URL
        private val buffer = ArrayList<Array<Any?>>(rowsPerInsert)
        private var inTx = false
        private var pendingInBatch = 0

        private fun ensureTx() { if (!inTx) { db.beginTransactionNonExclusive(); inTx = true } }
        private fun commit() { if (inTx) { db.setTransactionSuccessful(); db.endTransaction(); inTx = false; pendingInBatch = 0 } }
        /**
         * Same cache as the EPG writer, but with eleven parameters per row: 80 rows use 880 of
         * them.
         */
        private fun statementFor(rows: Int): SQLiteStatement = multiInsert.getOrPut(rows) {
            val ph = (1..rows).joinToString(",") { "(?,?,?,?,?,?,?,?,?,?,?)" }
            db.compileStatement("INSERT INTO streams_staging(run_id,provider_id,stream_key,key_version,category_key,name,stream_url,stream_icon,stream_type,tvg_id,series_group_key) VALUES $ph")
        }

        private fun flush() {
            if (buffer.isEmpty()) return
            val t0 = System.nanoTime(); ensureTx()
            val stmt = statementFor(buffer.size)
            stmt.clearBindings()
            var i = 1
            // The buffer row layout is key, catKey, name, url, logo, type, tvgId and
            // seriesGroupKey at indices 0 to 7; they bind in column order, with null logo, tvg and
            // series key bound as NULL.
            for (r in buffer) {
                stmt.bindLong(i, runId); stmt.bindLong(i + 1, providerId); stmt.bindString(i + 2, r[0] as String)
                // `key_version` is always bound as KeyPolicy.VERSION here.
                stmt.bindLong(i + 3, KeyPolicy.VERSION.toLong()); stmt.bindString(i + 4, r[1] as String); stmt.bindString(i + 5, r[2] as String)
                stmt.bindString(i + 6, r[3] as String)
                val logo = r[4] as String?
                if (logo != null) stmt.bindString(i + 7, logo) else stmt.bindNull(i + 7)
                stmt.bindString(i + 8, r[5] as String)
                val tvg = r[6] as String?
                if (tvg != null) stmt.bindString(i + 9, tvg) else stmt.bindNull(i + 9)
                val sgk = r[7] as String?
                if (sgk != null) stmt.bindString(i + 10, sgk) else stmt.bindNull(i + 10)
                i += 11
            }
            stmt.executeInsert(); statements++
            pendingInBatch += buffer.size; buffer.clear()
            // With the defaults, a commit also comes every 63 flushes, at 5040 rows.
            if (pendingInBatch >= batchSize) commit()
            nsInsert += System.nanoTime() - t0
        }

        /**
         * Called once per parsed entry. It opens the writer's transaction if needed, stages the
         * category on first sight and derives a stream key. The row is then dropped as a
         * duplicate, buffered under a suffixed key, or buffered as is.
         */
        fun write(type: String, group: String, tvgId: String?, name: String, url: String, logo: String?, seriesGroupKey: String?) {
            ensureTx()
            val t0 = System.nanoTime()
            // Categories are keyed by the normalized group, while the raw group is what gets
            // stored as the name.
            val catKey = KeyPolicy.normalizeGroup(group)
            if (seenCats.add("$catKey|$type")) {
                insCat.clearBindings()
                insCat.bindLong(1, runId); insCat.bindLong(2, providerId); insCat.bindString(3, catKey)
                insCat.bindString(4, group); insCat.bindString(5, type)
                insCat.executeInsert()
            }
            var key = KeyPolicy.m3uKey(type, group, tvgId, name, url)
            val seenKey = "$key|$type"
            val urlHash = KeyPolicy.hash64(url)
            val prev = seenKeys[seenKey]
            if (prev == null) {
                seenKeys[seenKey] = urlHash
            } else {
                // Same key and same URL hash means a duplicate, dropped without writing; a
                // different URL keeps the row under key plus collisionSuffix(url).
                if (prev == urlHash) { duplicates++; return }
                key += KeyPolicy.collisionSuffix(url)
                collisions++
            }
            nsKey += System.nanoTime() - t0
            // The field order here must match the indices flush reads.
            buffer.add(arrayOf(key, catKey, name, url, logo, type, tvgId, seriesGroupKey))
            written++
            if (buffer.size >= rowsPerInsert) flush()
        }

        private fun closeStatements() {
            insCat.close()
            multiInsert.values.forEach { it.close() }; multiInsert.clear()
        }

        fun finish() { flush(); commit(); closeStatements() }
        fun abort() { buffer.clear(); if (inTx) { db.endTransaction(); inTx = false }; closeStatements() }
    }

    /**
     * channelsKept and programmesKept are rows copied from this run's staging; mapped equals
     * byTvgId plus byName, and ambiguous counts name matches whose name_key had several channels.
     */
    data class EpgActivationStats(
        val channelsKept: Long, val programmesKept: Long,
        val mapped: Long, val byTvgId: Long, val byName: Long, val ambiguous: Long,
        val msActivate: Long, val msDelete: Long, val msInsert: Long, val msMap: Long,
        val msCleanup: Long, val walBytes: Long, val msCheckpoint: Long, val cleanupMode: String,
    )

    /**
     * Ativação EPG ATÔMICA: troca a faixa do provedor pelo staging da run e monta o mapa
     * canal→stream na mesma transação. Casamento por tvg-id vence casamento por nome; nome
     * com vários canais usa o menor id e fica marcado como ambíguo.
     */
    fun activateEpg(
        runId: Long,
        providerId: Long,
        urlHash: String,
        etag: String?,
        lastModified: String?,
        wanted: EpgWantedSet,
        chunkSize: Int = 10_000,
        onProgress: ((Long, Long) -> Unit)? = null,
    ): EpgActivationStats {
        /**
         * Unlike activate, this always replaces the provider's guide in full: the three active EPG
         * tables are emptied, staging is copied and the map is rebuilt in one transaction. WAL
         * readers keep seeing the old guide until commit.
         */
        val db = writableDatabase
        val pid = providerId.toString()
        val rid = runId.toString()
        val t0 = nowMs()
        var channelsKept = 0L; var programmesKept = 0L
        var mapped = 0L; var byTvgId = 0L; var byName = 0L; var ambiguous = 0L
        var msDelete = 0L; var msInsert = 0L; var msMap = 0L
        db.beginTransactionNonExclusive()
        try {
            val tD0 = nowMs()
            try {
                // An empty staging still deletes everything, so activating a run with no rows
                // leaves the provider with no guide.
                listOf("epg_programmes", "epg_channels", "epg_channel_map").forEach {
                    db.execSQL("DELETE FROM $it WHERE provider_id=?", arrayOf(pid))
                }
            } catch (e: SQLException) {
                throw IllegalStateException("activate/epg-delete: ${e.message}", e)
            }
            msDelete = nowMs() - tD0

            // 1) canais e programas do staging, programas em blocos de rowid.
            val tI0 = nowMs()
            try {
                // Copies this run's staged channels; staged match_kind stays behind.
                db.execSQL(
                    "INSERT INTO epg_channels(provider_id,channel_id,display_name,name_key) " +
                        "SELECT provider_id,channel_id,display_name,name_key FROM epg_channels_staging WHERE run_id=?",
                    arrayOf(rid),
                )
                channelsKept = changes(db)

                val total = DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM epg_programmes_staging WHERE run_id=?", arrayOf(rid))
                val lo = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MIN(rowid),0) FROM epg_programmes_staging WHERE run_id=?", arrayOf(rid))
                // Same rowid-range chunking as activate: lo=0 and hi=-1 skip the loop when the run
                // has no programmes.
                val hi = DatabaseUtils.longForQuery(db, "SELECT COALESCE(MAX(rowid),-1) FROM epg_programmes_staging WHERE run_id=?", arrayOf(rid))
                var moved = 0L
                var scanned = 0L
                var cur = lo
                while (cur <= hi) {
                    val end = cur + chunkSize
                    db.execSQL(
                        "INSERT INTO epg_programmes(provider_id,channel_id,start_at,end_at,title,description) " +
                            "SELECT provider_id,channel_id,start_at,end_at,title,description FROM epg_programmes_staging " +
                            "WHERE run_id=? AND rowid BETWEEN ? AND ?",
                        arrayOf(rid, cur, end - 1),
                    )
                    val added = changes(db)
                    moved += added
                    // There is no OR IGNORE here, so every staged row in the range is copied and
                    // progress reaches total.
                    scanned = minOf(total, scanned + added)
                    onProgress?.invoke(scanned, total)
                    cur = end
                }
                programmesKept = moved
            } catch (e: SQLException) {
                throw IllegalStateException("activate/epg-insert: ${e.message}", e)
            }
            msInsert = nowMs() - tI0

            // 2) mapa canal→stream: tvg-id primeiro, depois nome.
            val tM0 = nowMs()
            try {
                // Reads this run's channels in channel_id order. That order decides ties in the
                // tvg-id pass: for ids "ABC" and "abc" that both lowercase to one key, "ABC" sorts
                // first and gets the streams.
                val activeChannels = ArrayList<Ch>()
                db.rawQuery(
                    "SELECT channel_id, name_key FROM epg_channels_staging WHERE run_id=? ORDER BY channel_id",
                    arrayOf(rid),
                ).use { c -> while (c.moveToNext()) activeChannels.add(Ch(c.getString(0), c.getString(1))) }

                // Empty name_key values are skipped, so synthetic channels never take part in name
                // matching.
                val byNameKey = HashMap<String, MutableList<String>>()
                for (ch in activeChannels) {
                    if (ch.nameKey.isNotEmpty()) byNameKey.getOrPut(ch.nameKey) { ArrayList(1) }.add(ch.id)
                }

                // LinkedHashMap keeps planning order, so map rows are inserted in the order
                // streams were first matched.
                val plan = LinkedHashMap<Long, Triple<String, String, Boolean>>() // stream → (canal,kind,amb)
                for (ch in activeChannels) {
                    // The channel id is lowercased before lookup, so tvgIdToStreams must hold
                    // lowercase keys to match.
                    val streams = wanted.tvgIdToStreams[ch.id.lowercase()] ?: continue
                    // putIfAbsent keeps the first channel that claims a stream.
                    for (sid in streams) plan.putIfAbsent(sid, Triple(ch.id, "tvg-id", false))
                }
                for ((nk, ids) in byNameKey) {
                    // Never null, because each list gets at least one id. The minimum is by string
                    // order: for ids b2, a10 and a9 it picks a10.
                    val canonicalId = ids.minOrNull()!! // menor id: escolha determinística
                    val amb = ids.size > 1
                    val streams = wanted.namesToStreams[nk] ?: continue
                    // Runs after the tvg-id pass, so a stream already matched by tvg-id keeps that
                    // match. Between name keys, HashMap iteration order decides which claims a
                    // stream first.
                    for (sid in streams) plan.putIfAbsent(sid, Triple(canonicalId, "name", amb))
                }

                val ins = db.compileStatement(
                    "INSERT INTO epg_channel_map(provider_id,stream_id,xmltv_channel_id,match_kind,ambiguous) VALUES (?,?,?,?,?)",
                )
                // Plan keys are unique stream ids, and the provider's old map rows were deleted
                // above, so the primary key cannot clash.
                for ((sid, t) in plan) {
                    ins.clearBindings()
                    ins.bindLong(1, providerId); ins.bindLong(2, sid); ins.bindString(3, t.first)
                    ins.bindString(4, t.second); ins.bindLong(5, if (t.third) 1L else 0L)
                    ins.executeInsert(); mapped++
                    if (t.second == "tvg-id") byTvgId++ else byName++
                    if (t.third) ambiguous++
                }
                ins.close()
            } catch (e: SQLException) {
                throw IllegalStateException("activate/epg-map: ${e.message}", e)
            }
            msMap = nowMs() - tM0

            // 3) metadados de origem + run ativa.
            try {
                // Upsert of the epg source row; content_hash is not written for the guide.
                db.execSQL("INSERT OR IGNORE INTO source_meta(provider_id,source_kind) VALUES (?,'epg')", arrayOf(providerId))
                db.execSQL(
                    "UPDATE source_meta SET source_url_hash=?, etag=?, last_modified=?, last_success_at=? " +
                        "WHERE provider_id=? AND source_kind='epg'",
                    arrayOf(urlHash, etag, lastModified, now(), providerId),
                )
                // items and inserted both receive the programme count.
                db.execSQL(
                    "UPDATE sync_runs SET state='activated', finished_at=?, items=?, inserted=? WHERE run_id=?",
                    arrayOf(now(), programmesKept, programmesKept, runId),
                )
            } catch (e: SQLException) {
                throw IllegalStateException("activate/epg-meta: ${e.message}", e)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        val msActivate = nowMs() - t0
        // Limpeza de staging + checkpoint do WAL depois do commit.
        val tCleanup0 = nowMs()
        /**
         * Runs after the commit; EPG staging never has lookup indexes, so there are none to drop.
         */
        val cleanupMode = clearEpgStaging(runId)
        val msCleanup = nowMs() - tCleanup0
        val walFile = File(dbFile.path + "-wal")
        val walBytes = if (walFile.exists()) walFile.length() else 0L
        val tCp0 = nowMs()
        runCatching { db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { it.moveToFirst() } }
        val msCheckpoint = nowMs() - tCp0
        /**
         * Example result: "activate(epg): delete 4ms · insert 120ms · map 9ms · canais 300 ·
         * programas 50000 · mapa 280 (tvg-id 250, nome 30, ambíguos 2) | cleanup: truncate".
         */
        val phases = "activate(epg): delete ${msDelete}ms · insert ${msInsert}ms · map ${msMap}ms" +
            " · canais $channelsKept · programas $programmesKept · mapa $mapped (tvg-id $byTvgId, nome $byName, ambíguos $ambiguous)" +
            " | cleanup: $cleanupMode"
        /**
         * One update stores the timings and appends the phase text after any existing message.
         */
        db.execSQL(
            "UPDATE sync_runs SET ms_activate=?, ms_cleanup=?, wal_bytes=?, ms_checkpoint=?, " +
                "message = COALESCE(message,'') || ' | ' || ? WHERE run_id=?",
            arrayOf(msActivate, msCleanup, walBytes, msCheckpoint, phases, runId),
        )
        return EpgActivationStats(
            channelsKept, programmesKept, mapped, byTvgId, byName, ambiguous,
            msActivate, msDelete, msInsert, msMap, msCleanup, walBytes, msCheckpoint, cleanupMode,
        )
    }

    /** Limpa o staging EPG da run: trunca se não há linhas de outras runs, senão apaga por run. Devolve o modo. */
    fun clearEpgStaging(runId: Long): String {
        // The IMMEDIATE transaction holds the write lock from the start, so no other writer can
        // add rows between the count and the deletes. With no rows from other runs, an unfiltered
        // DELETE lets SQLite truncate the tables.
        val db = writableDatabase
        val rid = runId.toString()
        db.beginTransactionNonExclusive()
        try {
            val foreign = DatabaseUtils.longForQuery(
                db,
                "SELECT (SELECT COUNT(*) FROM epg_programmes_staging WHERE run_id<>?) + (SELECT COUNT(*) FROM epg_channels_staging WHERE run_id<>?)",
                arrayOf(rid, rid),
            )
            val mode = if (foreign == 0L) {
                db.execSQL("DELETE FROM epg_programmes_staging")
                db.execSQL("DELETE FROM epg_channels_staging")
                "truncate"
            } else {
                db.execSQL("DELETE FROM epg_programmes_staging WHERE run_id=?", arrayOf(rid))
                db.execSQL("DELETE FROM epg_channels_staging WHERE run_id=?", arrayOf(rid))
                "by-run"
            }
            db.setTransactionSuccessful()
            return mode
        } finally {
            db.endTransaction()
        }
    }

    fun setRunMessage(runId: Long, message: String) {
        // Replaces the whole message, so a call after activation drops the phase text appended
        // there.
        writableDatabase.execSQL("UPDATE sync_runs SET message=? WHERE run_id=?", arrayOf(message, runId))
    }

    /** Limpa o staging de streams da run: trunca se não há linhas de outras runs, senão apaga por run. Devolve o modo. */
    fun clearStaging(runId: Long): String {
        // Same logic as clearEpgStaging, for the stream and category staging tables.
        val db = writableDatabase
        val rid = runId.toString()
        db.beginTransactionNonExclusive()
        try {
            val foreign = DatabaseUtils.longForQuery(
                db,
                "SELECT (SELECT COUNT(*) FROM streams_staging WHERE run_id<>?) + (SELECT COUNT(*) FROM categories_staging WHERE run_id<>?)",
                arrayOf(rid, rid),
            )
            val mode = if (foreign == 0L) {
                db.execSQL("DELETE FROM streams_staging")
                db.execSQL("DELETE FROM categories_staging")
                "truncate"
            } else {
                db.execSQL("DELETE FROM streams_staging WHERE run_id=?", arrayOf(rid))
                db.execSQL("DELETE FROM categories_staging WHERE run_id=?", arrayOf(rid))
                "by-run"
            }
            db.setTransactionSuccessful()
            return mode
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Overwrites items and collisions; activateEpg later overwrites items again with the programme
     * count.
     */
    fun recordRunMetrics(runId: Long, items: Long, collisions: Long, msDownload: Long, msParse: Long, bytes: Long, msParseCpu: Long = 0) {
        writableDatabase.execSQL(
            "UPDATE sync_runs SET items=?, collisions=?, ms_download=?, ms_parse=?, bytes_downloaded=?, ms_parse_cpu=? WHERE run_id=?",
            arrayOf(items, collisions, msDownload, msParse, bytes, msParseCpu, runId),
        )
    }

    /** Remove completamente um provedor: snapshot ativo, staging, EPG, runs e metadados. */
    fun deleteProvider(providerId: Long) {
        // All twelve tables carry provider_id and are cleared in one transaction, this provider's
        // sync_runs rows included; schema_meta and other providers' rows are untouched.
        val db = writableDatabase
        db.beginTransactionNonExclusive()
        try {
            val tables = listOf(
                "streams", "categories", "source_meta", "providers_meta", "sync_runs",
                "streams_staging", "categories_staging",
                "epg_channels", "epg_programmes", "epg_channel_map",
                "epg_channels_staging", "epg_programmes_staging",
            )
            for (t in tables) db.execSQL("DELETE FROM $t WHERE provider_id=?", arrayOf(providerId))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Wall-clock seconds, used for the stored timestamps.
     */
    private fun now(): Long = System.currentTimeMillis() / 1000
    /**
     * Derived from nanoTime, which is monotonic, so it is only good for measuring durations.
     */
    private fun nowMs(): Long = System.nanoTime() / 1_000_000
    /**
     * changes() reports rows changed by the most recent INSERT, UPDATE or DELETE on this
     * connection, so it must be read right after that statement.
     */
    private fun changes(db: SQLiteDatabase): Long = DatabaseUtils.longForQuery(db, "SELECT changes()", null)

    data class Validation(val streams: Long, val categories: Long, val foreign: Long)

    /**
     * bulkLoad mirrors whether the streams table was empty when activation began.
     */
    data class ActivationStats(
        val inserted: Long,
        val updated: Long,
        val removed: Long,
        val categoriesRemoved: Long,
        val msActivate: Long,
        val walBytes: Long,         // tamanho do WAL antes do checkpoint
        val msCheckpoint: Long,     // duração do wal_checkpoint(TRUNCATE) em ms
        val msCleanup: Long,        // limpeza de staging em ms
        val bulkLoad: Boolean = false, // ativação pelo ramo de carga em massa
        val phases: String = "",    // tempos por fase, também anexados a sync_runs.message
    )

    companion object {
        const val NAME = "catalog.db"
        // Raising VERSION needs a matching step in onUpgrade and the same schema change in
        // onCreate.
        const val VERSION = 8
        // 80 rows use 560 parameters for programmes and 880 for streams, both below the
        // 999-parameter default limit of older SQLite builds.
        const val MULTI_ROW_INSERT = 80

        // Dropped before a bulk load and rebuilt after it; idx_streams_provider_cat is also
        // created by an onUpgrade step.
        val STREAMS_SECONDARY_INDEXES = listOf(
            "idx_streams_type_name" to "streams(stream_type, name COLLATE NOCASE)",
            "idx_streams_type_cat" to "streams(stream_type, category_id)",
            "idx_streams_group_key" to "streams(series_group_key)",
            "idx_streams_provider_type" to "streams(provider_id, stream_type)",
            "idx_streams_provider_cat" to "streams(provider_id, category_id)",
        )
    }
}
