/*
 * Full-screen playback screen that receives a queue of items and a group description through
 * intent extras, plays them in one ExoPlayer, and lets the user jump within the queue or switch
 * live channels. The companion start method packs the queue into parallel string lists, and
 * onCreate unpacks them into items and group. inicializarPlayer then builds the HTTP source,
 * restores a saved position and starts playback. The episode carousel and the channel list share
 * the back callback and the D-pad handler, which choose between the two panels by their
 * visibility. A half-second ticker, running between onStart and onStop, shows the next-episode
 * countdown and periodically records resume progress.
 */
package com.alvimex.app

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.launch

class PlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private lateinit var progressBar: ProgressBar
    private lateinit var channelName: TextView
    private lateinit var nextHint: TextView
    private lateinit var btnEpisodes: View
    private lateinit var btnCanais: View
    private lateinit var panel: View
    private lateinit var channelsPanel: View
    private lateinit var carousel: RecyclerView
    private lateinit var channelsList: RecyclerView
    private lateinit var queueAdapter: QueueAdapter
    private lateinit var canaisAdapter: CanalListAdapter
    private lateinit var http: OkHttpDataSource.Factory
    /**
     * Main-thread handler that drives the ticker loop; onStop removes its pending posts.
     */
    private val handler = Handler(Looper.getMainLooper())

    private var items: List<PlayItem> = emptyList()
    private var group = Group("", TYPE_MOVIE, "", null)
    private var canais: List<Canal> = emptyList()
    /**
     * Index into canais of the channel now playing, or -1 when none matched.
     */
    private var canalAtual = -1
    /**
     * Counts ticker runs so that progress is saved only on every twentieth one.
     */
    private var tickCount = 0

    /**
     * Created disabled, so back behaves normally until a panel is opened; when the channel list is
     * visible it is closed before the episode panel.
     */
    private val backCb = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            if (channelsPanel.visibility == View.VISIBLE) fecharCanais()
            else fecharPainel()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        travarOrientacao(player = true)
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_player)
        onBackPressedDispatcher.addCallback(this, backCb)

        playerView = findViewById(R.id.player_view)
        progressBar = findViewById(R.id.player_progress)
        channelName = findViewById(R.id.player_channel_name)
        nextHint = findViewById(R.id.next_hint)
        btnEpisodes = findViewById(R.id.btn_episodes)
        btnCanais = findViewById(R.id.btn_canais)
        panel = findViewById(R.id.episodes_panel)
        channelsPanel = findViewById(R.id.channels_panel)
        carousel = findViewById(R.id.episodes_carousel)
        channelsList = findViewById(R.id.channels_list)
        // Tapping the video closes the channel list; it does nothing to the episode panel.
        playerView.setOnClickListener { if (channelsPanel.visibility == View.VISIBLE) fecharCanais() }

        val urls = intent.getStringArrayListExtra("URLS").orEmpty()
        val names = intent.getStringArrayListExtra("NAMES").orEmpty()
        val imgs = intent.getStringArrayListExtra("IMAGES").orEmpty()
        // The three lists are parallel by index; a missing name becomes an empty string.
        items = urls.mapIndexed { i, u ->
            PlayItem(u, names.getOrElse(i) { "" }, imgs.getOrNull(i).ifFilled())
        }
        group = Group(
            intent.getStringExtra("GID").orEmpty(),
            intent.getIntExtra("GTYPE", TYPE_MOVIE),
            intent.getStringExtra("GTITLE").orEmpty(),
            intent.getStringExtra("GIMAGE"),
            intent.getStringExtra("GREFERER"),
            intent.getStringExtra("GORIGIN")
        )
        // With no URLs the screen stays open showing the message, and no player or adapters are
        // created.
        if (items.isEmpty()) { channelName.text = "URL Inválida"; return }
        // Clamps the requested index into the queue, e.g. INDEX 7 with three items becomes 2.
        val startIdx = intent.getIntExtra("INDEX", 0).coerceIn(0, items.lastIndex)
        channelName.text = items[startIdx].name

        // Selecting a carousel entry seeks to that queue position at time zero, which the
        // transition listener then records with reason SEEK.
        queueAdapter = QueueAdapter { pos ->
            player?.seekTo(pos, 0); player?.play(); fecharPainel()
        }
        carousel.layoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        carousel.adapter = queueAdapter
        queueAdapter.submit(items)
        btnEpisodes.setOnClickListener { abrirPainel() }

        // Grade de canais (ao vivo). O canal em reprodução é marcado pelo link.
        if (group.type == TYPE_CANAL) {
            canais = loadCanais(this)
            val playingUrl = items[startIdx].url
            // Matches the playing URL against each channel's servers, or the channel slug against
            // the group id; indexOfFirst yields -1 when nothing matches, leaving no channel
            // marked.
            canalAtual = canais.indexOfFirst { c ->
                c.servidores.any { it.url == playingUrl } ||
                    (c.slug != null && group.id.contains(c.slug))
            }
        }
        canaisAdapter = CanalListAdapter { i -> trocarCanal(i) }
        channelsList.layoutManager = LinearLayoutManager(this)
        channelsList.adapter = canaisAdapter
        canaisAdapter.submit(canais)
        canaisAdapter.current = canalAtual
        btnCanais.setOnClickListener { abrirCanais() }

        // Re-evaluated on every show or hide of the controls, so the buttons follow the current
        // queue, group type and panel state.
        playerView.setControllerVisibilityListener(
            PlayerView.ControllerVisibilityListener { v ->
                val show = v == View.VISIBLE
                channelName.visibility = if (show) View.VISIBLE else View.GONE
                // Episodes are offered only for queues of more than one item, never for live
                // channels (TYPE_CANAL), and not while a panel is open.
                btnEpisodes.visibility = if (show && items.size > 1 && group.type != TYPE_CANAL
                    && panel.visibility != View.VISIBLE
                    && channelsPanel.visibility != View.VISIBLE) View.VISIBLE else View.GONE
                // The channel button appears whenever channels were loaded, which happens only for
                // TYPE_CANAL groups.
                btnCanais.visibility = if (show && canais.isNotEmpty()
                    && channelsPanel.visibility != View.VISIBLE) View.VISIBLE else View.GONE
            })

        inicializarPlayer(startIdx)
    }

    /**
     * The defaults read group at call time, so after aplicarTroca has replaced group they already
     * match the new server.
     */
    private fun aplicarHeaders(referer: String? = group.referer, origin: String? = group.origin) {
        val h = HashMap<String, String>()
        referer?.let { h["Referer"] = it }
        origin?.let { h["Origin"] = it }
        // NOVELA_HEADERS apply only to TYPE_NOVELA groups that have neither a Referer nor an
        // Origin.
        if (h.isEmpty() && group.type == TYPE_NOVELA) h.putAll(NOVELA_HEADERS)
        // Media3 replaces the factory's previous default properties with this map, so headers of
        // an earlier channel are not carried over; the new set applies to requests made after this
        // call.
        http.setDefaultRequestProperties(h)
    }

    private fun montarItens(list: List<PlayItem>) = list.map { item ->
        MediaItem.Builder().setUri(item.url).apply {
            // A ".txt" URL is tagged as an HLS playlist because the media source factory would
            // otherwise infer the format from the extension.
            if (item.url.contains(".txt")) setMimeType("application/x-mpegURL")
        }.build()
    }

    @androidx.annotation.OptIn(androidx.media3.common.util.UnstableApi::class)
    private fun inicializarPlayer(startIdx: Int) {
        // The factory has to exist before aplicarHeaders writes into it and before the player's
        // data source is built on top of it.
        http = OkHttpDataSource.Factory(ApiClient.client)
            .setUserAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64)")
        aplicarHeaders()

        val p = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(DefaultDataSource.Factory(this, http)))
            .build()
        player = p
        playerView.player = p

        val saved = ProgressStore.get(this, group.id)
        // The saved position is reused only when it belongs to the item being opened; e.g. a saved
        // entry for episode 3 while starting episode 4 starts at 0.
        val startPos = if (saved != null && saved.url == items[startIdx].url) saved.pos else 0L
        ProgressStore.saveQueue(this, group.id, items)

        // Passing the start index and position together makes playback begin at the resume point
        // without a separate seek.
        p.setMediaItems(montarItens(items), startIdx, startPos)
        p.prepare()
        p.playWhenReady = true
        queueAdapter.current = startIdx

        p.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(s: Int) {
                when (s) {
                    Player.STATE_BUFFERING -> progressBar.visibility = View.VISIBLE
                    Player.STATE_READY -> progressBar.visibility = View.GONE
                }
            }
            // Reads the index from the player rather than from mediaItem, and uses getOrNull
            // because items may have been replaced.
            override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
                val idx = p.currentMediaItemIndex
                channelName.text = items.getOrNull(idx)?.name.orEmpty()
                queueAdapter.current = idx
                // Automatic advances and seeks store the new item with position 0; a playlist
                // replacement from setMediaItems is not recorded here.
                when (reason) {
                    Player.MEDIA_ITEM_TRANSITION_REASON_AUTO,
                    Player.MEDIA_ITEM_TRANSITION_REASON_SEEK -> gravar(idx, 0, 0)
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                progressBar.visibility = View.GONE
                channelName.visibility = View.VISIBLE
                // Forces the name view visible so the error code stays shown even with the
                // controls hidden.
                channelName.text = "Erro: ${error.errorCodeName}"
            }
        })
    }

    // ---- Troca de canal ao vivo ------------------------------------------------

    private fun trocarCanal(index: Int) {
        val c = canais.getOrNull(index) ?: return
        // Choosing the channel already playing just closes the list.
        if (canalAtual == index) { fecharCanais(); return }
        // Channels without a slug are ignored.
        val id = c.slug ?: return
        val nome = c.displayName()
        if (c.servidores.isNotEmpty()) {
            // Link já conhecido: aplica na hora, sem consultar o worker.
            aplicarTroca(c.servidores.first(), id, nome, c.logo, index)
        } else {
            Toast.makeText(this, "Buscando sinal de $nome...", Toast.LENGTH_SHORT).show()
            // Runs on the main dispatcher, so aplicarTroca touches views on the UI thread after
            // the lookup. The activity's scope cancels the lookup when the activity is destroyed.
            lifecycleScope.launch {
                val servidor = WorkerApi.getCanalLink(this@PlayerActivity, id)
                if (servidor != null) {
                    aplicarTroca(servidor, id, nome, c.logo, index)
                } else {
                    Toast.makeText(this@PlayerActivity,
                        "Erro ao carregar $nome.", Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Substitui a fila atual pelo canal escolhido e reinicia a reprodução.
    private fun aplicarTroca(servidor: ServidorCanal, id: String, nome: String, logo: String?, index: Int) {
        // The new group id is "canal:" plus the slug, which the contains check in onCreate
        // matches.
        group = Group("canal:$id", TYPE_CANAL, nome, logo, servidor.referer, servidor.origin)
        items = listOf(PlayItem(servidor.url, nome, logo))
        canalAtual = index

        // Headers are set before setMediaItems below so the new stream's requests carry them.
        aplicarHeaders(servidor.referer, servidor.origin)
        ProgressStore.saveQueue(this, group.id, items)
        queueAdapter.submit(items)
        queueAdapter.current = 0
        canaisAdapter.current = index
        channelName.text = nome
        fecharCanais()

        // With no player, state and views are updated but nothing plays.
        val p = player ?: return
        p.setMediaItems(montarItens(items), 0, 0)
        p.prepare()
        p.playWhenReady = true
    }

    // ---- Retomada de reprodução ----------------------------------------------

    private fun gravar(idx: Int, pos: Long, dur: Long) {
        // Ignores indices outside the queue, e.g. idx + 1 past the end.
        val cur = items.getOrNull(idx) ?: return
        ProgressStore.save(this, ResumeItem(
            group.id, group.type, group.title, group.image,
            cur.url, cur.name, pos, dur, System.currentTimeMillis()))
    }

    private fun salvar() {
        val p = player ?: return
        val idx = p.currentMediaItemIndex
        val dur = p.duration
        val pos = p.currentPosition
        // Skips items whose duration is unknown or not positive, which includes streams without a
        // known length.
        if (dur <= 0) return
        // Within the last 10 s the next item is stored at 0, or the group's progress is removed on
        // the final item; e.g. dur 2,700,000 and pos 2,695,000 passes the 2,690,000 threshold.
        // Positions of 10 s or less are not saved.
        if (pos >= dur - 10000) {
            if (idx + 1 < items.size) gravar(idx + 1, 0, 0)
            else ProgressStore.remove(this, group.id)
        } else if (pos > 10000) {
            gravar(idx, pos, dur)
        }
    }

    /**
     * Reposts itself every 500 ms until its callbacks are removed or player is null, at which
     * point the loop stops.
     */
    private val ticker = object : Runnable {
        override fun run() {
            val p = player ?: return
            val remaining = p.duration - p.currentPosition
            // The countdown rounds up: 4,500 ms remaining shows 5s and 10,000 ms shows 11s.
            if (p.hasNextMediaItem() && p.duration > 0 && remaining in 1..10_000) {
                nextHint.visibility = View.VISIBLE
                nextHint.text = "Próximo episódio em ${(remaining / 1000) + 1}s"
            } else nextHint.visibility = View.GONE
            if (++tickCount % 20 == 0) salvar() // a cada ~10s
            handler.postDelayed(this, 500)
        }
    }

    // ---- Painéis --------------------------------------------------------------

    private fun abrirPainel() {
        if (items.size < 2) return
        playerView.hideController()
        btnEpisodes.visibility = View.GONE
        panel.visibility = View.VISIBLE
        backCb.isEnabled = true
        // Syncs the highlight to the playing item before scrolling to it.
        val cur = player?.currentMediaItemIndex ?: 0
        queueAdapter.current = cur
        carousel.scrollToPosition(cur)
        // Delayed so the RecyclerView has laid out after scrolling; if the holder is still absent,
        // focus goes to the first child so the D-pad lands inside the list.
        carousel.postDelayed({
            (carousel.findViewHolderForAdapterPosition(cur)?.itemView
                ?: carousel.getChildAt(0))?.requestFocus()
        }, 120)
    }

    private fun fecharPainel() {
        panel.visibility = View.GONE
        // Keeps back handling on while the channel list is still open.
        backCb.isEnabled = channelsPanel.visibility == View.VISIBLE
        playerView.requestFocus()
    }

    private fun abrirCanais() {
        if (canais.isEmpty()) return
        playerView.hideController()
        btnEpisodes.visibility = View.GONE
        btnCanais.visibility = View.GONE
        panel.visibility = View.GONE
        channelsPanel.visibility = View.VISIBLE
        backCb.isEnabled = true
        // The scroll target is clamped to 0 when no channel is marked, while the adapter still
        // receives -1.
        val cur = canalAtual.coerceAtLeast(0)
        canaisAdapter.current = canalAtual
        channelsList.scrollToPosition(cur)
        channelsList.postDelayed({
            (channelsList.findViewHolderForAdapterPosition(cur)?.itemView
                ?: channelsList.getChildAt(0))?.requestFocus()
        }, 120)
    }

    private fun fecharCanais() {
        channelsPanel.visibility = View.GONE
        // Keeps back handling on while the episode panel is still open.
        backCb.isEnabled = panel.visibility == View.VISIBLE
        playerView.requestFocus()
    }

    // D-pad de TV: ↓ abre os episódios e ↑ os fecha; ← abre os canais e → os fecha.
    // Com a lista de canais aberta, ↑/↓ navegam a lista.
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        // Only key presses are intercepted; key releases and unhandled keys reach the normal
        // dispatch.
        if (e.action == KeyEvent.ACTION_DOWN) {
            val epOpen = panel.visibility == View.VISIBLE
            val chOpen = channelsPanel.visibility == View.VISIBLE
            when (e.keyCode) {
                KeyEvent.KEYCODE_DPAD_UP -> {
                    if (chOpen) return super.dispatchKeyEvent(e) // navega a lista
                    if (epOpen) { fecharPainel(); return true }
                }
                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (chOpen) return super.dispatchKeyEvent(e)
                    // Same conditions as for showing the episode button in the controller
                    // listener.
                    if (!epOpen && items.size > 1 && group.type != TYPE_CANAL) {
                        abrirPainel(); return true
                    }
                }
                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    // The channel list opens only when neither panel is showing, so the two are
                    // never open together through the D-pad.
                    if (canais.isNotEmpty() && !chOpen && !epOpen) { abrirCanais(); return true }
                }
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (chOpen) { fecharCanais(); return true }
                }
            }
        }
        return super.dispatchKeyEvent(e)
    }

    /**
     * Posting the ticker here starts the loop, and play resumes the player when the screen returns
     * to the foreground.
     */
    override fun onStart() { super.onStart(); player?.play(); handler.post(ticker) }
    override fun onStop() {
        super.onStop()
        // Stops the loop before the final save so no later tick runs while stopped.
        handler.removeCallbacks(ticker)
        salvar()
        player?.pause()
    }
    /**
     * Releases the player; clearing the field makes salvar and the ticker return early from then
     * on.
     */
    override fun onDestroy() { super.onDestroy(); player?.release(); player = null }

    companion object {
        /**
         * Example with 1000 items: index 500 gives from 480, items 480..779 and INDEX 20; index
         * 990 gives 970, clamped to 700, items 700..999 and INDEX 290; index 5 gives from 0.
         */
        fun start(ctx: Context, items: List<PlayItem>, group: Group, index: Int = 0) {
            // Fila limitada a 300 itens, começando até 20 antes do item escolhido.
            var from = 0
            if (items.size > 300) {
                from = (index - 20).coerceIn(0, items.size - 300)
            }
            val q = items.subList(from, minOf(items.size, from + 300))
            ctx.startActivity(Intent(ctx, PlayerActivity::class.java).apply {
                putStringArrayListExtra("URLS", ArrayList(q.map { it.url }))
                putStringArrayListExtra("NAMES", ArrayList(q.map { it.name }))
                // Missing images are sent as empty strings, so the three lists keep the same
                // length.
                putStringArrayListExtra("IMAGES", ArrayList(q.map { it.image.orEmpty() }))
                putExtra("INDEX", index - from)
                putExtra("GID", group.id)
                putExtra("GTYPE", group.type)
                putExtra("GTITLE", group.title)
                putExtra("GIMAGE", group.image)
                putExtra("GREFERER", group.referer)
                putExtra("GORIGIN", group.origin)
            })
        }
    }
}
