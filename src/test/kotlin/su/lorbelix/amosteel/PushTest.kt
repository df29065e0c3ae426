package su.lorbelix.amosteel

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.webkit.CookieManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.futures.SettableFuture
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Job 8: the portal's push journal shown as notifications, in the app and in the background. */
class PushTest : AppTest() {
    private val notifications: List<Notification>
        get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            .filter { it.channelId == PushNotifier.CHANNEL_ID }

    private fun title(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TITLE).toString()

    private fun acked(id: Int) = id in portal.acks[DeviceIdStore.get(app)].orEmpty()

    /** Signed in once to register, then signed out of the WebView: only the API token is left. */
    private fun tokenOnly() {
        signIn("operator", "line-7")
        assertTrue(MobileApi.registerDevice(app))
        CookieManager.getInstance().removeAllCookies(null)
    }

    @Test
    fun theAppsPollShowsANewItemOnceAndAcksIt() {
        signIn("operator", "line-7")
        launch()
        waitFor("registration") { ApiTokenStore.get(app) != null }
        val id = portal.addPush("operator", "Брак на линии 1", "Превышен порог брака", "index.php?page=incidents")
        advance(3_000)
        waitFor("notification") { notifications.isNotEmpty() && acked(id) }
        assertEquals("Брак на линии 1", title(notifications.single()))
        assertTrue(MobileApi.poll(app).isEmpty())
    }

    @Test
    fun theWorkerDeliversAndScheduleLeavesItsWorkEnqueued() {
        tokenOnly()
        val id = portal.addPush("operator", "Смена закрыта", "Итоги смены готовы", null)
        // JobScheduler does not run jobs under Robolectric: the test hands the worker its parameters.
        val wm = WorkManagerImpl.getInstance(app)
        val done = SettableFuture.create<Void>().apply { set(null) }
        val params = WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory,
            { _, _, _ -> done }, { _, _, _ -> done },
        )
        assertEquals(ListenableWorker.Result.success(), runBlocking { PushPollWorker(app, params).doWork() })
        assertEquals("Смена закрыта", title(notifications.single()))
        assertTrue(acked(id))

        PushPollWorker.schedule(app)
        for (name in listOf("amo_push_poll", "amo_push_poll_chain")) {
            assertEquals(WorkInfo.State.ENQUEUED, wm.getWorkInfosForUniqueWork(name).get().single().state)
        }
    }

    /** The device's part when an alarm goes off: its broadcast reaches the receiver. */
    private fun fire(alarm: ShadowAlarmManager.ScheduledAlarm) {
        alarm.operation!!.send()
        advance(0)
    }

    @Test
    fun theAlarmDeliversWithATokenAndCancelsWithout() {
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        tokenOnly()
        val id = portal.addPush("operator", "Наладка завершена", "Линия 3 готова", null)
        PushAlarmReceiver.schedule(app)
        fire(alarms.scheduledAlarms.single())
        waitFor("alarm delivery") { acked(id) && alarms.scheduledAlarms.isNotEmpty() }
        assertEquals("Наладка завершена", title(notifications.single()))

        val next = alarms.scheduledAlarms.single()
        ApiTokenStore.clear(app)
        fire(next)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun theRealtimeServiceDeliversWhileATokenIsStored() {
        tokenOnly()
        val id = portal.addPush("operator", "Новое сообщение", "Зайдите в кабинет", "messages")
        PushRealtimeService.start(app)
        val started = shadowOf(app).nextStartedService
        assertEquals(PushRealtimeService::class.java.name, started.component?.className)
        // The device's part: create the started service and hand it the start.
        val controller = Robolectric.buildService(PushRealtimeService::class.java, started).create().startCommand(0, 1)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        waitFor("service delivery") { acked(id) }
        assertEquals("Новое сообщение", title(notifications.single()))

        PushRealtimeService.stop(app)
        assertEquals(PushRealtimeService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        ApiTokenStore.clear(app)
        advance(15_000)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun withoutTheNotificationPermissionNothingIsShownOrAcked() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        tokenOnly()
        val id = portal.addPush("operator", "Брак", "Линия 2", null)
        assertFalse(PushNotifier.show(app, id, "Брак", "Линия 2", null))
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        PushAlarmReceiver.schedule(app)
        val first = alarms.scheduledAlarms.single()
        fire(first)
        waitFor("the alarm's next round") { alarms.scheduledAlarms.singleOrNull()?.let { it !== first } == true }
        assertTrue(notifications.isEmpty())
        assertFalse(acked(id))
        assertEquals(1, MobileApi.poll(app).size)
    }

    @Test
    fun tappingANotificationOpensItsLinkInTheApp() {
        PushNotifier.show(app, 7, "Инцидент", "Линия 1", "index.php?page=incidents&id=7")
        PushNotifier.show(app, 8, "План", "Новый заказ", "admin/index.php?page=planned")
        PushNotifier.show(app, 9, "Мониторинг", "Линия 2", "monitoring")
        val links = notifications.map { shadowOf(it.contentIntent).savedIntent }
        assertEquals(
            setOf("admin/index.php?page=incidents&id=7", "admin/index.php?page=planned", "admin/index.php?page=monitoring")
                .map { BuildConfig.SITE_URL + it }.toSet(),
            links.map { it.dataString }.toSet(),
        )
        val open = links.first { it.dataString!!.endsWith("id=7") }
        assertEquals(MainActivity::class.java.name, open.component?.className)

        signIn("operator", "line-7")
        val web = web(launch(open))
        waitFor("the item's page") { web.lastLoadedUrl == open.dataString }
    }
}
