/*
 * Keeps a per-document journal of editor mutations as one JSON file per operation under the app's
 * no-backup storage, where each record stays until the caller acknowledges it. The view extensions
 * at the end forward to the journal object. The journal hashes the document identity into a
 * directory name, numbers each new record one past the highest stored sequence, and writes it
 * through AtomicFile. Reading returns every valid record in ascending order as bridge-ready maps,
 * and acknowledging deletes the file whose operation id matches. All three public journal
 * operations share one lock and turn any failure into null, an empty list or false.
 */
package expo.modules.faithionarynoteeditor

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import org.json.JSONObject

object PrirebexNoteEditorDurableJournal {
  /**
   * Records whose stored schemaVersion differs from this value are skipped by readAllJson.
   */
  private const val SCHEMA_VERSION = 1
  /**
   * Serializes persist, read and acknowledge within this process, so two persists cannot both
   * compute the same next sequence from the same directory listing.
   */
  private val lock = Any()

  fun persist(
    context: Context,
    documentIdentity: String,
    baseDocumentRevision: Int,
    baseBufferHash: String,
    rangeStartUtf16: Int,
    rangeEndUtf16: Int,
    replacementText: String,
    textBefore: String,
    textAfter: String,
    selectionStartUtf16: Int,
    selectionEndUtf16: Int,
    compositionPhase: String,
    bufferHashAfter: String,
  ): Map<String, Any>? = synchronized(lock) {
    runCatching {
      val previous = readAllJson(context, documentIdentity)
      // The next sequence is one past the highest stored one, for example 6 when records 3 and 5
      // remain, or 1 when none remain because all were acknowledged.
      val sequence = (previous.maxOfOrNull { it.json.optInt("sequence") } ?: 0) + 1
      val operationId = UUID.randomUUID().toString()
      val json = JSONObject()
        .put("schemaVersion", SCHEMA_VERSION)
        .put("documentIdentity", documentIdentity)
        .put("operationId", operationId)
        .put("sequence", sequence)
        .put("createdAtMs", System.currentTimeMillis())
        .put("baseDocumentRevision", baseDocumentRevision)
        .put("baseBufferHash", baseBufferHash)
        .put("rangeStartUtf16", rangeStartUtf16)
        .put("rangeEndUtf16", rangeEndUtf16)
        .put("replacementText", replacementText)
        .put("textBefore", textBefore)
        .put("textAfter", textAfter)
        .put(
          "selectionAfter",
          JSONObject()
            .put("startUtf16", selectionStartUtf16)
            .put("endUtf16", selectionEndUtf16),
        )
        .put("compositionPhase", compositionPhase)
        .put("bufferHashAfter", bufferHashAfter)
      val directory = documentDirectory(context, documentIdentity)
      // The zero-padded sequence keeps file names sorting like the numbers, for example sequence 7
      // becomes "00000000000000000007-" followed by the random id and ".json".
      val target = File(directory, String.format(Locale.US, "%020d-%s.json", sequence, operationId))
      var lastError: Throwable? = null
      // Up to three attempts are made, each with a fresh AtomicFile, and failWrite discards the
      // partial write before the next try.
      repeat(3) {
        val atomicFile = AtomicFile(target)
        val destination = atomicFile.startWrite()
        try {
          destination.write(json.toString().toByteArray(Charsets.UTF_8))
          atomicFile.finishWrite(destination)
          // Returning here leaves both repeat and runCatching, so the final throw runs only after
          // all three attempts fail.
          return@runCatching json.toBridgeMap()
        } catch (error: Throwable) {
          lastError = error
          atomicFile.failWrite(destination)
        }
      }
      // runCatching catches this throw, so persist returns null instead of propagating the error.
      throw lastError ?: IllegalStateException("Could not persist the editor operation.")
    }.getOrNull()
  }

  fun read(context: Context, documentIdentity: String): List<Map<String, Any>> = synchronized(lock) {
    runCatching {
      readAllJson(context, documentIdentity).map { it.json.toBridgeMap() }
    }.getOrDefault(emptyList())
  }

  fun acknowledge(context: Context, documentIdentity: String, operationId: String): Boolean = synchronized(lock) {
    runCatching {
      // Only records that pass readAllJson's schema and identity checks can match, so an id from
      // another document's directory returns false.
      val snapshot = readAllJson(context, documentIdentity)
        .firstOrNull { it.json.optString("operationId") == operationId }
        ?: return@runCatching false
      AtomicFile(snapshot.file).delete()
      true
    }.getOrDefault(false)
  }

  /**
   * Represents one validated file-per-operation record. The in-memory File reference is not exposed across the Expo bridge.
   */
  private data class StoredSnapshot(val file: File, val json: JSONObject)

