/*
 * Robolectric tests of the file download flow, run against a stub server. Each test opens a skin
 * or mod screen on an item whose url points at TestEnv.server and taps a row's button. It then
 * runs DownloadService by hand from the intent the screen started, because Robolectric only
 * records started services. Finally it checks the file on disk, the move to ModFragment3 and that
 * the screen's progress receivers are removed. Other tests check that FileUtil refuses names that
 * leave its folder, that temp-file cleanup leaves downloads alone, and that a failed download
 * clears its notification and progress bar.
 */
package com.alvara

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.NotificationManager
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat.RECEIVER_NOT_EXPORTED
import androidx.recyclerview.widget.RecyclerView
import com.alvara.model.Mod
import com.alvara.service.DownloadService
import com.alvara.service.FileUtil
import com.alvara.ui.mods.ModActivity
import com.alvara.ui.mods.ModFragment1
import com.alvara.ui.mods.ModFragment3
import com.alvara.ui.skins.SkinActivity
import com.google.gson.Gson
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        TestEnv.reset()
    }

    private fun open(cls: Class<out SkinActivity>, url: String): SkinActivity {
        val mod = Mod().apply { this.url = TestEnv.server.url() + url }
        // Making the activity visible lays its views out, so the RecyclerView creates the holders
        // that row() looks up.
        val a = Robolectric.buildActivity(cls, Intent(app, cls).putExtra("item", mod)).setup().visible().get()
        val first = TestEnv.waitFor { a.supportFragmentManager.findFragmentById(R.id.content_frame) }
        // A screen that opens on ModFragment1 is taken past it with Next, so that both screen
        // kinds come back showing the download list.
        if (first is ModFragment1) {
            first.requireView().findViewById<Button>(R.id.buttonNext).performClick()
            ShadowLooper.idleMainLooper()
        }
        return a
    }

    private fun row(a: SkinActivity, i: Int): Button {
        // Idling first lets pending binds and clicks run. The !! fails the test when the row has
        // not been laid out.
        ShadowLooper.idleMainLooper()
        return a.findViewById<RecyclerView>(R.id.recyclerDownloads).findViewHolderForAdapterPosition(i)!!
            .itemView.findViewById(R.id.buttonDownload)
    }

    /** The next DownloadService start (the analytics library starts services too). */
    private fun started(): Intent? = generateSequence { shadowOf(app).nextStartedService }
        .firstOrNull { it.component?.className == DownloadService::class.java.name }

    /** The screens' receivers of the service's progress broadcasts. */
    private fun progressReceivers() = shadowOf(app).registeredReceivers.filter { it.intentFilter.hasAction("message_progress") }

    private fun download(a: SkinActivity, intent: Intent? = started()): ModFragment3 {
        // The service is built from the intent the screen asked to start, with flags 0 and start
        // id 1.
        Robolectric.buildService(DownloadService::class.java, intent).create().startCommand(0, 1)
        // The screen reacts to a finished download by showing ModFragment3, which is what this
        // waits for.
        return TestEnv.waitFor { a.supportFragmentManager.findFragmentById(R.id.content_frame) as? ModFragment3 }
    }

    @Test
    fun modScreenDownloadsTappedRowAndOpensOneOnDisk() {
        val a = open(ModActivity::class.java, "mods/1")
        val list = a.findViewById<RecyclerView>(R.id.recyclerDownloads)
        // Only the app's own broadcasts reach the file list, and one without progress is passed over.
        assertEquals(listOf(RECEIVER_NOT_EXPORTED), progressReceivers().map { it.flags and RECEIVER_NOT_EXPORTED })
        app.sendBroadcast(Intent("message_progress"))
        ShadowLooper.idleMainLooper()
        row(a, 1).performClick()
        // Without storage permission the tap starts no service and asks for WRITE_EXTERNAL_STORAGE
        // instead.
        assertNull(started())
        assertTrue(shadowOf(a).lastRequestedPermission.requestedPermissions.contains(WRITE_EXTERNAL_STORAGE))

        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        row(a, 1).performClick()
        val started = started()!!
        // The tapped row's index reaches the service as "position". Here it is 1, the row tapped.
        assertEquals(1, started.getIntExtra("position", -1))
        assertEquals(a.viewModel.localMod!!.url, (started.getSerializableExtra("mod") as Mod).url)
        download(a, started)
        // Once the file is done, the screen has removed its progress receiver.
        assertEquals(emptyList<Any>(), progressReceivers())
        val row = a.viewModel.localMod!!.downloads!![1]
        val file = FileUtil.getFile(app, row.fileName)
        // The stub file is named by the last segment of the row's url. For example,
        // ".../files/addon.mcpack" is compared with stubs/data/files/addon.mcpack.
        assertArrayEquals(File("stubs/data/files/" + row.url.substringAfterLast('/')).readBytes(), file.readBytes())
        assertSame(row, a.viewModel.download)
        // A fresh measure and layout rebinds the visible rows, so row 1 shows its new label.
        list.measure(0, 0); list.layout(0, 0, 480, 800)
        assertEquals("Open", list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<Button>(R.id.buttonDownload).text)

        // A row already on disk opens the install screen at once with its file.
        FileUtil.getFile(app, a.viewModel.localMod!!.downloads!![0].fileName).writeText("x")
        val b = open(ModActivity::class.java, "mods/1")
        assertEquals("Open", row(b, 0).text)
        row(b, 0).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(b.supportFragmentManager.findFragmentById(R.id.content_frame) is ModFragment3)
        assertSame(b.viewModel.localMod!!.downloads!![0], b.viewModel.download)
        // Opening a file already on disk starts no service and registers no progress receiver.
        assertNull(started())
        assertEquals(emptyList<Any>(), progressReceivers())
    }

    @Test
    fun nameLeavingTheFolderIsRefused() {
        // The name is rejected directly, and then again when it reaches the service inside a mod's
        // downloads list.
        assertThrows(IllegalArgumentException::class.java) { FileUtil.getFile(app, "../x") }
        val mod = Gson().fromJson("""{"url":"u","downloads":[{"title":"t","fileName":"../x",
            "url":"${TestEnv.server.url()}files/addon.mcpack"}]}""", Mod::class.java)
        Robolectric.buildService(DownloadService::class.java, Intent(app, DownloadService::class.java)
            .putExtra("mod", mod)).create().startCommand(0, 1)
        // Twenty rounds of idling and 50 ms sleeps give the service's background work about a
        // second to write anything.
        repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(50) }
        // After that second, no file named x exists in the cache directory.
        assertFalse(File(app.cacheDir, "x").exists())
    }

    @Test
    fun deletingACategorysTempFilesKeepsTheDownloads() {
        // The download file and category 1's temp file are both created, so the cleanup has
        // something to choose between.
        val download = FileUtil.getFile(app, "skin-1.mcpack").apply { writeText("pack") }
        val temp = FileUtil.getTempFile(app, "part", "tmp", 1).apply { writeText("part") }
        FileUtil.deleteTempFiles(app, 1)
        assertFalse(temp.exists())
        assertTrue(download.exists())
    }

    @Test
    fun skinScreenDownloadHandsTheFileOn() {
        App.isDe = true // no ad dialog before the download
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val a = open(SkinActivity::class.java, "skins/1")
        row(a, 0).performClick()
        download(a)
        // The handed-on file is the skin row's own.
        assertEquals("skin-1.mcpack", a.viewModel.download!!.fileName)
        assertEquals(emptyList<Any>(), progressReceivers())
    }

    @Test
    fun failedDownloadClearsItsNotificationAndTheProgress() {
        App.isDe = true
        shadowOf(app).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val a = open(SkinActivity::class.java, "skins/1")
        row(a, 0).performClick()
        val progress = a.findViewById<View>(R.id.progressBarLayout)
        assertEquals(View.VISIBLE, progress.visibility)
        // The file is gone from the server.
        val mod = Gson().fromJson(Gson().toJson(a.viewModel.localMod).replace("/files/", "/files/gone-"), Mod::class.java)
        // The started intent keeps the screen's other extras, and only "mod" is replaced. Each url
        // changes, for example ".../files/a.mcpack" becomes ".../files/gone-a.mcpack", so the
        // server cannot find the file.
        Robolectric.buildService(DownloadService::class.java, started()!!.putExtra("mod", mod)).create().startCommand(0, 1)
        // Each poll advances the main looper's clock by a second, so delayed work posted by the
        // failure path runs.
        TestEnv.waitFor { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS); progress.takeIf { it.visibility == View.GONE } }
        // A failed download leaves no notification behind and never moves the screen to
        // ModFragment3.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
        assertFalse(a.supportFragmentManager.findFragmentById(R.id.content_frame) is ModFragment3)
    }
}
