/*
 * Exercises Downloader's static JNI entry points against a local MockWebServer, in the order the
 * native engine would call them. setUp initialises a downloader for a Robolectric NativeActivity
 * and points its info and base URLs at the server, each test queues canned responses, and tearDown
 * calls download_exit. The calls return before the work is done, so helpers poll
 * download_status_get until it leaves "0" and then compare status, error and error code. Downloads
 * rely on a prior file-info fetch, whose size and CRC the saved bytes are checked against, and
 * resume from an "a.bin.temp" partial file in the save path.
 */
package com.welrovo.artemis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.NativeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.CRC32;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Drives Downloader's JNI calls in the order the native engine makes them. */
@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
    /**
     * JUnit creates a fresh test instance for each test, so each test gets its own server and an
     * empty response queue.
     */
    private final MockWebServer server = new MockWebServer();
    private NativeActivity activity;

    @Before
    public void setUp() throws IOException {
        server.start();
        activity = Robolectric.buildActivity(NativeActivity.class).get();
        // Init comes first and every later call depends on it; tearDown ends the session with
        // download_exit.
        Downloader.download_init(activity, "");
        Downloader.info_url_set(activity, server.url("/info.json").toString());
        // The trailing slash makes the file request path "/files/a.bin", which
        // downloadSavesTheCheckedFile checks.
        Downloader.base_url_set(activity, server.url("/files/").toString());
    }

    @After
    public void tearDown() throws IOException {
        Downloader.download_exit(activity, "");
        server.shutdown();
    }

    private void awaitDone() throws InterruptedException {
        // Polls up to 1000 times at 10 ms, about ten seconds, and then returns without failing; a
        // call that times out still reads "0" and fails the caller's status assertion.
        for (int i = 0; i < 1000 && Downloader.download_status_get(activity, "").equals("0"); i++) {
            Thread.sleep(10);
        }
    }

    private static String crc(String text) {
        CRC32 crc = new CRC32();
        crc.update(text.getBytes(StandardCharsets.UTF_8));
        // Long.toHexString drops leading zeros, so a checksum of 0x0000ABCD is written as "ABCD";
        // this is the form the info entries here carry.
        return Long.toHexString(crc.getValue()).toUpperCase(Locale.ENGLISH);
    }

    private void fetchInfo(MockResponse response) throws InterruptedException {
        server.enqueue(response);
        Downloader.download_exec_file_info(activity, "");
        awaitDone();
    }

    private void fetchHelloInfo() throws InterruptedException {
        // Declares a.bin as 5 bytes with the CRC of "hello", so only that exact body passes the
        // check.
        fetchInfo(new MockResponse().setBody("{\"a.bin\":{\"version\":2,\"size\":5,\"crc\":\"" + crc("hello") + "\"}}"));
        assertEquals("1", Downloader.download_status_get(activity, ""));
    }

    private File file(String name) {
        return new File(Downloader.file_save_path_get(activity, ""), name);
    }

    private void writeTemp(String content) throws IOException {
        // The temp file in the save path is the partial download that the next download_exec
        // resumes from.
        try (FileOutputStream out = new FileOutputStream(file("a.bin.temp"))) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void download(MockResponse response) throws InterruptedException {
        server.enqueue(response);
        Downloader.file_name_set(activity, "a.bin");
        Downloader.download_exec(activity, "");
        awaitDone();
    }

    private void assertResult(String status, String error, String code) {
        assertEquals(status, Downloader.download_status_get(activity, ""));
        assertEquals(error, Downloader.download_error_get(activity, ""));
        assertEquals(code, Downloader.download_error_code_get(activity, ""));
    }

    @Test
    public void fileInfoListsEachObjectEntry() throws InterruptedException {
        // a.bin has every field, b.bin has no version, and c.bin is a number rather than an
        // object; missing fields and unlisted names read back as "0".
        fetchInfo(new MockResponse().setBody(
                "{\"a.bin\":{\"version\":2,\"size\":5,\"crc\":\"X\"},\"b.bin\":{\"size\":7},\"c.bin\":3}"));
        assertResult("1", "0", "0");
        assertEquals("2", Downloader.file_info_version_get(activity, "a.bin"));
        assertEquals("5", Downloader.file_info_size_get(activity, "a.bin"));
        assertEquals("0", Downloader.file_info_version_get(activity, "b.bin"));
        assertEquals("7", Downloader.file_info_size_get(activity, "b.bin"));
        assertEquals("0", Downloader.file_info_size_get(activity, "c.bin"));
        assertEquals("0", Downloader.file_info_version_get(activity, "unlisted"));
    }

    @Test
    public void downloadSavesTheCheckedFile() throws Exception {
        fetchHelloInfo();
        download(new MockResponse().setBody("hello"));
        assertResult("1", "0", "0");
        // Consumes the info.json request so that the next takeRequest returns the file request.
        server.takeRequest();
        assertEquals("/files/a.bin", server.takeRequest().getPath());
        assertEquals("1.0", Downloader.download_percent_get(activity, ""));
        assertEquals("5", Downloader.file_size_get(activity, "a.bin"));
        assertEquals("hello", new String(Files.readAllBytes(file("a.bin").toPath()), StandardCharsets.UTF_8));
        assertFalse(file("a.bin.temp").exists());
    }

    @Test
    public void downloadResumesAfterThePartialFile() throws Exception {
        fetchHelloInfo();
        server.takeRequest();
        writeTemp("hel");
        // The 3-byte temp file makes the client ask for data from offset 3, and the Content-Range
        // starting at 3 lets the two bytes complete the file.
        download(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 3-4/5").setBody("lo"));
        assertEquals("bytes=3-", server.takeRequest().getHeader("Range"));
        assertResult("1", "0", "0");
        assertEquals("hello", new String(Files.readAllBytes(file("a.bin").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void fileInfoErrors() throws InterruptedException {
        // Both fetches share one downloader, so the second result replaces the first: an HTTP
        // failure gives error 5, code -101, and a body that does not parse gives error 6, code
        // -104.
        fetchInfo(new MockResponse().setResponseCode(404));
        assertResult("-1", "5", "-101");
        fetchInfo(new MockResponse().setBody("not json"));
        assertResult("-1", "6", "-104");
    }

    @Test
    public void downloadErrorsAndIgnoredRange() throws Exception {
        fetchHelloInfo();

        download(new MockResponse().setResponseCode(404));
        assertResult("-1", "5", "-206");

        writeTemp("hel");
        // A 416 reply fails with -205 and the partial file is deleted, so the next attempt starts
        // from zero.
        download(new MockResponse().setResponseCode(416));
        assertResult("-1", "5", "-205");
        assertFalse(file("a.bin.temp").exists());

        writeTemp("hel");
        // The range starts at 2 while 3 bytes are already held, so the reply is rejected with
        // -201.
        download(new MockResponse().setResponseCode(206).setHeader("Content-Range", "bytes 2-4/5").setBody("llo"));
        assertResult("-1", "5", "-201");

        file("a.bin.temp").delete();
        // The size is right but the CRC is wrong, which gives error 3, code -204, and the bad temp
        // file is removed.
        download(new MockResponse().setBody("hellx"));
        assertResult("-1", "3", "-204");
        assertFalse(file("a.bin.temp").exists());

        // A server that ignores Range sends the whole file, which replaces the partial one.
        writeTemp("hel");
        download(new MockResponse().setBody("hello"));
        assertResult("1", "0", "0");
        assertEquals("5", Downloader.file_size_get(activity, "a.bin"));
    }
}
