/*
 * Checks, under Robolectric, the log writer's rollover and line format, version parsing and
 * comparison, and how Video, Key, User and Danmu read JSON, a Bundle and a tagged binary stream.
 * Each test builds its input inline and asserts field by field, so a change to a key name, a
 * default or a field code shows up here first. Only the log test touches state outside the test:
 * it pads the dotfile in the folder from Storage.getDirectory and reads it back.
 */
package cn.jalvivo.l2etv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.jalvivo.l2etv.datas.Danmu;
import cn.jalvivo.l2etv.datas.Key;
import cn.jalvivo.l2etv.datas.User;
import cn.jalvivo.l2etv.datas.Video;
import cn.jalvivo.l2etv.utils.BufferReader;
import cn.jalvivo.update.Version;

import com.dalsaria.euthenia.log.LogWriter;
import com.dalsaria.euthenia.storage.Storage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/** Log, versions and data. */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

    @Test
    public void logWriterStartsAfreshPastNineMegabytesAndAppendsTimestampedLines() throws Exception {
        // The file is padded before any logging so that the next write has to start it over; at 9
        // MiB plus one byte, 9,437,185 bytes, it sits just past the size the test name gives.
        File log = new File(Storage.getDirectory(), ".euthenia.txt");
        try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
            big.setLength(9 * 1024 * 1024 + 1);
        }
        // Both calls go to the same instance. The assertion below expects exactly these two lines
        // and none of the padding, so the first write must empty the file and the second must
        // append to it.
        LogWriter.getInstance().log("first");
        LogWriter.getInstance().log("second");
        String text = "";
        // Polls every 10 ms for at most 200 rounds, about two seconds, until the second line shows
        // up. A write that lands after the calls return still passes, and a missing one fails on
        // the regex with the file text as the message.
        for (int i = 0; i < 200 && !text.contains("second"); i++) {
            Thread.sleep(10);
            text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        }
        // Each line is a yyyy/MM/dd HH:mm:ss stamp, two spaces, a colon, the message, one space
        // and CRLF. matches must cover the whole text, so any leftover padding fails.
        assertTrue(text, text.matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d  :first \r\n"
                + "\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d  :second \r\n"));
    }

    @Test
    public void versionReadsJsonAndComparesByParts() throws Exception {
        // The version string splits on dots into ints, so 1.2.10 becomes {1, 2, 10} and not a
        // decimal.
        Version version = new Version(new JSONObject("{\"version\":\"1.2.10\",\"des\":\"fixes\",\"apk\":\"a.apk\"}"));
        assertArrayEquals(new int[]{1, 2, 10}, version.version);
        assertEquals("fixes", version.des);
        assertEquals("a.apk", version.apk);
        // Missing trailing parts count as zero, so 1.2 equals 1.2.0.
        assertEquals(0, Version.compareVersion(new int[]{1, 2}, new int[]{1, 2, 0}));
        // Here the result is the difference of the first unequal parts, 3 - 10 = -7, so 1.3 ranks
        // below 1.10 even though it sorts above it as text.
        assertEquals(-7, Version.compareVersion(Version.versionFrom("1.3"), Version.versionFrom("1.10")));
        // A longer version with a nonzero extra part ranks higher; only the sign is fixed here.
        assertTrue(Version.compareVersion(Version.versionFrom("2.0.1"), Version.versionFrom("2")) > 0);
        // Absent keys are tolerated: with no des and no apk given, apk comes back null.
        Version partial = new Version(new JSONObject("{\"version\":\"3\",\"apk\":\"b.apk\"}"));
        assertArrayEquals(new int[]{3}, partial.version);
        assertNull(partial.apk);
    }

    @Test
    public void videoSurvivesTheBundleRoundTrip() throws Exception {
        // The date is ISO 8601 in UTC with milliseconds. 2019-03-01 at midnight is 1551398400 s;
        // adding 43200 s for 12:00 and the .123 gives the 1551441600123 ms checked below.
        Video video = new Video(new JSONObject("{\"name\":\"星际旅行 第1集\",\"_id\":\"a1\",\"cover\":\"http://x/c.png\","
                + "\"des\":\"d\",\"date\":\"2019-03-01T12:00:00.123Z\",\"hash\":\"0123456789abcdef0123456789abcdefg2\",\"tags\":\"科幻,@star\"}"));
        // Rebuilding from getBundle must restore every field, including the non-ASCII name and
        // tags, because the same bundle travels as activity extras in PlayerTest and SearchTest.
        Video back = new Video(video.getBundle());
        assertEquals("星际旅行 第1集", back.name);
        assertEquals("a1", back._id);
        assertEquals("http://x/c.png", back.cover);
        assertEquals("d", back.des);
        assertEquals(1551441600123L, back.date.getTime());
        assertEquals("0123456789abcdef0123456789abcdefg2", back.hash);
        assertEquals("科幻,@star", back.tags);
        // A JSON null des and a missing date both survive the round trip as null, not as text or a
        // zero date.
        Video bare = new Video(new Video(new JSONObject("{\"name\":\"n\",\"des\":null}")).getBundle());
        assertEquals("n", bare.name);
        assertNull(bare.des);
        assertNull(bare.date);
    }

    @Test
    public void keyUserAndDanmuReadJson() throws Exception {
        Key key = new Key(new JSONObject("{\"_id\":\"k\",\"pinyin\":\"xingji\",\"value\":\"星际\"}"));
        assertEquals("xingji", key.pinyin);
        assertEquals("星际", key.value);
        User user = new User(new JSONObject("{\"avatar\":\"a.png\",\"name\":\"u\",\"type\":\"vip\",\"_id\":\"1\"}"));
        assertEquals("a.png", user.avatar);
        assertEquals("vip", user.type);
        // The color comes from the nested ex object. during is absent, so the 3 asserted below is
        // its default.
        Danmu danmu = new Danmu(new JSONObject("{\"_id\":\"d\",\"time\":2.5,\"type\":3,\"text\":\"hi\",\"ex\":{\"color\":255},"
                + "\"date\":\"2019-03-02T00:00:00.000Z\",\"cloud_ban\":true}"));
        assertEquals(2.5, danmu.time, 0);
        assertEquals(3, danmu.type);
        assertEquals(255, danmu.color);
        assertEquals(3, danmu.during, 0);
        assertTrue(danmu.cloud_ban);
        // Without ex the color defaults to 0xffffffff, and a during key in the JSON replaces the
        // default.
        Danmu plain = new Danmu(new JSONObject("{\"text\":\"x\",\"during\":5}"));
        assertEquals(0xffffffff, plain.color);
        assertEquals(5, plain.during, 0);
    }

    @Test
    public void danmuReadsSeveralBinaryEntries() throws Exception {
        // The stream is a run of fields, each a marker byte 8, a field code byte and a value of
        // that code's type, and a 0 byte closes one danmu. Codes used: 3 text with an int byte
        // length (6 bytes for the two characters), 1 time float, 2 type byte, 4 date long, 6
        // during float, 7 color int, 0 id string and 8 size int.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(8); out.writeByte(3); out.writeInt(6); out.write("弹幕".getBytes(StandardCharsets.UTF_8));
        out.writeByte(8); out.writeByte(1); out.writeFloat(1.5f);
        out.writeByte(8); out.writeByte(2); out.writeByte(2);
        out.writeByte(8); out.writeByte(4); out.writeLong(1000L);
        out.writeByte(8); out.writeByte(6); out.writeFloat(0f);
        out.writeByte(8); out.writeByte(7); out.writeInt(-256);
        // End of the first danmu.
        out.writeByte(0);
        out.writeByte(8); out.writeByte(0); out.writeInt(2); out.write("id".getBytes(StandardCharsets.UTF_8));
        out.writeByte(8); out.writeByte(8); out.writeInt(25);
        out.writeByte(0);
        // A lone byte 5 follows the last danmu, and read returns it, as asserted below.
        out.writeByte(5);
        ArrayList<Danmu> list = new ArrayList<>();
        assertEquals(5, Danmu.read(new BufferReader(bytes.toByteArray()), list));
        assertEquals(2, list.size());
        Danmu first = list.get(0);
        assertEquals("弹幕", first.text);
        assertEquals(1.5, first.time, 0);
        assertEquals(2, first.type);
        assertEquals(1000L, first.date.getTime());
        // An explicit during of 0 is kept; it is not replaced by the JSON default of 3.
        assertEquals(0, first.during, 0);
        assertEquals(-256, first.color);
        assertEquals("id", list.get(1)._id);
        // The second danmu sets only id and size, and its other fields go unchecked.
        assertEquals(25, list.get(1).size);
    }
}
