/*
 * Streams one HTTP or HTTPS response into a new row in the public Downloads collection, then
 * publishes the row and records it through BrowserDatabase. The connection goes direct, or through
 * the active ProxyManager config when that says the host is covered. In that case
 * ProxyAuthenticator is installed as the default authenticator, and HTTPS uses a TLS context built
 * on CertificateChecker. The shared DownloadEntry gets total and transferred written as bytes
 * arrive, and its cancelled flag is read before each buffer. The row stays IS_PENDING until every
 * byte is written, and a failure after the insert deletes it.
 */
package app.browser

import android.content.ContentValues
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.util.Base64
import com.velvoro.mobile.R
import java.io.IOException
import java.net.Authenticator
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager

/** Saves downloads into the public Downloads collection, going through the bridge proxy where the host needs it. */
internal object Downloader {
    /**
     * A fixed pool of three threads, so at most three submitted tasks run at once and the rest
     * wait in its queue.
     */
    @JvmField val executor: ExecutorService = Executors.newFixedThreadPool(3)
    /**
     * download blocks on network I/O, so it runs off the main thread and reaches the UI only by
     * posting through this handler.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Starts at 0 and is atomic, so ids can be taken from several threads without two callers
     * getting the same value.
     */
    @JvmField val nextId = AtomicLong()
    /**
     * Keyed by Long id, and safe to read and write from pool threads and the main thread without
     * outside locking.
     */
    @JvmField val jobs = ConcurrentHashMap<Long, DownloadEntry>()
    @JvmField val pending = arrayListOf<Function0<*>>()

    /** Copies [url] into Downloads and returns the name the file was saved under. */
    @Throws(IOException::class, InterruptedException::class, KeyManagementException::class, NoSuchAlgorithmException::class)
    @JvmStatic fun download(context: Context, entry: DownloadEntry, url: String, userAgent: String, mimeType: String?, cookies: String?): String {
        val source = URL(url)
        // Downloads travel the same proxy path as pages.
        val proxy = ProxyManager.activeConfig()
        val tunneled = ProxyManager.coversHost(source.host)
        // A covered host with no active config fails with the bridge_failed message instead of
        // quietly going direct.
        if (tunneled && proxy == null) throw IllegalStateException(context.getString(R.string.bridge_failed))
        val connection = (if (tunneled) {
            // This sets the process-wide default, so it affects every HttpURLConnection in the
            // app, not just this one.
            Authenticator.setDefault(ProxyAuthenticator())
            source.openConnection(Proxy(Proxy.Type.HTTP, InetSocketAddress(proxy!!.host, proxy.port)))
        } else {
            source.openConnection()
        }) as HttpURLConnection
        if (tunneled && connection is HttpsURLConnection) {
            // The TLS context for a tunneled download has CertificateChecker for the source host
            // as its only trust manager, no key managers, and default randomness.
            val sslContext = SSLContext.getInstance("TLS")
            sslContext.init(null, arrayOf<TrustManager>(CertificateChecker(source.host)), null)
            connection.sslSocketFactory = sslContext.socketFactory
        }
        if (tunneled && connection !is HttpsURLConnection) {
            // Plain HTTP through the proxy sends user:pass as Basic credentials, and NO_WRAP keeps
            // the header on one line. HTTPS has no such header and leaves proxy auth to the
            // default Authenticator.
            connection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString((proxy!!.user + ":" + proxy.pass).toByteArray(), Base64.NO_WRAP))
        }
        // The connect must finish within 30 seconds, and any single read may wait up to 60
        // seconds.
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        connection.setRequestProperty("User-Agent", userAgent)
        cookies?.let { connection.setRequestProperty("Cookie", it) }
        val uri = try {
            // Reading responseCode sends the request. Any status outside 200..299, for example
            // 404, aborts before a MediaStore row exists.
            if (connection.responseCode !in 200..299) throw IllegalStateException("HTTP ${connection.responseCode}")
            // contentLengthLong is -1 when the server sends no length, so total can be -1.
            entry.total = connection.contentLengthLong
            // The caller's MIME type wins over the server's.
            val contentType = (mimeType?.let(::parseMimeType) ?: connection.contentType.let(::parseMimeType))
            // The row is inserted with IS_PENDING=1 so it stays unpublished while it is written.
            // When neither source gives a usable type, no MIME_TYPE is set.
            ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, entry.name)
                contentType?.let { put(MediaStore.MediaColumns.MIME_TYPE, it) }
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }.let { context.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it) } ?: throw IllegalStateException("Downloads refused the file")
        } catch (e: Throwable) {
            connection.disconnect()
            throw e
        }
        // On any failure from here on, the pending row is deleted.
        try {
            // Starting at 0 means the first buffer always posts a signal.
            var lastSignal = 0L
            context.contentResolver.openOutputStream(uri)!!.use {
                connection.inputStream.use { input -> val buffer = ByteArray(65536)
                    while (true) {
                        // The flag is checked only between reads, so a stalled read can hold off
                        // cancellation for up to readTimeout.
                        if (entry.cancelled) throw InterruptedException(context.getString(R.string.downloads_cancelled))
                        val read = input.read(buffer)
                        if (read < 0) break
                        it.write(buffer, 0, read); entry.transferred += read
                        // Progress is posted to the main thread at most every 300 ms.
                        val now = System.currentTimeMillis()
                        if (now - lastSignal > 300) { mainHandler.post { BridgeStopTask(1).run() }; lastSignal = now }
                    }
                }
            }
        } catch (e: Throwable) {
            context.contentResolver.delete(uri, null, null)
            throw e
        } finally {
            connection.disconnect()
        }
        // The finished file is published; its name is the one the library actually stored.
        context.contentResolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        // DISPLAY_NAME is read back because MediaStore may change the requested name. entry.name
        // is used if the query returns no row.
        val saved = context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: entry.name
        // Stores the saved name, source URL, content URI string and the byte count actually
        // written.
        BrowserDatabase.Companion.databaseFor(context).add(saved, url, uri.toString(), entry.transferred)
        return saved
    }

    /**
     * Keeps the trimmed part before ';', for example "text/plain; charset=utf-8" becomes
     * "text/plain". Blank values and application/octet-stream become null, so they never override
     * the other source.
     */
    @JvmStatic fun parseMimeType(contentType: String?): String? = contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() && it != "application/octet-stream" }
}
