/*
 * Keeps per-event photo and video files under a media folder in app-private storage, one
 * subdirectory per event slug. Every path lookup goes through matchDir, which creates missing
 * folders first, so returned files can be written to directly.
 */
package ru.telvoza.ipscstat.app.data

import android.content.Context
import java.io.File

class MatchMediaStore(private val context: Context) {
    private val root: File
        get() = File(context.filesDir, "media").also { dir ->
            if (!dir.exists()) {
                dir.mkdirs()
            }
        }

    private fun matchDir(eventSlug: String): File = File(root, sanitize(eventSlug)).also { dir ->
        if (!dir.exists()) {
            dir.mkdirs()
        }
    }

    fun photoFile(eventSlug: String, fileName: String): File = File(matchDir(eventSlug), fileName)

    fun videoFile(eventSlug: String, fileName: String): File = File(matchDir(eventSlug), fileName)

    /**
     * File names depend only on the stage number, so stage 2 always maps to stage-2-photo.jpg and
     * a new capture reuses that path.
     */
    fun createPhotoFile(eventSlug: String, stageNumber: Int): File = photoFile(
        eventSlug,
        "stage-$stageNumber-photo.jpg",
    ).also { file ->
        file.parentFile?.mkdirs()
    }

    fun createVideoFile(eventSlug: String, stageNumber: Int): File = videoFile(
        eventSlug,
        "stage-$stageNumber-video.mp4",
    ).also { file ->
        file.parentFile?.mkdirs()
    }

    fun deleteFile(eventSlug: String, fileName: String) {
        // A blank name would resolve to the event directory itself, so it is skipped.
        if (fileName.isBlank()) {
            return
        }
        val file = File(matchDir(eventSlug), fileName)
        if (file.exists()) {
            file.delete()
        }
    }

    fun deleteAll(eventSlug: String) {
        // Removes the event folder with all its media.
        matchDir(eventSlug).takeIf(File::exists)?.deleteRecursively()
    }

    private fun sanitize(slug: String): String = slug.replace(Regex(""), "_")
}
