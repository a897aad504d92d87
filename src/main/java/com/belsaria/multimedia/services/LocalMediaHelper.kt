/*
 * Queries the device's media store for audio files and keeps the result in a shared helper. Each
 * scan replaces the previous list, then hands the helper to the callback on the calling thread.
 */
package com.belsaria.multimedia.services

import android.content.Context
import android.provider.MediaStore

/**
 * Reads the audio files of the device's media store.
 */
class LocalMediaHelper {

    class Audio(val id: Long, val name: String?, val duration: Long, val size: Long)

    var audios: List<Audio> = emptyList()
        private set

    fun scan(context: Context, callback: (LocalMediaHelper) -> Unit) {
        val found = ArrayList<Audio>()
        // The indexes read below follow this order: 0 id, 1 display name, 2 duration, 3 size.
        val projection = arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DISPLAY_NAME,
                MediaStore.Audio.Media.DURATION, MediaStore.Audio.Media.SIZE)
        // A null cursor leaves the new list empty; use closes the cursor after the loop.
        context.contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection, null, null, null)?.use { cursor ->
            while (cursor.moveToNext()) {
                found.add(Audio(cursor.getLong(0), cursor.getString(1), cursor.getLong(2), cursor.getLong(3)))
            }
        }
        audios = found
        callback(this)
    }

    companion object {
        private var mInstance: LocalMediaHelper? = null

        fun getInstance(): LocalMediaHelper {
            if (mInstance == null) {
                mInstance = LocalMediaHelper()
            }
            return mInstance as LocalMediaHelper
        }
    }
}
