/*
 * Builds a shareable match export: a YAML match summary, a JSON session file and a CSV of stage
 * rows go into a fresh folder under the cache directory, the logged videos and photos are copied
 * beside them, and the folder is zipped. exportZip is the only public entry point. It calls
 * exportFolder, which builds the stage list once so the JSON and CSV share the same order, then
 * zipDirectory packs the folder's files under paths relative to it. Any earlier folder or zip with
 * the same name is removed first, so each export starts from scratch.
 */
package ru.telvoza.ipscstat.app.export

import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import ru.telvoza.ipscstat.app.data.MatchExportBundle
import ru.telvoza.ipscstat.app.data.MatchMediaStore
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class MatchExporter(
    private val mediaStore: MatchMediaStore,
) {

    private val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()

    /**
     * Header for match_data.csv. writeCsv must emit exactly these 14 values per row, in this
     * order.
     */
    private val csvColumns = listOf(
        "order", "stage", "percent", "hf", "time", "ns", "pe",
        "followups", "delays", "video", "equipment", "alpha", "delta", "notes",
    )

    fun exportZip(bundle: MatchExportBundle, cacheDir: File): File {
        val exportFolder = exportFolder(bundle, cacheDir)
        // The zip sits beside the folder, not inside it, so zipDirectory never walks into the zip
        // it is writing.
        val zipFile = File(cacheDir, "ipsc-stat-export/${bundle.match.exportFolderName}.zip")
        zipFile.parentFile?.mkdirs()
        if (zipFile.exists()) zipFile.delete()
        zipDirectory(exportFolder, zipFile)
        return zipFile
    }

    private fun exportFolder(bundle: MatchExportBundle, cacheDir: File): File {
        val folder = File(cacheDir, "ipsc-stat-export/${bundle.match.exportFolderName}")
        // Clearing the old folder keeps media or files from an earlier export of the same match
        // out of the new zip.
        if (folder.exists()) folder.deleteRecursively()
        folder.mkdirs()

        val sessionStages = buildSessionStages(bundle)
        writeMatchInfo(bundle, folder)
        writeSessionJson(bundle, sessionStages, folder)
        writeCsv(sessionStages, folder)
        // Both folders exist even when no media is copied, but zipDirectory adds only files, so
        // empty folders do not appear in the zip.
        File(folder, "videos").mkdirs()
        File(folder, "photos").mkdirs()
        copyMedia(bundle, folder)
        return folder
    }

    /**
     * Stages whose log is missing or null are dropped. The rest are sorted by completion time and
     * numbered from 1, so order follows shooting sequence, not stage number. For example, stage 3
     * done at t=100 and stage 1 at t=200 give stage 3 order 1 and stage 1 order 2.
     */
    private fun buildSessionStages(bundle: MatchExportBundle): List<IOSSessionStage> {
        return bundle.stages
            .mapNotNull { stage -> bundle.logs[stage]?.let { stage to it } }
            .sortedBy { (_, log) -> log.completedAt }
            .mapIndexed { index, (stage, log) ->
                IOSSessionStage(
                    stage.stageNumber,
                    index + 1,
                    iso8601(log.completedAt),
                    log.followups,
                    log.delays,
                    log.choke,
                    log.notes,
                    log.videoFileName,
                )
            }
    }

    private fun writeMatchInfo(bundle: MatchExportBundle, folder: File) {
        val match = bundle.match
        val lines = mutableListOf<String>()
        lines += yamlLine("title", match.title)
        // Date and location lines appear only when non-blank, while title and event slug are
        // always written, even if empty.
        if (match.dateText.isNotBlank()) lines += yamlLine("date", match.dateText)
        if (match.location.isNotBlank()) lines += yamlLine("location", match.location)
        lines += yamlLine("atlima_event_slug", match.eventSlug)
        if (match.isTraining) lines += yamlLine("session_kind", "training")
        File(folder, "match_info.yaml").writeText(lines.joinToString("\n", postfix = "\n"))
    }

    private fun writeSessionJson(
        bundle: MatchExportBundle,
        stages: List<IOSSessionStage>,
        folder: File,
    ) {
        val export = IOSSessionExport(
            bundle.match.eventSlug,
            iso8601(System.currentTimeMillis()),
            stages,
        )
        val adapter = moshi.adapter(IOSSessionExport::class.java).indent("  ")
        File(folder, "ios_session.json").writeText(adapter.toJson(export))
    }

    private fun writeCsv(stages: List<IOSSessionStage>, folder: File) {
        val header = csvColumns.joinToString(",")
        val rows = stages.map { stage ->
            listOf(
                stage.order.toString(),
                stage.stage.toString(),
                "",
                "",
                "",
                "",
                "",
                stage.followups.toString(),
                stage.delays.toString(),
                csvEscape(stage.video),
                csvEscape(stage.choke),
                "",
                "",
                csvEscape(stage.notes),
            ).joinToString(",")
        }
        File(folder, "match_data.csv").writeText(
            (listOf(header) + rows).joinToString("\n", postfix = "\n")
        )
    }

    private fun copyMedia(bundle: MatchExportBundle, folder: File) {
        val videosDir = File(folder, "videos")
        val photosDir = File(folder, "photos")
        val eventSlug = bundle.match.eventSlug
        bundle.logs.values.forEach { log ->
            if (log != null) {
                if (log.videoFileName.isNotBlank()) {
                    // Media are looked up by event slug and file name. A missing source is
                    // skipped, so the zip can hold fewer files than the logs name.
                    val source = mediaStore.videoFile(eventSlug, log.videoFileName)
                    if (source.exists()) {
                        source.copyTo(File(videosDir, log.videoFileName), overwrite = true)
                    }
                }
                if (log.photoFileName.isNotBlank()) {
                    val source = mediaStore.photoFile(eventSlug, log.photoFileName)
                    if (source.exists()) {
                        source.copyTo(File(photosDir, log.photoFileName), overwrite = true)
                    }
                }
            }
        }
    }

    private fun zipDirectory(sourceDir: File, zipFile: File) {
        // use closes the stream, which writes the zip's directory, even if copying a file throws.
        ZipOutputStream(zipFile.outputStream().buffered()).use { zos ->
            sourceDir.walkTopDown()
                .filter { it.isFile }
                .forEach { file ->
                    // Zip entry names always use forward slashes
                    val relativePath = file.relativeTo(sourceDir).path.replace('\\', '/')
                    zos.putNextEntry(ZipEntry(relativePath))
                    file.inputStream().use { input -> input.copyTo(zos) }
                    zos.closeEntry()
                }
        }
    }

    private fun yamlLine(key: String, value: String): String {
        // Backslashes are doubled before quotes are escaped. In the other order, the backslash
        // added for each quote would be doubled too. For example, a"b becomes "a\"b".
        val escaped = value.replace("\\", "\\\\").replace("\"", "\\\"")
        return """$key: "$escaped""""
    }

    private fun csvEscape(value: String): String {
        // Values are quoted only when needed. For example, say "hi" becomes "say ""hi""" with
        // inner quotes doubled.
        if (!value.contains(',') && !value.contains('"') && !value.contains('\n')) {
            return value
        }
        return "\"${value.replace("\"", "\"\"")}\""
    }

    private fun iso8601(millis: Long): String {
        // A fresh formatter is made per call because SimpleDateFormat holds mutable state. XXX
        // writes the device zone offset, such as +03:00, or Z at UTC.
        val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        formatter.timeZone = TimeZone.getDefault()
        return formatter.format(Date(millis))
    }
}
