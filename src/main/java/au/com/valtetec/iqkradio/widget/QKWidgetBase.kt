/*
 * Renders a home-screen app widget with Glance and picks one of two layouts by the widget's width.
 * provideGlance first does its IO work: it loads the prayer schedule (cached text if any,
 * otherwise fetched, cached and parsed), reschedules the countdown alarm when a schedule was
 * parsed, builds the corner art and checks whether White Days mode is active. Then provideContent
 * reads the playing flag from the widget's Glance state and composes Medium or Small with those
 * values. Both layouts open MainActivity when tapped and use playGem to toggle RadioService.
 * Medium also lists today's prayers through PrayerLine. A null schedule is tolerated throughout:
 * the next-prayer block is left out, and Medium shows "Loading…" instead of the list.
 */
package au.com.valtetec.iqkradio.widget

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.Image
import androidx.glance.ImageProvider
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.LocalContext
import androidx.glance.LocalSize
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.SizeMode
import androidx.glance.appwidget.action.actionStartActivity
import androidx.glance.appwidget.action.actionStartService
import androidx.glance.appwidget.cornerRadius
import androidx.glance.appwidget.provideContent
import androidx.glance.layout.Alignment
import androidx.glance.layout.Box
import androidx.glance.layout.Column
import androidx.glance.layout.ContentScale
import androidx.glance.layout.Row
import androidx.glance.layout.Spacer
import androidx.glance.layout.fillMaxHeight
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.fillMaxWidth
import androidx.glance.layout.height
import androidx.glance.layout.padding
import androidx.glance.layout.size
import androidx.glance.layout.width
import androidx.glance.text.FontWeight
import androidx.glance.text.Text
import androidx.glance.text.TextStyle
import androidx.glance.unit.ColorProvider
import au.com.valtetec.iqkradio.MainActivity
import au.com.valtetec.iqkradio.R
import au.com.valtetec.iqkradio.audio.RadioService
import au.com.valtetec.iqkradio.prayer.CountdownAlarm
import au.com.valtetec.iqkradio.prayer.Prayer
import au.com.valtetec.iqkradio.prayer.PrayerRepo
import au.com.valtetec.iqkradio.prayer.Schedule
import au.com.valtetec.iqkradio.prayer.WhiteDaysScheduler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Responsive Glance widget. Below 260dp shows the compact (S) layout with
 * corner art and play buddy. At 260dp+ switches to the wide (M) layout.
 * White Days mode swaps the wallpaper to the white moon.
 */
abstract class QKWidgetBase : GlanceAppWidget() {

    // Responsive sizes for the small and medium layouts.
    override val sizeMode = SizeMode.Responsive(
        setOf(DpSize(120.dp, 120.dp), DpSize(300.dp, 150.dp))
    )

    /**
     * The schedule, corner art and moon flag are worked out once per call, before provideContent.
     * The composition only captures them, so only the playing flag read from Glance state can
     * change what it shows.
     */
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        // Load schedule off the main thread (cache if present, else network; null on failure).
        val schedule = withContext(Dispatchers.IO) {
            // A cached copy always wins, so no network call is made when a cache exists. If the
            // cached text fails to parse, schedule is null for this call and no fetch is tried.
            val cached = WidgetState.cachedSchedule(context)
            if (cached != null) {
                runCatching { PrayerRepo.parse(cached) }.getOrNull()
            } else {
                // Fetch, cache and parse run in that order inside one runCatching. An exception in
                // any step gives a null schedule instead of stopping the widget update.
                runCatching {
                    val raw = PrayerRepo.fetchRaw()
                    WidgetState.cacheSchedule(context, raw)
                    PrayerRepo.parse(raw)
                }.getOrNull()
            }
        }
        // The alarm is rescheduled on every provideGlance that yields a schedule. A null schedule
        // leaves the existing alarm alone.
        if (schedule != null) CountdownAlarm.reschedule(context, schedule)

        // Corner pattern art, used when White Days mode is off.
        val cornerArt = ImageProvider(WidgetPattern.cornerBitmap(context))

        // Whether White Days mode shows the moon art; false on failure.
        val isWhiteDays = withContext(Dispatchers.IO) {
            // Any exception counts as "not White Days", so the corner art layout is used.
            runCatching { WhiteDaysScheduler.isWidgetMoonActive(context) }.getOrDefault(false)
        }