  /**
   * Reads every document-scoped durable record in ascending order: by sequence, then creation time, then operation id.
   */
  private fun readAllJson(
    context: Context,
    documentIdentity: String,
  ): List<StoredSnapshot> {
    val directory = documentDirectory(context, documentIdentity)
    /**
     * listFiles can return null, for example when the path is not a readable directory, and
     * orEmpty then treats that as no records.
     */
    val candidates = directory.listFiles { file -> file.isFile && file.extension == "json" }.orEmpty()
    return candidates
      .mapNotNull { file ->
        runCatching {
          // Files that fail to read or parse become null through getOrNull and are dropped
          // silently.
          val json = JSONObject(String(AtomicFile(file).readFully(), Charsets.UTF_8))
          if (
            json.optInt("schemaVersion") != SCHEMA_VERSION ||
            json.optString("documentIdentity") != documentIdentity
          ) {
            null
          } else {
            StoredSnapshot(file, json)
          }
        }.getOrNull()
      }
      .sortedWith(
        compareBy<StoredSnapshot> { it.json.optInt("sequence") }
          .thenBy { it.json.optLong("createdAtMs") }
          .thenBy { it.json.optString("operationId") },
      )
  }

  private fun documentDirectory(context: Context, documentIdentity: String): File {
    val root = File(context.noBackupFilesDir, "note-editor-durable-journal")
    if (!root.exists() && !root.mkdirs()) {
      throw IllegalStateException("Could not create the note editor durable journal root directory.")
    }
    // SHA-256 gives 32 bytes, so the directory name is always 64 hex characters whatever
    // characters the identity contains.
    val digest = MessageDigest.getInstance("SHA-256")
      .digest(documentIdentity.toByteArray(Charsets.UTF_8))
      .joinToString(separator = "") { "%02x".format(it.toInt() and 0xff) }
    return File(root, digest).also {
      if (!it.exists() && !it.mkdirs()) {
        throw IllegalStateException("Could not create the note editor durable journal document directory.")
      }
    }
  }

  private fun JSONObject.toBridgeMap(): Map<String, Any> {
    val selection = getJSONObject("selectionAfter")
    return mapOf(
      "schemaVersion" to getInt("schemaVersion"),
      "documentIdentity" to getString("documentIdentity"),
      "operationId" to getString("operationId"),
      "sequence" to getInt("sequence"),
      "createdAtMs" to getLong("createdAtMs").toDouble(),
      "baseDocumentRevision" to getInt("baseDocumentRevision"),
      "baseBufferHash" to getString("baseBufferHash"),
      "rangeStartUtf16" to getInt("rangeStartUtf16"),
      "rangeEndUtf16" to getInt("rangeEndUtf16"),
      "replacementText" to getString("replacementText"),
      "textBefore" to getString("textBefore"),
      "textAfter" to getString("textAfter"),
      "selectionAfter" to mapOf(
        "startUtf16" to selection.getInt("startUtf16"),
        "endUtf16" to selection.getInt("endUtf16"),
      ),
      "compositionPhase" to getString("compositionPhase"),
      "bufferHashAfter" to getString("bufferHashAfter"),
    )
  }
}

/**
 * Persists the mutation to the durable journal; returns null when nothing changed or no document is open.
 */
fun PrirebexNoteEditorView.persistDurableSnapshot(
  before: String,
  after: String,
  baseDocumentRevision: Int,
  rangeStartUtf16: Int,
  rangeEndUtf16: Int,
  replacementText: String,
  selectionStartUtf16: Int,
  selectionEndUtf16: Int,
  compositionPhase: String,
  bufferHashAfter: String,
): Map<String, Any>? {
  // A blank identity skips the write, as does an unchanged buffer; persist also returns null when
  // every write attempt fails.
  if (before == after || currentDocumentIdentity.isBlank()) return null
  return PrirebexNoteEditorDurableJournal.persist(
    context,
    currentDocumentIdentity,
    baseDocumentRevision,
    bufferHash(before),
    rangeStartUtf16,
    rangeEndUtf16,
    replacementText,
    before,
    after,
    selectionStartUtf16,
    selectionEndUtf16,
    compositionPhase,
    bufferHashAfter,
  )
}

fun PrirebexNoteEditorView.readDurableSnapshots(documentIdentity: String): List<Map<String, Any>> {
  return PrirebexNoteEditorDurableJournal.read(context, documentIdentity)
}

/**
 * Acknowledgement is scoped by the caller's document and operation identity.
 */
fun PrirebexNoteEditorView.acknowledgeDurableOperation(
  documentIdentity: String,
  operationId: String,
): Boolean {
  return PrirebexNoteEditorDurableJournal.acknowledge(context, documentIdentity, operationId)
}
