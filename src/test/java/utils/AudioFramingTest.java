/*
 * Tests the ADTS AAC checks and the length framing that BufferParser and ByteUtilKt apply to audio
 * messages, plus a WebSocketDataProvider given a plain http URL. The adts helper builds the valid
 * 7-byte headers the checks run against.
 */
package utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import server.WebSocketDataProvider;

public class AudioFramingTest {
    /** An ADTS header (AAC-LC, 16 kHz, mono) for a frame of length bytes, then zeros. */
    private static byte[] adts(int length) {
        byte[] frame = new byte[length];
        frame[0] = (byte) 0xff;
        frame[1] = (byte) 0xf1;
        // 0x60 holds profile bits 01 for AAC-LC and sampling index 8 for 16 kHz. Byte 3's 0x40
        // completes channel configuration 1.
        frame[2] = 0x60;
        // The 13-bit frame length is spread over bytes 3 to 5: the top 2 bits go in byte 3, the
        // next 8 in byte 4 and the low 3 at the top of byte 5. For 300 (0x12C) this gives 0x40,
        // 0x25 and 0x9f.
        frame[3] = (byte) (0x40 | (length >> 11));
        frame[4] = (byte) (length >> 3);
        frame[5] = (byte) (((length & 7) << 5) | 0x1f);
        // The 0x1f above and 0xfc here set buffer fullness to all ones and declare one raw data
        // block.
        frame[6] = (byte) 0xfc;
        return frame;
    }

    @Test
    public void aacFramesNeedTheHeaderAndTheirOwnLength() {
        assertTrue(FormatUtilKt.AACByteArray(adts(300)));
        assertTrue(FormatUtilKt.AACByteBuffer(ByteBuffer.wrap(adts(300))));
        byte[] longer = new byte[301];
        System.arraycopy(adts(300), 0, longer, 0, 300);
        // A 301-byte array holding a frame that declares 300 fails, so the declared length must
        // equal the data's length.
        assertFalse(FormatUtilKt.AACByteArray(longer));
        byte[] stereo = adts(300);
        // 0x61 sets the high channel bit, turning channel configuration 1 into 5, which the check
        // refuses.
        stereo[2] = 0x61;
        assertFalse(FormatUtilKt.AACByteArray(stereo));
        // A 7-byte header that declares length 0 and channel configuration 0 is refused.
        assertFalse(FormatUtilKt.AACByteArray(new byte[]{(byte) 0xff, (byte) 0xf1, 0x60, 0, 0, 0, 0}));
    }

    @Test
    public void thePlayerJoinsEachHeaderWithTheMessageAfterIt() {
        byte[] frame = adts(40);
        // A 7-byte header alone gives null. The next message, the 33-byte payload, comes back
        // joined to it as the whole 40-byte frame.
        assertNull(BufferParser.INSTANCE.audioParser(ByteBuffer.wrap(frame, 0, 7).slice()));
        ByteBuffer joined = BufferParser.INSTANCE.audioParser(ByteBuffer.wrap(java.util.Arrays.copyOfRange(frame, 7, 40)));
        assertArrayEquals(frame, joined.array());
        assertTrue(FormatUtilKt.AACByteBuffer(joined));
    }

    @Test
    public void intercomFramesLoseOrGainTheirFourByteLength() {
        // An 11-byte message gives null.
        assertNull(BufferParser.INSTANCE.voiceParser(ByteBuffer.wrap(new byte[11])));
        byte[] message = new byte[20];
        // The first 4 bytes are the length prefix and are cut off, so 20 bytes give 16 and byte 4
        // becomes byte 0.
        message[4] = 9;
        ByteBuffer cut = BufferParser.INSTANCE.voiceParser(ByteBuffer.wrap(message));
        assertEquals(16, cut.limit());
        assertEquals(9, cut.array()[0]);

        byte[] prefixed = BufferParser.INSTANCE.recorderParser(new byte[300]);
        // The length is prepended big-endian: 300 = 0x012c gives 0, 0, 1, 0x2c.
        assertEquals(304, prefixed.length);
        assertArrayEquals(new byte[]{0, 0, 1, 0x2c}, java.util.Arrays.copyOf(prefixed, 4));
        // numberToByteArray writes the low byte first, the opposite order to the recorder prefix.
        assertArrayEquals(new byte[]{0x34, 0x12}, ByteUtilKt.numberToByteArray(0x1234, 2));
    }

    @Test
    public void aUrlThatIsNoWebSocketAddressIsUninitialised() {
        List<Integer> states = new ArrayList<>();
        new WebSocketDataProvider("http://127.0.0.1/").start((buffer, state) -> {
            states.add(state);
            return kotlin.Unit.INSTANCE;
        });
        // An http URL makes the callback report state 2 exactly once.
        assertEquals(List.of(2), states);
    }
}