        provideContent {
            // Reads this widget's Glance state. A missing PLAYING_KEY is treated as not playing,
            // so a fresh widget shows the play button.
            val prefs = currentState<Preferences>()
            val playing = prefs[PLAYING_KEY] ?: false
            // Under SizeMode.Responsive this is one of the declared sizes. For example, 120x120
            // gives Small and 300x150 gives Medium, because 300 ≥ 260.
            val widgetSize = LocalSize.current
            // 260dp separates the small (S) layout from the medium (M) layout.
            if (widgetSize.width >= 260.dp) Medium(schedule, cornerArt, playing, isWhiteDays)
            else Small(schedule, cornerArt, playing, isWhiteDays)
        }
    }

    /**
     * Tapping the image starts RadioService as a foreground service with the TOGGLE action. The
     * icon and content description only mirror the playing flag passed in; they do not query the
     * service.
     */
    @Composable
    private fun playGem(playing: Boolean, sizeDp: Int, context: Context) {
        // The action string must match what RadioService checks for. Both layouts build their tap
        // action from this same intent.
        val intent = Intent(context, RadioService::class.java)
            .setAction("au.com.valtetec.TOGGLE")
        Image(
            provider = ImageProvider(
                if (playing) R.drawable.stop_button else R.drawable.play_button
            ),
            contentDescription = if (playing) "Stop QK Radio" else "Play QK Radio",
            modifier = GlanceModifier
                .size(sizeDp.dp)
                .clickable(actionStartService(intent, isForegroundService = true)),
        )
    }

    // ────────────── SMALL (narrower than 260dp) ──────────────
    //  Background art in the bottom-right corner. Logo, next prayer and the
    //  play buddy are stacked in the centre.
    @Composable
    private fun Small(
        schedule: Schedule?,
        cornerArt: ImageProvider,
        playing: Boolean,
        isWhiteDays: Boolean,
    ) {
        // The context is taken from the composition so that playGem and the MainActivity intent
        // can be built inside the composable.
        val context = LocalContext.current
        // Null either when no schedule loaded or when next() has nothing to return. In both cases
        // the next-prayer texts below are skipped.
        val next = schedule?.next()
        // BottomEnd places the corner art in the bottom-right. The Column fills the whole Box, so
        // it is unaffected. A tap anywhere opens MainActivity, except on the play image, whose own
        // clickable takes the tap.
        Box(
            modifier = GlanceModifier.fillMaxSize()
                .background(if (isWhiteDays) Color.Black else mid)
                .cornerRadius(18.dp)
                .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
            contentAlignment = Alignment.BottomEnd,
        ) {
            // In White Days mode the background is black and the moon is cropped to fill the whole
            // widget, replacing the 92dp corner art.
            if (isWhiteDays) {
                // White Days: full-bleed white moon.
                Image(
                    provider = ImageProvider(R.drawable.white_moon),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Corner pattern art, anchored bottom-right.
                Image(
                    provider = cornerArt,
                    contentDescription = null,
                    modifier = GlanceModifier.size(92.dp),
                )
            }

            // Logo, next prayer and play buddy, centred.
            Column(
                modifier = GlanceModifier.fillMaxSize().padding(10.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Header row: a 23dp logo, a 4dp gap and the gold app name.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(
                        provider = ImageProvider(R.drawable.app_icon_welcome),
                        contentDescription = "QK Radio",
                        modifier = GlanceModifier.size(23.dp),
                    )
                    Spacer(GlanceModifier.width(4.dp))
                    Text("QK Radio", style = TextStyle(
                        color = ColorProvider(gold),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    ))
                }
                // The name, time and "Next Adhan" label appear together or not at all. The spacers
                // below still keep the play button in place when they are missing.
                if (next != null) {
                    Spacer(GlanceModifier.height(7.dp))
                    Text(next.name.uppercase(),
                        style = TextStyle(
                            color = ColorProvider(gold),
                            fontSize = 12.sp, fontWeight = FontWeight.Bold))
                    // PrayerRepo.clock turns the prayer time into display text. The same helper is
                    // used in Medium and PrayerLine, so all times are formatted the same way.
                    Text(PrayerRepo.clock(next.time),
                        style = TextStyle(
                            color = ColorProvider(white),
                            fontSize = 21.sp, fontWeight = FontWeight.Bold))
                    Text(
                        "Next Adhan",
                        style = TextStyle(
                            color = ColorProvider(white.copy(alpha = 0.55f)),
                            fontSize = 9.sp, fontWeight = FontWeight.Medium,
                        ),
                    )
                }
                Spacer(GlanceModifier.height(9.dp))
                // A 60dp button here, against 92dp in Medium, so it fits the 120dp small size.
                playGem(playing = playing, sizeDp = 60, context = context)
                Spacer(GlanceModifier.height(2.dp))
                // The label text and its colour both switch with the playing flag, matching the
                // icon chosen in playGem.
                Text(
                    if (playing) "On Air" else "Listen Live",
                    style = TextStyle(
                        color = ColorProvider(if (playing) accent else gold),
                        fontSize = 11.sp, fontWeight = FontWeight.Bold,
                    ),
                )
            }
        }
    }

    // ────────────── MEDIUM (260dp and wider) ──────────────
    //
    //   • art anchored bottom-right,
    //   • left column: header and today's prayer list,
    //   • right area: next prayer, play buddy and on-air label.
    @Composable
    private fun Medium(
        schedule: Schedule?,
        cornerArt: ImageProvider,
        playing: Boolean,
        isWhiteDays: Boolean,
    ) {
        val context = LocalContext.current
        // A null schedule turns into an empty list, which shows the "Loading…" text instead of
        // prayer rows.
        val today  = schedule?.today ?: emptyList()
        val next   = schedule?.next()
        // Same tap-through and BottomEnd anchoring as Small, with a slightly larger corner radius.
        Box(
            modifier = GlanceModifier.fillMaxSize()
                .background(if (isWhiteDays) Color.Black else mid)
                .cornerRadius(20.dp)
                .clickable(actionStartActivity(Intent(context, MainActivity::class.java))),
            contentAlignment = Alignment.BottomEnd,
        ) {
            // Background art, anchored bottom-right.
            if (isWhiteDays) {
                // The moon fills and crops to the whole widget, the same as in Small.
                Image(
                    provider = ImageProvider(R.drawable.white_moon),
                    contentDescription = null,
                    modifier = GlanceModifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The corner art is drawn at 140dp here, against 92dp in Small, and is anchored
                // bottom-right by the Box.
                Image(
                    provider = cornerArt,
                    contentDescription = null,
                    modifier = GlanceModifier.size(140.dp),
                )
            }

            // Content row: left column (header + prayers) · right area (next prayer + play).
            Row(
                modifier = GlanceModifier.fillMaxSize()
                                         .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // The left column has a fixed width of 164dp, and the right Box takes what is left
                // through defaultWeight. For example, at 300dp wide minus 24dp of horizontal
                // padding, the right area gets 112dp, enough for the 92dp button.
                Column(modifier = GlanceModifier.fillMaxHeight().width(164.dp)) {
                    // Header: app logo + app name.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The logo is 29dp here, against 23dp in Small.
                        Image(
                            provider = ImageProvider(R.drawable.app_icon_welcome),
                            contentDescription = "QK Radio",
                            modifier = GlanceModifier.size(29.dp),
                        )
                        Spacer(GlanceModifier.width(4.dp))
                        Text("QK Radio", style = TextStyle(
                            color = ColorProvider(gold),
                            fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        ))
                    }
                    // This weighted spacer and the one after the list share the leftover height
                    // equally, so the prayer list sits vertically centred below the header.
                    Spacer(GlanceModifier.defaultWeight())

                    // Today's prayers, one line each.
                    Column {
                        // Shown whenever today is empty, which includes the case where the
                        // schedule failed to load or parse.
                        if (today.isEmpty()) {
                            Text("Loading…", style = TextStyle(
                                color = ColorProvider(white), fontSize = 12.sp))
                        }
                        // One row per entry, in the order the schedule gives them.
                        today.forEach { p -> PrayerLine(p) }
                    }
                    Spacer(GlanceModifier.defaultWeight())
                }

                // Right area: next prayer above the play buddy.
                Box(
                    modifier = GlanceModifier.defaultWeight().fillMaxHeight(),
                    contentAlignment = Alignment.Center,
                ) {
                    // Next prayer, button and label are stacked and centred within the right area.
                    Column(
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // 1. Prayer time (top)
                        if (next != null) {
                            // Name and time share one row here, while Small stacks them. The 5dp
                            // spacer below appears only with this row.
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(next.name, style = TextStyle(
                                    color = ColorProvider(gold),
                                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                ))
                                Spacer(GlanceModifier.width(5.dp))
                                Text(PrayerRepo.clock(next.time), style = TextStyle(
                                    color = ColorProvider(white),
                                    fontSize = 13.sp, fontWeight = FontWeight.Bold,
                                ))
                            }
                            Spacer(GlanceModifier.height(5.dp))
                        }

                        // 2. Play button (middle)
                        playGem(playing = playing, sizeDp = 92, context = context)

                        // 3. "Listen Live" (bottom)
                        Spacer(GlanceModifier.height(3.dp))
                        // Same on-air and listen-live switch as in Small.
                        Text(
                            if (playing) "On Air" else "Listen Live",
                            style = TextStyle(
                                color = ColorProvider(
                                    if (playing) accent else gold
                                ),
                                fontSize = 11.sp, fontWeight = FontWeight.Bold,
                            ),
                        )
                    }
                }
            }
        }
    }

    // One prayer row: passed marker, name and time.
    @Composable
    private fun PrayerLine(p: Prayer, modifier: GlanceModifier = GlanceModifier) {
        // Each row fills the column width, with 3dp of vertical padding between prayers.
        Row(
            modifier = modifier.fillMaxWidth().padding(vertical = 3.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The marker and its colour show whether the prayer has passed: a tick in the accent
            // colour if passed, otherwise a faint circle.
            Text(if (p.passed) "✓ " else "○ ",
                style = TextStyle(
                    color = ColorProvider(
                        if (p.passed) accent else white.copy(alpha = 0.4f)
                    ),
                    fontSize = 11.sp,
                ))
            // The fixed 58dp name width lines up the times in one column across all rows, whatever
            // the name's length.
            Text(p.name,
                modifier = GlanceModifier.width(58.dp),
                style = TextStyle(
                    color = ColorProvider(white),
                    fontSize = 12.sp,
                ))
            // The time is slightly translucent white with medium weight, so it stands apart from
            // the name.
            Text(PrayerRepo.clock(p.time),
                style = TextStyle(
                    color = ColorProvider(white.copy(alpha = 0.9f)),
                    fontSize = 12.sp, fontWeight = FontWeight.Medium,
                ))
        }
    }
}
