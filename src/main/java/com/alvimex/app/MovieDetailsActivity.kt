/*
 * Shows one movie's details: the title comes straight from the launching intent, while poster,
 * backdrop, info line and plot arrive from ApiClient.getMovieInfo, whose callbacks switch to the
 * UI thread before touching views. The watch button gets its click listener only after details
 * load; on failure its text shows an error instead.
 */
package com.alvimex.app

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import coil.load
import com.google.android.material.button.MaterialButton

class MovieDetailsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        travarOrientacao()
        setContentView(R.layout.activity_movie_details)

        // Defaults to 0 when the extra is missing.
        val streamId = intent.getIntExtra("EXTRA_STREAM_ID", 0)
        val name = intent.getStringExtra("EXTRA_NAME").orEmpty()
        findViewById<TextView>(R.id.detail_title).text = name
        val watchBtn = findViewById<MaterialButton>(R.id.btn_watch)

        ApiClient.getMovieInfo(streamId, { details ->
            runOnUiThread {
                val info = details.info
                // The poster prefers movie_image and falls back to cover_big; it also serves as
                // the backdrop when none is given.
                val poster = info?.movie_image.ifFilled() ?: info?.cover_big.ifFilled()
                findViewById<ImageView>(R.id.detail_poster).load(poster) { crossfade(true) }
                findViewById<ImageView>(R.id.detail_backdrop).load(info?.backdropUrl() ?: poster) { crossfade(true) }
                findViewById<TextView>(R.id.detail_info).text = info.infoLine()
                findViewById<TextView>(R.id.detail_plot).text = info?.plot ?: "Sinopse não disponível."
                watchBtn.setOnClickListener {
                    // Falls back to mp4 when the response has no container extension.
                    val ext = details.movie_data?.container_extension ?: "mp4"
                    val url = ApiClient.getMovieUrl(streamId, ext)
                    val q = listOf(PlayItem(url, name, poster))
                    // Plays a one-item queue under group id movie plus the stream id, e.g.
                    // movie:42 for stream 42.
                    PlayerActivity.start(this, q, Group("movie:$streamId", TYPE_MOVIE, name, poster))
                }
            }
        }, {
            runOnUiThread { watchBtn.text = "Erro ao carregar" }
        })
        watchBtn.requestFocus()
    }
}
