package au.com.valtetec.iqkradio.prayer

/** Annual rows adjusted by the config; an empty list if loading fails. */
internal suspend fun loadYearlyRows(cfg: PrayerConfig): List<DayTimes> {
    // Any failure gives an empty list, which still goes through adjustAnnual.
    val annual = try { PrayerRepo.loadAnnual() } catch (e: Throwable) { emptyList() }
    return PrayerCalc.adjustAnnual(annual, cfg)
}
