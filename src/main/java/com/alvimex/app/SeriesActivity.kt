/*
 * Shows one series: it reads the id and name from the intent, fetches the series info, and fills
 * in the cover, info line, plot and a horizontal season list whose taps swap the episode list. The
 * success callback sets seasonsMap, cover and episodesAdapter.fallbackImage on the UI thread, and
 * play later reads them. play builds a playlist of every episode across all seasons and opens the
 * player at the tapped one. On error, the plot text shows the message instead.
 */
package com.alvimex.app

import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import android.os.Bundle
import coil.Coil

class SeriesActivity : AppCompatActivity() {

    private lateinit var episodesAdapter: EpisodeAdapter
    private var seasonsMap: Map<Int, List<EpisodeItem>> = emptyMap()
    private var seriesId: Int = 0
    private var seriesName: String = ""
    private var cover: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        travarOrientacao()
        setContentView(R.layout.activity_series)

        // Defaults to 0 when the extra is absent, and that 0 is still passed to getSeriesInfo and
        // to the group id.
        seriesId = intent.getIntExtra("EXTRA_SERIES_ID", 0)
        seriesName = intent.getStringExtra("EXTRA_SERIES_NAME") ?: "Série"
        findViewById<TextView>(R.id.series_title).text = seriesName

        val episodesRecycler = findViewById<RecyclerView>(R.id.episodes_recycler)
        episodesRecycler.layoutManager = LinearLayoutManager(this)
        episodesAdapter = EpisodeAdapter { ep -> play(ep) }
        episodesRecycler.adapter = episodesAdapter

        val seasonsRecycler = findViewById<RecyclerView>(R.id.seasons_recycler)
        seasonsRecycler.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        ApiClient.getSeriesInfo(
            seriesId,
            { infoRes ->
                val map = infoRes.episodesBySeason()
                val info = infoRes.info
                runOnUiThread {
                    seasonsMap = map
                    // Prefers cover and falls back to cover_big. capa may still be null.
                    val capa = info?.cover.ifFilled() ?: info?.cover_big.ifFilled()
                    cover = capa
                    Coil.imageLoader(findViewById<android.widget.ImageView>(R.id.series_cover).context)
                        .enqueue(coil.request.ImageRequest.Builder(findViewById<android.widget.ImageView>(R.id.series_cover).context)
                            .data(capa).target(findViewById<android.widget.ImageView>(R.id.series_cover))
                            .crossfade(true).build())
                    findViewById<TextView>(R.id.series_info).text = info.infoLine()
                    findViewById<TextView>(R.id.series_plot).text =
                        info?.plot ?: "Sinopse não disponível."
                    // Miniatura do episódio cai para o pôster/banner da própria série.
                    episodesAdapter.fallbackImage = info?.backdropUrl() ?: capa
                    // The season number travels as a string in category_id and is parsed back with
                    // toInt to look up the map.
                    val seasonsAdapter = CategoryAdapter { cat ->
                        episodesAdapter.submitList(map[cat.category_id.toInt()] ?: emptyList())
                    }
                    seasonsRecycler.adapter = seasonsAdapter
                    seasonsAdapter.submitList(map.keys.map { Category(it.toString(), "Temporada $it") })
                    // Initially shows the first season in the map's iteration order.
                    episodesAdapter.submitList(map.values.firstOrNull() ?: emptyList())
                }
            },
            { err ->
                runOnUiThread {
                    findViewById<TextView>(R.id.series_plot).text = "Erro: $err"
                }
            }
        )
    }

    private fun play(ep: EpisodeItem) {
        // Flattens every season in map order into (season, episode) pairs, so playback can run on
        // past the end of a season.
        val all = seasonsMap.entries
            .flatMap { (season, eps) -> eps.map { season to it } }
        val list = all.map { (season, e) ->
            PlayItem(
                ApiClient.getEpisodeUrl(e.id, e.container_extension ?: "mp4"),
                "$seriesName • T$season Ep ${e.episode_num}",
                e.thumb() ?: episodesAdapter.fallbackImage
            )
        }
        // If the tapped episode is not found, indexOfFirst returns -1, which is raised to 0 so
        // playback starts at the first episode.
        val start = all.indexOfFirst { it.second.id == ep.id }.coerceAtLeast(0)
        // The group id is "series:" followed by the series id, for example "series:42".
        val grupo = Group("series:$seriesId", TYPE_SERIES, seriesName, cover)
        PlayerActivity.start(this, list, grupo, start)
    }
}
