/*
 * Unit tests for XH430 that mock the Processing serial port and compare each written packet byte
 * for byte with an expected hex string. Each test calls a setter on the shared mock and reads the
 * packet back through written(), which clears recorded calls so the next check sees only the next
 * write. The degree mapping and the id fallback are checked through return values, and the
 * missing-port case through standard error.
 */
package telnotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import processing.serial.Serial;

public class XH430Test {
  private final Serial port = mock(Serial.class);

  // the bytes of the one packet written since the last check, copied before the class reuses it
  private byte[] written() {
    ArgumentCaptor<byte[]> packet = ArgumentCaptor.forClass(byte[].class);
    // Mockito's default verify demands exactly one write since the last clear, so a setter writing
    // twice fails here.
    verify(port).write(packet.capture());
    clearInvocations(port);
    return packet.getValue().clone();
  }

  /**
   * Parses space-separated hex pairs; the byte cast wraps values above 7F, so "FF" gives 255 and
   * then -1.
   */
  private static byte[] bytes(String hex) {
    String[] parts = hex.split(" ");
    byte[] out = new byte[parts.length];
    for (int i = 0; i < parts.length; i++) {
      out[i] = (byte) Integer.parseInt(parts[i], 16);
    }
    return out;
  }

  @Test
  public void torqueOnWritesItsPacket() {
    new XH430(port, 1).setTorque(true);
    assertArrayEquals(bytes("FF FF FD 00 01 06 00 03 40 00 01 DB 66"), written());
  }

  @Test
  public void ledOnWritesItsPacket() {
    new XH430(port, 1).setLED(true);
    assertArrayEquals(bytes("FF FF FD 00 01 06 00 03 41 00 01 CC E6"), written());
  }

  @Test
  public void goalPositionIsWrittenAndClampedTo4095() {
    XH430 servo = new XH430(port, 1);
    servo.setGoalPosition(2047);
    assertArrayEquals(bytes("FF FF FD 00 01 09 00 03 74 00 FF 07 00 00 A6 85"), written());
    // 5000 exceeds 4095, so the test expects it to be clamped.
    servo.setGoalPosition(5000);
    assertArrayEquals(bytes("FF FF FD 00 01 09 00 03 74 00 FF 0F 00 00 05 05"), written());
  }

  @Test
  public void degreesMapBackwardsOntoTheRangeAndClampAtItsEnds() {
    // Degrees run backwards: 0 gives 3071, 180 gives 1024, and inputs outside 0 to 180 clamp to
    // those ends.
    assertEquals(3071, XH430.degreesToPosition(0));
    assertEquals(2047, XH430.degreesToPosition(90));
    assertEquals(1024, XH430.degreesToPosition(180));
    assertEquals(3071, XH430.degreesToPosition(-30));
    assertEquals(1024, XH430.degreesToPosition(270));
  }

  @Test
  public void servoIdStandsInEveryPacketAndInvalidIdsFallBackTo1() {
    XH430 servo = new XH430(port, 3);
    assertEquals(3, servo.getId());
    servo.setLED(true);
    assertArrayEquals(bytes("FF FF FD 00 03 06 00 03 41 00 01 EF 64"), written());
    servo.setTorque(true);
    // Byte index 4 carries the servo id, so only that byte is checked here.
    assertEquals(3, written()[4]);
    servo.setGoalPosition(0);
    assertEquals(3, written()[4]);
    // 254 is kept, while 0 and 253 fall back to 1.
    assertEquals(254, new XH430(port, 254).getId());
    assertEquals(1, new XH430(port, 0).getId());
    assertEquals(1, new XH430(port, 253).getId());
  }

  @Test
  public void noPortWritesNothingAndSaysSo() {
    PrintStream err = System.err;
    ByteArrayOutputStream said = new ByteArrayOutputStream();
    // Standard error is swapped for a buffer and restored in finally, so later tests get the real
    // stream even if the call throws.
    System.setErr(new PrintStream(said, true));
    try {
      new XH430(null, 1).setLED(true);
    } finally {
      System.setErr(err);
    }
    assertTrue(said.toString().contains("serial port not initialized, ignoring instruction"));
  }
}
